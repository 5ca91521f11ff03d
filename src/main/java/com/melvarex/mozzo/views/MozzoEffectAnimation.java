/*
 * Passes each frame's interpolated time, from 0 to 1, to the view's setEffectInterpolation and
 * leaves the Transformation unchanged, so the view does all the effect drawing itself.
 */
package com.melvarex.mozzo.views;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MozzoEffectAnimation extends Animation {
    private MozzoIACView view;
    
    public MozzoEffectAnimation(MozzoIACView view) {
        this.view = view;
    }
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
    	view.setEffectInterpolation(interpolatedTime);
    }
}
