/*
 * Bottom sliding menu for the reader. A tab with an arrow stays at the bottom of the controller,
 * and sliding it up reveals a dark panel with four icon buttons and text labels. measure(...) and
 * layout(...) size and place the view from the controller, onLayout spaces the buttons, and onDraw
 * paints the tab, the panel and the labels. slideMenu runs a SimpleInterpolator whose values reach
 * slide through valueInterpolated, while the animation callbacks keep animating, opened and slide
 * up to date. The gesture methods read the same state to decide whether the menu toggles and
 * whether each gesture is consumed, and menuButtonIsLocked keeps button actions from overlapping.
 */
package com.melvarex.mozzo.generic;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoCmptOverController;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

public class MenuReader extends ViewGroup implements MozzoCmptOverController, SimpleInterpolatorListener, Animation.AnimationListener 
{
		
	
	private MenuButton coverButton;
	private MenuButton pagesButton;
	private MenuButton homeButton;
	private Favoris favorisView;

	private MozzoReaderController controller;
	
	public MenuReader(Context ctx, MozzoReaderController controller)
	{
		super(ctx);
		
		this.controller = controller;
		
		// The home button's icons depend on KIOSQUE_HOME_BUTTON_IS_HIDDEN: with value 1, the
		// normal and pressed states use the same kiosque icon, which MenuButton.onDraw also draws
		// smaller.
		homeButton = new MenuButton(ctx);
		if(GenericConsts.KIOSQUE_HOME_BUTTON_IS_HIDDEN == 1) {
		    homeButton.id = GenericConsts.RES_DRAW_KIOSQUES_ICON;
		    homeButton.altId = GenericConsts.RES_DRAW_KIOSQUES_ICON;
		} else {
		    homeButton.id = GenericConsts.RES_DRAW_HOME_BUTTON;
		    homeButton.altId = GenericConsts.RES_DRAW_HOME_BUTTON_ALT;
		}
		// Children are only added here; onLayout positions them from left to right as cover, home,
		// pages and favoris.
		addView(homeButton);
		coverButton = new MenuButton(ctx);
		coverButton.id = GenericConsts.RES_DRAW_COVER_BUTTON;
		coverButton.altId = GenericConsts.RES_DRAW_COVER_BUTTON_ALT;
		addView(coverButton);
		pagesButton = new MenuButton(ctx);
		pagesButton.id = GenericConsts.RES_DRAW_PAGES_BUTTON;
		pagesButton.altId = GenericConsts.RES_DRAW_PAGES_BUTTON_ALT;
		addView(pagesButton);
		
		favorisButton = new MenuButton(ctx);
		favorisButton.id = GenericConsts.RES_DRAW_FAVORIS_BUTTON;
		favorisButton.altId = GenericConsts.RES_DRAW_FAVORIS_BUTTON_ALT;
        addView(favorisButton);
		
		// Opens the menu through openMenu, which does nothing while another action holds the lock,
		// and always sends the magazine view to page 0.
		coverButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
								
				openMenu();
				
				MenuReader.this.controller.magView.goToPage(0, false);
				
			} 
		});
		
		pagesButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(!menuButtonIsLocked)
				{
					menuButtonIsLocked = true;
					
					// The page navigator opens only when the favoris panel is not open and no
					// navigator exists yet. It is added as an activated component with event
					// routing switched on, and opened is flipped directly with slide reset,
					// without running the slide animation.
					boolean opened = (favorisView != null && favorisView.isOpen) ? false : true;
					
					if(MenuReader.this.controller.pageNav == null & opened) {
						MenuReader.this.controller.pageNavigation();
						MenuReader.this.controller.magView.closeAllActivated(true, false);
						MenuReader.this.controller.magView.routeEventsToActivated = true;
						MenuReader.this.controller.magView.activatedComponent.add(MenuReader.this.controller.pageNav);
						MenuReader.this.opened = !MenuReader.this.opened;
						animating =  false;
						slide = 0;						
					}
					
					
					menuButtonIsLocked = false;
				}
				
			}
		});
		
		// Finishing relies on the view's context being the hosting Activity; the cast fails for
		// any other context.
		homeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(!menuButtonIsLocked)
				{
					menuButtonIsLocked = true;
					
					
					((Activity)getContext()).finish();
					
					menuButtonIsLocked = false;
				}
				
			}

		});
		favorisButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(!menuButtonIsLocked)
				{
					menuButtonIsLocked = true;
					
					
					// A new favoris panel is created on each press, but only while the controller
					// reports its slide closed. The menu slide then toggles, and the lock is
					// released at once rather than at the end of the animation.
					if(MenuReader.this.controller.isSlideClosed) {
						MenuReader.this.controller.magView.closeAllActivated(true, false);
						favorisView = new Favoris(getContext(), MenuReader.this.controller);
						MenuReader.this.controller.addExtraComponent(favorisView);
						favorisView.slide(true);
						slideMenu();
					}
					
					menuButtonIsLocked = false;
				}
				
			}

		});
		// ViewGroup skips onDraw by default; this call enables the drawing of the tab, the panel
		// and the labels.
		setWillNotDraw(false);
	}
	
	private MenuButton favorisButton;
	
	/**
	 * Tab size in pixels, copied from GenericConsts by measure(MozzoReaderController, int, int);
	 * until that call, hit tests and drawing read it as 0.
	 */
	public int languetteHeight;
	public int languetteWidth;
	
	/**
	 * animating is true from onAnimationStart to onAnimationEnd, and opened flips at each
	 * animation end; both are volatile so that reads from other threads see the latest writes.
	 */
	public volatile boolean animating = false;
	public volatile boolean opened = false;
	/**
	 * Set by a button action and cleared either in the same handler or, for openMenu, only in
	 * onAnimationEnd, so menu-key presses during a slide are ignored.
	 */
	private boolean menuButtonIsLocked;
	
	public void openMenu() {
		
		if(!menuButtonIsLocked) {
			menuButtonIsLocked = true;
			slideMenu();
		}
		
			
	}
	
	/**
	 * Pixels the menu is raised above its closed position while animating, ranging from 0 to the
	 * panel height (measured height minus tab height); it is 0 whenever no animation runs.
	 */
	public int slide = 0;
	
	private boolean hardwareAcc = false;
	
	/**
	 * When fully open and idle, the whole view rests on the controller's bottom edge. Otherwise
	 * its top sits languetteHeight+slide above that edge and the rest hangs below it. With a tab
	 * of 30 and a panel of 100 (measured 130): closed gives a top of bottom-30, slide 50 gives
	 * bottom-80, and slide 100 gives bottom-130, which matches the open branch.
	 */
	public void layout(MozzoReaderController mzReaderCtrl) {
			
		if(opened && slide == 0 && !animating)
		{
			this.layout(mzReaderCtrl.getLeft(),
					mzReaderCtrl.getBottom()-getMeasuredHeight(),
					mzReaderCtrl.getRight(),
					mzReaderCtrl.getBottom());
		}
		else
		{
			this.layout(mzReaderCtrl.getLeft(),
					mzReaderCtrl.getBottom()-languetteHeight-slide,
					mzReaderCtrl.getRight(),
					mzReaderCtrl.getBottom()+(getMeasuredHeight()-languetteHeight)-slide);
		}	
		
		
		
	}
	
	public void measure(MozzoReaderController mzReaderCtrl, int contW, int contH) {
		
		// The panel height h is the shorter container side times RATIO_MENU_HEIGHT, clamped to
		// MIN_MENU_HEIGHT..MAX_MENU_HEIGHT, unless FORCE_MENU_HEIGHT is not -1; that forced value
		// is used unclamped. For example, a ratio of 0.2 on an 800x480 container gives 96 before
		// clamping.
		int h = 0;
		int min =  contW < contH ? contW : contH;
		if(GenericConsts.FORCE_MENU_HEIGHT != -1)
		{
			h = GenericConsts.FORCE_MENU_HEIGHT;
		}
		else
		{
			h = (int)(min*GenericConsts.RATIO_MENU_HEIGHT);
			if(h > GenericConsts.MAX_MENU_HEIGHT)
			{
				h = GenericConsts.MAX_MENU_HEIGHT;
			}
			else if(h < GenericConsts.MIN_MENU_HEIGHT)
			{
				h = GenericConsts.MIN_MENU_HEIGHT;
			}
		}	  
		
	    languetteHeight = GenericConsts.MENU_LANGUETTE_HEIGHT;
		languetteWidth = GenericConsts.MENU_LANGUETTE_WIDTH;
		// Measured exactly as container width by tab plus panel height, so
		// getMeasuredHeight()-languetteHeight is the panel height that slideMenu and onLayout use.
		this.measure(MeasureSpec.makeMeasureSpec(contW, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(languetteHeight+h, MeasureSpec.EXACTLY));
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		
		// The lower half of the tab strip gets a vertical gradient from transparent to translucent
		// black across the full width.
		LinearGradient gradientShadow = new LinearGradient(0, languetteHeight >> 1, 0, languetteHeight, 0, 0x55000000, Shader.TileMode.CLAMP);
		Paint shadow = new Paint();
		shadow.setShader(gradientShadow);
		canvas.drawRect(0, languetteHeight >> 1, getMeasuredWidth(), languetteHeight, shadow);
		
		MozzoBitmap arrow = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_ARROW);
		if(arrow != null)
		{
			// The arrow is scaled to the tab height with its aspect ratio kept and drawn at the
			// left edge; a 40x20 bitmap with a 30-pixel tab becomes 60x30.
			float arrow_height = languetteHeight;
			float arrow_width  = arrow_height*arrow.width/arrow.height;
			
			RectF dst = new RectF(0,0,arrow_width,arrow_height);
			Paint paint = new Paint();
		
			Matrix matrix = new Matrix();
			matrix.setScale(dst.width()/arrow.width, dst.height()/arrow.height);
			matrix.postTranslate(dst.left, dst.top);
			
			paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP_DEFAULT);
			// With hardware acceleration, a BitmapShader using the same matrix fills the
			// destination rectangle instead of drawBitmap; onLayout refreshes hardwareAcc.
			if(hardwareAcc) {
				BitmapShader shader = new BitmapShader(arrow.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				shader.setLocalMatrix(matrix);        		
				paint.setShader(shader);
				canvas.drawRect(dst, paint);
			} else {
				canvas.drawBitmap(arrow.bmp, matrix, paint);
			}
			
			
			// The bitmap's lock flag is cleared once drawing with it is done, as in
			// MenuButton.onDraw and onLayout.
			arrow.lock = false;
			
		}
		
		
		// The dark panel and the labels are drawn only while sliding or open; when closed, only
		// the tab shows.
		if(animating || opened)
		{
			Paint back = new Paint();
			back.setColor(0xFF222222);
			back.setStyle(Paint.Style.FILL);
			canvas.drawRect(0, languetteHeight, getMeasuredWidth(), getMeasuredHeight()+languetteHeight, back);
			
			Paint textPaint = new Paint();
			// The label size is a fifth of the panel height. Each label is centred on its button,
			// with its baseline one text size below the top of the button's lower third, which
			// MenuButton leaves free of the icon.
			textPaint.setTextSize((getMeasuredHeight()-languetteHeight)*0.2f);
			textPaint.setColor(Color.WHITE);
			textPaint.setAntiAlias(true);
			float tw = textPaint.measureText(GenericConsts.FIRST_PAGE);
			
			canvas.drawText(GenericConsts.FIRST_PAGE, ((coverButton.getLeft()+coverButton.getRight()) >> 1) - 0.5f*tw, coverButton.getBottom()-coverButton.getMeasuredHeight()/3+textPaint.getTextSize(), textPaint );
			
			tw = textPaint.measureText(GenericConsts.PAGES);
			canvas.drawText(GenericConsts.PAGES, ((pagesButton.getLeft()+pagesButton.getRight()) >> 1) - 0.5f*tw, pagesButton.getBottom()-coverButton.getMeasuredHeight()/3+textPaint.getTextSize(), textPaint );
			
            // The home label follows the same KIOSQUE_HOME_BUTTON_IS_HIDDEN switch as the home
            // icon.
            if(GenericConsts.KIOSQUE_HOME_BUTTON_IS_HIDDEN == 1) {
                tw = textPaint.measureText(GenericConsts.RES_STRING_KIOSQUE);
                canvas.drawText(GenericConsts.RES_STRING_KIOSQUE, ((homeButton.getLeft()+homeButton.getRight()) >> 1) - 0.5f*tw, homeButton.getBottom()-homeButton.getMeasuredHeight()/3+textPaint.getTextSize(), textPaint );
			} else {
	            tw = textPaint.measureText(GenericConsts.STORE);
	            canvas.drawText(GenericConsts.STORE, ((homeButton.getLeft()+homeButton.getRight()) >> 1) - 0.5f*tw, homeButton.getBottom()-homeButton.getMeasuredHeight()/3+textPaint.getTextSize(), textPaint );
			}
			
			tw = textPaint.measureText(GenericConsts.FAVORIS);
			canvas.drawText(GenericConsts.FAVORIS, ((favorisButton.getLeft()+favorisButton.getRight()) >> 1) - 0.5f*tw, favorisButton.getBottom()-coverButton.getMeasuredHeight()/3+textPaint.getTextSize(), textPaint );
			
		}
		
	}

	@Override
	public void destroy() {

	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public synchronized boolean onSingleTap(float x, float y) 
	{

		// taps are consumed while the menu is animating
		boolean event = animating;

		if(!animating)
		{
			// The tab hit box is languetteWidth wide from the view's left and reaches one tab
			// height above and below the view's top on screen. A hit toggles the menu; when the
			// menu is open, any other tap at or below the view's top is also reported as handled.
			int[] coord = new int[2];
			getLocationOnScreen(coord);
			if (x >= coord[0] && x <= coord[0]+languetteWidth &&
					y >= coord[1]-languetteHeight && y <= coord[1]+languetteHeight)
			{
				slideMenu();
				event= true;
			}
			else if (opened &&
					y >= coord[1])
			{
				event = true;
			}
		}

		return event;
	}
	
	/**
	 * Animates slide over 500 ms, from 0 to the panel height to open or back to 0 to close. The
	 * direction comes from opened as it stands before the start, and onAnimationEnd then flips it.
	 */
	private void slideMenu()
	{
		
		SimpleInterpolator interpolator;
		if(opened)
			interpolator = new SimpleInterpolator(this, getMeasuredHeight()-languetteHeight, 0);
		else  
			interpolator = new SimpleInterpolator(this, 0, getMeasuredHeight()-languetteHeight);
		
		interpolator.setDuration(500);
		interpolator.setAnimationListener(this);
		
		startAnimation(interpolator);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Commits the new state and returns slide to 0, which layout then treats as fully open or
		// fully closed. It also releases the lock taken by openMenu.
		opened = !opened;
		animating =  false;
		slide = 0;
		menuButtonIsLocked = false;
		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		animating =  true;
		
	}

	@Override
	public void valueInterpolated(float value) {
		
		// Values that arrive before onAnimationStart sets animating leave slide untouched. Each
		// frame requests a layout so that layout(MozzoReaderController) places the view from
		// slide, and it redraws the buttons.
		if(animating)
			slide = (int)value;
		
		requestLayout();
		coverButton.postInvalidate();
		pagesButton.postInvalidate();
		homeButton.postInvalidate();
		favorisButton.postInvalidate();
		
		
	}

	@Override
	public synchronized boolean onScale(float x, float y, float factor) {
				
		// While open, a pinch closes the menu but is still reported as unhandled; while closed, it
		// is consumed only during an animation. onScroll and onDoubleTap follow the same rule.
		boolean event = false;
		
		if(opened)
		{
			if(!animating)
				slideMenu();
		}
		else
		{
			event = animating;
		}
		
		
		return event;
		
	}

	@Override
	public synchronized boolean onScroll(float distanceX, float distanceY, float startX, float startY) {
		
		boolean event = false;
		
		if(opened)
		{
			if(!animating)
				slideMenu();
			
		}
		else
		{
			event = animating;
		}
		
		return event;
		
	}

	@Override
	public synchronized boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY) {
		
		boolean event = false;
		// A swipe that starts on the tab, with the box stretched down to five tab heights below
		// the view's top, toggles the menu and is itself reported as unhandled. A swipe elsewhere
		// is consumed only while animating.
		int[] coord = new int[2];
		getLocationOnScreen(coord);
		
		if ((startX >= coord[0] && startX <= coord[0]+languetteWidth &&
				startY >= coord[1]-languetteHeight && startY <= coord[1]+languetteHeight*5))
		{
			if(!animating)
				slideMenu();
		}
		else
		{
			event = animating;
		}
		
		
		return event;
		
	}

	@Override
	public synchronized boolean onDoubleTap(float x, float y) {
		
		boolean event = false;
		
		if(opened)
		{
			if(!animating)
				slideMenu();
		}
		else
		{
			event = animating;
		}
		
		return event;
		
	}
	
	/**
	 * A button drawn entirely from bitmaps. Its background drawable only triggers a redraw on
	 * state changes, so pressing switches between the id and altId icons.
	 */
	private class MenuButton extends Button
	{
		public int id;
		public int altId;
		
		public MenuButton(Context ctx)
		{
			super(ctx);
			
			setBackgroundDrawable(new StateListDrawable()
			{
				protected synchronized boolean onStateChange(int[] stateSet)
				{
					MenuButton.this.postInvalidate();
					return false;
				}
			});
			
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    setLayoutParams(params);
		    
		    
			
		}
		
		public void onDraw(Canvas canvas)
		{
			MozzoBitmap bmp;
			if(isPressed())
				bmp = MozzoBitmapManager.instance.getFromResources(altId);
			else
				bmp = MozzoBitmapManager.instance.getFromResources(id);

			if(bmp != null)
			{
				// The icon fills the middle two thirds horizontally and the top two thirds
				// vertically, leaving the bottom third for the label that MenuReader draws. The
				// kiosque icon is scaled down by 1.3 and stays anchored at the rectangle's
				// top-left.
				Rect dstIcon = new Rect(getMeasuredWidth()/6,0,getMeasuredWidth()*5/6,getMeasuredHeight()*2/3);
		    	
				Paint paint = new Paint();
	    		
	    		Matrix matrix = new Matrix();
	    		if(id == GenericConsts.RES_DRAW_KIOSQUES_ICON) {
	    		    matrix.setScale((float)dstIcon.width()/(bmp.width*1.3f), (float)dstIcon.height()/(bmp.height*1.3f));	    
	    		} else {
	    		    matrix.setScale((float)dstIcon.width()/bmp.width, (float)dstIcon.height()/bmp.height);
	    		}	    		
        		matrix.postTranslate(dstIcon.left, dstIcon.top);
        		paint.setFilterBitmap(true);
        		
        		if(hardwareAcc) {
	        		BitmapShader shader = new BitmapShader(bmp.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
	        		shader.setLocalMatrix(matrix);        		
	        		paint.setShader(shader);
	        		canvas.drawRect(dstIcon, paint);
        		} else {
        			canvas.drawBitmap(bmp.bmp, matrix, paint);
        		}
        		

				bmp.lock = false;
			}
		}
	}



	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Buttons take the panel height h (measured height minus tab height) and get their width
		// from the cover bitmap's aspect ratio; nothing is laid out while that bitmap is
		// unavailable.
		this.hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);
		MozzoBitmap cover = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_COVER_BUTTON);
		if(cover != null)
		{
			int top_ = languetteHeight;
			int bottom_ = getMeasuredHeight()-languetteHeight;
			
			int h = bottom_;
			int w = (int)(((float)cover.width)/cover.height*h);
						
			// Four buttons with five equal gaps across the width: at width 800 with w of 100, the
			// gap is 80, giving cover 80-180, home 260-360, pages 440-540 and favoris 620-720.
			int interIcon = (getMeasuredWidth()-w*4)/5;
			
			cover.lock = false;
			
			coverButton.layout(interIcon, top_, interIcon+w, top_+h);

			if(GenericConsts.KIOSQUE_HOME_BUTTON_IS_HIDDEN == 1) {
			    // In the kiosque case, the home button starts lower, at 1.3 times the tab height,
			    // but keeps the same bottom.
			    homeButton.layout(interIcon*2+w, (int)(top_*1.3), (interIcon+w)*2, top_+h);
			} else {
			    homeButton.layout(interIcon*2+w, top_, (interIcon+w)*2, top_+h);
			}
			pagesButton.layout(interIcon*3+w*2, top_, (interIcon+w)*3, top_+h);
			favorisButton.layout(interIcon*4+w*3, top_, (interIcon+w)*4, top_+h);
			
	    	// Measuring each button exactly w by h keeps getMeasuredWidth and getMeasuredHeight in
	    	// MenuButton.onDraw in line with this layout.
	    	coverButton.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
	    			MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	    	pagesButton.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
	    			MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	    	homeButton.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
	    			MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	    	favorisButton.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
	    			MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
		
		
		
	}

}
