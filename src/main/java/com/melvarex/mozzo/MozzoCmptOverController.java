package com.melvarex.mozzo;

import android.view.View;

/**
 * A component laid over the reader by MozzoReaderController. It gets the gestures first; returning
 * true consumes one.
 */
public interface MozzoCmptOverController {
	public void layout(MozzoReaderController controller);
	public void measure(MozzoReaderController controller, int width, int height);
	public void destroy();
	public View getView();
	public boolean onSingleTap(float x, float y);
	public boolean onDoubleTap(float x, float y);
	public boolean onScale(float x, float y, float factor);
	public boolean onScroll(float distanceX, float distanceY, float startX, float startY);
	public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY);
}
