package com.melvarex.mozzo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoIACView;

import java.io.IOException;

/**
 * Page strip the "Pages" button opens. Its content sits at its bottom: the page bar with the
 * current page label over a row of mini-thumbnails. The controller lays it out full size and
 * slides it down; it gets the gestures as an activated view of the magazine, takes them all while
 * open, and a tap on a thumbnail goes to that page and closes it.
 */
public class MozzoPagesNavigator extends RelativeLayout implements MozzoIACView
{
	public View rel;
	public int pageH, interPage;
	private int pageW;
	/**
	 * Scroll offset of the strip, from 0 (first page at the left) to clipShift's maximum.
	 */
	public float shiftX = 0;
	
	private MozzoMzFile mzFile;
	private MozzoReaderController controller;
	private Paint paint = new Paint();
	
	public MozzoPagesNavigator(Context context, MozzoMzFile mzFile, MozzoReaderController controller)
	{
		super(context);
		this.mzFile = mzFile;
		this.controller = controller;
		setWillNotDraw(false);
		
		// Thumbnails are a quarter of the shorter side high, with an eighth of that between them.
		int min = controller.getWidth() < controller.getHeight() ? controller.getWidth() : controller.getHeight();
		pageH = min >> 2;
		interPage = pageH >> 3;
		pageW = pageH * mzFile.width / mzFile.height;
		
		rel = inflate(context, MozzoConsts.RES_ID_PAGE_BAR, null);
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_BOTTOM);
		params.bottomMargin = pageH + (interPage << 1);
		addView(rel, params);
		
		int current = controller.magView.currentPage;
		((TextView) rel.findViewById(MozzoConsts.RES_ID_CURRENT_PAGE_LABEL)).setText((current + 1) + " / " + mzFile.nbPages);
		// The strip starts with the current page in the middle of the screen.
		shiftX = interPage + current * (pageW + interPage) - ((controller.getWidth() - pageW) >> 1);
		clipShift();
	}
	
	public void clipShift()
	{
		float max = interPage + mzFile.nbPages * (pageW + interPage) - controller.getWidth();
		if (shiftX > max)
			shiftX = max;
		if (shiftX < 0)
			shiftX = 0;
	}
	
	private int stripTop()
	{
		return getHeight() - pageH - (interPage << 1);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		int top = stripTop();
		paint.setColor(0xFF222222);
		canvas.drawRect(0, top, getWidth(), getHeight(), paint);
		paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP_DEFAULT);
		for (int i = 0; i < mzFile.nbPages; i++)
		{
			int left = (int) (interPage + i * (pageW + interPage) - shiftX);
			if (left + pageW < 0 || left > getWidth())
				continue;
			try
			{
				MozzoBitmap bmp = mzFile.getPage(i).getMiniThumb();
				canvas.drawBitmap(bmp.bmp, new Rect(0, 0, bmp.width, bmp.height), new Rect(left, top + interPage, left + pageW, top + interPage + pageH), paint);
				bmp.lock = false;
			}
			catch (IOException e)
			{
				Log.e("MOZZO", "IOException caught while drawing page navigator", e);
			}
		}
	}
	
	public void destroy()
	{
		clearAnimation();
	}
	
	public MozzoIAComponent getComponent() { return null; }
	public MozzoPage getPage() { return null; }
	public void layout() {}
	public void setMasking(MozzoBitmap masking) {}
	public MozzoBitmap getMasking() { return null; }
	public void unload() {}
	public void setEffectInterpolation(float f) {}
	public void reverseEffect() {}
	
	/**
	 * A tap on a thumbnail goes to its page and closes the navigator, a tap above the navigator
	 * closes it.
	 */
	public boolean onSingleTap(float x, float y)
	{
		int[] coord = new int[2];
		getLocationOnScreen(coord);
		float fy = y - coord[1];
		int top = stripTop();
		if (fy >= top)
		{
			int page = (int) ((x - coord[0] + shiftX - interPage) / (pageW + interPage));
			if (fy < top + interPage || fy > top + interPage + pageH || page >= mzFile.nbPages)
				return true;
			controller.magView.goToPage(page, false);
			controller.closePageNav();
		}
		else if (fy < top - rel.getHeight())
			controller.closePageNav();
		return true;
	}
	
	public boolean acceptDoubleTap() { return true; }
	public boolean onDoubleTap(float x, float y) { return true; }
	
	public boolean acceptSwipe() { return true; }
	public boolean onSwipe(int dir, float startX, float startY, float velocityX, float velocityY)
	{
		if (dir == 3 || dir == 4)
		{
			// The fling moves by 0.05 v² per frame, so the velocity in px/s is scaled down first.
			MozzoScrollPageNavAnimation animation = new MozzoScrollPageNavAnimation(velocityX * 0.01f, this);
			animation.setDuration(500);
			startAnimation(animation);
		}
		return true;
	}
	
	public boolean acceptScroll() { return true; }
	public boolean onScroll(float dx, float dy, float x, float y)
	{
		int[] coord = new int[2];
		getLocationOnScreen(coord);
		if (y - coord[1] >= stripTop())
		{
			shiftX += dx;
			clipShift();
			invalidate();
		}
		return true;
	}
	
	public boolean acceptScale() { return true; }
	public boolean onScale(float startx, float starty, float factor) { return true; }
	
	public boolean acceptTouchUp() { return false; }
	public boolean onTouchUp() { return false; }
	
	public boolean acceptTouchDown() { return false; }
	public boolean onTouchDown(float x, float y) { return false; }
}
