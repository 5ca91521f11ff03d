/*
 * Moves the magazine view's scrollingShift linearly from startValue to endValue, writing it only
 * while scrollAnimating is set.
 */
package com.melvarex.mozzo;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MozzoScrollPageAnimation extends Animation 
{
	private MozzoMagView view;
	public float startValue, endValue;

	public MozzoScrollPageAnimation(MozzoMagView view, float startValue, float endValue)
	{
		this.view = view;
		this.startValue = startValue;
		this.endValue = endValue;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		// Example: 0 to 100 at t=0.3 gives 30.
		float value = startValue + (endValue - startValue) * interpolatedTime;
		if (view.scrollAnimating)
			view.scrollingShift = value;
		// A redraw is requested even when the value was not written.
		view.postInvalidate();
	}
}
