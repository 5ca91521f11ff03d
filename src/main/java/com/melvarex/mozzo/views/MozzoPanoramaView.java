/*
 * Draws a 360-degree panorama bitmap loaded from the archive, shown in a window that wraps
 * horizontally, with an optional entry effect, a background fill, a foreground overlay and a
 * shaped mask. layout() positions the view and either starts a one-second MozzoEffectAnimation or
 * marks the view ready at once. Until ready is set, onDraw applies the entry effect driven by
 * effectFactor; after that, scrolling and the foreground image are enabled. Gesture handlers,
 * animation callbacks and onDraw share the ready, animating, scrolling, velocity and shift fields.
 * A swipe made while scrolling starts a second animation, and its factor decays shift to give an
 * inertial fling.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.melvarex.mozzo.IAC.MozzoIAC_Panorama;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;

import java.io.IOException;

public class MozzoPanoramaView extends View implements MozzoIACView, Animation.AnimationListener{
	
	private MozzoIAC_Panorama component	= null;
	private MozzoPage page				= null;
	private MozzoMagView magView		= null;
	/**
	 * Horizontal swipe velocity stored by onSwipe; it sets both the fling duration and the decay
	 * in setEffectInterpolation, and is reset to zero when an animation ends.
	 */
	private float velocity;
	
	/*
	 * Effect animation control fields
	 */
	private volatile boolean ready	= false;
	private volatile boolean animating = false;
	/**
	 * -1 means no effect factor has been received yet; onDraw applies the entry effect only when
	 * the view is not ready and this is not -1.
	 */
	private float effectFactor		= -1f;
	private boolean scrolling		= false;
	/**
	 * Accumulated horizontal pan; onDraw scales it by maskWidth over view width and resets it to
	 * zero once its magnitude exceeds the bitmap width.
	 */
	private float shift				= 0;
	
	/**
	 * Kept bitmap for masking
	 */
	public MozzoBitmap masking		= null;
	
	/**
	 * Define if this view should be textured with a mask or should be clipped
	 */
	private boolean hardwareAcc 	= false;
	
	public MozzoPanoramaView(Context context, MozzoPage page, MozzoIAC_Panorama component, MozzoMagView magView) {
		super(context);
		this.page = page;
		this.component = component;
		this.magView = magView;
		
		setWillNotDraw(false);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		
		// Restored at the end so that clipping set by setClipping does not carry over to later
		// drawing on the canvas.
		int nSaveCount = canvas.save();
		Paint filtering = new Paint();
		RectF dstRect = new RectF(0, 0, getWidth(), getHeight());
		
		// Without the hardware flag the zone shape is clipped on the canvas; with it, a mask
		// bitmap is painted over the content near the end.
		if(!hardwareAcc)
			component.zone.setClipping(canvas, magView.m_wRatioForPicto, magView.m_hRatioForPicto, ready, component.backColor, false, 0, 0);
			
		if(ready==false && effectFactor!=-1)
		{
			//Entry effect in progress
			if(component.effect.equals("Alpha") || component.effect.equals("Dissolve") || component.effect.equals("Divide"))
			{
				// Alpha effects fade in; factor 0.5 gives alpha 127.
				filtering.setAlpha((int)(effectFactor*255));
			}
			else if(component.effect.equals("PushLeft"))
			{
				// The destination starts one full width off to the left and slides into place;
				// width 400 and factor 0.25 give a shift of -300 px.
				int nShiftX = -(int)((1.0 - effectFactor)*getWidth());
				dstRect.left += nShiftX;
				dstRect.right += nShiftX;
			}
			else if(component.effect.equals("PushRight"))
			{
				int nShiftX = (int)((1.0 - effectFactor)*getWidth());
				dstRect.left += nShiftX;
				dstRect.right += nShiftX;
			}
			else if(component.effect.equals("PushTop"))
			{
				int nShiftY = -(int)((1.0 - effectFactor)*getHeight());
				dstRect.top += nShiftY;
				dstRect.bottom += nShiftY;
			}
			else if(component.effect.equals("PushDown"))
			{
				int nShiftY = (int)((1.0 - effectFactor)*getHeight());
				dstRect.top += nShiftY;
				dstRect.bottom += nShiftY;
			}
		}
		else if(!magView.zooming)
		{
			filtering.setFilterBitmap(true); //Preserve smooth texturing
			filtering.setAntiAlias(true);
		}
		
		
		//Background color
		if (component.opacity>0)
		{
			Paint paint = new Paint();
			// setColor also sets the alpha, so it comes first.
			paint.setColor(component.backColor);
			if (component.opacity < 100) {
				// Opacity is a percentage; 50 gives alpha 127.
				paint.setAlpha(component.opacity * 255 / 100);

			} else {
				paint.setAlpha(255);
			}
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(dstRect, paint);
		}

		//Loads pano picture
		MozzoBitmap bmp = null;
		try {
			bmp = MozzoBitmapManager.instance.getFromZip(component.picture360);
		} catch (IOException e1) {
			Log.e("MOZZO", "IOException caught while loading 360 image",e1);
		}
		
		if(bmp!=null)
		{
			
			
			// Converts the view-space shift into the source units applied to srcRect.
			float ratio = component.zone.maskWidth / (float)getWidth();
			
			if(shift > bmp.width) shift = 0.0f;
			else if (shift < -bmp.width) shift = 0.0f;
			
			// Takes a source window at full bitmap height with the view's aspect ratio; a 2000x500
			// bitmap in a 400x200 view gives a window 1000 wide.
			RectF srcRect = new RectF(0, 0, (int)((getWidth() * bmp.height) / (float)getHeight()), bmp.height);
			 
			srcRect.left += shift * ratio;
			srcRect.right += shift * ratio;
			
			// Wraps the window so its right edge stays inside the bitmap; with width 2000, a
			// window at 1500..2500 becomes -500..500.
			while (srcRect.right > bmp.width){
				srcRect.left -= bmp.width;
				srcRect.right -= bmp.width;
			}
			while (srcRect.left < -bmp.width){
				srcRect.left += bmp.width;
				srcRect.right += bmp.width;
			}
			
			Matrix m = new Matrix();
			m.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
			canvas.drawBitmap(bmp.bmp, m, filtering);
			
			/*
			 * Draw a last second bitmap part if it's targetted on the left border
			 */
			if(srcRect.left<0){
					
				// A negative left edge leaves part of the first draw outside the bitmap, so that
				// strip is filled from the bitmap's end. With left -500, height 500 and a view
				// height of 200, source 1500..2000 maps to 0..200.4 px, which includes one extra
				// source pixel.
				RectF srcLeftRect = new RectF(bmp.width+srcRect.left, 0, bmp.width, bmp.height);
				RectF dstRectCopy = new RectF(dstRect);
				dstRectCopy.right = (-srcRect.left+1)*getHeight()/bmp.height;
				
				Matrix m1 = new Matrix();
				m1.setRectToRect(srcLeftRect, dstRectCopy, Matrix.ScaleToFit.FILL);
				canvas.drawBitmap(bmp.bmp, m1, filtering);
			}

			 
			// Clears the lock flag on the panorama bitmap once it has been drawn this frame.
			bmp.lock = false;
		}
		
		// The foreground is drawn only after the entry effect has finished.
		if(ready)
		{
			
		    //Loads foreground image, centered and scaled to the view size
			if(component.foregroundImage!=null && component.foregroundImage.equals("") == false)
			{
				MozzoBitmap foregroundImage = null;
				try {
					foregroundImage = MozzoBitmapManager.instance.getFromZip(component.foregroundImage);
					if(foregroundImage!=null)
					{
					
						// The two ratios are computed separately, so the foreground is stretched
						// to fill the view without keeping its aspect ratio.
						float wRatio = getWidth() / (float)foregroundImage.bmp.getWidth();
						float hRatio = getHeight() / (float)foregroundImage.bmp.getHeight();
					
						
						RectF srcForegroundRect = new RectF(0,0, foregroundImage.width, foregroundImage.height);
						RectF dstForegroundRect = new RectF((getWidth()>>1) - ((foregroundImage.width>>1)*(wRatio)), 
																(getHeight()>>1) -((foregroundImage.height>>1)*(hRatio)), 
																(getWidth()>>1) + ((foregroundImage.width>>1)*(wRatio)), 
																(getHeight()>>1) + ((foregroundImage.height>>1)*(hRatio)) );
					
						Matrix m = new Matrix();
						m.setRectToRect(srcForegroundRect, dstForegroundRect, Matrix.ScaleToFit.FILL);
					
						// With the hardware flag the image is painted through a clamped shader
						// over its destination rectangle instead of with drawBitmap.
						if(hardwareAcc)
						{
							BitmapShader shader = new BitmapShader(foregroundImage.bmp, Shader.TileMode.CLAMP,
									Shader.TileMode.CLAMP);
							shader.setLocalMatrix(m);
							filtering.setShader(shader);
						
							canvas.drawRect(dstForegroundRect, filtering);
						}
						else
						{
							canvas.drawBitmap(foregroundImage.bmp, m, filtering);
						}

					
						foregroundImage.lock = false;
					}
					
				}catch(IOException e)
				{
					Log.e("MOZZO", "IOException caught while drawing diaporama", e);
				}
			}
		}
		
		// A mask is needed only for non-rectangular zones, and only on the hardware path.
		if(hardwareAcc && !component.zone.maskType.equals("rectangle"))
		{
			if(masking==null)
			{
				try {
					// If masking is still null after this call, no mask is drawn this frame.
					MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);

				} catch (IOException e) {
					Log.e("MOZZO","IOException caught while generating mask for panorama view");
				}
			}
			else
				masking = MozzoBitmapManager.instance.lockBitmap(masking);
			
			if(masking!=null)
			{
				RectF srcRectMask = new RectF(0, 0, masking.width, masking.height);
				RectF dstRectMask = new RectF(0,0,getWidth(), getHeight());
				
				Matrix m = new Matrix();
				m.setRectToRect(srcRectMask, dstRectMask, Matrix.ScaleToFit.FILL);
				
				if(hardwareAcc)
				{
					BitmapShader shader = new BitmapShader(masking.bmp, Shader.TileMode.CLAMP,
							Shader.TileMode.CLAMP);
					shader.setLocalMatrix(m);
					filtering.setShader(shader);
					
					canvas.drawRect(dstRectMask, filtering);
				}
				else
				{
					canvas.drawBitmap(masking.bmp, m, null);
				}

				masking.lock = false;
			}
		}
		
		canvas.restoreToCount(nSaveCount);
	}
	
	/**
	 * Cancels any running animation so that its callbacks stop, then looks up and unloads the
	 * panorama and foreground bitmaps.
	 */
	public void unload()
	{
		if(getAnimation()!=null)
		{
			getAnimation().cancel();
			setAnimation(null);
		}
		
		destroyDrawingCache();
		
		MozzoBitmap bmp = MozzoBitmapManager.instance.findFromZip(component.picture360);
		if(bmp!=null) MozzoBitmapManager.instance.unload(bmp);
		bmp = MozzoBitmapManager.instance.findFromZip(component.foregroundImage);
		if(bmp!=null) MozzoBitmapManager.instance.unload(bmp);
	}
	
	public void layout()
	{
		MozzoIAC_LayoutHelper.layout(magView, this, this, -1f);
		
		if(hardwareAcc && !component.zone.maskType.equals("rectangle"))
		{
			try {
				MozzoIAC_LayoutHelper.generateMask(page, magView, component, this,true);
			}catch(IOException e)
			{
				Log.e("MOZZO", "IOException caught while generating mask for panorama view");
			}
		}
		
		if(ready==false)
		{
			// Starts the entry effect only once, while no factor has arrived; after that, ready is
			// set only by onAnimationEnd.
			if(effectFactor==-1 && component.effect!=null && component.effect.equals("None")==false)
			{
				MozzoEffectAnimation oEffect = new MozzoEffectAnimation(this);
				oEffect.setDuration(1000);
				oEffect.setAnimationListener(this);
				startAnimation(oEffect);
			} 
			else if (component.effect==null || component.effect.equals("None"))
			{
				ready = true;
			}
			
		}
	}
	
	public MozzoIAComponent getComponent() {
		return component;
	}

	public MozzoPage getPage() {
		return page;
	}

	/**
	 * Once the view is ready, the factor acts as fling progress. With velocity 1000 and factor 0,
	 * velocityX is 50 and shift drops by 50; at factor 1 the step is zero, and the sign is
	 * opposite to the velocity.
	 */
	public void setEffectInterpolation(float factor) {
			
		if(ready)
		{
			float velocityX = (velocity*(1 - factor))*0.05f;
			if(velocity>0)
			shift -= (velocityX*velocityX)*0.02f;
			else
			shift += (velocityX*velocityX)*0.02f;
		}

		effectFactor = factor;
		postInvalidate();
	}

	public boolean acceptScroll() {
		
		return true;
	}

	public boolean acceptDoubleTap() {
		return false;
	}

	public boolean acceptScale() {
		return false;
	}

	public boolean acceptSwipe() {
		return component.eventsDisabled?false:true;
	}

	/**
	 * Records the velocity, but starts a fling only if a scroll is in progress, returning
	 * onTouchUp's result.
	 */
	public boolean onSwipe(int direction , float startX, float startY, float velocityX, float velocityY) {
		boolean consumed = false;
		if (!component.eventsDisabled) {
			consumed = false;
			velocity = velocityX;
			if (scrolling) {
				consumed = onTouchUp();
			}
		}
		return consumed;
	}

	public boolean onDoubleTap(float x, float y) {
		return false;
	}

	/**
	 * The pan grows with the square of dx while keeping its sign: dx 10 adds 5 and dx -10
	 * subtracts 5. Any running animation is cancelled first. Before ready this does nothing but
	 * still returns true.
	 */
	public boolean onScroll(float dx, float dy, float x, float y) {
		
		if(ready)
		{	
			if(getAnimation()!=null)
			getAnimation().cancel();
			
			scrolling = true;
			if (dx>0) 
			shift += (dx*dx)*0.05f;
			else
			shift -= (dx*dx)*0.05f;
		
			postInvalidate();
		}
		
		return true;
	}

	public boolean onSingleTap(float x, float y) {
		
		return true;
	}

	public boolean onScale(float x, float y, float factor) {
		return false;
	}
	public boolean acceptTouchUp() {
		return true;
	}

	public boolean acceptTouchDown() {
		return true;
	}

	/**
	 * While an animation is running, the event is reported as consumed and no new fling is
	 * started. Otherwise the fling lasts twice the absolute velocity in milliseconds, so 1500
	 * gives 3000 ms.
	 */
	public boolean onTouchUp() {
		boolean consumed = true;
		if (!animating) {
			if(scrolling==false || velocity==0) consumed = false;
			else
			{	
				MozzoEffectAnimation animation = new MozzoEffectAnimation(this);
				animation.setAnimationListener(this);
				animation.setDuration((long) ((Math.abs(velocity)*2)));
				startAnimation(animation);
			}
		}
		return consumed;
	}

	/**
	 * Touching down stops a running fling; returning false leaves the event unconsumed.
	 */
	public boolean onTouchDown(float x, float y) {
		if(ready && getAnimation()!=null)
			getAnimation().cancel();

		return false;
	}
	
	/**
	 * Resets the gesture state; the first animation to end also marks the entry effect done, which
	 * enables scrolling and the foreground.
	 */
	public void onAnimationEnd(Animation animation) {
		
		animating = false;
		scrolling = false;
		velocity = 0;
		
		if(ready == false)
			ready = true;
		
		postInvalidate();
	}
	
	public void onAnimationRepeat(Animation animation) {
		
	}
	
	public void onAnimationStart(Animation animation) {
		animating = true;
	}

	public MozzoBitmap getMasking() {
		return masking;
	}

	public void setMasking(MozzoBitmap mBmp) {
		masking = mBmp;
	}

	/**
	 * Frees the bitmaps, shows the picto again, detaches this view and stops routing events to it,
	 * then requests a new layout.
	 */
	public void reverseEffect() {
		unload();
		component.hidePicto = false;
		magView.removeView(this);
		magView.routeEventsToActivated = false;
		magView.requestLayout();
	}

}
