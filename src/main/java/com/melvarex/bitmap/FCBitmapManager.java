package com.melvarex.bitmap;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapLoadListener;
import com.melvarex.mozzo.MozzoBitmapManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The ad library's bitmap manager: MozzoBitmapManager's URL loader, waited for, since an ad view
 * draws its image as soon as it has it.
 */
public class FCBitmapManager
{
	public static FCBitmapManager g_oInstance = new FCBitmapManager();

	/**
	 * Returns the bitmap at a_sURL, downloading it first if needed, or null if it could not be had.
	 */
	public MozzoBitmap getBitmapFromURL( String a_sURL )
	{
		final MozzoBitmap[] oLoaded = new MozzoBitmap[1];
		final CountDownLatch oDone = new CountDownLatch( 1 );
		MozzoBitmap oBitmap = MozzoBitmapManager.instance.getBitmapFromURLAsync( a_sURL, new MozzoBitmapLoadListener()
		{
			public void bitmapLoaded( MozzoBitmap a_oBitmap )
			{
				oLoaded[0] = a_oBitmap;
				oDone.countDown();
			}
		});
		if( oBitmap != null )
		{
			return oBitmap;
		}
		try
		{
			// the loader calls back only on success
			oDone.await( 30, TimeUnit.SECONDS );
		}
		catch ( InterruptedException e )
		{
		}
		return oLoaded[0];
	}
}
