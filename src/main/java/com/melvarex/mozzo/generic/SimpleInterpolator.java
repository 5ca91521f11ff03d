/*
 * An Animation that transforms nothing; instead, on each frame, it reports to its listener the
 * value linearly between start and end at the interpolated time.
 */
package com.melvarex.mozzo.generic;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class SimpleInterpolator extends Animation
{
	private SimpleInterpolatorListener listener;
	private float start;
	private float end;
	
	public SimpleInterpolator(SimpleInterpolatorListener listener, float start, float end)
	{
		super();
		this.listener = listener;
		this.start = start;
		this.end = end;
	}
	
	protected void applyTransformation (float interpolatedTime, Transformation t)
	{
		// From 0 to 100, an interpolated time of 0.25 reports 25.
		listener.valueInterpolated(start+(end-start)*interpolatedTime);
	}

}
