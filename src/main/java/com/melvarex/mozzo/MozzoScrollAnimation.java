/*
 * Animates a fling on the magazine view: each frame adds a linearly decaying velocity to the
 * shifts, then clips, lays out and redraws.
 */
package com.melvarex.mozzo;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MozzoScrollAnimation extends Animation 
{
	private MozzoMagView magView;
	private float velocityX;
	private float velocityY;

	public MozzoScrollAnimation(float velocityX, float velocityY, MozzoMagView magView)
	{
		this.velocityX = velocityX;
		this.velocityY = velocityY;
		this.magView = magView;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) 
	{
		// Example: velocity 40 at t=0.25 adds 30 this frame; the total distance depends on how
		// many frames run.
		final float interpolatedVelocityX = (1 - interpolatedTime) * velocityX;
		final float interpolatedVelocityY = (1 - interpolatedTime) * velocityY;
		
		magView.post(new Runnable()
		{
			@Override
			public void run() 
			{
				// Posted so the view's fields change on its own thread.
				magView.shiftX += interpolatedVelocityX;
				magView.shiftY += interpolatedVelocityY;
				magView.clipShifts();
				magView.doLayout();
				magView.invalidate();
			}
		});
	}
}
