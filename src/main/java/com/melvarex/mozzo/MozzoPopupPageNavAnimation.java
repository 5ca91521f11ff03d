package com.melvarex.mozzo;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Slides the page navigator in (slidePageNav 0 to 1) or out (1 to 0). It is started on the whole
 * controller, so it leaves the transformation alone and only moves the navigator through a new
 * layout pass.
 */
public class MozzoPopupPageNavAnimation extends Animation 
{
	private MozzoReaderController controller;
	private boolean open;

	public MozzoPopupPageNavAnimation(MozzoReaderController controller, boolean open)
	{
		this.controller = controller;
		this.open = open;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) 
	{
		controller.slidePageNav = open ? interpolatedTime : 1 - interpolatedTime;
		controller.requestLayout();
	}
}
