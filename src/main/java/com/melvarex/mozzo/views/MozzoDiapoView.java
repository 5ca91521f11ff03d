/*
 * Shows a slideshow of a component's pictures and slides the current picture and a neighbour
 * sideways during a flip. It also plays an entry or exit effect and draws a foreground image, page
 * dots and a shape mask on top. The fields flipFactor, currentPicture, flipPicture, flipping,
 * scrolling, animating and ready are shared by the drawing and event code. onScroll drags
 * flipFactor, and onSwipe or onTouchUp then start a flip animation with this view as listener.
 * onAnimationEnd commits the new currentPicture. layout starts the entry effect, while
 * reverseEffect plays it backwards, and its end removes the view from magView.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.melvarex.mozzo.IAC.MozzoIAC_Diapo;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.IOException;

public class MozzoDiapoView extends View implements MozzoIACView, Animation.AnimationListener {
	
	public MozzoIAC_Diapo component;
	public MozzoPage page;
	public MozzoMagView magView;
	/**
	 * Stays at -1 until the effect animation reports a first value; onDraw treats -1 like a
	 * finished effect, and layout only starts the effect while it is still -1.
	 */
	private float effectFactor = -1;
	/**
	 * Horizontal offset of the current picture in view widths, kept within -1..1; a negative value
	 * heads for the next picture (currentPicture + 1), a positive one for the previous.
	 */
	public float flipFactor;
	public boolean reversingEffect = false;
	/**
	 * While true, onDraw also draws flipPicture next to the current picture, and onAnimationEnd
	 * moves currentPicture when the flip ends.
	 */
	public volatile boolean flipping;
	private int currentPicture;
	private int flipPicture;
	private boolean scrolling = false;
	/**
	 * Becomes true when the entry effect ends or when there is no effect; it gates the foreground
	 * image, double taps and drags.
	 */
	private volatile boolean ready = false;
	/**
	 * Set in onAnimationStart and cleared in onAnimationEnd; while true, swipes, drags and new
	 * touch-up flips are ignored.
	 */
	private volatile boolean animating = false;
	public MozzoBitmap masking = null;
	private boolean hardwareAcc = false;
	/**
	 * Makes onTouchUp complete the flip even when flipFactor is under the 0.2 threshold, as with
	 * the small 0.05 offset set by onSwipe.
	 */
	private boolean forceFlip = false;
	private boolean autoPlaying = true;
	private Thread autoPlayThread = null;
	private int autoPlayDirection = 1;
	private Paint filtering = new Paint();

	public MozzoDiapoView(Context context, MozzoPage page, MozzoIAC_Diapo component, MozzoMagView magview) {
		super(context);
		this.page = page;
		this.component = component;
		this.magView = magview;
		this.flipping = false;
		this.currentPicture = 0;
		
		// Only the first diaporama of a group, or a diaporama with no group, starts auto-play, and
		// that thread then drives every member of the group.
		if (component.autoPlay && 
			((component.group != null && component.group.diaporamas.get(0) == component) || 
			 (component.group == null))) {
			this.autoPlayThread = new Thread() {
				
				@Override
				public void run() {
					// Bounces at both ends: with 3 pictures and currentPicture 2, 2 + 1 >= 3 turns
					// the direction to -1 until picture 0 is reached.
					while (autoPlaying) {
						if (autoPlayDirection == 1 && currentPicture + 1 >= component.pictures.size())
							autoPlayDirection = -1;
						else if (autoPlayDirection == -1 && currentPicture == 0)
							autoPlayDirection = 1;
						// Posted so that onSwipe runs on the UI thread; its zero velocities mark
						// the swipe as automatic, so autoPlaying stays true.
						post(new Runnable() {
							
							@Override
							public void run() {
								// Direction 3 flips to the next slide, direction 4 to the previous one.
								if (component.group != null) {
									for(MozzoIAC_Diapo slide : component.group.diaporamas) {
										MozzoDiapoView current = (MozzoDiapoView) magView.getViewForComponent(slide);
										if (current != null)
										if (autoPlayDirection == 1)
											current.onSwipe(3, 0, 0, 0, 0);
										else
											current.onSwipe(4, 0, 0, 0, 0);
									}
								} else {
									if (autoPlayDirection == 1)
										onSwipe(3, 0, 0, 0, 0);
									else
										onSwipe(4, 0, 0, 0, 0);
								}
							}
						});
						try {
							// Waits autoPlayDelay seconds plus 500 ms, e.g. 2.5 gives 3000 ms,
							// which leaves room for the 475 ms flip that an onSwipe offset of 0.05
							// produces.
							Thread.sleep((int) (component.autoPlayDelay * 1000) + 500);
						} catch (Exception e) { }
					}
				}
			};
			
			autoPlayThread.start();
		}
		setWillNotDraw(false);
	}

	public void onDraw(Canvas canvas) {
		// Recomputed on each draw from the SDK level, replacing the value that layout got from
		// MozzoHardwareAcc.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
			hardwareAcc = true;
		else
			hardwareAcc = false;
		// The save count is restored at the end so that the zone clipping below does not leak into
		// later drawing.
		int nSaveCount = canvas.save();
		
		RectF dstRect = new RectF(0, 0, getWidth(), getHeight());
		filtering.setAlpha(0xFF);
		
		// Clipping
		if (!hardwareAcc)
			component.zone.setClipping(canvas, magView.m_wRatioForPicto, magView.m_hRatioForPicto, ready, component.backColor, false, 0, 0);

		// Effect management
		int nShiftX = 0, nShiftY = 0;
		// The effect is treated as inactive once the view is ready and not reversing, or before
		// any effect value has arrived.
		if ((ready && !reversingEffect) || effectFactor == -1) {
			if (!magView.zooming && !flipping) {
				filtering.setFilterBitmap(true);
				filtering.setAntiAlias(true);
			}
		} else {
			if (component.effect.equals("Alpha") || component.effect.equals("Dissolve") || component.effect.equals("Divide")) {
				// Fade effects scale the paint alpha, e.g. effectFactor 0.5 gives 127.
				filtering.setAlpha((int) (effectFactor * 0xFF));
			} else {
				if (component.effect.equals("PushLeft")) {
					// Push effects start one width or height away and slide in as the factor
					// rises: factor 0.25 with width 400 gives nShiftX -300.
					nShiftX = -(int)((1.0 - effectFactor) * (double) getWidth());
					dstRect.left += nShiftX;
					dstRect.right += nShiftX;
				}
				else if (component.effect.equals("PushRight")) {
					nShiftX = (int)((1.0 - effectFactor) * (double) getWidth());
					dstRect.left += nShiftX;
					dstRect.right += nShiftX;
				}
				else if (component.effect.equals("PushTop")) {
					nShiftY = -(int)((1.0 - effectFactor) * (double) getHeight());
					dstRect.top += nShiftY;
					dstRect.bottom += nShiftY;
				}
				else if (component.effect.equals("PushDown")) {
					nShiftY = (int)((1.0 - effectFactor) * (double) getHeight());
					dstRect.top += nShiftY;
					dstRect.bottom += nShiftY;
				}
			}
		}
		
		// Background color
		if (component.opacity > 0) {
			// setColor also sets the alpha, so it comes first and the fade alpha is kept aside.
			int alpha = filtering.getAlpha();
			filtering.setColor(component.backColor);
			if (component.opacity < 100) {
				// Opacity is a percentage of the fade alpha, so 50 gives 127 without a fade. The
				// paint keeps this alpha for the pictures drawn below.
				filtering.setAlpha(alpha * component.opacity / 100);
			} else
				filtering.setAlpha(alpha);
			
			filtering.setStyle(Paint.Style.FILL);
			canvas.drawRect(dstRect, filtering);
		}
		
		try {
			if (currentPicture >= component.pictures.size() || currentPicture < 0)
				return;
			
			MozzoBitmap currentBitmap = MozzoBitmapManager.instance.getFromZip(component.pictures.get(currentPicture));
			if (currentBitmap != null) {
				Matrix matrix = new Matrix();
				RectF srcRect = new RectF(0, 0, currentBitmap.width, currentBitmap.height),
				      dstRectImage = null;
				// Aspect fit option. The image does not take the whole space, but it doesn't exceed
				// the width nor the height of the screen space, and it keeps its aspect ratio.
				if (component.scaleType.equals("Aspect fit")) {
					// Fits inside the view: for a 400x300 view, an 800x400 bitmap gives h 200 and
					// rect (0,50,400,250), while a 400x800 bitmap gives h 300, w 150 and rect
					// (125,0,275,300).
					int w = getWidth(),
					    h = (currentBitmap.height * w) / currentBitmap.width;
					if (h > getHeight()) {
						h = getHeight();
						w = (currentBitmap.width * h) / currentBitmap.height;
						dstRectImage = new RectF((getWidth() - w) >> 1, 0, (getWidth() + w) >> 1, getHeight());
					} else
						dstRectImage = new RectF(0, (getHeight() - h) >> 1, getWidth(), (getHeight() + h) >> 1);
				}
				// Aspect fill option. The image is scaled to the height of the space and centered.
				// It keeps its aspect ratio.
				else if (component.scaleType.equals("Aspect fill")) {
					dstRectImage = handleAspectFillOption(currentBitmap);
				}
				// Fill option. The image takes all possible space and it doesn't keep its aspect ratio.
				else {
					dstRectImage = new RectF(0, 0, getWidth(), getHeight());
				}
				// Moves the picture by flipFactor widths plus any push shift, e.g. -0.25 with
				// width 400 moves it 100 px left.
				dstRectImage.left += flipFactor * getWidth() + nShiftX;
				dstRectImage.right += flipFactor * getWidth() + nShiftX;
				dstRectImage.top += nShiftY;
				dstRectImage.bottom += nShiftY;
				matrix.setRectToRect(srcRect, dstRectImage, Matrix.ScaleToFit.FILL);
				canvas.drawBitmap(currentBitmap.bmp, matrix, filtering);
				currentBitmap.lock = false;

				// Do not forget to display the upper slide when flipping the diaporama. It follows
				// the same process.
				if (flipping) {
					if (flipPicture >= component.pictures.size() || flipPicture < 0)
						return;
					MozzoBitmap flipBitmap = MozzoBitmapManager.instance.getFromZip(component.pictures.get(flipPicture));
					if (flipBitmap != null) {
						RectF srcRect1 = new RectF(0, 0, flipBitmap.width, flipBitmap.height),
					      dstRectImage1 = null;
						// Aspect fit option. The image does not take the whole space, but it doesn't exceed
						// the width nor the height of the screen space, and it keeps its aspect ratio.
						if (component.scaleType.equals("Aspect fit")) {
							int w = getWidth(),
							    h = (flipBitmap.height * w) / flipBitmap.width;
							if (h > getHeight()) {
								h = getHeight();
								w = (flipBitmap.width * h) / flipBitmap.height;
								dstRectImage1 = new RectF((getWidth() - w) >> 1, 0, (getWidth() + w) >> 1, getHeight());
							} else
								dstRectImage1 = new RectF(0, (getHeight() - h) >> 1, getWidth(), (getHeight() + h) >> 1);
						}
						// Aspect fill option. The image is scaled to the height of the space and centered.
						// It keeps its aspect ratio.
						else if (component.scaleType.equals("Aspect fill")) {
							dstRectImage1 = handleAspectFillOption(flipBitmap);
						}
						// Fill option. The image takes all possible space and it doesn't keep its aspect ratio.
						else {
							dstRectImage1 = new RectF(0, 0, getWidth(), getHeight());
						}
						// Places the neighbour one width beyond the current picture: flipFactor
						// -0.25 with width 400 gives -100 + 400 = 300, so the next picture enters
						// from the right, and a positive factor brings the previous one in from
						// the left.
						dstRectImage1.left += (flipFactor * getWidth()) + (flipFactor > 0 ? -1 : 1) * getWidth() + nShiftX;
						dstRectImage1.right += (flipFactor * getWidth()) + (flipFactor > 0 ? -1 : 1) * getWidth() + nShiftX;
						dstRectImage1.top += nShiftY;
						dstRectImage1.bottom += nShiftY;
						matrix.setRectToRect(srcRect1, dstRectImage1, Matrix.ScaleToFit.FILL);
						canvas.drawBitmap(flipBitmap.bmp, matrix, filtering);
						flipBitmap.lock = false;
					}
				}
			}
		} catch (IOException e) {
			Log.e("MOZZO", "IOException caught while drawing diaporama", e);
		}
		
		// We draw the foreground image only if the view is ready (not about to trigger
		// any animation).
		if (ready) {
			if (component.foregroundImage != null && !component.foregroundImage.equals("")) {
				try {
					MozzoBitmap foregroundImage = MozzoBitmapManager.instance.getFromZip(component.foregroundImage);
					if (foregroundImage != null) {
						// The ratios scale the bitmap so that its half-size around the view centre
						// spans the whole view.
						float wRatio = (float) getWidth() / (float) foregroundImage.bmp.getWidth(),
						      hRatio = (float) getHeight() / (float) foregroundImage.bmp.getHeight();
						RectF srcForegroundRect = new RectF(0, 0, foregroundImage.bmp.getWidth(), foregroundImage.bmp.getHeight()),
						      dstForegroundRect = new RectF((getWidth() >> 1) - ((float)(foregroundImage.bmp.getWidth() >> 1) * wRatio),
						      (getHeight() >> 1) - ((float)(foregroundImage.bmp.getHeight() >> 1) * hRatio),
						      (getWidth() >> 1) + ((float)(foregroundImage.bmp.getWidth() >> 1) * wRatio), 
						      (getHeight() >> 1) + ((float)(foregroundImage.bmp.getHeight() >> 1) * hRatio));
						Matrix m = new Matrix();
						m.setRectToRect(srcForegroundRect, dstForegroundRect, Matrix.ScaleToFit.FILL);
						// With hardware acceleration the bitmap is drawn as a shader fill of its
						// destination rect; both paths use the paint's current alpha.
						if (hardwareAcc) {
							BitmapShader shader = new BitmapShader(foregroundImage.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
							shader.setLocalMatrix(m);
							filtering.setShader(shader);
							canvas.drawRect(dstForegroundRect, filtering);
							filtering.setShader(null);
						} else
							canvas.drawBitmap(foregroundImage.bmp, m, filtering);
						foregroundImage.lock = false;
					}
				} catch (IOException e) {
					Log.e("MOZZO", "IOException caught while drawing diaporama", e);
				}
			}
		}
		
		// Draw the sliders' page controls.
		if (component.pageControl) {
			// Centres dots 16 px apart: with 3 pictures, ((6 - 1) * 8) >> 1 is 20, so startX is
			// xCenter - 16 and the dots sit at -16, 0 and +16 from the centre, at 90% of the
			// height.
			int xCenter = getWidth() >> 1,
			    yCenter = (int) (getHeight() * 0.9),
			    startX = xCenter - ((((component.pictures.size() << 1) - 1) * 8) >> 1) + 4;
			filtering.setAntiAlias(true);
			filtering.setStyle(Paint.Style.FILL);
			for (int i = 0; i < component.pictures.size(); i++) {
				if (currentPicture == i)
					filtering.setColor(0xFFAAAAAA);
				else
					filtering.setColor(0xFF666666);
				canvas.drawCircle(startX, yCenter, 4, filtering);
				startX += 16;
			}
		}
		
		// On Android versions superior to Gingerbread we use alpha masking to produce
		// custom-shaped clipping.
		if (hardwareAcc && !component.zone.maskType.equals("rectangle")) {
			// The mask is built on the first draw that finds none; otherwise the stored mask is
			// locked again through the bitmap manager before use.
			if (masking == null) {
				try {
					MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
				} catch (IOException e) {
					Log.e("MOZZO", "IOException caught while generating mask for diapo view");
				}
			} else
				masking = MozzoBitmapManager.instance.lockBitmap(masking);
			if (masking != null) {
				Rect srcRectMask = new Rect(0, 0, masking.width, masking.height),
					 dstRectMask = new Rect(0, 0, getWidth(), getHeight());
				if (hardwareAcc) {
					BitmapShader shader = new BitmapShader(masking.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
					Matrix m = new Matrix();
					m.setScale((float) dstRectMask.width() / masking.width, (float) dstRectMask.height() / masking.height);
					shader.setLocalMatrix(m);
					filtering.setShader(shader);
					canvas.drawRect(dstRectMask, filtering);
					filtering.setShader(null);
				} else
					canvas.drawBitmap(masking.bmp, srcRectMask, dstRectMask, null);
				masking.lock = false;
			}
		}
		canvas.restoreToCount(nSaveCount);	
	}

	/**
	 * Matches the view height and keeps the aspect ratio, centred on both axes: a 400x300 view and
	 * an 800x400 bitmap give w 600, h 300 and rect (-100,0,500,300), wider than the view.
	 */
	private RectF handleAspectFillOption(MozzoBitmap bitmap) {
		int w = getWidth(),
		    h = getHeight();
		w = (bitmap.width * h) / bitmap.height;
		h = (bitmap.height * w) / bitmap.width;
		RectF dstRectImage = new RectF((getWidth() - w) >> 1, (getHeight() - h) >> 1, (getWidth() + w) >> 1, (getHeight() + h) >> 1);
		return dstRectImage;
	}

	@Override
	public MozzoIAComponent getComponent() {
		return this.component;
	}

	@Override
	public MozzoPage getPage() {
		return this.page;
	}

	/********************************************************************************************************
	 *                                      -- MANAGING ANIMATION --
	 ********************************************************************************************************/
	@Override
	public void layout() {
		// Positions the view, decides hardware acceleration and builds any shape mask before
		// starting the one-second entry effect.
		MozzoIAC_LayoutHelper.layout(magView, this, this, -1);
		hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);
		if (hardwareAcc && !component.zone.maskType.equals("rectangle")) {
			try {
				MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
			} catch (IOException e) {
				Log.e("MOZZO", "IOException caught while generating mask for diapo view");
			}
		}
		if (!ready) {
			// The effect starts only if it has never reported a value; with no effect, or effect
			// "None", the view is ready at once.
			if (effectFactor == -1 && component.effect != null && !component.effect.equals("None")) {
				MozzoEffectAnimation oEffect = new MozzoEffectAnimation(this);
				oEffect.setDuration(1000);
				oEffect.setAnimationListener(this);
				startAnimation(oEffect);
			} else if (component.effect == null || component.effect.equals("None")) {
				ready = true;
			}
		}
	}

	@Override
	public void unload() {
		// Ends the auto-play loop, which exits after its current sleep, then releases the bitmaps
		// of the current and neighbour pictures.
		autoPlaying = false;
		destroyDrawingCache();
		// Once the view is unloaded, we unlock the upper and lower slide (if the case), so
		// that the bitmaps can be unloaded later on.
		MozzoBitmap bmp = MozzoBitmapManager.instance.findFromZip(component.pictures.get(currentPicture));
		if (bmp != null)
			MozzoBitmapManager.instance.unload(bmp);
		if (flipPicture >= 0 && flipPicture < component.pictures.size()) {
			bmp = MozzoBitmapManager.instance.findFromZip(component.pictures.get(flipPicture));
			if (bmp != null)
				MozzoBitmapManager.instance.unload(bmp);
		}
	}

	@Override
	public void setEffectInterpolation(float factor) {
		// When reversing, the factor runs from 1 down to 0, so the same effect plays backwards.
		if (reversingEffect)
			effectFactor = 1 - factor;
		else
			effectFactor = factor;
		postInvalidate();
	}
	/********************************************************************************************************
	 *                                      -- EVENTS MANAGEMENT --
	 ********************************************************************************************************/
	@Override
	public boolean acceptScroll() {
		return true;
	}
	
	@Override
	public boolean acceptDoubleTap() {
		return true;
	}
	
	@Override
	public boolean acceptSwipe() {
		if (component.eventsDisabled)
			return false;
		else
			return true;
	}
	
	@Override
	public boolean acceptScale() {
		return false;
	}
	
	@Override
	public boolean onSwipe(int direction, float startX, float startY,
			float velocityX, float velocityY) {
		// A swipe passes when events are enabled, or when a velocity is zero, as in auto-play's
		// synthetic swipes.
		if (!component.eventsDisabled || velocityX == 0 || velocityY == 0) {
			boolean bHandled = true;
			
			// A swipe done by the user (non-zero velocities) stops the auto-play.
			if (velocityX != 0 && velocityY != 0)
			autoPlaying = false;
			
			// A swipe during a flip animation is ignored, as drags are, so the flip keeps its target.
			if (animating)
				return bHandled;
			
			// A swipe that ends a drag keeps the dragged flipFactor and forces onTouchUp to finish
			// the flip from there.
			if (scrolling) {
				forceFlip = true;
				flipping = true;				
				bHandled = onTouchUp();
			} else {
				// The current slide has to disappear to the left side
				if (direction == 3) {
					flipFactor = -0.05F;
					forceFlip = true;
					flipping = true;
				}
				// The current slide has to disappear to the right side
				else if (direction == 4) {
					flipFactor = 0.05F;
					forceFlip = true;
					flipping = true;
				}
				// We set the picture that will be flipped up.
				if (flipFactor < 0)
					flipPicture = currentPicture + 1;
				else
					flipPicture = currentPicture - 1;
				// If the flip picture is out of bounds, we reset the diaporama.
				if (flipPicture < 0 || flipPicture >= component.pictures.size())
				{
					flipping = false;
					forceFlip = false;
					flipFactor = 0;
				}
				
				if (forceFlip)
					bHandled = onTouchUp();
			}
			
			return bHandled;
		}
		return false;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// This listener serves both effect and flip animations, and ready tells them apart: a
		// false ready means an effect has just ended.
		animating = false;
		if (!ready) {
			ready = true;
			if (reversingEffect) {
				// The end of a reversed effect removes the view, posted so that the removal runs
				// after the animation callback returns.
				post(new Runnable() {
                    
                    public void run() {
                    	// We have to hide the view before, just in case there is a flash because of the delay.
                    	setVisibility(View.INVISIBLE);
                    	unload();
                    	component.hidePicto = false;
                    	magView.removeView(MozzoDiapoView.this);
                    	magView.routeEventsToActivated = false;
                    	magView.requestLayout();
                    }
				});
				return;
			}
		} else {
			// A flip that was snapped back has flipping false and leaves currentPicture as it was;
			// a completed one releases the old bitmap and steps the index by the sign of
			// flipFactor.
			if (flipping) {
				if (currentPicture >= component.pictures.size() || currentPicture < 0)
					return;
				MozzoBitmap bmp = MozzoBitmapManager.instance.findFromZip(component.pictures.get(currentPicture));
				if (bmp != null)
					MozzoBitmapManager.instance.unload(bmp);
				if (flipFactor < 0)
					++currentPicture;
				else
					--currentPicture;
			}
		}
		// Clears the flip state for both kinds of animation so the next drag starts from zero.
		flipping = false;
		flipFactor = 0;
		scrolling = false;
		postInvalidate();
	}

	@Override
	public void onAnimationRepeat(Animation animation) { }

	@Override
	public void onAnimationStart(Animation animation) {
		animating = true;		
	}
	
	public void setFlipFactor(float factor)
	{
		// Values are accepted only between onAnimationStart and onAnimationEnd.
		if (animating) {
			flipFactor = factor;
			postInvalidate();
		}
	}

	@Override
	public boolean onDoubleTap(float x, float y) {
		// Going fullscreen is allowed only when the entry effect is done and no animation runs,
		// and it stops auto-play.
		if (ready && !animating) {
			autoPlaying = false;
			magView.closeActivated(this, false);
			component.toFullscreen(page, this.getContext(), magView.controller, null);
		}
		return true;
	}
	
	@Override
	public boolean onScroll(float dx, float dy, float x, float y) {
		if (ready && !animating)
		{
			// If the slider is part of a group, we have to scroll every slides inside the group.
			if (component.group != null) {
				for(MozzoIAC_Diapo slide : component.group.diaporamas) {
					MozzoDiapoView current = (MozzoDiapoView) magView.getViewForComponent(slide);
					if (current != null) {
						if (current != null && current.component != component) {
							current.autoPlaying = false;
							current.scrolling = true;
							current.flipping = true;
							// Moves each other member by the same fraction of its own width as
							// this view: dx / cw * cw / w equals dx / w, so dx 40 on a 400 px view
							// moves every member by 0.1.
							current.flipFactor -= dx / current.getWidth() * ((float) current.getWidth() / (float) getWidth());
							if (current.flipFactor > 1)
								current.flipFactor = 1;
							else if (current.flipFactor < -1)
								current.flipFactor = -1;
							if (current.flipFactor < 0)
								current.flipPicture = current.currentPicture + 1;
							else
								current.flipPicture = current.currentPicture - 1;
							if (current.flipPicture < 0 || current.flipPicture >= current.component.pictures.size()) {
								current.flipping = false;
								current.flipFactor = 0;
								current.scrolling = false;
							} else
								current.postInvalidate();
						}
					}
				}
			}
			autoPlaying = false;
			scrolling = true;
			flipping = true;
			// A positive dx lowers flipFactor toward the next picture, and the result is clamped
			// to one width either way.
			flipFactor -= dx / getWidth();
			if (flipFactor > 1)
				flipFactor = 1;
			else if (flipFactor < -1)
				flipFactor = -1;
			if (flipFactor < 0)
				flipPicture = currentPicture + 1;
			else
				flipPicture = currentPicture - 1;
			// A drag toward a missing neighbour is cancelled, so the picture stays in place.
			if (flipPicture < 0 || flipPicture >= component.pictures.size()) {
				flipping = false;
				flipFactor = 0;
				scrolling = false;
			} else
				postInvalidate();
		}
		return true;
	}
	
	@Override
	public boolean onSingleTap(float x, float y) {
		return true;
	}

	@Override
	public boolean onScale(float x, float y, float factor) {
		return false;
	}
	
	@Override
	public boolean acceptTouchUp() {
		return true;
	}

	@Override
	public boolean onTouchUp() {
		// Once the user's finger has left the screen, we need to set the full flip animation.
		if (!animating && (scrolling || flipFactor != 0)) {
			// A flip shorter than a fifth of the width and not forced snaps back, and
			// onAnimationEnd then leaves currentPicture alone.
			if (Math.abs(flipFactor) < 0.2 && !forceFlip)
				flipping = false;
			forceFlip = false;
			int direction = 0;
			if (flipFactor < 0)
				direction = -1;
			else
				direction = 1;
			// Create the animation.
			MozzoFlipAnimation animation = new MozzoFlipAnimation(direction, flipFactor, this);
			animation.setAnimationListener(this);
			// The duration covers the remaining distance, so flipFactor -0.6 gives 200 ms.
			animation.setDuration((int)((1 - Math.abs(flipFactor)) * 500));
			startAnimation(animation);
			// If the view is in a group, it has to flip the every slides in it.
			if (component.group != null) {
				for(MozzoIAC_Diapo slide : component.group.diaporamas) {
					MozzoDiapoView current = (MozzoDiapoView) magView.getViewForComponent(slide);
					if (current != null && current.component != component) {
						current.flipping = flipping;
						current.forceFlip = false;
						// Each group member animates from its own flipFactor but takes this view's
						// duration and flipping decision.
						MozzoFlipAnimation animationForGroup = new MozzoFlipAnimation(current.flipFactor < 0 ? -1 : 1, current.flipFactor, current);
						animationForGroup.setAnimationListener(current);
						animationForGroup.setDuration((int)((1 - Math.abs(flipFactor)) * 500));
						current.startAnimation(animationForGroup);
					}
				}
			}
		}
		return true;
	}

	@Override
	public boolean acceptTouchDown() {
		return false;
	}

	@Override
	public boolean onTouchDown(float x, float y) {
		return false;
	}

	@Override
	public MozzoBitmap getMasking() {
		return masking;
	}

	@Override
	public void setMasking(MozzoBitmap mBmp) {
		masking = mBmp;
	}

	@Override
	public void reverseEffect() {
		reversingEffect = true;
		// Clearing ready sends the end of this effect into the branch of onAnimationEnd that
		// removes the view.
		ready = false;
		MozzoEffectAnimation oEffect = new MozzoEffectAnimation(this);
		oEffect.setDuration(1000);
		oEffect.setAnimationListener(this);
		startAnimation(oEffect);
	}
}
