/*
 * Shows a paged magazine from a MozzoMzFile, either one page at a time (slideMode) or as two-page
 * spreads when the parent is wider than tall. It also handles zoom, pan, page flips and
 * finger-driven page scrolling, and hosts interactive component views and mask views as children.
 * Gesture callbacks go first to the controller, then to the activated component views, then to the
 * page's components, and last to the zoom, flip or scroll logic. Zoom, flip and scroll-settle
 * animations all report to onAnimationEnd, which commits flipNextPage, reloads HD data and
 * components, and runs autostarts. Sizes and pan offsets come from computeDimension and
 * clipShifts, and are shared by the page drawing, the picto layer child and the hit tests.
 */
package com.melvarex.mozzo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.at.ATParams;
import com.flurry.android.FlurryAgent;
import com.melvarex.mozzo.IAC.MozzoExternalRuleListener;
import com.melvarex.mozzo.IAC.MozzoIAC_Button;
import com.melvarex.mozzo.IAC.MozzoIAC_EditCheckable;
import com.melvarex.mozzo.IAC.MozzoIAC_EditGroup;
import com.melvarex.mozzo.IAC.MozzoIAC_Popup;
import com.melvarex.mozzo.IAC.MozzoIAC_Text;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;
import com.melvarex.mozzo.views.MozzoIACView;
import com.melvarex.mozzo.views.MozzoMaskView;
import com.melvarex.mozzo.views.MozzoRealVideoView;
import com.melvarex.mozzo.views.MozzoVideoView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONException;

public class MozzoMagView extends RelativeLayout implements Animation.AnimationListener, MozzoGestureListener, MozzoHDLoadedListener {

	/**
	 * Zero-based index of the page being read. In spread mode an odd index is a left page and an
	 * even index a right page, so page 0 stands alone on the right and pages 1|2, 3|4 form
	 * spreads.
	 */
	public int currentPage;
	/**
	 * Page shown before the last horizontal flip (direction 3 or 4), or -1 until one happens;
	 * flipPage passes it to getPageIndexForDirection.
	 */
	public int lastPage = -1;
	/**
	 * Multiplier on the fitted size in computeDimension; 1 means the magazine fits the parent, and
	 * onScale keeps it between 1 and max_zoom.
	 */
	public float currentZoom;
	/**
	 * Upper zoom bound from computeDimension, never below 1; double tap and pinch are limited to
	 * it.
	 */
	private float max_zoom;

	/**
	 * Set by computeDimension from the parent's aspect only when slideMode is off, so in slideMode
	 * it keeps its initial false.
	 */
	public boolean landscape = false;
	/**
	 * Pan offset in pixels of the magazine centre from the view centre; every draw and hit test
	 * adds it, and clipShifts bounds it.
	 */
	public float shiftX, shiftY;

	public MozzoReaderController controller;
	
	/**
	 * Component views currently open, in opening order; gesture handlers walk this list in that
	 * order and closeActivated removes entries.
	 */
	public ArrayList<MozzoIACView> activatedComponent = new ArrayList<MozzoIACView>();
	/**
	 * True from the start of a double-tap zoom until onAnimationEnd; gesture handlers return early
	 * while it is set.
	 */
	public volatile boolean zooming;
	/**
	 * True during a flip animation and also during finger scrolling, which onScroll starts by
	 * setting it; the cleaner thread, the picto layer and delayed autostarts all check it.
	 */
	private boolean flipping;

	/**
	 * 3 and 4 are horizontal (3 brings in the page to the right, 4 the page to the left), 1 and 2
	 * vertical (1 brings in the page below, 2 the page above).
	 */
	private int flipDirection;
	/**
	 * Target page of the running flip or scroll; updatePageIndex copies it into currentPage when
	 * the animation ends.
	 */
	private int flipNextPage;

	/**
	 * Components of the displayed left and right pages, loaded by loadComponents; in slideMode
	 * only the left list is used, and both are nulled before a flip.
	 */
	private ArrayList<MozzoIAComponent> leftComponents;
	private ArrayList<MozzoIAComponent> rightComponents;

	/**
	 * Mask views per displayed page, filled by addMaskView as components load and cleared by
	 * beforeFlip and onAnimationEnd.
	 */
	public ArrayList<MozzoMaskView> leftMaskViews;
	private ArrayList<MozzoMaskView> rightMaskViews;

	public View pictoLayer;
	/**
	 * Pixels taken off magHeight when the magazine fills the measured height; magWidth then
	 * shrinks by the page aspect.
	 */
	public int padding = 0;
	/**
	 * When true, gestures are offered to every activated view before any hit test; closeActivated
	 * resets it to false.
	 */
	public boolean routeEventsToActivated;

	public MozzoMzFile mzFile;

	/**
	 * Bitmap filtering flag for page, tile and picto draws; turned off while zooming or flipping
	 * and reset to the default in onAnimationEnd.
	 */
	public volatile boolean filteringOn = true;

	/**
	 * On-screen size in pixels of everything shown, which is the whole spread in landscape, with
	 * the zoom included.
	 */
	public int magWidth, magHeight;

	/**
	 * Time of the last doLayout, used by onLayout to run it at most once every 35 ms.
	 */
	private long lastTimeLayout = 0;
	public int parentWidth, parentHeight;



	/**
	 * Screen size of one 256-unit HD tile. A page drawn 500 px wide from mzFile.width 1000 gives
	 * (500<<8)/1000 = 128 px per tile.
	 */
	private float m_wRatioForHD, m_hRatioForHD;

	/**
	 * Screen pixels per page unit, used to turn page coordinates into screen offsets and screen
	 * touches back into page coordinates.
	 */
	public float m_wRatioForPicto, m_hRatioForPicto;

	/**
	 * Zoomed page height may reach 2.5 times mzFile.height in pixels; see the max_zoom
	 * computation.
	 */
	private static final float MAX_ZOOM_RATIO = 2.5f;

	public static final float RATIO_TO_SCREEN = 1.f;

	/**
	 * Source square used for every HD tile in drawPage; setRectToRect maps it onto the tile's
	 * screen rectangle.
	 */
	private RectF srcRectForHD = new RectF (0, 0, 256, 256);

	/**
	 * Gates the per-frame update of pictoAnimationFactor; the factor runs 0 to 1 and back, and
	 * stays -1 until the first frame.
	 */
	public volatile boolean pictoLayerAnimated = true;
	private float pictoAnimationFactor = -1f;

	/**
	 * Chooses the shader-and-path picto drawing and the alpha-0 hiding of the real video view;
	 * onLayout reads it again each pass.
	 */
	public boolean hardwareAcc = false;
	
	public boolean slideMode = false;
	public boolean scrollMode = false;


	/**
	 * Pinch point in unzoomed magazine pixels, taken by onScale before it applies the new zoom.
	 */
	public int[] scaleCoord;

	/**
	 * Pinch point relative to the magazine centre in unzoomed pixels; the posted zoom step in
	 * onScale turns it into shiftX and shiftY.
	 */
	public int scale_org_offsetX;
	public int scale_org_offsetY;

	
	//Flip animation purposes
	public float translateForFlip;
	/**
	 * Written by the flip and scroll animations; onDraw copies it into translateForFlip first so
	 * one frame uses a single value throughout.
	 */
	public float translateForFlipFromInterpolator;
	/**
	 * Animated pieces of the outgoing and incoming pages, built only in slideMode by
	 * prepareFlipAnimation.
	 */
	private ArrayList<MozzoFlipAnimElement> flipAnimElements = null;
	/**
	 * Copies of the next and current page bitmaps with the erasable flip elements painted over;
	 * while set, drawPage draws them in place of the page bitmap.
	 */
	private Bitmap bmpForFlipNext = null;
	private Bitmap bmpForFlipCurrent = null;
	/**
	 * Cross-fade amount from 0 to 255: the current page is drawn with alpha 255 - flipAlpha and
	 * the incoming page with flipAlpha.
	 */
	public int flipAlpha;


	/**
	 * Pending delayed activations. Each add and remove happens under synchronized on the list, and
	 * closeAllActivated(false, ...) cancels them there.
	 */
	private Handler delayedStartHandler = new Handler();
	private ArrayList<Runnable> delayedComponents = new ArrayList<Runnable>();

	/**
	 * Paint, matrix and rects reused by drawPage and the picto layer to avoid allocating on every
	 * frame; each draw resets what it changes.
	 */
	private Paint filtering = new Paint(); 
	private Matrix matrix = new Matrix();
	private Rect srcRectDrawPage = new Rect();
	private RectF dstRectDrawPage = new RectF();

	/**
	 * Setting this ends the cleaner thread's loop at its next check.
	 */
	public boolean garbageEnd = false;

	/**
	 * When true, the page index is stored under mzFile.contentId in the "MOZZOREADERPAGES"
	 * preferences and restored by init.
	 */
	public boolean saveLastPage; 
	
	
	public Thread garbageThread;

	public MozzoGestureFilter gestureFilter;
	public MozzoExternalRuleListener externalRuleListener = null;
	

	//Scrolling mode
	public boolean isScrolling = false;
	/**
	 * Axis of the current finger scroll; true moves pages sideways, false up and down.
	 */
	public boolean scrollHorizontal = true;
	/**
	 * Neighbour pages shown while scrolling: left means before or above, right means after or
	 * below, and -1 means none.
	 */
	public int leftScrollingPage = -1;
	public int rightScrollingPage = -1;
	/**
	 * Scroll offset in pixels; a positive value reveals leftScrollingPage, a negative one
	 * rightScrollingPage.
	 */
	public float scrollingShift = 0;
	/**
	 * True while the settle animation started by onTouchUp runs; onAnimationEnd clears all scroll
	 * state.
	 */
	public boolean scrollAnimating = false;
	/**
	 * Set by a swipe during a scroll so that onTouchUp moves on to the neighbour whatever distance
	 * was scrolled.
	 */
	public boolean forceScrolling = false;

	public MozzoMagView(Context context) {
		super(context);
	}

	/**
	 * Ordering matters here: the bitmap manager gets the file and the controller gets its back
	 * link before anything loads. pictoLayer is created before init because addMaskView and
	 * addMaskViews call pictoLayer.bringToFront. The shared picto animation starts last, once init
	 * has loaded the components it draws.
	 */
	@SuppressWarnings ("deprecation")
	public MozzoMagView(Context context, MozzoMzFile mzFile, MozzoReaderController controller, boolean slideMode, boolean scrollMode, boolean saveLastPage) {
		super(context);

		hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);
		this.slideMode = slideMode;
		this.scrollMode = scrollMode;
		this.saveLastPage = saveLastPage;
		
		MozzoBitmapManager.instance.mzFile = mzFile;
		this.controller = controller;
		this.controller.magView = this;

		//Cleaner thread
		garbageThread = new Thread() {

			// Polls the bitmap cache. When no flip is running and fewer than half of MAX_SIZE
			// slots are available, it frees some bitmaps and sleeps 2 s; during flips it only
			// sleeps 1 s, so the cache is left alone while flip bitmaps are in use. Any exception,
			// interruption included, is swallowed, and the loop stops only once garbageEnd is set.
			public void run() { 
				while(!garbageEnd) {
				try {
					if (!flipping) {
						// Shift binds tighter than the comparison, so with MAX_SIZE 64 the cleanup
						// runs when available drops below 32.
						if (MozzoBitmapManager.instance.available < MozzoBitmapManager.instance.MAX_SIZE >> 1) {
							MozzoBitmapManager.instance.freeUpSomeBmpSync(-1);
						}
						Thread.sleep(2000);	
					} else {
						Thread.sleep(1000);
					}
				} catch (Exception e) {}
				}

			} 
		};
		garbageThread.start();


