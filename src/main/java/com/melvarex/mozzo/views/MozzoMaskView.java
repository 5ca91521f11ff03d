/*
 * Draws an interactive component's mask or button image as a view over the magazine page and
 * animates it with the component's effect. The constructor starts the effect animation and hides
 * the view if the component asks for that. For buttons it also adds an ImageView to the magazine
 * view underneath this one. onDraw chooses the button's off or on image, loads or generates the
 * masking bitmap, locks it, draws it through a shader scaled to the view with the effect applied,
 * and unlocks it. setEffectInterpolation stores the effect progress in bumpFactor, which onDraw
 * and the layout helper both read.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.melvarex.mozzo.IAC.MozzoIAC_Button;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;

import java.io.IOException;
import java.util.Iterator;

public class MozzoMaskView extends View implements MozzoIACView {
	public MozzoPage page;
	public MozzoIAComponent component;
	public MozzoBitmap masking;
	public ImageView backgroundView;
	public MozzoMagView magView;
	public String buttonImageOff;
	private String buttonImageOn;
	/**
	 * Effect progress: 0..0.06 for Bump and 0..1 for the other effects; it starts at 0.
	 */
	private float bumpFactor;

	public MozzoMaskView(Context context, MozzoPage page, MozzoIAComponent component, MozzoMagView magView, String buttonImageOff, String buttonImageOn) {
		super(context);

		this.page = page;
		this.component = component;
		this.magView = magView;
		this.buttonImageOff = buttonImageOff;
		this.buttonImageOn = buttonImageOn;
		
		animate();

		if(component.hideInReader) {
			setVisibility(View.INVISIBLE);
		}

		
		if(MozzoIAC_Button.class.isInstance(component)) {
			try {
				//If the component is a btn, display the first picto under the mask.
				backgroundView = new ImageView(getContext());

				// A mask name containing ".png" is shown as an image at the component's opacity;
				// otherwise the background is a solid backColor.
				if(component.zone.maskName.contains(".png")) {
					MozzoBitmap masked = MozzoBitmapManager.instance.getFromZip(component.zone.maskName);
					backgroundView.setImageBitmap(masked.bmp);
					backgroundView.setAlpha(component.opacity);
				}
				else {
					backgroundView.setBackgroundColor(component.backColor);
				}
				// The background is a sibling in the magazine view, not a child, so the layout
				// helper positions it on its own.
				magView.addView(backgroundView);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public MozzoIAComponent getComponent() {
		return this.component;
	}

	public MozzoPage getPage() {
		return this.page;
	}

	public void layout() {
		if(getComponent().zone != null) {
			MozzoIAC_LayoutHelper.layout(magView, this, this, bumpFactor);
		}
	}

	public void setMasking(MozzoBitmap masking) {
		this.masking = masking;
	}
	/**
	 * Starts an endlessly reversing effect animation, 300 ms for Bump and 1000 ms for Alpha and
	 * Rotate. Callers get null rather than a ViewPropertyAnimator.
	 */
	public ViewPropertyAnimator animate() {
		if(component.effect!=null) {
			if(component.effect.equals("Bump")) {
				MozzoEffectAnimation a = new MozzoEffectAnimation(this);
				a.setDuration(300);
				a.setRepeatMode(Animation.REVERSE);
				a.setRepeatCount(Animation.INFINITE);
				this.startAnimation(a);
			}
			else if(component.effect.equals("Alpha")) {
				MozzoEffectAnimation a = new MozzoEffectAnimation(this);
				a.setDuration(1000);
				a.setRepeatMode(Animation.REVERSE);
				a.setRepeatCount(Animation.INFINITE);
				this.startAnimation(a);
			}
			else if(component.effect.equals("Rotate")) {
				MozzoEffectAnimation a = new MozzoEffectAnimation(this);
				a.setDuration(1000);
				a.setRepeatMode(Animation.REVERSE);
				a.setRepeatCount(Animation.INFINITE);
				this.startAnimation(a);
			}
		}

		return null;
	}

	public void unsetAnimation() {
		if(getAnimation()!=null) {
			// The repeating animation is cancelled and reset before it is detached.
			getAnimation().cancel();
			getAnimation().reset();
			setAnimation(null);
		}
	}

	public void unload() {
		unsetAnimation();
		if(masking!=null) {
			MozzoBitmapManager.instance.unload(masking);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		String buttonImage = buttonImageOff;
		
		//For a button, use the "on" image if one of its linked components is activated
		if(MozzoIAC_Button.class.isInstance(this.component)) {
			// Linked components are names, compared with the names of the magazine view's
			// activated components.
			if(((MozzoIAC_Button)this.component).linkedComponents!=null) {
				Iterator<String> i = null;
				try {
					i = ((MozzoIAC_Button)this.component).linkedComponents.iterator();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				while(i.hasNext()) {
					String currentCmpt = i.next();
					
					if(this.magView.activatedComponent!=null) {
						Iterator<MozzoIACView> j = this.magView.activatedComponent.iterator();
						while(j.hasNext()){
							MozzoIACView currentActivated = j.next();
							if(currentActivated.getComponent()!=null) {
								if(currentActivated.getComponent().name.equals(currentCmpt)) {
									if(buttonImageOn!=null && !buttonImageOn.equals("")) {	
										buttonImage = buttonImageOn;
										// Clearing masking makes the loop below load the on image
										// in place of the current bitmap. The break only leaves
										// the inner loop.
										this.masking = null;
										
										break;
									}
								}
							}
						} //while
					} //if
				} //while
			} //if
		}
		// Loops until masking exists and is locked, yielding between tries. The lock is cleared
		// after drawing. A mask or image that can't be had ends the loop, and nothing is drawn.
		while(masking==null || masking.lock==false) {
			if(masking==null && buttonImage==null) {
				try {
					MozzoIAC_LayoutHelper.generateMask(page, this.magView, this.component, this, false);
				} catch(IOException e) {
					Log.e("MOZZO", "IOException caught on mask generation", e);
					if(masking!=null) MozzoBitmapManager.instance.unload(masking);
				}
				// The loop goes on only if generation left a masking on this view.
				if(masking==null) break;
			}
			else if(masking==null && buttonImage!=null) {
				try {
					masking = MozzoBitmapManager.instance.getFromZip(buttonImage);
				} catch(IOException e) {
					System.out.println(e);
					e.printStackTrace();
				}
				if(masking==null) break;

			}
			else {
				// The manager's result is stored back, so the manager decides which bitmap ends up
				// locked.
				masking = MozzoBitmapManager.instance.lockBitmap(masking);
			}

			// Yields to other threads between attempts.
			Thread.yield();
		}
		if(masking!=null) {

			RectF srcRect = new RectF(0,0,masking.width,masking.height);
			RectF dstRect = new RectF(0,0,getWidth(),getHeight());

			Paint paint = new Paint();

			float angle = 0;

			if(component.effect!=null && component.effect.equals("Alpha")) {
				if(buttonImage!=null && !buttonImage.equals("")) {
					// With an image, paint alpha follows bumpFactor; 0.5 gives 127.
					paint.setAlpha((int)(255*bumpFactor));
				}
			}

			// With no image, the matrix replaces RGB with backColor and subtracts bumpFactor * 256
			// from each pixel's alpha. backColor 0xFF8000 gives 255, 128, 0, and bumpFactor 0.5
			// halves a fully opaque mask.
			if(component.effect!=null && component.effect.equals("Alpha") && (buttonImage==null || buttonImage.equals(""))) {
				ColorMatrix cm = new ColorMatrix();
				float fr = (float)((component.backColor & 0xFF0000)>>16);
				float fg = (float)((component.backColor & 0xFF00)>>8);
				float fb = (float)((component.backColor & 0xFF));

				cm.set(new float[] {
						0, 0, 0, 0, fr,
						0, 0, 0, 0, fg,
						0, 0, 0, 0, fb,
						0, 0, 0, 1, -bumpFactor*256
				});
				paint.setColorFilter(new ColorMatrixColorFilter(cm));				
			}
			if(component.effect!=null && component.effect.equals("Rotate")) {
				// Draws at -10..10 degrees, while the layout helper sizes the view for ±45. The
				// destination keeps the unrotated zone size.
				angle=20*(bumpFactor-0.5f);
				float w = component.zone.maskWidth*magView.m_wRatioForPicto;
				float h = component.zone.maskHeight*magView.m_hRatioForPicto;
				dstRect=new RectF(0,0,w,h);
			}

			if(magView.zooming==false) {
				paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP);
			}
			


			if(masking!=null) {
			// The matrix maps bitmap pixels onto dstRect. When rotated, it turns about the bitmap
			// centre and then centres the zone-sized box within the larger view.
			Matrix m = new Matrix();
			m.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);

			BitmapShader shader = new BitmapShader(masking.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			if(angle!=0) {
				m.preTranslate(masking.width>>1,masking.height>>1);
				m.preRotate(angle);
				m.preTranslate(-(masking.width>>1),-(masking.height>>1));
				m.postTranslate(0.5f*(getWidth()-dstRect.width()),0.5f*(getHeight()-dstRect.height()));
			}
			shader.setLocalMatrix(m);
			paint.setShader(shader);
			// The path is the bitmap rectangle mapped by the same matrix, so only the image area
			// is filled.
			Path path = new Path();
			
			path.moveTo(0, 0);
			path.lineTo(masking.width,0);
			path.lineTo(masking.width,masking.height);
			path.lineTo(0,masking.height);
			path.transform(m);
			
			canvas.drawPath(path, paint);
			}
			// Releases the lock taken in the loop above.
			masking.lock = false;
		}
	}

	public void setEffectInterpolation(float interpolatedTime) {
		//Don't care if we're zooming...
		if(!this.magView.zooming) {
			//Slight corrections on the bump effect...
			if(this.component.effect.equals("Bump")) {
				// Bump is capped at 0.06, so the box grows by at most 6% of its size on each side.
				this.bumpFactor = 0.06f*interpolatedTime;
			}
			else {
				this.bumpFactor = interpolatedTime;
			}

			// requestLayout goes to the magazine view because the view's bounds depend on
			// bumpFactor.
			postInvalidate();

			//The size has changed...
			this.magView.requestLayout();
		}
	}

	@Override
	public boolean acceptScroll() {
		return false;
	}

	@Override
	public boolean acceptDoubleTap() {
		return false;
	}

	@Override
	public boolean acceptSwipe() {
		return false;
	}

	@Override
	public boolean acceptScale() {
		return false;
	}

	public boolean onSwipe(int dir, float startX, float startY, float velocityX, float velocityY) {
		return false;
	}
	
	@Override
	public boolean onDoubleTap(float x, float y) {
		return false;
	}

	
	public boolean onScroll(float dx, float dy, float x, float y) {
		return false;
	}
	
	/**
	 * Single taps are consumed; every other gesture and acceptor returns false.
	 */
	public boolean onSingleTap(float x, float y) {
		return true;
	}
	
	public boolean onScale(float sx, float sy, float factor) {
		return false;
	}
	
	
	public boolean acceptTouchUp() {
		return false;
	}
	
	public boolean acceptTouchDown() {
		return false;
	}
	
	public boolean onTouchUp() {
		return false;
	}
	public boolean onTouchDown(float x,float y) {
		return false;
	}
	
	public MozzoBitmap getMasking() {
		return masking;
	}
	
	@Override
	public void reverseEffect() {
		// Releases the mask, shows the picto again, removes this view and stops routing events to
		// activated components.
		this.unload();
		this.component.hidePicto = false;
		this.magView.removeView(this);
		this.magView.routeEventsToActivated = false;
		this.magView.requestLayout();
	}
}
