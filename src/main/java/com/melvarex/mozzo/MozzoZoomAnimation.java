/*
 * Animates the magazine view's zoom from zoomFrom to zoomTo, posting each frame's zoom and shifts
 * to the view, then recomputing its size, layout and drawing. When zooming in, the constructor
 * picks an origin so the shifts grow from the given point. It pulls that origin back if the final
 * shifts would let the magazine leave the view. When zooming out, shifts stay unchanged unless
 * center is set, in which case they shrink linearly to zero.
 */
package com.melvarex.mozzo;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MozzoZoomAnimation extends Animation 
{
	private MozzoMagView magView;
	private float zoomFrom, zoomTo;
	private float org_offsetX, org_offsetY;
	private float org_shiftX, org_shiftY;
	private boolean center;
	private float zoomRatio;

	public MozzoZoomAnimation(float zoomFrom, float zoomTo, float org_x, float org_y, boolean center, MozzoMagView magView)
	{
		this.zoomFrom = zoomFrom;
		this.zoomTo = zoomTo;
		this.magView = magView; // Kept for update/layout
		this.center = center;

		// The origin's offset from the magazine centre.
		org_offsetX = (org_x - (magView.magWidth >> 1));
		org_offsetY = (org_y - (magView.magHeight >> 1)); 
		org_shiftX = magView.shiftX;
		org_shiftY = magView.shiftY;
		
		// Clip the target shifts so the zoomed magazine stays within the view bounds

		if (zoomFrom < zoomTo) // Zoom + (plus)
		{
			float shiftX, shiftY;
			boolean resetX = false, resetY = false;
			
			// Keeping the origin fixed on screen while scaling by zoomTo takes a shift of offset *
			// (1 - zoomTo).
			shiftX = (org_offsetX - org_offsetX * zoomTo);
			shiftY = (org_offsetY - org_offsetY * zoomTo);
				
			// The base width is twice the file width when the parent is wider than tall. The base
			// is fitted into RATIO_TO_SCREEN of the parent by width, or by height if the height
			// would overflow.
			float magBaseW = magView.parentWidth > magView.parentHeight ? magView.mzFile.width << 1 : magView.mzFile.width;
			float magBaseH = magView.mzFile.height;
			float magRatio = magBaseW / magBaseH;
			
			float magScaleWidth = magView.parentWidth * MozzoMagView.RATIO_TO_SCREEN;
			float magScaleHeight = magScaleWidth / magRatio;
			
			if (magScaleHeight > magView.parentHeight * MozzoMagView.RATIO_TO_SCREEN)
			{
				magScaleHeight = magView.parentHeight * MozzoMagView.RATIO_TO_SCREEN;
				magScaleWidth = magScaleHeight * magRatio;
			}
			
			int magWidth = (int) (magScaleWidth * zoomTo);
			int magHeight = (int) (magScaleHeight * zoomTo);

			// A zoomed height exactly equal to the measured height loses the padding, and the
			// width follows the aspect ratio.
			if (magHeight == magView.getMeasuredHeight())
			{
				magHeight -= magView.padding;
				magWidth = (int) (magHeight * magRatio);
			}
			
			// A magazine wider than the view may shift at most half the excess each way, while one
			// that fits is centred at 0. Example: width 1600 in a 1000 view allows ±300.
			if (magWidth > magView.getWidth())
			{
				if (shiftX > (magWidth - magView.getWidth()) >> 1)
				{
					shiftX = (magWidth - magView.getWidth()) >> 1;
					resetX = true;
				}				
				else if (shiftX < (magView.getWidth() - magWidth) >> 1)
				{
					shiftX = (magView.getWidth() - magWidth) >> 1;
					resetX = true;
				}
			}
			else
			{
				shiftX = 0;
				resetX = true;
			}
			if (magHeight > magView.getHeight())
			{
				if (shiftY > (magHeight - magView.getHeight()) >> 1)
				{
					shiftY = (magHeight - magView.getHeight()) >> 1;
					resetY = true;
				}
				else if (shiftY < (magView.getHeight() - magHeight) >> 1)
				{
					shiftY = (magView.getHeight() - magHeight) >> 1;
					resetY = true;
				}
			}
			else
			{
				shiftY = 0;
				resetY = true;
			}

			// Back-solves the origin so the final shift lands on the clipped value. Example:
			// zoomTo 2 and shift -300 give offset 300, and 300 - 300 * 2 = -300.
			if (resetX) org_offsetX = shiftX / (1 - zoomTo);
			if (resetY) org_offsetY = shiftY / (1 - zoomTo);
		}
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) 
	{
	    // zoomRatio is a field read when the runnable runs, whereas the time is captured per
	    // frame.
	    zoomRatio = zoomFrom + (zoomTo - zoomFrom) * interpolatedTime;
	    final float interpolatedTimeF = interpolatedTime;
		magView.post(new Runnable()
		{
			@Override
			public void run() 
			{	
				magView.currentZoom = zoomRatio;
				if (zoomFrom < zoomTo)
				{
					magView.shiftX = (org_offsetX - org_offsetX * zoomRatio);
					magView.shiftY = (org_offsetY - org_offsetY * zoomRatio);
				}
				else if (center)
				{
					// With center, the shifts go linearly from their starting values to 0.
					magView.shiftX = org_shiftX - org_shiftX * interpolatedTimeF;
					magView.shiftY = org_shiftY - org_shiftY * interpolatedTimeF;
				}
				// Filtering is off from 10% to 90% of the run and restored near each end.
				if (interpolatedTimeF > 0.1 && interpolatedTimeF < 0.9)
					magView.filteringOn = false;
				else
					magView.filteringOn = MozzoConsts.FILTER_BITMAP_DEFAULT;
				// The size is recomputed first so doLayout works with the new zoom.
				magView.computeDimension(magView.parentWidth, magView.parentHeight);
				magView.doLayout();
				magView.invalidate();
			}
		});
	}
}