		// Child view laid over the whole magazine that draws component pictograms above the pages
		// and component views; doLayout sizes it and the infinite animation redraws it.
		pictoLayer = new View (context) {

			
			public void onDraw (Canvas canvas) {

				// Pictos are skipped whenever flipping is set, which covers finger scrolls too; in
				// slideMode the flip elements drawn by drawPage carry the pictos instead.
				if (flipping) return;
				if (slideMode) {
					if (mzFile.getPage(currentPage) != null && leftComponents != null)
						drawPagePictos(canvas, leftComponents, false);

				} else {
					// Spread pairing: currentPage 4 gives nLeft 3 and right page 4. In portrait
					// only the side equal to currentPage is drawn.
					int nLeft;
					if ((currentPage & 1) == 1)
						nLeft = currentPage;
					else
						nLeft = currentPage - 1;

					if (mzFile.getPage(nLeft) != null && leftComponents != null && (landscape || (!landscape && currentPage == nLeft)))
						drawPagePictos(canvas, leftComponents, false);

					if (mzFile.getPage(nLeft + 1) != null && rightComponents != null && (landscape || (!landscape && currentPage == nLeft + 1)))
						drawPagePictos(canvas, rightComponents, true);
				}

			}

			// Draws each component's picto that has one and is not hidden. The picto's page-unit
			// rect, scaled by the picto ratios, becomes a matrix that also applies the animated
			// effect, the picto's own angle, mirroring and the screen offset.
			public void drawPagePictos (Canvas canvas, ArrayList<MozzoIAComponent> components, boolean onRight) {

				Iterator <MozzoIAComponent> i = components.iterator();
				while (i.hasNext()) {
					MozzoIAComponent currentComponent = i.next();

					if (currentComponent.picto == null)
						continue;

					if (!currentComponent.hidePicto) {

						filtering.setFilterBitmap(filteringOn);

						float angle = 0;
						
						try {
							// Bitmap from the zip cache; its lock flag is cleared after drawing so
							// the cleaner thread may free it again.
							MozzoBitmap pictoBmp = MozzoBitmapManager.instance.getFromZip(currentComponent.picto.name);

							//For Hardware accelerated devices
							boolean hasAlpha = false;

							RectF srcRect = new RectF(0, 0, pictoBmp.width, pictoBmp.height);

							// Target size on screen in pixels, before the magazine offset is
							// applied.
							RectF dstRect = new RectF(0, 0, currentComponent.picto.width*m_wRatioForPicto, currentComponent.picto.height*m_hRatioForPicto);

							if (currentComponent.picto.effect != null && !currentComponent.picto.effect.equals("None")) {
								
								if (currentComponent.picto.effect.equals("Bump")) {
									// Bump grows the rect by up to 10% on every side: a 100 px
									// wide picto at factor 1 spans -10 to 110.
									dstRect = new RectF(
											-dstRect.right*pictoAnimationFactor*0.1f, 
											-dstRect.bottom*pictoAnimationFactor*0.1f, 
											dstRect.right + dstRect.right*pictoAnimationFactor*0.1f,
											dstRect.bottom + dstRect.bottom*pictoAnimationFactor*0.1f
									);
								}
								
								else if (currentComponent.picto.effect.equals("Alpha")) {
									// Alpha fades the picto between transparent and opaque as the
									// factor swings between 0 and 1.
									filtering.setAlpha((int)(255*pictoAnimationFactor));
									hasAlpha = true;
								}
								
								else if (currentComponent.picto.effect.equals("Rotate"))
									angle = (pictoAnimationFactor - 0.5f)*20f;
								

							}

							matrix.reset();

							// Pre operations act in bitmap space before the scale, so the rotation
							// turns about the bitmap centre; post operations then move the scaled
							// picto onto the screen.
							matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
							
							matrix.preTranslate(pictoBmp.width >> 1, pictoBmp.height >> 1);
							matrix.preRotate(currentComponent.picto.angle + angle);
							matrix.preTranslate(-(pictoBmp.width >> 1), -(pictoBmp.height >> 1));
							
							// Subtraction binds tighter than the shift, so this is half the free
							// space: view width 1080 and magWidth 1000 give 40 px, plus the pan.
							matrix.postTranslate((getWidth() - magWidth >> 1) + shiftX, (getHeight() - magHeight >> 1) + shiftY);
							
							// picto.x and picto.y are the centre in page units, so half the size
							// is taken off to get the top-left corner before scaling.
							matrix.postTranslate(m_wRatioForPicto * (currentComponent.picto.x - (currentComponent.picto.width >> 1)), m_hRatioForPicto * (currentComponent.picto.y - (currentComponent.picto.height >> 1)));

							
							// Right-page pictos in a spread move over by one page width, which is
							// half of magWidth.
							if (!slideMode && landscape && onRight) {
								matrix.postTranslate(magWidth >> 1, 0);
							}

							// Mirroring is prepended, so it is applied first, in bitmap
							// coordinates.
							if (currentComponent.picto.mirrorX) {
								matrix.preScale(-1, 1);
							} else if (currentComponent.picto.mirrorY) {
								matrix.preScale(1, -1);
							}

							// With hardware acceleration the picto is drawn as its bitmap outline,
							// transformed by the same matrix and filled by a clamped bitmap shader
							// whose local matrix matches.
							if (hardwareAcc) {

								//We use a shader
								BitmapShader shader = new BitmapShader(pictoBmp.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
								shader.setLocalMatrix(matrix);
								filtering.setShader(shader);

								Path path = new Path();
								path.moveTo(0, 0);
								path.lineTo(pictoBmp.width, 0);
								path.lineTo(pictoBmp.width, pictoBmp.height);
								path.lineTo(0, pictoBmp.height);
								path.transform(matrix);

								if (hasAlpha) {
									ColorMatrix cm = new ColorMatrix();
									cm.set(new float[] { 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, -filtering.getAlpha() / 255 });
									filtering.setColorFilter(new ColorMatrixColorFilter(cm));
								}
								canvas.drawPath(path, filtering);
							} else {

								canvas.drawBitmap(pictoBmp.bmp, matrix, filtering);
							}

							pictoBmp.lock = false;

						} catch (IOException e) {
							Log.e("MOZZO", "IOException caught while drawing picto", e);
						} finally {
							filtering.setAlpha(255);
							filtering.setShader(null);
							filtering.setColorFilter(null);
						}
					}
				}
			}

		};

		init(mzFile);

		Animation animation = new Animation () {
			
			// Called on every frame with a time that runs 0 to 1 and back over 1 s without end; it
			// stores the factor and redraws only the picto layer.
			protected void applyTransformation (float interpolatedTime, Transformation t) {

				if (pictoLayerAnimated) {
					pictoAnimationFactor = interpolatedTime;
					pictoLayer.postInvalidate();
				}
			}

		};
		animation.setDuration(1000);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(Animation.INFINITE);

		this.startAnimation(animation);
		// The same Animation object is started on this view and on the picto layer.
		pictoLayer.startAnimation(animation);


		addView (pictoLayer);
	}

	/**
	 * Resets view state, loads all component definitions, restores the saved page, loads that page
	 * and its HD data, builds the page components, starts audio and schedules autostarts. A JSON
	 * failure shows dialog 1020 and loading continues; any later exception is logged and shows
	 * dialog 1018.
	 */
	private void init(MozzoMzFile mzFile) {

		setWillNotDraw(false);

		// The context must be an Activity, since the gesture filter and the error dialogs cast it.
		gestureFilter = new MozzoGestureFilter((Activity)getContext(), this);

		this.mzFile = mzFile;
		shiftX = shiftY = 0;

		zooming = flipping = false;
		leftComponents = rightComponents = null;
		leftMaskViews = rightMaskViews = null;
		routeEventsToActivated = false;
	
		try {
			mzFile.loadAllComponents(getContext(), this);
		} catch (JSONException e1) {
			((Activity)getContext()).showDialog(1020);
		}

		if (saveLastPage) {
			SharedPreferences pref = getContext().getSharedPreferences("MOZZOREADERPAGES", Context.MODE_PRIVATE); 
			// Falls back to page 0 when nothing has been stored for this content.
			currentPage = pref.getInt(mzFile.contentId, 0); 
		} else {
			currentPage = 0;
		}
		currentZoom = 1;

		try {

			mzFile.load(currentPage);

			mzFile.loadHD (currentPage, this);

			loadComponents();

			mzFile.playAudio();
			
			// Autostart is deferred: a post waits for the view's queue, the handler waits 250 ms,
			// and a second post runs autostartComponent on the view's queue.
			final Runnable r = new Runnable() {
				public void run () {
					post (new Runnable () {

						@Override
						public void run() {
							autostartComponent(false);
						}

					});	
				}

			};
			
			post (new Runnable () {

				@Override
				public void run() { 
					delayedStartHandler.postDelayed(r, 250);
				}

			});


		} catch (Exception e1) {
			Log.e("MOZZO", "Exception caught while initializing main view", e1);
			((Activity)getContext()).showDialog(1018);
		}

	}

	/**
	 * Fills leftComponents and rightComponents for the displayed page or spread, then collects
	 * each distinct edit group of the checkable components on both sides and calls onChanged on it
	 * once. Synchronized with addMaskView and activateComponent, which read and build the same
	 * lists.
	 */
	private synchronized void loadComponents() {
		
		if (slideMode) {
			leftComponents = mzFile.loadComponents(currentPage, getContext(), this);

		} else {
			if ((currentPage & 1) == 1) {
				leftComponents = mzFile.loadComponents(currentPage, getContext(), this);
				rightComponents = mzFile.loadComponents(currentPage + 1, getContext(), this);
			} else {
				leftComponents = mzFile.loadComponents(currentPage - 1, getContext(), this);
				rightComponents = mzFile.loadComponents(currentPage, getContext(), this);
			}
		}



		ArrayList<MozzoIAC_EditGroup> groups = new ArrayList<MozzoIAC_EditGroup>();
		
		//Add groups
		{
			Iterator <MozzoIAComponent> i;
			
			if (leftComponents != null) {
				i = leftComponents.iterator();
				while (i.hasNext()) {
					MozzoIAComponent current = i.next();
					if (MozzoIAC_EditCheckable.class.isInstance(current)) {
						// groups.contains prevents a group shared by several checkables, or by
						// both pages, from being notified twice.
						if (((MozzoIAC_EditCheckable)current).getGroup() != null && !groups.contains(((MozzoIAC_EditCheckable)current).getGroup())) {
							groups.add(((MozzoIAC_EditCheckable)current).getGroup());
						}
					}
				}
			}
			
			if (rightComponents != null) {
				i = rightComponents.iterator();
				while (i.hasNext()) {
					MozzoIAComponent current = i.next();
					if (MozzoIAC_EditCheckable.class.isInstance(current)) {
						if (((MozzoIAC_EditCheckable)current).getGroup() != null && !groups.contains(((MozzoIAC_EditCheckable)current).getGroup())) {
							groups.add(((MozzoIAC_EditCheckable)current).getGroup());
						}
					}
				}
			}
			
		}
		
		//Update groups
		{
			Iterator <MozzoIAC_EditGroup> j = groups.iterator();
			while (j.hasNext()) {
				MozzoIAC_EditGroup current = j.next();
				current.onChanged(this);
			}
		}

	}

	/**
	 * computeDimension runs before super.onMeasure, so magWidth and magHeight are current when the
	 * children are measured.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int specSizeH = MeasureSpec.getSize(heightMeasureSpec);
		int specSizeW = MeasureSpec.getSize(widthMeasureSpec);

		computeDimension(specSizeW, specSizeH);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);	

	}


	/**
	 * Paints the area of each erasable element of one side (current or incoming page) in its
	 * opaque back colour. It is used on a copy of the page bitmap so that the animated pieces
	 * leave no copy behind. Page units scale to dstRect: a 2048 px wide rect for mzFile.width 1024
	 * doubles every coordinate.
	 */
	private void eraseFlipComponents (Canvas canvas, RectF dstRect, boolean current) {

		//Paints the area of each erasable flip element with its opaque back color
		Iterator <MozzoFlipAnimElement> i = flipAnimElements.iterator();
		float xRatio = dstRect.width() / mzFile.width;
		float yRatio = dstRect.height() / mzFile.height;
		while (i.hasNext()) {
			MozzoFlipAnimElement currentAnimElement = i.next();
			if (current == currentAnimElement.current && currentAnimElement.erase) {

				int saveCount = canvas.save();
				canvas.clipRect(dstRect);

				if (currentAnimElement.mask != null) {
					//Draw mask	

					currentAnimElement.mask.drawPath(canvas, xRatio, yRatio, true, 0xff000000 | currentAnimElement.backColor, (int)(dstRect.left + currentAnimElement.rect.left*xRatio), (int)(dstRect.top + currentAnimElement.rect.top*yRatio));
				} else {

					RectF backRect = new RectF();
					Paint backColor = new Paint();

					backRect.left = dstRect.left + currentAnimElement.rect.left*xRatio;
					backRect.right = dstRect.left + currentAnimElement.rect.right*xRatio;

					backRect.top = dstRect.top + currentAnimElement.rect.top*yRatio;
					backRect.bottom = dstRect.top + currentAnimElement.rect.bottom*yRatio;

					backColor.setColor(currentAnimElement.backColor | 0xff000000);
					backColor.setStyle(Paint.Style.FILL);

					canvas.drawRect(backRect, backColor);

				}
				canvas.restoreToCount(saveCount);
			}
		}

	}

