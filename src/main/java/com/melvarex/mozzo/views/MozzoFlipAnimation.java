/*
 * Drives a view's flip factor over one animation run, setting the value on each frame rather than
 * altering the Transformation. The constructor that is used picks the target, either the page view
 * or the fullscreen view, and leaves the other null.
 */
package com.melvarex.mozzo.views;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.melvarex.mozzo.fullscreen.MozzoFullscreenDiapoView;

public class MozzoFlipAnimation extends Animation {
	private MozzoDiapoView view;
	private MozzoFullscreenDiapoView fullscreenView;
	private int direction;
	private float startFactor;
	
	public MozzoFlipAnimation(int direction, float startFactor, MozzoDiapoView src) {
		this.direction = direction;
		this.view = src;   
		this.startFactor = startFactor;
		this.fullscreenView = null;
	}
	
	public MozzoFlipAnimation(int direction, float startFactor, MozzoFullscreenDiapoView src) {
		this.direction = direction;
		this.fullscreenView = src;   
		this.startFactor = startFactor;
		this.view = null;
	}

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
    	if(view != null) {
	    	if(view.flipping) {
	    		// While flipping, the factor moves from startFactor toward direction. For example,
	    		// start 0.4 with direction 1 gives 0.4 + 0.6 * 0.5 = 0.7 at the halfway point and
	    		// 1 at the end.
	    		view.setFlipFactor(startFactor+(1-Math.abs(startFactor))*interpolatedTime * direction);
	    	}
	    	else {
	    		// When not flipping, the factor shrinks by the size of startFactor. Start 0.4 with
	    		// direction 1 reaches 0.4 - 0.4 = 0 at the end.
	    		view.setFlipFactor(startFactor-Math.abs(startFactor)*interpolatedTime * direction);
	    	}
    	}
    	else {
    		if(fullscreenView.flipping) {
    			fullscreenView.setFlipFactor(startFactor+(1-Math.abs(startFactor))*interpolatedTime * direction);
	    	}
    		else {
    			fullscreenView.setFlipFactor(startFactor-Math.abs(startFactor)*interpolatedTime * direction);
	    	}
    	}
    }
}
