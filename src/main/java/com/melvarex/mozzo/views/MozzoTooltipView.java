/*
 * Wraps one content view in a ViewGroup placed over a component's zone and answers the
 * MozzoIACView calls that the reader makes on opened components. layout hands placement to
 * MozzoIAC_LayoutHelper, and onLayout then stretches the content over the whole group.
 * reverseEffect closes the view: it unloads the content, shows the component's picto again,
 * removes itself from the MozzoMagView and clears its routing flag. Only single taps are claimed;
 * every other gesture is declined.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;

/**
 * A view group over the component's zone that holds one content view filling it: the tooltip's
 * web view, or the field of an edit component. Unloading reaches the content.
 */
public class MozzoTooltipView extends ViewGroup implements MozzoIACView
{
	public MozzoIAComponent component;
	public MozzoPage page;
	public MozzoMagView magView;
	public View content;

	public MozzoTooltipView(Context context, MozzoPage page, MozzoIAComponent component, MozzoMagView magView, View content)
	{
		super(context);
		this.page = page;
		this.component = component;
		this.magView = magView;
		this.content = content;
		addView(content);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// The content is measured with EXACTLY specs of the group's own size before layout, so it
		// fills the zone whatever size it would ask for by itself.
		content.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
		content.layout(0, 0, r - l, b - t);
	}

	@Override
	public void layout()
	{
		MozzoIAC_LayoutHelper.layout(magView, this, this, -1);
	}

	@Override
	public void unload()
	{
		// Only content that is itself a MozzoIACView has anything to unload; other content, such
		// as an EditText or a LinearLayout, is left as it is.
		if (MozzoIACView.class.isInstance(content))
			((MozzoIACView)content).unload();
	}

	@Override
	public void reverseEffect()
	{
		unload();
		component.hidePicto = false;
		this.magView.removeView(this);
		// Clears the flag that sends events to the activated components, then asks for a layout
		// without this view.
		this.magView.routeEventsToActivated = false;
		this.magView.requestLayout();
	}

	@Override
	public MozzoIAComponent getComponent() { return component; }

	@Override
	public MozzoPage getPage() { return page; }

	@Override
	public void setMasking(MozzoBitmap masking) {}

	@Override
	public MozzoBitmap getMasking() { return null; }

	@Override
	public void setEffectInterpolation(float f) {}

	/**
	 * Taps inside are the content's own.
	 */
	@Override
	public boolean onSingleTap(float x, float y) { return true; }

	/**
	 * Every gesture other than a single tap is declined, and so is left to the page beneath.
	 */
	@Override
	public boolean acceptDoubleTap() { return false; }

	@Override
	public boolean onDoubleTap(float x, float y) { return false; }

	@Override
	public boolean acceptSwipe() { return false; }

	@Override
	public boolean onSwipe(int dir, float startX, float startY, float velocityX, float velocityY) { return false; }

	@Override
	public boolean acceptScroll() { return false; }

	@Override
	public boolean onScroll(float dx, float dy, float x, float y) { return false; }

	@Override
	public boolean acceptScale() { return false; }

	@Override
	public boolean onScale(float startx, float starty, float factor) { return false; }

	@Override
	public boolean acceptTouchUp() { return false; }

	@Override
	public boolean onTouchUp() { return false; }

	@Override
	public boolean acceptTouchDown() { return false; }

	@Override
	public boolean onTouchDown(float x, float y) { return false; }
}