	/**
	 * Draws the elements of one side over its page while the flip runs, each pushed along the flip
	 * axis by a layer-dependent shift and faded with flipAlpha. Each element is clipped to the
	 * page rect and, for page areas, to its own rect or mask.
	 */
	private void drawFlipComponents (Canvas canvas, MozzoBitmap pageBmp, RectF dstRect, boolean current) {

		Iterator <MozzoFlipAnimElement> i = flipAnimElements.iterator();
		float xRatio = dstRect.width() / mzFile.width;
		float yRatio = dstRect.height() / mzFile.height;
		while (i.hasNext()) {
			MozzoFlipAnimElement currentAnimElement = i.next();
			if (current == currentAnimElement.current) {

				int saveCount = canvas.save();
				float shift = 0;

				//Translate Layer to simulate first part of flip effect
				switch (currentAnimElement.layer) {
				// Horizontal example, magWidth 1000 and |translateForFlip| 400: current elements
				// shift -400 (layer 0), -800 (1), 400 (2) and 800 (3); incoming ones -600, -1200,
				// 600 and 1200, and all reach 0 once |translateForFlip| equals magWidth.
				case 0 :
					if (current)
						shift = -Math.abs(translateForFlip);
					else
						if (flipDirection == 3 || flipDirection == 4)
							shift = Math.abs(translateForFlip) - magWidth;
						else
							shift = Math.abs(translateForFlip) - magHeight;
					break;
				case 1 :
					if (current)
						shift = -Math.abs(translateForFlip*2);
					else
						if (flipDirection == 3 || flipDirection == 4)
							shift = (Math.abs(translateForFlip) - magWidth)*2;
						else
							shift = (Math.abs(translateForFlip) - magHeight)*2;
					break;
				case 2 :
					if (current)
						shift = Math.abs(translateForFlip);
					else
						if (flipDirection == 3 || flipDirection == 4)
							shift = magWidth - Math.abs(translateForFlip);
						else
							shift = magHeight - Math.abs(translateForFlip);
					break;
				case 3 :
					if (current)
						shift = Math.abs(translateForFlip*2);
					else
						if (flipDirection == 3 || flipDirection == 4)
							shift = (magWidth - Math.abs(translateForFlip))*2;
						else
							shift = (magHeight - Math.abs(translateForFlip))*2;
					break;
				}

				canvas.clipRect(dstRect);

				RectF backRect = new RectF();

				//Destination of the element: an image, a view image or a part of the page

				backRect.left = dstRect.left + currentAnimElement.rect.left*xRatio;
				backRect.right = dstRect.left + currentAnimElement.rect.right*xRatio;

				backRect.top = dstRect.top + currentAnimElement.rect.top*yRatio;
				backRect.bottom = dstRect.top + currentAnimElement.rect.bottom*yRatio;

				// Directions 3 and 4 shift the element sideways, the others vertically.
				if (flipDirection == 3 || flipDirection == 4) {
					backRect.left += shift;
					backRect.right += shift;
				} else {
					backRect.top += shift;
					backRect.bottom += shift;
				}

				// An element shows one of three things: the page area under it when it has no
				// image and no snapshot, a snapshot of an open component view, or an image from
				// the zip.
				if ((currentAnimElement.image == null || currentAnimElement.image.length() == 0) && currentAnimElement.viewImage == null) {
					//Draw the page area of the element, clipped by its mask if any

					Rect srcRectFlip = new Rect();

					// The page bitmap may differ in size from the page units, so the element rect
					// is rescaled into bitmap pixels for the source rect.
					float bmpXRatio = ((float)pageBmp.width) / ((float)mzFile.width);
					float bmpYRatio = ((float)pageBmp.height) / ((float)mzFile.height);

					srcRectFlip.left = (int)(currentAnimElement.rect.left*bmpXRatio);
					srcRectFlip.right = (int)(currentAnimElement.rect.right*bmpXRatio);
					srcRectFlip.top = (int)(currentAnimElement.rect.top*bmpYRatio);
					srcRectFlip.bottom = (int)(currentAnimElement.rect.bottom*bmpYRatio);

					if (currentAnimElement.mask != null) {
						currentAnimElement.mask.setClipping(canvas, xRatio, yRatio, false, 0xff000000 | currentAnimElement.backColor, false, 
								(int)(dstRect.left + currentAnimElement.rect.left*xRatio + shift), 
								(int)(dstRect.top + currentAnimElement.rect.top*yRatio)
								);
					} else {
						canvas.clipRect(backRect);
					}

					Paint paint = new Paint();
					paint.setFilterBitmap(false);
					// Current-page pieces fade out as incoming ones fade in.
					paint.setAlpha(current ? 255 - flipAlpha : flipAlpha);
					canvas.drawBitmap(pageBmp.bmp, srcRectFlip, backRect, paint);

				} else if (currentAnimElement.viewImage != null) {
					//In case of view image
					Rect srcRectFlip = new Rect(0, 0, currentAnimElement.viewImage.getWidth(), currentAnimElement.viewImage.getHeight());
					Paint paint = new Paint();
					paint.setFilterBitmap(false);
					paint.setAlpha(current ? 255 - flipAlpha : flipAlpha);
					//Draw bitmap of view image
					canvas.drawBitmap(currentAnimElement.viewImage, srcRectFlip, backRect, paint);
				}
				else {
					//Draw bitmap
					try {
						MozzoBitmap bmp = MozzoBitmapManager.instance.getFromZip(currentAnimElement.image);
						if (bmp != null) {
							Paint paint = new Paint();
							Rect srcRect = new Rect (0, 0, bmp.width, bmp.height);
							paint.setFilterBitmap(false);
							paint.setAlpha(current ? 255 - flipAlpha : flipAlpha);
							canvas.drawBitmap(bmp.bmp, srcRect, backRect, paint);
							bmp.lock = false;
						}
					} catch (Exception e) {}

				}

				canvas.restoreToCount(saveCount);

			}
		}

	}

	//Draws one page, from its bitmap or tile by tile
	private void drawPage (int index, boolean onRight, boolean current, Canvas canvas) {



		// Picks the page bitmap and places it. During a flip any cached size is accepted;
		// otherwise one matching the on-screen page size is asked for, with the HD flag when not
		// zooming and either zoomed in or when max_zoom is 1. When no bitmap comes back, the
		// page's HD tiles are drawn one by one.
		try {
			MozzoPage pageObj = mzFile.getPage(index);
			if (pageObj != null) {

				try {
					MozzoBitmap pageBmp;

					if (flipping) {
						pageBmp = pageObj.getBitmapForSize(0, 0, false);
					} else {
						// A page in a spread takes half of magWidth.
						pageBmp = pageObj.getBitmapForSize(landscape && !slideMode ? magWidth >> 1 : magWidth, magHeight, (!zooming && (currentZoom > 1 || max_zoom == 1)));

					}
					if (pageBmp != null) {
						srcRectDrawPage.set(0, 0, pageBmp.width, pageBmp.height);

						dstRectDrawPage.set(0, 0, landscape ? magWidth >> 1 : magWidth, magHeight);
						if (!slideMode) {
							if (landscape && onRight) {
								dstRectDrawPage.left += magWidth >> 1;
								dstRectDrawPage.right += magWidth >> 1;
							}
						} 

						// Centres the magazine in the view and applies the pan.
						dstRectDrawPage.left += (getWidth() - magWidth >> 1) + shiftX;
						dstRectDrawPage.right += (getWidth() - magWidth >> 1) + shiftX;
						dstRectDrawPage.top += (getHeight() - magHeight >> 1) + shiftY;
						dstRectDrawPage.bottom += (getHeight() - magHeight >> 1) + shiftY;

						// The unmoved rect is kept so that in scrollMode the sliding pages are
						// clipped to the page frame.
						float fOrgLeft = dstRectDrawPage.left;
						float fOrgRight = dstRectDrawPage.right;
						float fOrgTop = dstRectDrawPage.top;
						float fOrgBottom = dstRectDrawPage.bottom;
						
						// Example: shift +300 and magWidth 1000 put the left neighbour at -700 and
						// the current page at +300, so the two pages stay edge to edge.
						if (isScrolling) {
							if (scrollHorizontal) {
								if (current) {
									dstRectDrawPage.left += scrollingShift;
									dstRectDrawPage.right += scrollingShift;
								} else {
									if (onRight) {
										dstRectDrawPage.left += scrollingShift + magWidth;
										dstRectDrawPage.right += scrollingShift + magWidth;
									} else {
										dstRectDrawPage.left += scrollingShift - magWidth;
										dstRectDrawPage.right += scrollingShift - magWidth;
									}
								}
							}
							else {
								if (current) {
									dstRectDrawPage.top += scrollingShift;
									dstRectDrawPage.bottom += scrollingShift;
								} else {
									if (onRight) {
										dstRectDrawPage.top += scrollingShift + magHeight;
										dstRectDrawPage.bottom += scrollingShift + magHeight;
									} else {
										dstRectDrawPage.top += scrollingShift + (-magHeight);
										dstRectDrawPage.bottom += scrollingShift - magHeight;
									}
								}
							}
						}
						
						else if (flipping) {
							// For direction 4 the incoming page sits one magWidth left of the
							// current one, for 3 one magWidth right; 2 and 1 do the same with
							// magHeight above and below. Both pages move by translateForFlip.
							float left, right, top, bottom;
							if (flipDirection == 4) {
								left = dstRectDrawPage.left;
								dstRectDrawPage.left = translateForFlip - (current ? 0 : magWidth) + left;
								right = dstRectDrawPage.right;
								dstRectDrawPage.right = translateForFlip - (current ? 0 : magWidth) + right;
							}
							else if (flipDirection == 3) {
								left = dstRectDrawPage.left;
								dstRectDrawPage.left = (current ? 0 : magWidth) + translateForFlip + left;	
								right = dstRectDrawPage.right;
								dstRectDrawPage.right = (current ? 0 : magWidth) + translateForFlip + right;	
							}
							else if (flipDirection == 2) {
								top = dstRectDrawPage.top;
								dstRectDrawPage.top = translateForFlip - (current ? 0 : magHeight) + top;								
								bottom = dstRectDrawPage.bottom;
								dstRectDrawPage.bottom = translateForFlip - (current ? 0 : magHeight) + bottom;								
							}
							else if (flipDirection == 1) {
								top = dstRectDrawPage.top;
								dstRectDrawPage.top = (current ? 0 : magHeight) + translateForFlip + top;	
								bottom = dstRectDrawPage.bottom;
								dstRectDrawPage.bottom = (current ? 0 : magHeight) + translateForFlip + bottom;	
							}

							filtering.setAlpha(current ? 255 - flipAlpha : flipAlpha);

						} else {

							filtering.setAlpha(255);
						}

						filtering.setFilterBitmap(filteringOn);
						
						int clipSave = canvas.save();

						if (scrollMode) {
							canvas.clipRect(fOrgLeft, fOrgTop, fOrgRight, fOrgBottom);
						}
						
						// The prepared flip copies, with erasable elements painted over, take the
						// place of the live page bitmap.
						if (current && bmpForFlipCurrent != null)
							canvas.drawBitmap(bmpForFlipCurrent, srcRectDrawPage, dstRectDrawPage, filtering);
						else if (!current && bmpForFlipNext != null)
							canvas.drawBitmap(bmpForFlipNext, srcRectDrawPage, dstRectDrawPage, filtering);
						else
							canvas.drawBitmap(pageBmp.bmp, srcRectDrawPage, dstRectDrawPage, filtering);

						canvas.restoreToCount(clipSave);

						// Flip elements are drawn after the page so they lie on top of the
						// painted-over areas.
						if (flipping && slideMode && flipAnimElements != null && flipAnimElements.size() > 0) {
							drawFlipComponents(canvas, pageBmp, dstRectDrawPage, current);
						}

						filtering.setAlpha(255);
						// Clears the lock once drawn so the bitmap manager may free this bitmap.
						pageBmp.lock = false;
					}
					else {



						{
							//If not, display all needed tiles individually
							Iterator <MozzoTile> i = pageObj.hd_tiles.iterator();
							int column = 0, row = 0;

							int w = getWidth();
							int h = getHeight();

							float l = (w - magWidth >> 1) + shiftX;
							float t = (h - magHeight >> 1) + shiftY;

							if (!slideMode && landscape && onRight)
								l += magWidth >> 1;

							while (i.hasNext()) {
								MozzoTile currentTile = i.next();
								// Tiles wholly outside the view are skipped, but the position
								// still advances so the following tiles stay in place.
								if ((l > w) || (t > h) || (m_wRatioForHD + l < 0) || (m_hRatioForHD + t < 0)) {
									//Do nothing, no-draw
								}
								else {

									//Draw current tile
									dstRectDrawPage.set(l, t, m_wRatioForHD + l, m_hRatioForHD + t);

									try {

										// The tile is locked before any loading so the cleaner
										// thread does not free it mid-draw; a missing tile bitmap
										// is read from the mz file at the page's HD offset plus
										// the tile offset.
										MozzoBitmapManager.instance.lockBitmap(currentTile.bmp);
										if (currentTile.bmp == null) {

											MozzoBitmapManager.instance.getFromMz(pageObj.hd_offset + currentTile.offset, currentTile.size, currentTile, null, false);
										}

										matrix.reset();

										filtering.setFilterBitmap(filteringOn);

										matrix.setRectToRect(srcRectForHD, dstRectDrawPage, Matrix.ScaleToFit.FILL);

										//Draw current bitmap
										canvas.drawBitmap(currentTile.bmp.bmp, matrix, filtering);						

										currentTile.bmp.lock = false;



									} catch (IOException e) {
										System.out.println(e);
										e.printStackTrace();
									}
								}

								t += m_hRatioForHD;
								row++;
								if (row >= pageObj.hd_rows) {
									t = (h - magHeight >> 1) + shiftY;
									row = 0;
									l += m_wRatioForHD;
									column++;
								}

							}
						}
					}

				} catch (IOException e) {
					Log.e("MOZZO", "IOException caught while drawing HD tiles", e);
				}

			}
		} catch (Exception e) {
			Log.e("MOZZO", "Exception caught while drawing HD tiles", e);
		}
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		translateForFlip = translateForFlipFromInterpolator;

		try {
			//Draw bottom pages
			if (flipping) {
				
				// While scrolling, the neighbour pages are drawn underneath; during a flip, the
				// target page or spread is drawn first and the current pages then go on top.
				if (isScrolling) {
					
					if (leftScrollingPage != -1) {
						drawPage(leftScrollingPage, false, false, canvas);
					}
					if (rightScrollingPage != -1) {
						drawPage(rightScrollingPage, true, false, canvas);
					}
					
				}
				else {
				
				//Draw left page
				int nNext;
				// In a spread, an odd flipNextPage is the left page; an even one is paired with
				// the page before it.
				if (landscape) {
					if ((flipNextPage & 1) == 1)
						nNext = flipNextPage;
					else
						nNext = flipNextPage - 1;
				} else
					nNext = flipNextPage;
				drawPage(nNext, false, false, canvas);

				if (landscape && !slideMode) {
					//Draw right page	
					if ((flipNextPage & 1) == 1)
						nNext = flipNextPage + 1;
					else
						nNext = flipNextPage;
					drawPage(nNext, true, false, canvas);
				}
				}

			}

			int nLeftPage;
			//Draw top pages

			if (slideMode) {
				// In slideMode only currentPage is drawn; otherwise the spread's pages are drawn,
				// and in portrait only the one equal to currentPage.
				nLeftPage = currentPage;
				if (mzFile.getPage(nLeftPage) != null)
					drawPage(nLeftPage, false, true, canvas);	
			} else {
				if ((currentPage & 1) == 1)
					nLeftPage = currentPage;
				else
					nLeftPage = currentPage - 1;



				int nRightPage;
				if ((currentPage & 1) == 1)
					nRightPage = currentPage + 1;
				else
					nRightPage = currentPage;

				if (mzFile.getPage(nLeftPage) != null && (landscape || (!landscape && currentPage == nLeftPage))) {
					drawPage(nLeftPage, false, true, canvas);
				}

				if (mzFile.getPage(nRightPage) != null && (landscape || (!landscape && currentPage == nRightPage))) {
					drawPage(nRightPage, true, true, canvas);
				}
			} 





		} catch (Exception e) {
			Log.e("MOZZO", "Exception caught while drawing pages", e);
		}



	}

