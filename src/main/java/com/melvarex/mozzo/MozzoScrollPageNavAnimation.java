/*
 * Decelerates a fling on the page navigator, moving its horizontal shift by a step that shrinks
 * quadratically as time runs out.
 */
package com.melvarex.mozzo;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MozzoScrollPageNavAnimation extends Animation 
{
	private MozzoPagesNavigator view;
	private float velocityX;

	public MozzoScrollPageNavAnimation(float velocityX, MozzoPagesNavigator view)
	{
		this.velocityX = velocityX;
		this.view = view;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) 
	{
		float interpolatedVelocityX = (1 - interpolatedTime) * velocityX;
		
		// The squared step is never negative, so the direction comes from the velocity's sign.
		// Example: velocity 20 at t=0.5 gives 10, a step of 5 subtracted.
		if (velocityX > 0)
			view.shiftX -= interpolatedVelocityX * interpolatedVelocityX * 0.05d;
		else
			view.shiftX += interpolatedVelocityX * interpolatedVelocityX * 0.05d;
		
		view.clipShift();
		
		// shiftX is floored at 0 after clipShift.
		if (view.shiftX < 0)
			view.shiftX = 0;
		
		view.postInvalidate();
	}
}
