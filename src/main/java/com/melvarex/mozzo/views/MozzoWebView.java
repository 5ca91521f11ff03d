/*
 * Hosts a page's interactive component as a JavaScript-enabled WebView laid over the magazine
 * view, with an optional entrance effect and a shaped clip. layout() positions the view and, for
 * an effect other than "None", starts a one-second MozzoEffectAnimation that feeds progress
 * through setEffectInterpolation() into effectFactor. While ready is false and progress has
 * arrived, onDraw() paints only a backColor placeholder that fades or slides with that factor.
 * onAnimationEnd() sets ready and requests a new layout, after which onDraw() draws the web
 * content inside the zone's clip. Non-rectangular zones are clipped in software, or covered by a
 * mask bitmap drawn through a shader when the canvas is hardware accelerated.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.IOException;

public class MozzoWebView extends WebView implements MozzoIACView, Animation.AnimationListener
{	
	
	public MozzoPage page;
	public MozzoIAComponent component;
	public MozzoMagView magView;
	/**
	 * When false, onDraw() skips the placeholder, clipping and mask and draws the web content
	 * plainly.
	 */
	public boolean doClipping = true;
	/**
	 * Mask bitmap for non-rectangular zones; it is re-locked through MozzoBitmapManager before
	 * each draw and unlocked by clearing lock afterwards.
	 */
	public MozzoBitmap masking = null;
	/**
	 * Only ever goes from false to true, either in layout() when there is no effect or in
	 * onAnimationEnd().
	 */
	private volatile boolean ready = false;

	/**
	 * Entrance-effect progress from setEffectInterpolation(); -1 means no progress has been
	 * reported yet, which makes layout() start the animation and keeps onDraw() from drawing the
	 * placeholder.
	 */
	private float effectFactor = -1;
	
	public MozzoWebView(Context context, MozzoPage page, MozzoIAComponent component, MozzoMagView magView)
	{
		super(context);
		this.page = page;
		this.component = component;
		this.magView = magView;
		
	    // configure the webviews
	    this.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	    this.setVerticalScrollBarEnabled(false);
	    this.setHorizontalScrollBarEnabled(false);
	    
	    this.getSettings().setPluginState(WebSettings.PluginState.ON);
	    this.getSettings().setJavaScriptEnabled(true);
	    this.getSettings().setAllowFileAccess(true);
	    this.getSettings().setBuiltInZoomControls(false);
	    this.getSettings().setLoadWithOverviewMode(true);
	    this.getSettings().setUseWideViewPort(true);
	    this.getSettings().setSupportZoom(false);
	    
	    this.setOverScrollMode(View.OVER_SCROLL_NEVER);
	    
	    // At 0% opacity the background is fully transparent rather than a backColor with zero
	    // alpha.
	    if(component.opacity == 0)
	    	this.setBackgroundColor(Color.TRANSPARENT);
	    else
	    {
	    	// opacity is a percentage: 50 gives 50*255/100 = 127, which the shift (applied after
	    	// the arithmetic by operator precedence) turns into 0x7F000000 before backColor's RGB
	    	// is added.
	    	int alpha = component.opacity*255/100 << 24;
            this.setBackgroundColor((alpha & 0xFF000000)|(component.backColor & 0x00FFFFFF));
	    }

	    // On hardware-accelerated magazine views the WebView is put on a software layer; onDraw()
	    // and layout() repeat this call.
	    if (magView.hardwareAcc)
	    	this.setLayerType(View.LAYER_TYPE_SOFTWARE, null); 

	    this.setWebChromeClient(new WebChromeClient() 
	    {
	    	@Override
	    	public boolean onConsoleMessage (ConsoleMessage consoleMessage)
	    	{
	    		Log.v("Android WebView ChromeClient ", consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
	    		// Returning true marks the console message as handled once it has been logged.
	    		return true;
	    	}
	    });
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		if (magView.hardwareAcc)
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
	
		if(doClipping)
		{
			// Effect still running and progress received: a placeholder rectangle is drawn instead
			// of the web content.
			if(!ready && effectFactor != -1)
			{
			    Paint paint = new Paint();
			    // setColor also sets the alpha, so it comes before the fade's.
			    paint.setColor(component.backColor);
		        RectF dst = new RectF(0, 0, getWidth(), getHeight());
		        
		        // Fade effects scale the placeholder's alpha with the progress, e.g. factor 0.4
		        // gives (int)(255*0.4) = 102, replacing backColor's own alpha; unknown effect
		        // names leave the rectangle unmoved at backColor.
		        if(component.effect.equals("Alpha") || component.effect.equals("Dissolve") || component.effect.equals("Divide"))
		        	paint.setAlpha((int)(255*effectFactor));
		        else if(component.effect.equals("PushLeft"))
		        {
		        	// Push effects offset the rectangle by the remaining fraction of the size: at
		        	// factor 0.25 on a 400px wide view the shift is -(int)(0.75*400) = -300,
		        	// reaching 0 at factor 1; the other three mirror this in sign or axis.
		        	int nShiftX = -(int)((1.0-effectFactor)*getWidth());
		        	dst.left += nShiftX;
		        	dst.right += nShiftX;
		        }else if(component.effect.equals("PushRight"))
		        {
		        	int nShiftX = (int)((1.0-effectFactor)*getWidth());
		        	dst.left += nShiftX;
		        	dst.right += nShiftX;
		        }else if(component.effect.equals("PushTop"))
		        {
		        	int nShiftY = -(int)((1.0-effectFactor)*getHeight());
		        	dst.top += nShiftY;
		        	dst.bottom += nShiftY;
		        }else if(component.effect.equals("PushDown"))
		        {
		        	int nShiftY = (int)((1.0-effectFactor)*getHeight());
		        	dst.top += nShiftY;
		        	dst.bottom += nShiftY;
		        }
		        
		        paint.setStyle(Paint.Style.FILL);
	        
		        // Software canvases get the zone's clip applied directly, with zero scroll
		        // offsets, unlike the content branch below.
		        if(!MozzoHardwareAcc.isHardwareAccelerated(this))
		        	component.zone.setClipping(canvas, magView.m_wRatioForPicto, magView.m_hRatioForPicto, false, component.backColor, false, 0, 0);
		        
		        canvas.drawRect(dst, paint);
		        
				// Accelerated canvases paint the mask bitmap over the drawing instead; rectangular
				// zones need none. An existing mask is re-locked, a missing one is generated
				// first, and if it is still null nothing is painted over.
				if(MozzoHardwareAcc.isHardwareAccelerated(this)){
					if(!component.zone.maskType.equals("rectangle")){
						if(masking == null){
							try 
							{
								MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
							
							} catch (IOException e) {
								Log.e("MOZZO", "IOException caught while generating mask for web view");			
							}
						}else {
								masking = MozzoBitmapManager.instance.lockBitmap(masking);
						}
					if(masking != null)
					{					
			            RectF src = new RectF(0, 0, masking.width ,masking.height);
			            RectF dstMask = new RectF(0, 0, getWidth(), getHeight());
			            BitmapShader shader = new BitmapShader(masking.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			            Matrix m = new Matrix();
			            Paint maskingPaint = new Paint();
			            
			            // The mask is stretched to the view's size and its shader shifted by the
			            // current scroll offsets.
			            m.setRectToRect(src, dstMask, Matrix.ScaleToFit.FILL);
				        m.postTranslate(getScrollX(), getScrollY());
			            
			            shader.setLocalMatrix(m);
			            maskingPaint.setShader(shader);
			            
			            canvas.drawRect(dstMask, maskingPaint);
			            masking.lock = false;
					}	
					}
				}

			}else
			{
				// Reached once ready, or before any progress arrives; the saved state lets
				// restoreToCount() undo the software clip set below.
				int nSaveCount = canvas.save();
			
				// Here the clip receives the current scroll offsets, unlike the placeholder
				// branch.
				if(!MozzoHardwareAcc.isHardwareAccelerated(this))
					component.zone.setClipping(canvas, magView.m_wRatioForPicto, magView.m_hRatioForPicto, true, component.backColor, false, computeHorizontalScrollOffset(), computeVerticalScrollOffset());
				
				super.onDraw(canvas);
				// Same mask overlay as in the placeholder branch, drawn after the content so it
				// covers it.
				if(MozzoHardwareAcc.isHardwareAccelerated(this))
				{
					if(!component.zone.maskType.equals("rectangle"))
					{
						if(masking == null)
						{
							try 
							{
								MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
							
							} catch (IOException e) {
								Log.e("MOZZO", "IOException caught while generating mask for web view");			
							}
						}else 
							masking = MozzoBitmapManager.instance.lockBitmap(masking);

						if(masking != null)
						{					
				            RectF src = new RectF(0, 0, masking.width ,masking.height);
				            RectF dst = new RectF(0, 0, getWidth(), getHeight());
				            BitmapShader shader = new BitmapShader(masking.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				            Matrix m = new Matrix();
				            Paint paint = new Paint();
				            
				            m.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
					        m.postTranslate(getScrollX(), getScrollY());
				            
				            shader.setLocalMatrix(m);
				            paint.setShader(shader);
				            
				            canvas.drawRect(dst, paint);
				            masking.lock = false;
						}	
					}
				}
				canvas.restoreToCount(nSaveCount);
			}
		}
		else
			super.onDraw(canvas);
	}
		
	/**
	 * Destroys the WebView so it can't be used again; reverseEffect() calls this before detaching
	 * the view.
	 */
	@Override
	public void unload()
	{
		destroy();
		destroyDrawingCache();
	}
	
	/**
	 * Positions the view, then decides the entrance: with an effect and no progress yet it starts
	 * a 1000 ms animation with this view as listener; with a null or "None" effect it marks the
	 * view ready at once; otherwise it waits for onAnimationEnd(). On accelerated canvases a
	 * non-rectangular zone's mask is regenerated on every call.
	 */
	@Override
	public void layout()
	{
		if (magView.hardwareAcc)
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
		
		MozzoIAC_LayoutHelper.layout(magView, this, this, -1);
		if(!ready)
		{
			if(effectFactor == -1 && component.effect != null && !component.effect.equals("None"))
			{
				MozzoEffectAnimation oEffect = new MozzoEffectAnimation(this);
				oEffect.setDuration(1000);
				oEffect.setAnimationListener(this);
				this.startAnimation(oEffect);
			}else if(component.effect == null || component.effect.equals("None"))
				ready = true;
		}
		if(MozzoHardwareAcc.isHardwareAccelerated(this)){
			if(!component.zone.maskType.equals("rectangle")){
				try {
					MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
				} catch (IOException e) {
					Log.e("MOZZO", "IOException caught while generating mask for web view");				
				}
			}
		}

	}

	@Override
	public MozzoIAComponent getComponent() {
				return component;
	}

	@Override
	public MozzoPage getPage() {
				return page;
	}
	
	/**
	 * postInvalidate() queues a redraw so onDraw() picks up the new factor.
	 */
	@Override
	public void setEffectInterpolation(float factor) {

		effectFactor = factor;
		postInvalidate();
	}
	
	/**
	 * Scroll and single tap are always accepted; double tap, scale and swipe follow the
	 * component's eventsDisabled flag, and raw touch up/down are declined.
	 */
	@Override
	public boolean acceptScroll()
	{
				return true;
	}
	
	@Override
	public boolean acceptDoubleTap()
	{ return !component.eventsDisabled;}

	@Override
	public boolean acceptScale()
	{ return !component.eventsDisabled;}

	@Override
	public boolean acceptSwipe()
	{ return !component.eventsDisabled;}

	@Override
	public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY)
	{ return !component.eventsDisabled;}

	@Override
	public boolean onDoubleTap(float x, float y)
	{ return !component.eventsDisabled;}

	@Override
	public boolean onScroll(float x, float y, float startX, float startY)
	{ return true; }

	@Override
	public boolean onSingleTap(float x, float y)
	{ return true;}

	@Override
	public boolean onScale(float x, float y, float factor)
	{ return !component.eventsDisabled;}
	
	@Override
	public boolean acceptTouchUp(){ return false;}
	
	@Override
	public boolean acceptTouchDown(){ return false; }

	@Override
	public boolean onTouchUp(){ return false; }
	
	@Override
	public boolean onTouchDown(float x, float y){return false; }

	@Override
	public MozzoBitmap getMasking() {
		return masking;
	}
	@Override
	public void setMasking(MozzoBitmap mBmp) {
		masking =  mBmp;		
	}
	
	/**
	 * Ends the entrance: ready switches onDraw() from placeholder to content, and requestLayout()
	 * starts a fresh pass.
	 */
	@Override
	public void onAnimationEnd(Animation animation)
	{
		if(!ready)
		{
			ready = true;
			requestLayout();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}

	/**
	 * Destroys the WebView, shows the component's picto again, detaches this view, stops routing
	 * events to the activated component and relays out the magazine view, in that order.
	 */
	@Override
	public void reverseEffect()
	{
		unload();
		component.hidePicto = false;
		this.magView.removeView(this);
		this.magView.routeEventsToActivated = false;
		this.magView.requestLayout();
	}
}
