/*
 * Draws at an x, y position on a canvas, optionally appending, with overloads also taking a text
 * or a label rectangle.
 */
package com.melvarex.mozzo.generic;

import android.graphics.Canvas;
import android.graphics.Rect;

public interface UIDrawer {

	public void draw(Canvas canvas, boolean append, int x, int y);
	public void draw(Canvas canvas, boolean append, int x, int y, String text);
	public void draw(Canvas canvas, boolean append, int x, int y, Rect labelRect);
}
