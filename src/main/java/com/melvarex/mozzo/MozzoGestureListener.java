package com.melvarex.mozzo;

/**
 * What MozzoGestureFilter reports, in screen coordinates. Swipe directions: 1 up, 2 down, 3 left,
 * 4 right.
 */
public interface MozzoGestureListener {
	public void onSwipe(int direction, float startX, float startY, float velocityX, float velocityY);
	public void onDoubleTap(float x, float y);
	public void onScroll(float distanceX, float distanceY, float startX, float startY);
	public void onScale(float focusX, float focusY, float factor);
	public void onSingleTap(float x, float y);
	public void onTouchUp();
	public void onTouchDown(float x, float y);
}
