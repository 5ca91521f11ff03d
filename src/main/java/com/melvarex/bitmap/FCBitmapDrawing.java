package com.melvarex.bitmap;

import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

import com.melvarex.mozzo.MozzoBitmap;

/**
 * Drawing helpers of the ad library.
 */
public class FCBitmapDrawing
{
	/**
	 * Draws the bitmap as large as it fits in a_oDst, keeping its ratio, centred. With hardware
	 * acceleration it is painted as a clamped shader, as the splash screen does.
	 */
	public static void drawRectKeepRatio( Canvas a_oCanvas, MozzoBitmap a_oBitmap, Rect a_oDst, boolean a_bFilter, boolean a_bHardwareAcc, Paint a_oPaint )
	{
		Paint oPaint = a_oPaint != null ? a_oPaint : new Paint();
		oPaint.setFilterBitmap( a_bFilter );

		float fScale = Math.min( (float) a_oDst.width() / a_oBitmap.width, (float) a_oDst.height() / a_oBitmap.height );
		int nWidth = (int) ( a_oBitmap.width * fScale );
		int nHeight = (int) ( a_oBitmap.height * fScale );
		int nLeft = a_oDst.centerX() - ( nWidth >> 1 );
		int nTop = a_oDst.centerY() - ( nHeight >> 1 );
		Rect oDst = new Rect( nLeft, nTop, nLeft + nWidth, nTop + nHeight );

		Matrix oMatrix = new Matrix();
		oMatrix.setScale( fScale, fScale );
		oMatrix.postTranslate( oDst.left, oDst.top );

		if( a_bHardwareAcc )
		{
			BitmapShader oShader = new BitmapShader( a_oBitmap.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP );
			oShader.setLocalMatrix( oMatrix );
			oPaint.setShader( oShader );
			a_oCanvas.drawRect( oDst, oPaint );
			oPaint.setShader( null );
		}
		else
		{
			a_oCanvas.drawBitmap( a_oBitmap.bmp, oMatrix, oPaint );
		}
	}
}
