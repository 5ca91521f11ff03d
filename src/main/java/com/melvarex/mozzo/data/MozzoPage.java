/*
 * Describes one page of an mz file: the offsets and sizes of its thumbnail, mini thumbnail and HD
 * tiles, plus the bitmaps obtained through MozzoBitmapManager. Tiles are added with addTile.
 * loadHD then reads them on a low-priority thread and reports on the main thread, while unloadHD
 * can cancel a running load and release the tile bitmaps. The tile list and the HD flags are
 * guarded by the static HD_Lock, which every page shares. The thumbnail getters call the manager
 * repeatedly, yielding each time, until the bitmap field holds a locked bitmap.
 */
package com.melvarex.mozzo.data;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoHDLoadedListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class MozzoPage
{
	public ArrayList<MozzoTile> 		hd_tiles;
	public ArrayList<MozzoIAComponent>	components;
	
	private volatile boolean			hd_loading;
	public boolean						hd_loaded;
	
	public int							tb_offset;
	public int							mtb_offset;
	private int 						tiles_size;
	
	public int							hd_offset;
	public int							tb_size;
	public int							mtb_size;
	public int							hd_width;
	public int							hd_height;
	
	public int							hd_columns;
	public int							hd_rows;

	public MozzoBitmap					tb_bitmap;
	public MozzoBitmap					mtb_bitmap;

	/**
	 * The lock is static, so a tile read on one page also blocks addTile and unloadHD on every
	 * other page.
	 */
	static final Object					HD_Lock = new Object();
	
	
	
	public MozzoPage(int _hd_offset, int width, int height, int rows, int columns)
	{
		hd_offset		= _hd_offset;
		tb_offset		= -1;
		mtb_offset		= -1;
		
		hd_width		= width;
		hd_height		= height;
		
		hd_rows			= rows;
		hd_columns		= columns;
		
		hd_loading 		= false;
		hd_loaded		= false;
		hd_tiles		= null;
		
		tiles_size 		= 0;
		
		tb_size			= 0;
		mtb_size		= 0;
		
		tb_bitmap		= null;
		mtb_bitmap		= null;
		
	}
	
	public void addTile(MozzoTile _tile)
	{
		synchronized (HD_Lock)
		{
			if(hd_tiles == null)
				hd_tiles = new ArrayList<MozzoTile>();
			
			tiles_size += _tile.size;
			hd_tiles.add(_tile);
		}
	}
	
	public void loadHD(final MozzoHDLoadedListener listener)
	{
		// Returns at once if the page is already loaded or a loader has been started. The flag is
		// set before the loader starts, so a second call or an unloadHD in between sees it.
		if(hd_loaded || hd_loading)
			return;
		hd_loading = true;
			
		Thread oLoadHD = new Thread()
		{
			public void run()
			{
				//Load tiles
				ArrayList<MozzoTile> tilesCopy = null;
				
				synchronized (HD_Lock)
				{
					// The copy is taken under the lock so addTile can't change the list during
					// iteration; hd_tiles is null until addTile has run once.
					tilesCopy =  (ArrayList<MozzoTile>) hd_tiles.clone();
				}
				
				Iterator<MozzoTile> iterTile = tilesCopy.iterator();
				while(iterTile.hasNext())
				{
					
					// loading was cancelled by unloadHD
					if(!hd_loading)
						return;
					
					// Each tile read holds the lock, so unloadHD waits for the current tile to
					// finish before releasing bitmaps.
					synchronized (HD_Lock)
					{
						MozzoTile currentTile = iterTile.next();
						try 
						{
							// Tile offsets are relative to the page's hd_offset; the returned
							// bitmap's lock flag is cleared at once, as load does for the
							// thumbnails.
							MozzoBitmap bmp = MozzoBitmapManager.instance.getFromMz(hd_offset + currentTile.offset, currentTile.size, currentTile, null, false);
							if(bmp != null)
								bmp.lock = false;
							
						} 
						catch (IOException e) 
						{
							// A failing tile is logged and skipped, and the page is still marked
							// loaded afterwards.
							Log.e("MOZZO", "IOException while loading HD bitmap", e);
						}
					}
				}
				
				// Not reached when unloadHD cancels the loop, and an unloadHD after the loop's last
				// check is seen here, so a cancelled page stays unloaded.
				synchronized (HD_Lock)
				{
					if(!hd_loading)
						return;
					hd_loading = false;
					hd_loaded = true;
				}
				// The listener is told on the UI thread, where it may lay out its views.
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					public void run()
					{
						listener.hdLoaded();
					}
				});
			}
				
		};
		
		oLoadHD.setPriority(Thread.MIN_PRIORITY);
		oLoadHD.start();
	}
	
	public void load() throws IOException
	{
		// Both offsets start at -1, so they must be set before load runs; the mini thumbnail
		// passes true as the last argument, as the getters do.
		MozzoBitmap bmp = MozzoBitmapManager.instance.getFromMz(tb_offset, tb_size, null, this, false);
		if(bmp != null)
			bmp.lock = false;
		
		bmp = MozzoBitmapManager.instance.getFromMz(mtb_offset, mtb_size, null, this, true);
		if(bmp != null)
			bmp.lock = false;
	}
	
	public MozzoBitmap getMiniThumb() throws IOException
	{
		// Spins, yielding, until mtb_bitmap exists and its lock flag is set; there is no bound, so
		// it returns only once the manager supplies one.
		while(!(mtb_bitmap != null && mtb_bitmap.lock))
		{

			if(mtb_bitmap == null)
				mtb_bitmap = MozzoBitmapManager.instance.getFromMz(mtb_offset, mtb_size, null, this, true);
			else
				mtb_bitmap = MozzoBitmapManager.instance.lockBitmap(mtb_bitmap);
			
			Thread.yield();
		}
		
		return mtb_bitmap;
	}
	
	public MozzoBitmap getBitmapForSize(int width, int height, boolean authorizeHD) throws IOException
	{
		MozzoBitmap bmp = null;
		// For example, 300x400 gets the mini thumbnail, 800x1200 gets the thumbnail because its
		// width is under 1025, and 1200x1600 with authorizeHD gets null.
		if(width < 400 && height < 500)
		{
			while(!(mtb_bitmap != null && mtb_bitmap.lock))
			{
				if(mtb_bitmap == null)
					MozzoBitmapManager.instance.getFromMz(mtb_offset, mtb_size, null, this, true);
				else
					MozzoBitmapManager.instance.lockBitmap(mtb_bitmap);
				
				Thread.yield();
			}
			
			return mtb_bitmap;
		}
		else if (width < 1025 || height < 1025 || !authorizeHD)
		{
			while(!(tb_bitmap != null && tb_bitmap.lock))
			{
				if(tb_bitmap == null)
					MozzoBitmapManager.instance.getFromMz(tb_offset, tb_size, null, this, false);
				else
					MozzoBitmapManager.instance.lockBitmap(tb_bitmap);
				
				Thread.yield();
			}

			return tb_bitmap;
		}
		else
			return bmp;

	}
	
	public void unloadHD()
	{
		if(hd_loaded || hd_loading)
		{
			// The flag is cleared before taking the lock, so a running loader stops at its next
			// tile and, if it is already past the loop, skips marking the page loaded.
			hd_loading = false;
			
			synchronized (HD_Lock)
			{
				Iterator<MozzoTile> it = hd_tiles.iterator();
				while(it.hasNext())
				{
					MozzoTile currentTile = it.next();
					if(currentTile.bmp != null)
						MozzoBitmapManager.instance.unload(currentTile.bmp);
	
				}
				
				hd_loaded = false;
			}
		}
	}
	
	public void unload()
	{				
		if(tb_bitmap != null)
			MozzoBitmapManager.instance.unload(tb_bitmap);
		
		if(mtb_bitmap != null)
			MozzoBitmapManager.instance.unload(mtb_bitmap);
		
		// Releases both thumbnails and then the HD tiles; the bitmap fields keep their references.
		unloadHD();
	}
}
