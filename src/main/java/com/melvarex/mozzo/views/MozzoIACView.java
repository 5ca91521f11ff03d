package com.melvarex.mozzo.views;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.data.MozzoPage;

/**
 * Base IAC view interface
 */
public interface MozzoIACView {
	/**
	 * Return the component associated with this view
	 */
	public MozzoIAComponent getComponent();
	/**
	 * Page that holds the component. The layout helper compares it with the current spread to pick
	 * the landscape half.
	 */
	public MozzoPage getPage();

	/**
	 * Called to update the layout (position and size) of the linked view.
	 */
	public void layout();

	/**
	 * Set the masking to the view
	 * @param masking
	 */
	public void setMasking(MozzoBitmap masking);
	/**
	 * Null means no mask has been built yet. generateMask only builds one while this returns null.
	 */
	public MozzoBitmap getMasking();
	
	/**
	 * Unloads the view data (bitmaps, sound...)
	 */
	public void unload();

	/**
	 * Animate the view according to the effect
	 */
	public void setEffectInterpolation(float f);
	
	public void reverseEffect();
	
	/**
	 * Callback when the component is tapped once
	 * @param x
	 * @param y
	 */
	public boolean onSingleTap(float x, float y);
	
	/**
	 * Acceptor and callback when the component is tapped twice
	 */
	public boolean acceptDoubleTap() ;
	/**
	 * Each accept method pairs with the callback just below it.
	 */
	public boolean onDoubleTap(float x, float y);

	/**
	 * Acceptor and callback when the component is swiped
	 */
	public boolean acceptSwipe() ;
	/**
	 * dir and the start coordinates describe the swipe, and velocityX, velocityY give its speed.
	 */
	public boolean onSwipe(int dir, float startX, float startY, float velocityX, float velocityY);

	/**
	 * Acceptor and callback when the component is scrolled
	 */
	public boolean acceptScroll() ;
	public boolean onScroll(float dx, float dy, float x, float y) ;
	
	/**
	 * Acceptor and callback when the component is scaled
	 */
	public boolean acceptScale() ;
	public boolean onScale(float startx, float starty, float factor) ;
	
	
	/**
	 * Acceptor and callback when the component is touch up
	 */
	public boolean acceptTouchUp();
	/**
	 * Unlike onTouchDown, this callback gets no coordinates.
	 */
	public boolean onTouchUp();
	
	/**
	 * Acceptor and callback when the component is touch down
	 */
	public boolean acceptTouchDown();
	public boolean onTouchDown(float x, float y);
}
