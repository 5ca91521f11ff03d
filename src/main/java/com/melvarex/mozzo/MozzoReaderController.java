/*
 * Hosts the reader. It loads a content file, builds the magazine view from it and lays it out
 * centred. It also overlays a page navigator that slides up from the bottom and is removed once
 * its closing animation ends. Extra overlay components are kept in a list that receives measure,
 * layout, destroy and gesture calls, and each gesture handler offers the event to them in
 * insertion order, stopping at the first that consumes it. One of the init overloads must have set
 * mzFile and magView before pageNavigation or onAnimationEnd use them.
 */
package com.melvarex.mozzo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.melvarex.mozzo.IAC.MozzoExternalRuleListener;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoTextKeyManager;

import java.io.File;
import java.util.ArrayList;

public class MozzoReaderController extends RelativeLayout implements Animation.AnimationListener
{
	/**
	 * Null until an init overload has built it; onLayout skips it while null.
	 */
	public MozzoMagView magView;
	/**
	 * Non-null from pageNavigation until the closing animation ends in onAnimationEnd.
	 */
	public MozzoPagesNavigator pageNav;
	private MozzoMzFile mzFile;
	/**
	 * Kept in registration order; that order decides which component gets the first chance at each
	 * gesture.
	 */
	public ArrayList<MozzoCmptOverController> components = new ArrayList<MozzoCmptOverController>();
	public boolean doNotDestroy = false;
	
	public MozzoReaderController(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init();
		setWillNotDraw(false);
	}
    
	public MozzoReaderController(Context context) 
	{
		super(context);
		init();
		setWillNotDraw(false);
	}
        
    @SuppressLint("NewApi")
	private void init() 
    {
    	magView = null;
    	mzFile = null;
    	pageNav = null;   	
    	
    	// Stops touch events from being split across child views; the call only exists from this
    	// API level, hence the version check.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    		setMotionEventSplittingEnabled(false);
    }
    
    @Override
    public void onDraw(Canvas canvas) 
    {
    	// Draws the background bitmap scaled to cover the whole view, keeping its aspect ratio and
    	// centring it so any overflow is cropped equally on both sides.
    	MozzoBitmap bmp = MozzoBitmapManager.instance.getFromResources(MozzoConsts.RES_DRAW_BACKGROUND);
    	if (bmp != null)
    	{
    	   	Paint paint = new Paint();
    		// The ratio first fits the width, and if that leaves the height short it fits the
    		// height instead. Example: a 1000x500 bitmap in a 500x500 view gives ratio 2 and
    		// height 250, which is too short, so the ratio becomes 1 and the rect is (-250, 0,
    		// 750, 500).
    		float ratio = (float) bmp.width / getWidth();
    		if (bmp.height / ratio < getHeight())
    			ratio = (float) bmp.height / getHeight();
    		int w = (int) (bmp.width / ratio);
    		int h = (int) (bmp.height / ratio);
    		// Shift binds looser than addition and subtraction, so each coordinate is (view size ±
    		// scaled size) / 2.
    		Rect r = new Rect(getWidth() - w >> 1, getHeight() - h >> 1, getWidth() + w >> 1, getHeight() + h >> 1);    		
    		BitmapShader shader = new BitmapShader(bmp.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    		Matrix m = new Matrix();
    		// The matrix maps bitmap pixels onto the rect; without it the shader would draw the
    		// bitmap at its natural size from the origin.
    		m.setScale((float) r.width() / bmp.width, (float) r.height() / bmp.height);
    		m.postTranslate(r.left, r.top);
    		shader.setLocalMatrix(m);
    		paint.setShader(shader);
    		canvas.drawRect(r, paint);
    		bmp.lock = false;
    	}
    }
	
	/**
	 * On a load failure the cached contentId.mz file is deleted, dialog 1021 is queued and no view
	 * is created. Otherwise view creation is posted, so magView stays null until the queued
	 * runnable runs.
	 */
	public void init(String contentId, String domain, String name, String date, final MozzoExternalRuleListener ruleListener, final boolean saveLastPage, final boolean slideMode, final boolean scrollMode)
	{
		MozzoTextKeyManager.instance.setWorkingDirectory(contentId);
		mzFile = new MozzoMzFile(contentId, domain, name, date);
		try
		{
			mzFile.load(getContext());		
		}
		catch (Exception e)
		{
			Log.e("MOZZO", "Exception caught while loading mz file", e);
			File mzo = MozzoFileProxy.getFile(contentId + ".mz");
			if (mzo.exists())
				mzo.delete();
			post(new Runnable()
			{
				@Override
				public void run() 
				{
					((Activity) getContext()).showDialog(1021);
				}
			});
			return;
		}
		post(new Runnable()
		{
			@Override
			public void run()
			{
		    	magView = new MozzoMagView(getContext(), mzFile, MozzoReaderController.this, slideMode, scrollMode, saveLastPage); 
		    	magView.externalRuleListener = ruleListener;
		        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		        // Index 0 places the magazine beneath any navigator or components already added.
		        addView(magView, 0, params);
			}
		});
	}
	
	/**
	 * Slide mode is forced on, and the view is added directly rather than posted, on top of
	 * existing children.
	 */
	public void initFromEmbedded(int mzFileResID, boolean scrollMode, boolean saveLastPage, boolean hasIAs)
	{
		mzFile = new MozzoMzFile(mzFileResID, hasIAs);
		try 
		{
			mzFile.load(getContext());
		} catch (Exception e)
		{
			Log.e("MOZZO", "Exception caught while loading mz file", e);
            ((Activity) getContext()).showDialog(1021);
		}
    	magView = new MozzoMagView(getContext(), mzFile, MozzoReaderController.this, true, scrollMode, saveLastPage); 
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        addView(magView, params);
	}
	
	public void pageNavigation()
	{
		LayoutParams param = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);    	   
		// Starts retracted: with slidePageNav at 0, onLayout pushes the navigator a full normal
		// height below its resting place.
		slidePageNav = 0;
		isSlideClosed = false;
    	pageNav = new MozzoPagesNavigator(getContext(), mzFile, this);
    	addView(pageNav, param);
		// No listener is set here, so onAnimationEnd, which tears the navigator down, only runs
		// after closePageNav.
		MozzoPopupPageNavAnimation anim = new MozzoPopupPageNavAnimation(this, true);
    	anim.setDuration(750);
    	startAnimation(anim); 
	}
	
