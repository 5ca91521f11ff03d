/*
 * Receives each value a SimpleInterpolator computes while animating.
 */
package com.melvarex.mozzo.generic;

public interface SimpleInterpolatorListener 
{
	public void valueInterpolated(float value);
}
