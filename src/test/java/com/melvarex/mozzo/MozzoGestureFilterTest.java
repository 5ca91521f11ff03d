/*
 * Feeds MozzoGestureFilter synthetic flings in four directions and records each onSwipe as
 * direction@startX,startY, while the listener ignores every other callback. The expected string
 * shows that 3 is left, 4 right, 1 up and 2 down, and that the start point passed on is the
 * ACTION_DOWN position.
 */
package com.melvarex.mozzo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MozzoGestureFilterTest {

	private final List<String> swipes = new ArrayList<String>();

	@Test
	public void aFlingGivesTheDirectionOfItsDominantAxis() {
		MozzoGestureFilter filter = new MozzoGestureFilter(Robolectric.buildActivity(Activity.class).setup().get(), new MozzoGestureListener() {
			public void onSwipe(int direction, float startX, float startY, float velocityX, float velocityY) {
				swipes.add(direction + "@" + (int) startX + "," + (int) startY);
			}
			public void onDoubleTap(float x, float y) {}
			public void onScroll(float distanceX, float distanceY, float startX, float startY) {}
			public void onScale(float focusX, float focusY, float factor) {}
			public void onSingleTap(float x, float y) {}
			public void onTouchUp() {}
			public void onTouchDown(float x, float y) {}
		});

		// In each fling one axis moves ten times as far as the other, so the reported direction
		// must follow the dominant axis: dx -200 against dy 20 gives left.
		fling(filter, 300, 200, -200, 20);	// left
		fling(filter, 100, 200, 200, -20);	// right
		fling(filter, 200, 300, 20, -200);	// up
		fling(filter, 200, 100, -20, 200);	// down

		assertEquals("[3@300,200, 4@100,200, 1@200,300, 2@200,100]", swipes.toString());
	}

	/**
	 * Sends a down, then four moves 10 ms apart that each cover a quarter of the offset, then an
	 * up at the full offset at 50 ms. For example, -200 px in 50 ms has to count as a fling.
	 */
	private static void fling(MozzoGestureFilter filter, float x, float y, float dx, float dy) {
		long t = 1000;
		filter.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++) {
			filter.onTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
		}
		filter.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}
}