	public float slidePageNav;
	public volatile boolean isSlideClosed = true;
		
	public void closePageNav()
	{
    	MozzoPopupPageNavAnimation anim = new MozzoPopupPageNavAnimation(this, false);
    	// Marked closed as soon as closing starts, before the animation finishes.
    	isSlideClosed = true;
		anim.setAnimationListener(this);
    	anim.setDuration(750);
    	startAnimation(anim);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		// Father
		super.onLayout(changed, l, t, r, b);
		// Self elements 
		if (magView != null)
		{
			int oW = getWidth();
			int oH = getHeight();
			int nW = magView.getWidth();
			int nH = magView.getHeight();
			magView.layout((oW - nW) >> 1, (oH - nH) >> 1, ((oW - nW) >> 1) + nW, ((oH - nH) >> 1) + nH);
		}	
		// Pages Navigation
		if (pageNav != null)
		{
			// normalHeight is the measured height of rel plus one pageH plus twice interPage, and
			// the slide is (1 - slidePageNav) of it. At 0 the navigator sits normalHeight below
			// bottom alignment, and at 1 it is flush with the bottom. Example: normalHeight 300
			// and slidePageNav 0.5 push it 150 pixels down.
			int normalHeight = pageNav.rel.getMeasuredHeight() + pageNav.pageH + (pageNav.interPage << 1);
    		int slide = (int) ((1 - slidePageNav) * normalHeight);
    		pageNav.layout(0, getHeight() - pageNav.getMeasuredHeight() + slide, getWidth(), getHeight() + slide);
		}
		// Extra components
		for (MozzoCmptOverController cmpt : components)
			cmpt.layout(this);
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
    	// Father
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Self elements
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // Components receive the raw spec sizes, whatever the spec mode.
        final int height = MeasureSpec.getSize(heightMeasureSpec);
    	// Extra components
		for (MozzoCmptOverController cmpt : components)
			cmpt.measure(this, width, height);
    }
    
    /**
     * Releases the magazine view, navigator, file and components in that order, skipping null
     * ones; no child view is detached here.
     */
    public void destroy()
    {
		if (magView != null)
			magView.destroy();
		
		if (pageNav != null)
			pageNav.destroy();
		
		if (mzFile != null)
			mzFile.destroy();

		for (MozzoCmptOverController cmpt : components)
			cmpt.destroy();
	}
    
    public void addExtraComponent(MozzoCmptOverController cmpt) 
    {
		// Tracked for callbacks and attached as a child; removeExtraComponent undoes both.
		components.add(cmpt);
		addView(cmpt.getView());
	}
    
    public void removeExtraComponent(MozzoCmptOverController cmpt)
    {
    	components.remove(cmpt);
    	removeView(cmpt.getView());
    }

	@Override
	public void onAnimationEnd(Animation animation) // NOTE: not clean, only used for page navigator ; theoretically no other animation is made then no worries about it   
	{
		// Detaches, destroys and clears the navigator once it has slid away, after closing the
		// magazine's activated elements and stopping event routing to them.
		removeView(pageNav);
		if (pageNav != null)
			pageNav.destroy();
		magView.closeAllActivated(true, false);
		magView.routeEventsToActivated = false;
		pageNav = null;	
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}
	@Override
	public void onAnimationStart(Animation animation) {}

	public boolean onDoubleTap(float x, float y)
	{
		// The first component returning true consumes the tap; false, also for an empty list,
		// leaves it to the caller.
		for (MozzoCmptOverController cmpt : components)
			if (cmpt.onDoubleTap(x, y))
				return true;
		return false;
	}
	
	public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY)
	{
		// Same first-consumer-wins dispatch as onDoubleTap, as in the handlers below.
		for (MozzoCmptOverController cmpt : components)
			if (cmpt.onSwipe(direction, startX, startY, velocityX, velocityY))
				return true;
		return false;
	}
	
	public boolean onScroll(float distanceX, float distanceY, float canvasX, float canvasY)
	{
		for (MozzoCmptOverController cmpt : components)
			if (cmpt.onScroll(distanceX, distanceY, canvasX, canvasY))
				return true;
		return false;
	}
	
	public boolean onSingleTap(float canvasX, float canvasY)
	{
		for (MozzoCmptOverController cmpt : components)
			if (cmpt.onSingleTap(canvasX, canvasY))
				return true;
		return false;
	}

	public boolean onScale(float x, float y, float factor)
	{
		for (MozzoCmptOverController cmpt : components)
			if (cmpt.onScale(x, y, factor))
				return true;
		return false;
	}
}
