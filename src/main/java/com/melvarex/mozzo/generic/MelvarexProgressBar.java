/*
 * Draws a rounded progress bar: a background with a differently coloured upper half, then, once
 * the fill is wide enough, a filled part of width getWidth()*percent with its own upper-half band.
 * percent is read only in onDraw, so a new value appears only after the view is redrawn.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

public class MelvarexProgressBar extends View {

	public float percent = -1.0f;

	public MelvarexProgressBar(Context context) {
		super(context);
	}

	@Override
	public void onDraw(Canvas canvas) {

		Paint paint = new Paint();
		
		int count = canvas.save();

		paint.setColor(GenericConsts.DOWNLOAD_BACK_COLOR);
		canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), 4.0f, 4.0f, paint);
		// Clipping to the upper half makes the second colour show only in the top half of the
		// background.
		canvas.clipRect(new Rect(0, 0, getWidth(), getHeight() >> 1));
		paint.setColor(GenericConsts.DOWNLOAD_SECOND_BACK_COLOR);
		canvas.drawRoundRect(new RectF(1, 1, getWidth() - 1, getHeight()), 4.0f, 4.0f, paint);
		
		canvas.restoreToCount(count);
		
		// Fills narrower than 4 px are skipped: 200 px × 0.01 gives 2 px and draws nothing. The
		// default of -1 never passes this test.
		if (getWidth() * percent > 4.0f) {
			paint.setColor(GenericConsts.DOWNLOAD_MAIN_COLOR);
			canvas.drawRoundRect(new RectF(0, 0, getWidth() * percent, getHeight()), 4.0f, 4.0f, paint);
			canvas.save();
			canvas.clipRect(new Rect(0, 0, getWidth(), getHeight() >> 1));
			paint.setColor(GenericConsts.DOWNLOAD_SECOND_COLOR);
			canvas.drawRoundRect(new RectF(2, 1, (getWidth() * percent) - 2, getHeight() - 1), 4.0f, 4.0f, paint);
			// Restoring to the first save's count undoes this clip and also discards the second
			// save.
			canvas.restoreToCount(count);
		}
	}
}