	/**
	 * Puts mask views back as children after a switch to landscape, skipping those already added.
	 * Each one goes in front of the child with the lowest layer above its own, or at the end when
	 * there is none, and then starts its animation. The picto layer is raised last so it stays on
	 * top.
	 */
	private void addMaskViews (ArrayList<MozzoMaskView> masks) {

		if (masks != null) {
			Iterator <MozzoMaskView> i = masks.iterator();

			while (i.hasNext()) {
				MozzoMaskView currentMask = i.next();

				//If already present, don't add
				if (indexOfChild(currentMask) != -1)
					continue;

				int count = getChildCount();
				int maskLayer = currentMask.getComponent().layer;
				// 9999 acts as an upper bound: with a mask on layer 2 and children on layers 5 and
				// 3, the mask goes in at the index of the layer-3 child.
				int currentLayer = 9999;
				int index = -1;

				//Automatically place mask view according to layer (and position)
				for (int j = 0; j < count; j++) {
					View child = getChildAt(j);
					if (MozzoIACView.class.isInstance(child)) {
						MozzoIACView current = (MozzoIACView)child;
						if (current.getComponent() != null && current.getComponent().layer > maskLayer && current.getComponent().layer < currentLayer) {
							currentLayer = current.getComponent().layer;
							index = indexOfChild(child);
						}
					}
				}

				if (index != -1)
					addView (currentMask, index);
				else
					addView (currentMask);

				currentMask.animate();
			}
		}

		pictoLayer.bringToFront();

	}

	/**
	 * Records the parent size and, outside slideMode, reacts to an orientation change. Going to
	 * portrait removes the masks of the page that is no longer shown and closes views that belong
	 * to another page. Going to landscape re-adds both mask lists. It then fits the page or spread
	 * into the parent, applies zoom and padding, and derives max_zoom and the tile and picto
	 * ratios.
	 */
	public void computeDimension (int parentWidth, int parentHeight) {

		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;

		if (!slideMode) {
			if (landscape != parentWidth > parentHeight) {
				// Portrait hides one side: an odd currentPage is the left page, so the right masks
				// go, and an even one is the right page, so the left masks go.
				if (parentWidth <= parentHeight) {
					//Remove views and components only on right side
					if ((currentPage & 1) == 1)
						removeMaskViews(rightMaskViews, false);
					else
						removeMaskViews(leftMaskViews, false);

					Iterator<MozzoIACView> i = activatedComponent.iterator();
					ArrayList <MozzoIACView> toClose = new ArrayList<MozzoIACView>();

					while (i.hasNext()) {
						MozzoIACView current = i.next();
						// Pages are compared by identity; views with no page are left open.
						if (mzFile.getPage(currentPage) != current.getPage() && current.getPage() != null)
							toClose.add(current);
					}

					i = toClose.iterator();
					while (i.hasNext()) {
						closeActivated(i.next(), false);
					}


				} else {
					//Add mask views
					addMaskViews (leftMaskViews);
					addMaskViews (rightMaskViews);
				}
			}

			landscape = parentWidth <= parentHeight ? false : true;
		}

		float physicalWidth, physicalHeight;

		// A spread is two pages wide.
		if (!slideMode && landscape)
			physicalWidth = mzFile.width << 1;
		else
			physicalWidth = mzFile.width;
		physicalHeight =  mzFile.height;

		float physicalRatio = physicalWidth/physicalHeight;

		float adaptedWidth, adaptedHeight;

		// Fits by width first and limits by height. Parent 1000x800 and a 2000x1400 spread give
		// 1000x700; a parent of 1000x600 gives 857x600.
		adaptedWidth = this.parentWidth * RATIO_TO_SCREEN;
		adaptedHeight = adaptedWidth/physicalRatio;
		if (adaptedHeight > this.parentHeight * RATIO_TO_SCREEN) {
			adaptedHeight = this.parentHeight * RATIO_TO_SCREEN;
			adaptedWidth = adaptedHeight * physicalRatio;
		}

		magWidth = (int)(currentZoom * adaptedWidth);
		magHeight = (int)(currentZoom * adaptedHeight);

		//Apply padding when the magazine fills the measured height
		if (magHeight == getMeasuredHeight()) {
			// Width follows from the reduced height and the page aspect, so the proportions hold.
			magHeight = magHeight - padding;
			magWidth = (int)(magHeight * physicalRatio);
		}

		// mzFile.height 1400 and a fitted height of 700 give max_zoom 2.5*1400/700 = 5.
		max_zoom = MAX_ZOOM_RATIO * mzFile.height / adaptedHeight;
		if (max_zoom < 1) {
			max_zoom = 1;
		}

		//Mapping to screen size
		m_wRatioForHD = (float)((!slideMode && landscape ? magWidth >> 1 : magWidth) << 8)/(float)mzFile.width;
		m_hRatioForHD = (float)(magHeight << 8)/(float)mzFile.height;

		m_wRatioForPicto = (float)(!slideMode && landscape ? magWidth >> 1 : magWidth)/(float)mzFile.width;
		m_hRatioForPicto = (float)(magHeight)/(float)mzFile.height;	

	}

	/**
	 * Single listener for the zoom, flip and scroll-settle animations, and also called with null
	 * by goToPage. The flip branch also runs for scrolls, since onScroll sets flipping. It drops
	 * the flip bitmaps, commits flipNextPage, loads HD for both spread pages, rebuilds components
	 * and runs autostarts. Scroll state is then cleared and a layout requested.
	 */
	public void onAnimationEnd(Animation animation) {

		filteringOn = MozzoConsts.FILTER_BITMAP_DEFAULT;

		if (zooming) {


			zooming = false;

		} else if (flipping) {

			flipping = false;

			if (bmpForFlipCurrent != null)
				bmpForFlipCurrent = null;
			
			if (bmpForFlipNext != null) {
				// Before Honeycomb bitmap pixels live in native memory, so the bitmap is recycled
				// explicitly.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
					bmpForFlipNext.recycle();
				bmpForFlipNext = null;
			}
			
			updatePageIndex();

			mzFile.loadHD(currentPage, this);
			if (!slideMode) {
				// Also loads HD for the other page of the new spread.
				if ((currentPage & 1) == 1)
					mzFile.loadHD(currentPage + 1, this);
				else 
					mzFile.loadHD(currentPage - 1, this);
			}

			// The lists are cleared so that loadComponents and addMaskView rebuild them for the
			// new page.
			leftMaskViews = rightMaskViews = null;
			leftComponents = rightComponents = null;

			loadComponents();

			autostartComponent(false);

		}
		
		if (scrollAnimating) {
			scrollingShift = 0;
			leftScrollingPage = -1;
			rightScrollingPage = -1;
			isScrolling = false;
			scrollAnimating = false;
		}


		requestLayout();

	}

	/**
	 * In a landscape spread, the autostart components of both pages start at once when their delay
	 * is 0, or are scheduled after autostartDelay seconds. Otherwise only the displayed side's
	 * list is used, walked last to first, and fullscreen buttons are skipped when inhibFullscreen
	 * is set. Scheduled runs check again when they fire and activate only if no flip or scroll is
	 * running and the component's page is still shown.
	 */
	public void autostartComponent (boolean inhibFullscreen) {

		if (landscape && !slideMode) {

			int nLeft;
			if ((currentPage & 1) == 1)
				nLeft = currentPage;
			else
				nLeft = currentPage - 1;

			if (leftComponents != null) {
				Iterator<MozzoIAComponent> i = leftComponents.iterator();
				while (i.hasNext()) {
					final MozzoIAComponent currentComponent = i.next();
					if (currentComponent.autostart) {
						if (currentComponent.autostartDelay == 0) {
							// Immediate activations use the page of the side being walked: nLeft
							// for the left list, nLeft + 1 for the right one.
							currentComponent.activate(MozzoMagView.this, mzFile.getPage(nLeft), false);
						} else {
							final Runnable r = new Runnable () {

								public void run() {

									final Runnable o = this;

									post (new Runnable () {

										@Override
										public void run() {

											// Runs under the list's lock so it cannot race
											// closeAllActivated, which cancels pending runnables
											// under the same lock.
											synchronized (delayedComponents) {

												delayedComponents.remove(o);

												if (flipping) {
													return;
												}

												// In portrait an even currentPage accepts that page
												// or the one before it: currentPage 4 accepts pages
												// 3 and 4, the whole spread. In landscape or
												// slideMode only pageNum equal to currentPage
												// passes.
												if (!landscape && !slideMode) {
													if ((currentPage & 1) == 0) {
														if (currentComponent.pageNum == currentPage || currentComponent.pageNum == currentPage - 1)
															currentComponent.activate(MozzoMagView.this, mzFile.getPage(currentComponent.pageNum), false);
													} else {
														if (currentComponent.pageNum == currentPage || currentComponent.pageNum == currentPage + 1)
															currentComponent.activate(MozzoMagView.this, mzFile.getPage(currentComponent.pageNum), false);
													}
												} else {
													if (currentComponent.pageNum == currentPage)
														currentComponent.activate(MozzoMagView.this, mzFile.getPage(currentComponent.pageNum), false);
												}
											}

										}

									});	

								}

							};
							synchronized (delayedComponents) {

								delayedComponents.add(r);
								// The delay is in seconds, so 2 becomes 2000 ms.
								delayedStartHandler.postDelayed(r, currentComponent.autostartDelay * 1000);
							}

						}

					}
				}
			}

			if (rightComponents != null) {
				Iterator<MozzoIAComponent> i = rightComponents.iterator();
				while (i.hasNext()) {
					final MozzoIAComponent currentComponent = i.next();
					if (currentComponent.autostart) {
						if (currentComponent.autostartDelay == 0) {
							currentComponent.activate(MozzoMagView.this, mzFile.getPage(nLeft + 1), false);
						} else {
							final Runnable r = new Runnable () {

								public void run() {

									final Runnable o = this;

									post (new Runnable () {

										@Override
										public void run() {

											synchronized (delayedComponents) {

												delayedComponents.remove(o);

												if (flipping) {
													return;
												}

												if (!landscape && !slideMode) {
													if ((currentPage & 1) == 0) {
														if (currentComponent.pageNum == currentPage || currentComponent.pageNum == currentPage - 1)
															currentComponent.activate(MozzoMagView.this, mzFile.getPage(currentComponent.pageNum), false);
													} else {
														if (currentComponent.pageNum == currentPage || currentComponent.pageNum == currentPage + 1)
															currentComponent.activate(MozzoMagView.this, mzFile.getPage(currentComponent.pageNum), false);
													}
												} else {
													if (currentComponent.pageNum == currentPage)
														currentComponent.activate(MozzoMagView.this, mzFile.getPage(currentComponent.pageNum), false);
												}

											}

										}

									});		

								}

							};
							synchronized (delayedComponents) {
								delayedComponents.add(r);
								delayedStartHandler.postDelayed(r, currentComponent.autostartDelay * 1000);
							}

						}

					}
				}
			}

		} else {
			ArrayList<MozzoIAComponent> components = null;

			if (slideMode) {
				components = leftComponents;
			} else { 
				// An even currentPage is the right page of its spread, so the right list holds its
				// components.
				if ((currentPage & 1) == 0)	
					components = rightComponents;
				else
					components = leftComponents;
			} 

			if (components != null) {
				ListIterator<MozzoIAComponent> i = components.listIterator(components.size());
				while (i.hasPrevious()) {
					final MozzoIAComponent currentComponent = i.previous();
					// inhibFullscreen skips only buttons flagged fullscreen; every other autostart
					// component still starts.
					if (currentComponent.autostart && !(inhibFullscreen && MozzoIAC_Button.class.isInstance(currentComponent) && ((MozzoIAC_Button)currentComponent).fullscreen)) {
						if (currentComponent.autostartDelay == 0) {
							currentComponent.activate(MozzoMagView.this, mzFile.getPage(currentPage), false);
						} else {
							final Runnable r = new Runnable () {

								public void run() {

									final Runnable o = this;

									post (new Runnable () {

										@Override
										public void run() {

											synchronized (delayedComponents) {

												delayedComponents.remove(o);

												if (flipping) {
													return;
												}

												if (!landscape && !slideMode) {
													if ((currentPage & 1) == 0) {
														if (currentComponent.pageNum == currentPage || currentComponent.pageNum == currentPage - 1)
															currentComponent.activate(MozzoMagView.this, mzFile.getPage(currentComponent.pageNum), false);
													} else {
														if (currentComponent.pageNum == currentPage || currentComponent.pageNum == currentPage + 1)
															currentComponent.activate(MozzoMagView.this, mzFile.getPage(currentComponent.pageNum), false);
													}
												} else {
													if (currentComponent.pageNum == currentPage)
														currentComponent.activate(MozzoMagView.this, mzFile.getPage(currentComponent.pageNum), false);
												}

											}

										}

									});	
								}

							};
							
							// Scheduling is itself posted, so the runnable enters
							// delayedComponents on the view's queue.
							post (new Runnable () {

								@Override
								public void run() {

									synchronized (delayedComponents) {

										delayedComponents.add(r);
										delayedStartHandler.postDelayed(r, currentComponent.autostartDelay * 1000);

									}

								}

							});

							

						}

					}
				}
			}
		}



	}

	public void onAnimationRepeat(Animation animation) {

	}


