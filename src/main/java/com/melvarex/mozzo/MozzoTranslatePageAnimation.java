/*
 * Moves the magazine view by up to one page height or width, according to sens, while flipAlpha
 * rises from 0 to 255.
 */
package com.melvarex.mozzo;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MozzoTranslatePageAnimation extends Animation 
{
	private MozzoMagView magView;
	private int sens;

	public MozzoTranslatePageAnimation(MozzoMagView magView, int sens)
	{
		this.sens = sens;
		this.magView = magView;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) 
	{
		// Example: t=0.5 gives alpha 127.
		magView.flipAlpha = (int) (255 * interpolatedTime);
		// 1 and 2 translate vertically, 3 and 4 horizontally
		switch (sens)
		{
		// Any sens outside 1 to 4 leaves the translation unchanged.
		case 1 : 
			magView.translateForFlipFromInterpolator = -1 * magView.magHeight * interpolatedTime;
			break;
		case 2 : 
			magView.translateForFlipFromInterpolator = magView.magHeight * interpolatedTime;
			break;
		case 3 :
			magView.translateForFlipFromInterpolator = -1 * magView.magWidth * interpolatedTime;
			break;
		case 4 : 
			magView.translateForFlipFromInterpolator = magView.magWidth * interpolatedTime;
			break;
		}
		// Bitmap filtering is off from 10% to 95% of the run and restored to the default near each
		// end.
		if (interpolatedTime > 0.1 && interpolatedTime < 0.95)
			magView.filteringOn = false;
		else
			magView.filteringOn = MozzoConsts.FILTER_BITMAP_DEFAULT;
		// requestLayout lets the view reposition with the new translation.
		magView.requestLayout();
	}
}
