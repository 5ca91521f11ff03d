package com.melvarex.mozzo;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns the touch events an activity dispatches into the gestures of a MozzoGestureListener, in
 * screen coordinates: touch down and up, confirmed single taps, double taps, scrolls, flings as
 * direction codes (1 up, 2 down, 3 left, 4 right, from the dominant axis) and pinch scale factors.
 */
public class MozzoGestureFilter extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

	private MozzoGestureListener listener;
	private GestureDetector detector;
	private ScaleGestureDetector scaleDetector;
	// shift from the event's coordinates to the screen's
	private float offsetX, offsetY;
	// the lift was reported as a swipe, whose listener settles the gesture itself
	private boolean swiped;

	public MozzoGestureFilter(Activity activity, MozzoGestureListener listener) {
		this.listener = listener;
		this.detector = new GestureDetector(activity, this);
		this.detector.setOnDoubleTapListener(this);
		this.scaleDetector = new ScaleGestureDetector(activity, this);
	}

	public boolean onTouchEvent(MotionEvent me) {
		offsetX = me.getRawX() - me.getX();
		offsetY = me.getRawY() - me.getY();
		int action = me.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			swiped = false;
			listener.onTouchDown(me.getRawX(), me.getRawY());
		}
		scaleDetector.onTouchEvent(me);
		boolean result = detector.onTouchEvent(me);
		if ((action == MotionEvent.ACTION_UP && !swiped) || action == MotionEvent.ACTION_CANCEL) {
			listener.onTouchUp();
		}
		return result;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		listener.onSingleTap(e.getRawX(), e.getRawY());
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		listener.onDoubleTap(e.getRawX(), e.getRawY());
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (scaleDetector.isInProgress())
			return false;
		MotionEvent start = e1 != null ? e1 : e2;
		listener.onScroll(distanceX, distanceY, start.getRawX(), start.getRawY());
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (scaleDetector.isInProgress())
			return false;
		int direction;
		if (Math.abs(velocityX) > Math.abs(velocityY))
			direction = velocityX < 0 ? 3 : 4;
		else
			direction = velocityY < 0 ? 1 : 2;
		MotionEvent start = e1 != null ? e1 : e2;
		swiped = true;
		listener.onSwipe(direction, start.getRawX(), start.getRawY(), velocityX, velocityY);
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		listener.onScale(detector.getFocusX() + offsetX, detector.getFocusY() + offsetY, detector.getScaleFactor());
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}
}