	/**
	 * Removes each mask's background view and then the mask, if it is a child. unload releases the
	 * mask for good, while otherwise only its animation stops so addMaskViews can put it back
	 * later.
	 */
	private void removeMaskViews (ArrayList<MozzoMaskView> masks, boolean unload) {

		if (masks == null)
			return;

		Iterator <MozzoMaskView> i = masks.iterator();
		while (i.hasNext()) {
			MozzoMaskView currentMask = i.next();
			if (currentMask.backgroundView != null)
				removeView(currentMask.backgroundView);
			if (indexOfChild(currentMask) != -1) {
				if (unload)
					currentMask.unload();
				else
					currentMask.unsetAnimation();
				removeView(currentMask);
			}			

		}
	}

	/**
	 * Only flips disable filtering here; a double-tap zoom disables it before starting.
	 */
	public void onAnimationStart(Animation animation) {
		if (flipping) {
			filteringOn = false;
		} 
	}

	/**
	 * Builds the flip elements of one side, then makes that side's page copy with the erasable
	 * areas painted over. Elements are made only in slideMode, but the copy is made whenever the
	 * page bitmap is available. flipPage calls it for the current components and then for the
	 * target page, before beforeFlip closes the open views that get snapshotted here.
	 */
	public void prepareFlipAnimation(ArrayList<MozzoIAComponent> components, boolean current) {


		int pageIndex;
		if (current)
			pageIndex = currentPage;
		else
			pageIndex = flipNextPage;

		if (slideMode && components != null) {
			Iterator<MozzoIAComponent> i = components.iterator();
			while (i.hasNext()) {
				MozzoIAComponent currentComponent = i.next();

				//Add picto to flip component list


				if (currentComponent.picto != null) {
					// Pictos become non-erasing elements whose rect is computed from centre and
					// size; they ride layer 0 for directions 4 and 2 and layer 2 otherwise.
					MozzoFlipAnimElement flipAnimElement = new MozzoFlipAnimElement();

					flipAnimElement.rect = new Rect (
							currentComponent.picto.x - (currentComponent.picto.width >> 1),
							currentComponent.picto.y - (currentComponent.picto.height >> 1),
							currentComponent.picto.x + (currentComponent.picto.width >> 1),
							currentComponent.picto.y + (currentComponent.picto.height >> 1));


					flipAnimElement.erase = false;
					flipAnimElement.image = currentComponent.picto.name;
					// Layer 0 pushes the current piece opposite to positive x or y and layer 2 the
					// other way; see the shift table in drawFlipComponents.
					flipAnimElement.layer = (flipDirection == 4 || flipDirection == 2) ? 0 : 2;
					flipAnimElement.current = current;

					flipAnimElements.add(flipAnimElement);

				}


				int layer = -1;

				//Components with a flip animation get their own animated element
				if (currentComponent.flipAnimType != 0) {
					// Direction 0 follows the flip axis (layers 0/1 for directions 4 and 2, 2/3
					// otherwise), 1 forces 0/1 and 2 forces 2/3. A nonzero speed picks the
					// doubled-speed layer. Other values keep -1, which gets no shift.
					switch (currentComponent.flipAnimDirection) {
					case 0 :
						if (flipDirection == 4 || flipDirection == 2) {
							if (currentComponent.flipAnimSpeed == 0)
								layer = 0;
							else
								layer = 1;
						} else {
							if (currentComponent.flipAnimSpeed == 0)
								layer = 2;
							else
								layer = 3;
						}
						break;
					case 1 :
						if (currentComponent.flipAnimSpeed == 0)
							layer = 0;
						else
							layer = 1;
						break;
					case 2 :
						if (currentComponent.flipAnimSpeed == 0)
							layer = 2;
						else
							layer = 3;
						break;
					}

					Bitmap viewImage = null;

					// For the current page, an open view of this component is drawn into a bitmap
					// so the piece moves as it looks on screen.
					if (current) { 
						Iterator <MozzoIACView> j = activatedComponent.iterator();
						while (j.hasNext()) {
							MozzoIACView currentView = j.next();
							if (currentView.getComponent() == currentComponent) {

								//Dump view to flipAnimElement

								viewImage = Bitmap.createBitmap(((View)currentView).getWidth(), ((View)currentView).getHeight(), Bitmap.Config.ARGB_8888);

								Canvas tmpCanvas = new Canvas(viewImage);


								((View)currentView).draw(tmpCanvas);


								break;
							}

						}

					}

					// A type 1 component whose view is open gets no element at all.
					if (currentComponent.flipAnimType == 1) {
						if (viewImage != null) {
							continue;
						}
					}

					MozzoFlipAnimElement flipAnimElement = new MozzoFlipAnimElement();
					flipAnimElement.current = current;

					flipAnimElement.backColor = currentComponent.backColor;

					// The element covers the component zone's mask box in page units.
					flipAnimElement.rect = new Rect (
							currentComponent.zone.xInPage, 
							currentComponent.zone.yInPage,
							currentComponent.zone.xInPage + currentComponent.zone.maskWidth,
							currentComponent.zone.yInPage + currentComponent.zone.maskHeight);

					flipAnimElement.layer = layer;

					// Erasing elements are inserted at the front of flipAnimElements and others
					// appended, so drawFlipComponents draws the background pieces before those
					// carrying their own picture.
					flipAnimElement.erase = true;

					// Zones that are not plain rectangles become the element's mask, which shapes
					// both the erase fill and the drawn piece.
					if (currentComponent.zone != null && !currentComponent.zone.maskType.equals("rectangle")) {
						flipAnimElement.mask = currentComponent.zone;
					} else 
						flipAnimElement.mask = null;

					//We have to check if we have to draw on off state
					if (viewImage != null) {
						// The element's picture is picked in this order: the view snapshot, then a
						// button's off image, then with hardware acceleration a mask-shaped crop
						// of the page; otherwise drawFlipComponents clips the page area to the
						// mask.
						flipAnimElement.viewImage = viewImage;
						flipAnimElement.erase = false;
					}
					else if (currentComponent.getClass() == MozzoIAC_Button.class) {
							if (((MozzoIAC_Button)currentComponent).buttonImageOff != null && ((MozzoIAC_Button)currentComponent).buttonImageOff.length() > 0) {
									flipAnimElement.image = ((MozzoIAC_Button)currentComponent).buttonImageOff;
									flipAnimElement.erase = false;
							}
					}
					else if (hardwareAcc && flipAnimElement.mask != null) {

						Canvas canvas2;

						// The mask shape is drawn opaque, then SRC_IN keeps page pixels only where
						// the shape is, giving a crop in the shape of the mask.
						flipAnimElement.viewImage = Bitmap.createBitmap(flipAnimElement.rect.width(), flipAnimElement.rect.height(), Bitmap.Config.ARGB_8888);

						canvas2 = new Canvas(flipAnimElement.viewImage);

						Paint paint = new Paint();
						paint.setFilterBitmap(false);

						flipAnimElement.mask.drawPath(canvas2, 1, 1, true, 0xff000000, 0, 0);

						paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

						try {

							MozzoBitmap pageBmp = mzFile.getPage(pageIndex).getBitmapForSize(0, 0, false);
							float xRatio =  ((float)pageBmp.width)/((float)mzFile.width);
							float yRatio = ((float)pageBmp.height)/((float)mzFile.height);
							if (pageBmp != null) {

								canvas2.drawBitmap(pageBmp.bmp, 
										new Rect ((int)(flipAnimElement.mask.xInPage * xRatio), 
												(int)(flipAnimElement.mask.yInPage * yRatio),
												(int)((flipAnimElement.mask.xInPage + flipAnimElement.mask.maskWidth) * xRatio),
												(int)((flipAnimElement.mask.yInPage + flipAnimElement.mask.maskHeight) * yRatio)), 
												new Rect (0, 0, flipAnimElement.rect.width(), flipAnimElement.rect.height()), paint);

								pageBmp.lock = false;

							}
						}
						catch (Exception e) {}
					}

					//We put view background before component (top) if it exists, in order to draw it properly (on/off)
					if (flipAnimElement.erase)
						flipAnimElements.add(0, flipAnimElement);
					else
						flipAnimElements.add(flipAnimElement);

				}

			}
		}
		
		// The page bitmap is copied at its own resolution, so eraseFlipComponents scales page
		// units to that size.
		try {
			
			//Copy the page bitmap with the flip elements erased
			MozzoBitmap pageBmp = mzFile.getPage(pageIndex).getBitmapForSize(0, 0, false);

			if (pageBmp != null) {

				Bitmap bmpForFlip = Bitmap.createBitmap(pageBmp.width, pageBmp.height, Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(bmpForFlip);

				Paint paint = new Paint();
				paint.setAlpha(0);
				paint.setColor(0x00ffffff);
				paint.setStyle(Paint.Style.FILL);

				canvas.drawBitmap(pageBmp.bmp, new Rect(0, 0, pageBmp.width, pageBmp.height), new Rect(0, 0, pageBmp.width, pageBmp.height), null);
				
				eraseFlipComponents(canvas, new RectF(0, 0, pageBmp.width, pageBmp.height), current);
				pageBmp.lock = false;

				if (current) {
					
					// The previous copy for this side is released before being replaced.
					if (bmpForFlipCurrent != null) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)					
							bmpForFlipCurrent.recycle();
						bmpForFlipCurrent = null;
					}
					
					bmpForFlipCurrent = bmpForFlip;
					
				} else {
					
					if (bmpForFlipNext != null) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)			
							bmpForFlipNext.recycle();
						bmpForFlipNext = null;
					}
					
					bmpForFlipNext = bmpForFlip;
					
				}



			}
		} catch (Exception e) {}
		
	}

	/**
	 * Closes every open view, permanent ones included, without reverse effects, and unloads both
	 * mask lists. Flip and scroll start call it so that nothing from the old page stays over the
	 * new one.
	 */
	public void beforeFlip () {

		closeAllActivated(true, false);
		leftComponents = rightComponents = null;

		removeMaskViews(leftMaskViews, true);
		if (!slideMode) {
			removeMaskViews(rightMaskViews, true);
		}
		leftMaskViews = rightMaskViews = null;

	}

	/**
	 * Converts screen coordinates into pixels from the magazine's top-left corner, zoom included.
	 * A view at screen x 0, 1080 wide, with magWidth 1000 and no pan, maps a touch at 540 to 540 -
	 * 40 = 500.
	 */
	public void getInMagCoord (float x, float y, int[] coordOutput) {

		int[] coord = new int[2];
		this.getLocationOnScreen(coord);

		coordOutput [0] = (int) (x - coord[0] - (getWidth() - magWidth >> 1) - shiftX);
		coordOutput [1] = (int) (y - coord[1] - (getHeight() - magHeight >> 1) - shiftY);

	}


	/**
	 * The controller, then open views (all of them when routing, otherwise those hit), get the
	 * double tap first. What remains toggles the zoom about the tapped point between 1 and
	 * max_zoom over 250 ms, closing video views first.
	 */
	public void onDoubleTap (float x, float y) {

		if (controller.onDoubleTap(x, y))
			return;

		if (flipping || zooming) {
			return;
		}

		if (routeEventsToActivated) {
			Iterator <MozzoIACView> i = activatedComponent.iterator();

			while (i.hasNext()) {

				MozzoIACView current = i.next();

				if (current.acceptDoubleTap()) {
					if (current.onDoubleTap(x, y))
						return;	
				}
			}
		}

		int[] coord = new int[2];
		getInMagCoord(x, y, coord);

		//Test if one component intersects coordinates
		Iterator <MozzoIACView> i = activatedComponent.iterator();

		while (i.hasNext()) {

			MozzoIACView current = i.next();

			if (current.acceptDoubleTap()) {
				if(checkActivatedComponentForCoord(current, coord)) {
					if (current.onDoubleTap(x, y))
						return;	
				}
			}
		}

		// Taps outside the magazine, and any tap in slideMode or when zoom cannot exceed 1, do not
		// zoom.
		if (coord[0] < 0 || coord[1] < 0 || coord[0] > magWidth || coord[1] > magHeight || (max_zoom <= 1 || (slideMode)))
			return;

		MozzoZoomAnimation zoomAnimation;

		if (currentZoom == 1)
			zoomAnimation = new MozzoZoomAnimation(1, max_zoom, coord[0], coord[1], false, this);
		else {
			zoomAnimation = new MozzoZoomAnimation(currentZoom, 1, coord[0], coord[1], true, this);
		}

		zoomAnimation.setDuration(250);
		zoomAnimation.setAnimationListener(this);


		zooming = true;
		filteringOn = false;

		//Close all videos
		ArrayList <MozzoIACView> toClose = new ArrayList<MozzoIACView>();
		// Video views are gathered first and closed afterwards, because closeActivated removes
		// them from activatedComponent.
		i = activatedComponent.iterator();
		while (i.hasNext()) {
			MozzoIACView current = i.next();
			if (current.getClass() == MozzoVideoView.class || current.getClass() == MozzoRealVideoView.class) {
				toClose.add(current);
			}
		}

		i = toClose.iterator();
		while (i.hasNext()) {
			MozzoIACView current = i.next();
			closeActivated(current, false);
		}

		startAnimation(zoomAnimation);

	}

	/**
	 * During a finger scroll, a swipe ends it. Without a navigation scheme, a vertical swipe just
	 * settles the scroll; otherwise the swipe sets the axis, the neighbours are recomputed and the
	 * scroll is forced on to the next page. With no scroll under way, the swipe is offered to the
	 * controller and open views, then flips at zoom 1 or flings the pan when zoomed.
	 */
	public void onSwipe(int direction, float startX, float startY, float velocityX, float velocityY) {
		
		if (controller.onSwipe(direction, startX, startY, velocityX, velocityY))
			return;
		
		
		if (isScrolling && !scrollAnimating) {
			if (mzFile.pageNavScheme == null && (direction == 2 || direction == 1)) {
				onTouchUp();
			} else {
				
				if (direction == 3 || direction == 4)
					scrollHorizontal = true;
				else 
				
					scrollHorizontal = false;
				
				// When the swipe heads toward a missing neighbour, nothing is forced and the
				// scroll stays as it is.
				if (!determineLeftAndRightPage(scrollingShift))
					return;
				
				forceScrolling = true;
				onTouchUp();
			}
		}

		if (flipping || zooming || scrollAnimating) {
			return;
		}

		if (routeEventsToActivated) {
			Iterator <MozzoIACView> i = activatedComponent.iterator();

			while (i.hasNext()) {

				MozzoIACView current = i.next();

				if (current.acceptSwipe()) {
					if (current.onSwipe(direction, startX, startY, velocityX, velocityY))
						return;	
				}
			}
		}

		int[] coord = new int[2];
		getInMagCoord(startX, startY, coord);

		//Test if one component intersects coordinates
		Iterator <MozzoIACView> i= activatedComponent.iterator();

		while (i.hasNext()) {

			MozzoIACView current = i.next();

			if(checkActivatedComponentForCoord(current, coord)) {
				if (current.acceptSwipe()) {
					if (current.onSwipe(direction, startX, startY, velocityX, velocityY))
						return;	
				}
			}
		}
		if (currentZoom == 1) {

			// In spread mode a vertical swipe with horizontal speed at least a third of the
			// vertical becomes a sideways flip: vX 300 and vY 800 pass since 300 >= 264, and a
			// positive vX gives direction 4.
			if (!slideMode && ((direction == 2 || direction == 1) && Math.abs(velocityX) >= Math.abs(0.33f * velocityY))) {
				if (velocityX > 0)
					direction = 4;
				else 
					direction = 3;
			}
			
			flipPage(direction, -1);

		} else {
			// When zoomed, a fling pans by 2% of its velocity over 500 ms.
			MozzoScrollAnimation animation = new MozzoScrollAnimation(0.02f * velocityX, 0.02f * velocityY, this);
			animation.setAnimationListener(this);
			animation.setDuration(500);
			startAnimation(animation);	
		}



	}

	/**
	 * With destination -1 the target comes from the page navigation, stepping one page in
	 * slideMode or portrait and two in a spread; a result of -1 leaves everything unchanged.
	 * flipping is set before the slideMode elements are prepared, and those need leftComponents
	 * and the open views, so they are built before beforeFlip clears them.
	 */
	private void flipPage (int direction, int destination) {
		
		this.flipDirection = direction;

		if (destination == -1) {
			if (slideMode || !landscape)
				flipNextPage = mzFile.getPageIndexForDirection(flipDirection, currentPage, 1, lastPage);
			else
				flipNextPage = mzFile.getPageIndexForDirection(flipDirection, currentPage, 2, lastPage);
			if (flipNextPage == -1)
				return;
		} else {
			this.flipNextPage = destination;
		}
		
		flipping = true;

		if (slideMode) {
			flipAnimElements = new ArrayList<MozzoFlipAnimElement>();
			prepareFlipAnimation(leftComponents, true);
			prepareFlipAnimation(mzFile.loadComponents(flipNextPage, getContext(), this), false);
		}
		beforeFlip();

		MozzoTranslatePageAnimation animation = new MozzoTranslatePageAnimation (this, flipDirection);
		if (slideMode) 
			animation.setDuration(1000);
		else
			animation.setDuration(500);
		animation.setAnimationListener(this);

		startAnimation(animation);
		
	}

	/**
	 * Commits the flip target. lastPage is recorded only for horizontal flips. When enabled, the
	 * page is stored with a synchronous commit and analytics events are sent for the new page.
	 */
	private void updatePageIndex () {
		if (flipDirection == 3 || flipDirection == 4) {
			this.lastPage = currentPage;
		}

		currentPage = flipNextPage;
		if (saveLastPage) {
				SharedPreferences pref = getContext().getSharedPreferences("MOZZOREADERPAGES", Context.MODE_PRIVATE); 
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt(mzFile.contentId, currentPage);
				editor.commit();
		}

		if (MozzoConsts.ENABLE_FLURRY) {
			Map <String, String> map = new HashMap<String, String>();
			map.put("contentName", mzFile.name);
			map.put("contentDate", mzFile.date);
			map.put("currentPage", (currentPage + ""));
			FlurryAgent.onEvent("readPages", map);
		}

		if (MozzoConsts.XITI_IS_ACTIVATED) {
			ATParams atp = new ATParams();

			atp.setPage("Issue_" + mzFile.name + "_Page_n_" + currentPage);	

			atp.xt_sendTag();
		}

		if (!MozzoConsts.FLURRY_APP_KEY.isEmpty()) {
			Map<String, String> articleParams = new HashMap<String, String>();
			articleParams.put("Titre_Edition", this.mzFile.name);
			articleParams.put("Numéro",  String.format("%d",  this.currentPage));
			FlurryAgent.logEvent("Page",articleParams, true);
		}


	}
	
	/**
	 * Finds the scroll neighbours of currentPage and returns false when scrollingStep heads toward
	 * a side with none: a positive step needs a left page, a negative one a right page. With a
	 * navigation scheme of columns, for example [[0,1],[2],[3,4]] and currentPage 1: horizontal
	 * gives left -1 and right 2, vertical gives left 0 and right -1.
	 */
	private boolean determineLeftAndRightPage(float scrollingStep) {
		
		if (mzFile.pageNavScheme != null) {
			
			// A page outside the scheme gets column -1, an empty column and so no vertical
			// neighbours.
			int columnIndex = mzFile.getColumnForPage(currentPage);
			// a page out of the scheme has no column, so no neighbour above or below
			ArrayList <Integer> column = columnIndex == -1 ? new ArrayList<Integer>() : mzFile.pageNavScheme.get(columnIndex);

			int position = mzFile.getPageIndexInColumn(currentPage);
			
			//left scroll page
			System.out.println("sh " + scrollHorizontal);
			if (scrollHorizontal) {
				if (columnIndex > 0) {
					leftScrollingPage = mzFile.pageNavScheme.get(columnIndex - 1).get(0);
				} else {
					leftScrollingPage = -1;
				}
			} else {
				if (position > 0) {
					leftScrollingPage = column.get(position - 1);
				} else {
					leftScrollingPage = -1;
				}
			}

			System.out.println("lsp " + leftScrollingPage);
			if (scrollingStep > 0 && leftScrollingPage == -1) {
				return false;
			}
			
			
			if (scrollHorizontal) {
				if (columnIndex == mzFile.pageNavScheme.size() - 1)
					rightScrollingPage = -1;
				else
					rightScrollingPage = mzFile.pageNavScheme.get(columnIndex + 1).get(0);
			} else {
				if (position < column.size() - 1) {
					rightScrollingPage = column.get(position + 1);
				} else {
					rightScrollingPage = -1;
				}
			}

			System.out.println("rsp " + rightScrollingPage);
			if (scrollingStep < 0 && rightScrollingPage == -1) {
				return false;
			}
			
		} else {
			
			// Without a scheme pages are linear: the neighbours are currentPage - 1 and + 1, and
			// the ends of the magazine stop the scroll.
			if (currentPage == 0 && scrollingStep > 0) {
				return false;
			} else {
				leftScrollingPage = currentPage - 1;
			}
			
			if (currentPage == mzFile.nbPages - 1 && scrollingStep < 0) {
				return false;
			} else {
				rightScrollingPage = currentPage + 1;
			}
			
		}
		
		return true;
		
	}

	/**
	 * Before a finger scroll starts, the movement is offered to the controller and open views, and
	 * pans when zoomed. Otherwise, in scrollMode, it drives a page scroll: the first move fixes
	 * the axis, neighbours are checked, beforeFlip clears the page, and isScrolling and flipping
	 * are set. Each later move adds to scrollingShift.
	 */
	public void onScroll(float distanceX, float distanceY, float startX, float startY) {
		
		//NON SCROLLING
		
		if (!isScrolling) {
			
			if (controller.onScroll(distanceX, distanceY, startX, startY))
				return;

			if (flipping || zooming || scrollAnimating) {
				return;
			}

			if (routeEventsToActivated) {
				Iterator <MozzoIACView> i = activatedComponent.iterator();

				while (i.hasNext()) {

					MozzoIACView current = i.next();


					if (current.acceptScroll()) {
						if (current.onScroll(distanceX, distanceY, startX, startY))
							return;	
					}
				}
			}

			int[] coord = new int[2];
			getInMagCoord(startX, startY, coord);

			//Test if one component intersects coordinates
			Iterator <MozzoIACView> i = activatedComponent.iterator();

			while (i.hasNext()) {

				MozzoIACView current = i.next();

				if(checkActivatedComponentForCoord(current, coord)) {
					if (current.acceptScroll()) {
						if (current.onScroll(distanceX, distanceY, startX, startY))
							return;	
					}
				}
			}


			if (currentZoom > 1) {
				// The pan follows the finger, so the scroll distance is subtracted, and clipShifts
				// then bounds the result.
				shiftX -= distanceX;
				shiftY -= distanceY;

				clipShifts();

				requestLayout();
				return;
			}
			
		}
		
		//SCROLLING
		
		if (scrollMode && !scrollAnimating) {
			
			float scrollingStep;
			
			if (!isScrolling) {
				if (mzFile.pageNavScheme == null) {
				
					// Without a navigation scheme only horizontal scrolling exists; with one, the
					// dominant axis of the first move wins.
					scrollHorizontal = true;
					scrollingStep = -distanceX;
				
				} else {
					if (Math.abs(distanceX) > Math.abs(distanceY)) {
						
						scrollHorizontal = true;
						scrollingStep = -distanceX;
						
					} else {
						
						scrollHorizontal = false;
						scrollingStep = -distanceY;
						
					}
				}
			} else {
				
				if (scrollHorizontal) {
					
					scrollingStep = -distanceX;
					
				} else {
					
					scrollingStep = -distanceY;
					
				}
				
			}
			
			if (scrollingStep == 0)
				return;
			
			if (!isScrolling) {
				
				if (!determineLeftAndRightPage(scrollingStep)) {
					return;
				}
				
				beforeFlip();
				scrollingShift = 0;
				isScrolling = true;
				flipping = true;
				
			}
			
			// The shift cannot cross 0 toward a missing neighbour: shift 20, step -50 and no right
			// page give step -20, so the shift stops at 0.
			if (scrollingShift + scrollingStep > 0 && leftScrollingPage == -1) {
				scrollingStep = -scrollingShift;
			}
			if (scrollingShift + scrollingStep < 0 && rightScrollingPage == -1) {
				scrollingStep = -scrollingShift;
			}
			scrollingShift += scrollingStep;
			
			postInvalidate();


		}

	}


	/**
	 * Lays out children at most every 35 ms; when the bounds change, video views are closed, and a
	 * redraw is queued in either case.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);

		if (System.currentTimeMillis() - lastTimeLayout > 35) {
			doLayout();
			lastTimeLayout = System.currentTimeMillis();
		}

		//Handle orientation changing by stopping videos
		if (changed) {

			// A copy: closeActivated removes from activatedComponent.
			Iterator <MozzoIACView> i = new ArrayList<MozzoIACView>(activatedComponent).iterator();
			try {
				while (i.hasNext()) {
					MozzoIACView current = i.next();
					if (current.getClass() == MozzoVideoView.class || current.getClass() == MozzoRealVideoView.class) {
						closeActivated(current, false);
					}
				}
			} catch (Exception e) {System.out.println(e);}

		}

		postInvalidate();

	}

	/**
	 * Asks each open view and each mask view to place itself, then stretches the picto layer over
	 * the whole view and redraws it.
	 */
	public void doLayout() {

		Iterator <MozzoIACView> j = activatedComponent.iterator();
		while (j.hasNext()) {
			MozzoIACView current = j.next();
				current.layout();
		}

		if (leftMaskViews != null) {

			Iterator <MozzoMaskView> i = leftMaskViews.iterator();
			while (i.hasNext()) {
				MozzoMaskView current = i.next();
					current.layout();
			}

		}

		if (!slideMode && rightMaskViews != null) {

			Iterator <MozzoMaskView> i = rightMaskViews.iterator();
			while (i.hasNext()) {
				MozzoMaskView current = i.next();
					current.layout();
			}

		}

		pictoLayer.layout(0, 0, getWidth(), getHeight());
		pictoLayer.postInvalidate();

	}

	/**
	 * Called once HD data is ready; the layout pass it triggers ends in onLayout's postInvalidate,
	 * so the page is redrawn with the new data.
	 */
	public void hdLoaded () {
		this.requestLayout();
	}

	/**
	 * After the controller and open views, the tap is turned into page units and sent to the
	 * components of the page under it. When nothing takes it, the non-permanent views close with
	 * their reverse effect.
	 */
	public void onSingleTap(float x, float y) {

		if (controller.onSingleTap(x, y))
			return;

		if (zooming || flipping || scrollAnimating) {
			return;
		}

		if (routeEventsToActivated) {
			Iterator <MozzoIACView> i = activatedComponent.iterator();

			while (i.hasNext()) {

				MozzoIACView current = i.next();

				if (current.onSingleTap(x, y)) {
					return;	
				}
			}
		}			

		int[] coord = new int[2];
		getInMagCoord(x, y, coord);

		//Test if one component intersects coordinates
		Iterator <MozzoIACView> i = activatedComponent.iterator();

		while (i.hasNext()) {

			MozzoIACView current = i.next();

			if(checkActivatedComponentForCoord(current, coord)) {
				if (current.onSingleTap(x, y)) {
					return;	
				}
			}
		}

		//Convert to page coordinates, already divided by the zoom ratio
		coord[0] = (int) (coord[0]/m_wRatioForPicto);
		// In a spread, an x past one page width lands on the right page and is made relative to
		// that page before hit testing.
		coord[1] = (int) (coord[1]/m_hRatioForPicto);

		if (landscape && !slideMode) {
			if (coord[0] > mzFile.width) {
				if (rightComponents != null) {
					if (checkTouchOnComponents (rightComponents, coord[0] - mzFile.width, coord[1], true)) {
						return;
					}
				}
			} else {
				if (leftComponents != null) {
					if (checkTouchOnComponents (leftComponents, coord[0], coord[1], false)) {
						return;
					}
				}
			}
		} else {
			if (slideMode) {
				if (leftComponents != null) {
					if (checkTouchOnComponents (leftComponents, coord[0], coord[1], false)) {
						return;
					}
				} 
			} else {
				// In portrait an odd currentPage is the left page, so its list is tested; an even
				// one uses the right list.
				if ((currentPage & 1) == 1) {

					if (leftComponents != null) {
						if (checkTouchOnComponents (leftComponents, coord[0], coord[1], false)) {
							return;
						}
					}

				} else {
					if (rightComponents != null) {
						if (checkTouchOnComponents (rightComponents, coord[0], coord[1], true)) {
							return;
						}
					}

				}

			}

		}

		closeAllActivated(false, true);
	}


	/**
	 * Tests components topmost first, skipping those whose mask view is invisible and those that
	 * activate through their picto when it was not touched. Only the first hit is handled. A
	 * button closes its linked open views, text ones excepted. Any other component closes its open
	 * view with the reverse effect, or is activated when no view is open. Returns true only for a
	 * new activation, so a tap that closed something still reaches closeAllActivated.
	 */
	private boolean checkTouchOnComponents (ArrayList<MozzoIAComponent> components, int x, int y, boolean rightPage) {

		ListIterator <MozzoIAComponent> i = components.listIterator(components.size());

		boolean activated = false;


		while (i.hasPrevious()) {
			MozzoIAComponent component = i.previous();

			boolean maskFound = false;
			boolean maskHidden = false;

			if (leftMaskViews != null) {
				Iterator <MozzoMaskView> itMask = leftMaskViews.iterator();
				while (itMask.hasNext()) {
					MozzoMaskView currentMask = itMask.next();
					if (currentMask.component == component) {
						maskFound = true;
						if (currentMask.getVisibility() == View.INVISIBLE)
							maskHidden = true;
						else
							maskHidden = false;
						break;
					}

				}
			}

			if (!maskFound && rightMaskViews != null) {
				Iterator <MozzoMaskView> itMask = rightMaskViews.iterator();

				while (itMask.hasNext()) {
					MozzoMaskView currentMask = itMask.next();
					if (currentMask.component == component) {
						maskFound = true;
						if (currentMask.getVisibility() == View.INVISIBLE)
							maskHidden = true;
						else
							maskHidden = false;
						break;
					}
				}
			}

			//if masked and not visible, we do nothing
			if (maskFound && maskHidden)
				continue;


			if (!component.onTouch(x, y, false))
				continue;

			if (component.activateWithPicto && !component.touchPicto)
				continue;


			// Page given to activate: the actual page of the touched side in a spread, currentPage
			// otherwise.
			int nPage;
			if (slideMode)
				nPage = currentPage;
			else if (landscape) {
				if (rightPage) {
					if ((currentPage & 1) == 0)
						nPage = currentPage;
					else
						nPage = currentPage + 1;
				} else {
					if ((currentPage & 1) == 0)
						nPage = currentPage - 1;
					else
						nPage = currentPage;
				}
			} else
				nPage = currentPage;

			Iterator<MozzoIACView> j = activatedComponent.iterator();

			ArrayList <MozzoIACView> toClose = new ArrayList<MozzoIACView> ();

			boolean closed = false;
			boolean found = false;

			while (j.hasNext()) {
				MozzoIACView current = j.next();

				if (MozzoIAC_Button.class.isInstance(component)) {

					if (((MozzoIAC_Button)component).linkedComponents != null) {
						Iterator <String> iName = ((MozzoIAC_Button)component).linkedComponents.iterator();

						while (iName.hasNext()) {
							String currentName = iName.next();

							if (currentName.equals(current.getComponent().name)) {

								found = true;

								if (current.getComponent() != null && current.getComponent().getClass() == MozzoIAC_Text.class)
									break;
								toClose.add(current);
								break;
							}
						}

					}

				} else if (current.getComponent() == component) {
					found = true;
					// Open text views count as found but stay open, so the component is neither
					// closed nor activated again.
					if (current.getComponent() != null && current.getComponent() == component && (current.getComponent() == null || current.getComponent().getClass() != MozzoIAC_Text.class)) {
						closeActivated(current, true);
						closed = true;
						break;
					}
				}
			}

			if (!toClose.isEmpty()) {
				Iterator <MozzoIACView> iToClose = toClose.iterator();
				while (iToClose.hasNext()) {

					MozzoIACView currentToClose = iToClose.next();

					closeActivated(currentToClose, true);
				}
				closed = true;
			}

			if (closed) {
				return activated; 
			}

			if (!found) {
				component.activate(MozzoMagView.this, mzFile.getPage(nPage), true);
				activated = true;

			}
			return activated;


		}
		return activated;

	}




	/**
	 * Ignores pages out of range and the current page. Without animation it sets the target and
	 * runs onAnimationEnd directly. Otherwise the flip direction comes from comparing scheme
	 * columns, then rows in the same column, or from page order when there is no scheme.
	 */
	public void goToPage (int page, boolean noFlipAnim) {

		if (page < 0 || page >= mzFile.nbPages || (page == currentPage)) {
			return;
		} else {

			// The flipping flag makes onAnimationEnd take its flip branch and commit the page.
			if (noFlipAnim) {
				flipNextPage = page;
				flipping = true;
				onAnimationEnd(null);
			} else {

				int direction;
				if (mzFile.pageNavScheme != null) {

					int currentCol = mzFile.getColumnForPage(currentPage);
					int nextCol = mzFile.getColumnForPage(page);

					if (currentCol < nextCol)
						direction = 3;
					else if (currentCol > nextCol)
						direction = 4;
					else {

						int currentRow = mzFile.getPageIndexInColumn(currentPage);
						int nextRow = mzFile.getPageIndexInColumn(page);

						if (currentRow < nextRow)
							direction = 1;
						else 
							direction = 2;
					}


				}

				else 

					direction = currentPage < page ? 3 : 4;

				flipPage(direction, page);

			}

		}

	}

	/**
	 * Registers the view as open and inserts it in front of the child, component or mask view,
	 * with the lowest layer above its own. The picto layer is then raised and popup views go above
	 * it.
	 */
	public void addComponentView (MozzoIACView view, boolean closeOtherActivated) {

		if (closeOtherActivated)
			closeAllActivated(false, false);

		activatedComponent.add(view);

		//Detach the view if it is already a child
		if (((View)view).getParent() == this) {
			((View)view).setVisibility(View.VISIBLE);
			// A view that is already a child is made visible and removed first, so the layer
			// search does not see it and it is re-inserted at the right place.
			removeView((View)view);
		}

		// Same layer search as for masks: with a view on layer 2 and children on layers 5 and 3,
		// the view goes in at the index of the layer-3 child.
		int count = getChildCount();
		int maskLayer = view.getComponent().layer;
		int currentLayer = 9999;
		int index = -1;

		//Find right index to add subview
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (MozzoIACView.class.isInstance(child)) {
				MozzoIACView current = (MozzoIACView)child;
				if (current.getComponent() != null && current.getComponent().layer > maskLayer && current.getComponent().layer < currentLayer) {
					currentLayer = current.getComponent().layer;
					index = indexOfChild(child);
				}
			} else if(MozzoMaskView.class.isInstance(child)) {
				MozzoMaskView current = (MozzoMaskView)child;
				if (current.component != null && current.component.layer > maskLayer && current.component.layer < currentLayer) {
					currentLayer = current.component.layer;
					index = indexOfChild(child);
				}
			}
		}

		if (((View)view).getParent() != null) {
			((ViewGroup)((View)view).getParent()).removeView((View)view);
		}

		if (index != -1)
			addView((View)view, index);
		else
			addView((View)view);

		pictoLayer.bringToFront();

		if (view.getComponent() != null && view.getComponent().getClass() == MozzoIAC_Popup.class)
			((View)view).bringToFront();

		requestLayout();

	}


	/**
	 * Pinch zoom. After the controller and open views, it records the pinch point, clamps the new
	 * zoom to [1, max_zoom], closes video views, and posts the change so sizes, shifts and layout
	 * update together on the view's queue.
	 */
	public void onScale(float x, float y, float factor) {

		if (factor == 1 )
			return;

		if (zooming || flipping || scrollAnimating) {
			return;
		}

		if (controller.onScale(x, y, factor)) {
			return;
		}



		if (flipping || zooming) {
			return;
		}

		if (routeEventsToActivated) {
			Iterator <MozzoIACView> i = activatedComponent.iterator();

			while (i.hasNext()) {

				MozzoIACView current = i.next();

				if (current.acceptScale()) {
					if (current.onScale(x, y, factor))
						return;	
				}
			}
		}
		int[] coord = new int[2];
		getInMagCoord(x, y, coord);

		scaleCoord = new int[2];

		// The pinch point is divided by the current zoom so it is in unzoomed magazine pixels.
		scaleCoord[0] = (int) (coord[0]/currentZoom);
		scaleCoord[1] = (int) (coord[1]/currentZoom);

		scale_org_offsetX = (int)(scaleCoord[0] - (magWidth/currentZoom)*0.5f);
		scale_org_offsetY = (int)(scaleCoord[1] - (magHeight/currentZoom)*0.5f);

		//Test if one component intersects coordinates
		Iterator <MozzoIACView> i = activatedComponent.iterator();

		while (i.hasNext()) {

			MozzoIACView current = i.next();

			if (current.acceptScale()) {
				if (checkActivatedComponentForCoord(current, coord)) {
					if (current.onScale(x, y, factor))
						return;	
				}
			}
		}

		// Pinches outside the magazine, and any pinch in slideMode, do not zoom.
		if (coord[0] < 0 || coord[1] < 0 || coord[0] > magWidth || coord[1] > magHeight || (slideMode)) {
			return;
		}

		float destZoom = currentZoom * factor;

		if (destZoom < 1)
			destZoom = 1;
		else if (destZoom > max_zoom)
			destZoom = max_zoom;

		//Close all videos
		ArrayList <MozzoIACView> toClose = new ArrayList<MozzoIACView>();
		i = activatedComponent.iterator();
		while (i.hasNext()) {
			MozzoIACView current = i.next();
			if (current.getClass() == MozzoVideoView.class || current.getClass() == MozzoRealVideoView.class) {
				toClose.add(current);
			}
		}

		i = toClose.iterator();
		while (i.hasNext()) {
			closeActivated(i.next(), false);
		}

		final float dZoom = destZoom;

		post (new Runnable () {

			@Override
			public void run() {

				currentZoom = dZoom;

				// Keeps the pinch point fixed while zooming from 1. Take magWidth 1000 and a touch
				// at x=700: scale_org_offsetX is 700-500 = 200, so at dZoom 2 shiftX is 200-400 =
				// -200. The point, now 400 px right of the magazine centre, stays 200 px right of
				// the view centre.
				shiftX = scale_org_offsetX - scale_org_offsetX * dZoom;
				shiftY = scale_org_offsetY - scale_org_offsetY * dZoom;

				computeDimension(parentWidth, parentHeight);

				clipShifts();

				doLayout();
				MozzoMagView.this.invalidate();

			}

		});



	}

	/**
	 * Hit-tests an open view's component in page units. In a spread, views not on the left page
	 * are tested with x made relative to the right page, one page width less.
	 */
	public boolean checkActivatedComponentForCoord (MozzoIACView component, int [] coord) {

		if (component == null || component.getComponent() == null)
			return false;

		int coordX, coordY;

		coordX = (int) (coord[0]/m_wRatioForPicto);
		coordY = (int) (coord[1]/m_hRatioForPicto);

		if (landscape && !slideMode) {

			int nLeft;
			if ((currentPage & 1) == 1)
				nLeft = currentPage;
			else
				nLeft = currentPage - 1;

			if (component.getPage() == mzFile.getPage(nLeft)) {
				return component.getComponent().onTouch(coordX, coordY, true);
			} else {
				return component.getComponent() != null && component.getComponent().onTouch(coordX - mzFile.width, coordY, true);
			}

		} else
			return component.getComponent().onTouch(coordX, coordY, true);

	}




	/**
	 * Keeps the magazine edges outside the view edges and centres an axis where the magazine is
	 * smaller: magWidth 2000 in a 1000 px view allows shiftX from -500 to 500.
	 */
	public void clipShifts () {

		if (magWidth > getWidth()) {
			if (shiftX > (magWidth - getWidth() >> 1)) 
				shiftX = magWidth - getWidth() >> 1;
			if (shiftX < (getWidth() - magWidth >> 1))
				shiftX = getWidth() - magWidth >> 1;
		} else
			shiftX = 0;

		if (magHeight > getHeight()) {
			if (shiftY > (magHeight - getHeight() >> 1))
				shiftY = magHeight - getHeight() >> 1;
			if (shiftY < (getHeight() - magHeight >> 1))
				shiftY = getHeight() - magHeight >> 1;
		} else 
			shiftY = 0;
	}

	/**
	 * Files the mask under the right or left page by identity with the spread's right page and
	 * inserts it by layer like addComponentView. In portrait it becomes a child only when its page
	 * is shown, and the others wait for addMaskViews.
	 */
	public synchronized void addMaskView (MozzoMaskView maskView, MozzoPage page) {

		int nRight = -1;
		MozzoPage rightPage = null;
		if (slideMode) {
			if (leftMaskViews == null)
				leftMaskViews = new ArrayList<MozzoMaskView>();
			leftMaskViews.add(maskView);
		} else {

			if ((currentPage & 1) == 1) {
				nRight = currentPage + 1;

			} else { 
				nRight = currentPage;
			}

			rightPage = mzFile.getPage(nRight);
			if (page == rightPage) {
				if (rightMaskViews == null)
					rightMaskViews = new ArrayList<MozzoMaskView>();
				rightMaskViews.add(maskView);
			} else {
				if (leftMaskViews == null)
					leftMaskViews = new ArrayList<MozzoMaskView>();
				leftMaskViews.add(maskView);
			}
		}

		int count = getChildCount();
		int maskLayer = maskView.getComponent().layer;
		int currentLayer = 9999;
		int index = -1;

		//Add mask views with right index
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (MozzoIACView.class.isInstance(child)) {
				MozzoIACView current = (MozzoIACView)child;
				if (current.getComponent() != null && current.getComponent().layer > maskLayer && current.getComponent().layer < currentLayer) {
					currentLayer = current.getComponent().layer;
					index = indexOfChild(child);
				}
			} else if(MozzoMaskView.class.isInstance(child)) {
				MozzoMaskView current = (MozzoMaskView)child;
				if (current.component != null && current.component.layer > maskLayer && current.component.layer < currentLayer) {
					currentLayer = current.component.layer;
					index = indexOfChild(child);
				}
			}
		}

		//In portrait, only the mask views of the displayed page are added
		if (!landscape && (page == rightPage && currentPage == nRight || page != rightPage && currentPage != nRight) || landscape || slideMode) {
			if (index != -1)
				addView (maskView, index);
			else
				addView (maskView);
		}

		pictoLayer.bringToFront();
		requestLayout();
	}

	/**
	 * Activates the component with this exact name when the page is currently displayed, looking
	 * only in that page's list, then redraws every mask view so they reflect the new state.
	 */
	public synchronized void activateComponent(MozzoPage page, String componentName, boolean closeOtherActivated) {

		if (slideMode) {
			if (mzFile.getPage(currentPage) == page && leftComponents != null) {
				Iterator<MozzoIAComponent> i = leftComponents.iterator();
				while (i.hasNext()) {
					MozzoIAComponent currentComponent = i.next();
					if (currentComponent.name.equals(componentName)) {
						currentComponent.activate(MozzoMagView.this, page, closeOtherActivated);

						break;
					}
				}
			}
		} else {
			int nLeft;

			if ((currentPage & 1) == 1)
				nLeft = currentPage;
			else
				nLeft = currentPage - 1;

			if (mzFile.getPage(nLeft) == page && leftComponents != null) {
				Iterator<MozzoIAComponent> i = leftComponents.iterator();
				while (i.hasNext()) {
					MozzoIAComponent currentComponent = i.next();
					if (currentComponent.name.equals(componentName)) {
						currentComponent.activate(MozzoMagView.this, page, closeOtherActivated);

						break;
					}
				}
			} else if (mzFile.getPage(nLeft + 1) == page && rightComponents != null) {
				Iterator<MozzoIAComponent> i = rightComponents.iterator();
				while (i.hasNext()) {
					MozzoIAComponent currentComponent = i.next();
					if (currentComponent.name.equals(componentName)) {
						currentComponent.activate(MozzoMagView.this, page, closeOtherActivated);
						break;
					}
				}
			}
		}


		if (leftMaskViews != null) {
			Iterator <MozzoMaskView> j = leftMaskViews.iterator();
			while (j.hasNext()) {
				MozzoMaskView current = j.next();
				current.postInvalidate();
			}
		}

		if (rightMaskViews != null) {
			Iterator <MozzoMaskView> j = rightMaskViews.iterator();
			while (j.hasNext()) {
				MozzoMaskView current = j.next();
				current.postInvalidate();
			}
		}
	}

	public void closeActivated(MozzoIACView toClose, boolean allowReverseEffect) {

		//Cancel the animation so that reverseEffect can be done with a new animation
		if (((View)toClose).getAnimation() != null)
			((View)toClose).getAnimation().cancel();
		((View)toClose).setAnimation(null);

		// Components with reverseEffect run it and leave the list here. Other views are unloaded,
		// leave the list and, when they have a page, show their picto again and leave the view
		// tree; routing is then reset and a layout requested.
		if (toClose != null && toClose.getComponent() != null && allowReverseEffect && toClose.getComponent().reverseEffect) {

			toClose.reverseEffect();
			activatedComponent.remove(toClose);
		} else {
			toClose.unload();
			activatedComponent.remove(toClose);
			if (toClose != null) {
				if ( toClose.getPage() != null) {


					if (toClose.getComponent() != null)
						toClose.getComponent().hidePicto = false;

					//The real video view is kept as a child and only hidden
					if (toClose != MozzoRealVideoView.instance) {
						// The shared real video instance stays a child and is hidden instead, by
						// alpha 0 with hardware acceleration or by GONE without.
						try {						
							removeView((View)toClose);
						}
						catch (Exception e) {
						
							e.printStackTrace();
						}
					} else {
						//For surface view
						if (hardwareAcc)
							((View)toClose).setAlpha(0);
						else
							((View)toClose).setVisibility(View.GONE);

					}

					routeEventsToActivated = false;
					requestLayout();

				}
			}
		}
	}

	/**
	 * Closes every open view, permanent ones included, and unloads all mask views.
	 */
	public void destroy () {

		closeAllActivated(true, false);
		removeMaskViews(leftMaskViews, true);
		if (!slideMode) {
			removeMaskViews(rightMaskViews, true);
		}

	}

	/**
	 * Ends a finger scroll. It moves on to the neighbour when forced or when past 1/8 of the page
	 * size, and springs back otherwise, over 750 ms times the fraction left to travel. magWidth
	 * 1000 and shift 300 go to 1000 in 525 ms; shift 100 returns to 0 in 100 ms. Otherwise the
	 * touch-up goes to the open views.
	 */
	public void onTouchUp () {
		
		if (isScrolling && !scrollAnimating) {
			
			scrollAnimating = true;
			
			float scrollingDestination;
			float durationFactor;
			
			if (scrollHorizontal) {
				if (forceScrolling || Math.abs(scrollingShift) > 0.125f*magWidth) {
					scrollingDestination = scrollingShift > 0 ? magWidth : -magWidth;
					flipNextPage = scrollingShift > 0 ? leftScrollingPage : rightScrollingPage;
				} else {
					scrollingDestination = 0;
					flipNextPage = currentPage;
				}
				
				durationFactor = Math.abs(scrollingShift - scrollingDestination)/magWidth; 
				
			} else {
				if (forceScrolling || Math.abs(scrollingShift) > 0.125f*magHeight) {
					scrollingDestination = scrollingShift > 0 ? magHeight : -magHeight;
					flipNextPage = scrollingShift > 0 ? leftScrollingPage : rightScrollingPage;
				} else {
					scrollingDestination = 0;
					flipNextPage = currentPage;
				}
				
				durationFactor = Math.abs(scrollingShift - scrollingDestination)/magHeight; 
				
			}
			
			forceScrolling = false;
			
			MozzoScrollPageAnimation animation = new MozzoScrollPageAnimation(this, scrollingShift, scrollingDestination);
			animation.setDuration((int)(750f * durationFactor));
			animation.setAnimationListener(this);
			
			startAnimation(animation);
			
		}
		
		// Once a settle animation has just started, scrollAnimating is true, so the views do not
		// get this touch-up.
		if (flipping || zooming || scrollAnimating) {
			return;
		}

		if (routeEventsToActivated) {
			Iterator <MozzoIACView> i = activatedComponent.iterator();

			while (i.hasNext()) {

				MozzoIACView current = i.next();

				if (current.onTouchUp()) {
					return;	
				}
			}
		}			

		Iterator <MozzoIACView> i = activatedComponent.iterator();

		while (i.hasNext()) {

			MozzoIACView current = i.next();

			if(current.acceptTouchUp()) {
				if (current.onTouchUp()) {
					return;	
				}
			}
		}


	}
	
	/**
	 * Unlike the other gestures, routed views are hit-tested here too, so a touch-down reaches
	 * only views under the finger.
	 */
	public void onTouchDown (float x, float y) {
		
		if (flipping || zooming || scrollAnimating) {
			return;
		}
		
		int[] coord = new int[2];
		this.getInMagCoord(x, y, coord);

		if (routeEventsToActivated) {
			Iterator <MozzoIACView> i = activatedComponent.iterator();

			while (i.hasNext()) {

				MozzoIACView current = i.next();

				if(checkActivatedComponentForCoord(current, coord)) {
					if (current.onTouchDown(x, y)) {
						return;	
					}
				}
			}
		}			

		//Test if one component intersects coordinates
		Iterator <MozzoIACView> i = activatedComponent.iterator();

		while (i.hasNext()) {

			MozzoIACView current = i.next();

			if(current.acceptTouchDown()) {
				if(checkActivatedComponentForCoord(current, coord)) {
					if (current.onTouchDown(x, y)) {
						return;	
					}
				}
			}
		}
		
		
		
	}

	/**
	 * Closes open views, skipping permanent ones unless includePermanent. In the non-permanent
	 * case it also cancels every pending delayed activation; with includePermanent the pending
	 * ones are kept.
	 */
	public void closeAllActivated(boolean includePermanent, boolean allowReverseEffect) {

		if (!includePermanent) {

			synchronized(delayedComponents) {

				Iterator <Runnable> j = delayedComponents.iterator();
				while (j.hasNext()) {
					Runnable current = j.next();
					delayedStartHandler.removeCallbacks(current);
					j.remove();
				}

			}

		}

		Iterator <MozzoIACView> i = activatedComponent.iterator();
		ArrayList <MozzoIACView> toClose = new ArrayList<MozzoIACView>();
		while (i.hasNext()) {
			MozzoIACView current = i.next();
			if (!includePermanent && current.getComponent() != null && current.getComponent().permanent)
				continue;
			toClose.add(current);
		}

		// Views are collected first because closeActivated removes from activatedComponent.
		i = toClose.iterator();
		while (i.hasNext()) {
			MozzoIACView current = i.next();
			closeActivated(current, allowReverseEffect);
		}

	}

	/**
	 * Looks in the open views first, then in both mask lists, and returns null when no view shows
	 * this component.
	 */
	public MozzoIACView getViewForComponent (MozzoIAComponent c) {

		Iterator <MozzoIACView> i = activatedComponent.iterator();
		while (i.hasNext()) {
			MozzoIACView view = i.next();
			if (view.getComponent() == c) 
				return view;
		}

		if (leftMaskViews != null) {
			Iterator <MozzoMaskView> j = leftMaskViews.iterator();
			while (j.hasNext()) {
				MozzoMaskView view = j.next();
				if (view.component == c)
					return view;
			}
		}

		if (rightMaskViews != null) {
			Iterator <MozzoMaskView> j = rightMaskViews.iterator();
			while (j.hasNext()) {
				MozzoMaskView view = j.next();
				if (view.component == c)
					return view;
			}
		}

		return null;
	}

	public MozzoIAComponent getComponent (String name, int page) {

		// A short name gets the issue prefix and matches any component name starting with it, so
		// with contentId 7 "play" also matches "issue7_play2"; the first match on the given page,
		// left list before right, wins.
		if (name == null) 
			return null;
		
		// Short names get the "issue<contentId>_" prefix and match by prefix within the given
		// page.
		if (name != null && !name.startsWith("issue"))
			name = "issue" + mzFile.contentId + "_" + name;

		Iterator <MozzoIAComponent> i = leftComponents != null ? leftComponents.iterator() : new ArrayList<MozzoIAComponent>().iterator();
		while (i.hasNext()) {
			MozzoIAComponent current = i.next();
			if (current.pageNum == page) {
				if (current.name != null && name != null && current.name.startsWith(name))
					return current;
			}
		}
		if (rightComponents != null) {		
			i = rightComponents.iterator();
			while (i.hasNext()) {
				MozzoIAComponent current = i.next();
				if (current.pageNum == page) {
					if (current.name != null && name != null && current.name.startsWith(name))
						return current;
				}
			}
		}
		return null;
	}

	/**
	 * Activates c on its own page now, or after delay seconds by the same re-checked, cancellable
	 * scheme as autostartComponent.
	 */
	public void activateComponent(final MozzoIAComponent c, int delay) {

		if (delay == 0) {
			c.activate(MozzoMagView.this, mzFile.getPage(c.pageNum), false);
		} else {
			final Runnable r = new Runnable () {

				public void run() {

					final Runnable o = this;

					post (new Runnable () {

						@Override
						public void run() {

							synchronized (delayedComponents) {

								delayedComponents.remove(o);

								if (flipping) {
									return;
								}

								if (!landscape && !slideMode) {
									if ((currentPage & 1) == 0) {
										if (c.pageNum == currentPage || c.pageNum == currentPage - 1)
											c.activate(MozzoMagView.this, mzFile.getPage(c.pageNum), false);
									} else {
										if (c.pageNum == currentPage || c.pageNum == currentPage + 1)
											c.activate(MozzoMagView.this, mzFile.getPage(c.pageNum), false);
									}
								} else {
									if (c.pageNum == currentPage)
										c.activate(MozzoMagView.this, mzFile.getPage(c.pageNum), false);
								}
							}

						}

					});	

				}

			};
			post (new Runnable () {

				@Override
				public void run() {

					synchronized (delayedComponents) {

						delayedComponents.add(r);
						delayedStartHandler.postDelayed(r, delay * 1000);

					}

				}

			});

		}

	}

	/**
	 * Passes the rule to the external listener; when none is set the rule is ignored.
	 */
	public void externalRule (String rule) {
		if (externalRuleListener != null) 
			externalRuleListener.evaluateRule(rule);

	}

}
