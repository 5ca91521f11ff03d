/*
 * Builds a centred popup panel that shows a credit logo, an optional signature logo with a text
 * line, up to two device icons, a version label and, when the content store lists associated
 * applications, an embedded AssociatedAppList. The constructor creates the panel and close button
 * as anonymous views with their own drawing. onLayout sizes and places these children and
 * recomputes the showIcons bit mask that the panel's drawing reads, so the panel only draws the
 * right icons after a layout pass. The caller's gesture methods forward taps, swipes, scrolls and
 * touch-up to the app list when it exists.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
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
import android.widget.Button;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

/**
 * Popup panel showing the credit logos, the device icons and the associated applications.
 */
public class SubscriptionWebViewPopup extends ViewGroup {
	/**
	 * Receives closeInfoPopup when the close button is clicked or a tap lands outside the panel,
	 * and supplies the content store flags read in the constructor and in onLayout.
	 */
	private LibraryController controller;
	private View panel;
	private Button close = null;
	private AssociatedAppList associatedAppView = null;
	/**
	 * Set once in the constructor together with associatedAppView, so whenever this is true
	 * associatedAppView is non-null.
	 */
	private boolean hasAssociatedApps;
	private Context context;
	/**
	 * Bit mask rebuilt in onLayout: bit 1 means the free device icon is drawn, bit 2 the reader
	 * device icon, 0 means neither.
	 */
	private int showIcons = 0;

	/**
	 * Shared by every draw step of the panel, so each step clears the shader or mask filter it set
	 * before the next step uses the paint.
	 */
	private Paint paint = new Paint();
	private Matrix matrix = new Matrix();

	public SubscriptionWebViewPopup(Context context, LibraryController controller) {
		super(context);
		this.controller = controller;
		this.context = context;
		panel = new View(context) {
			@Override
			public void onDraw(Canvas canvas) {
				int w = getWidth(), h = getHeight();

				paint.setColor(Color.BLACK);
				paint.setStyle(Paint.Style.FILL);
				// Black blurred round rect shifted 8px down acts as a drop shadow below the
				// gradient body drawn next at top 0.
				paint.setMaskFilter(new BlurMaskFilter(4, BlurMaskFilter.Blur.NORMAL));
				canvas.drawRoundRect(new RectF(4, 8, w - 4, h - 8), 16, 16, paint);
				paint.setMaskFilter(null);

				LinearGradient gradient = new LinearGradient(0, 0, 0, h - 8, GenericConsts.DOWNLOAD_PANEL_COLOR_1,
						GenericConsts.DOWNLOAD_PANEL_COLOR_2, Shader.TileMode.REPEAT);
				paint.setAntiAlias(true);
				paint.setShader(gradient);
				canvas.drawRoundRect(new RectF(4, 0, w - 4, h - 8), 16, 16, paint);
				paint.setShader(null);

				MozzoBitmap logo = MozzoBitmapManager.instance
						.getFromResources(GenericConsts.RES_DRAW_LOGO_CREDIT);

				if (logo != null) {
					int hLogo, hCenter;
					// Without associated apps, a 400px tall panel gives hLogo 133 and a centre at
					// 100.
					if (hasAssociatedApps) {
						hLogo = getHeight() / 6;
						hCenter = getHeight() / 9;
					} else {
						hLogo = getHeight() / 3;
						hCenter = getHeight() / 4;
					}

					// hLogo is the target height and wLogo the width at the bitmap's aspect ratio. A
					// 400x100 logo at hLogo=80 gives wLogo=320; if the panel is only 300 wide, wLogo
					// becomes 225 and hLogo becomes 56.
					int wLogo = (logo.width * hLogo) / logo.height;
					if (wLogo > getWidth()) {
						wLogo = (getWidth() * 3) / 4;
						hLogo = (logo.height * wLogo) / logo.width;
					}
					
					
					// With icons and no apps, a 400px panel shrinks the 133px logo to 113 and
					// moves its centre from 100 up to 80, both by 5% of the height.
					if(showIcons != 0){
						if (hasAssociatedApps) {
							hLogo = getHeight() / 10;
							wLogo = (logo.width * hLogo) / logo.height;
							hCenter = hLogo;
						} else {
							hLogo = hLogo - ((getHeight() * 5) / 100);
							hCenter = hCenter - ((getHeight() * 5) / 100);
							wLogo = (logo.width * hLogo) / logo.height;
						}
					}

					// With the signature hidden, the credit logo is centred vertically at half the
					// panel height instead.
					if(!GenericConsts.SHOW_MOZZO_SIGNATURE)
						hCenter = getHeight() >> 1;
					
					matrix.reset();
					matrix.setScale(((float) wLogo) / logo.width, ((float) hLogo) / logo.height);
					// hCenter is the logo's vertical centre, so the top edge sits at hCenter - hLogo/2.
					matrix.postTranslate((getWidth() - wLogo) >> 1, hCenter - (hLogo >> 1));

					// Under hardware acceleration the same scaled image is drawn by filling the
					// destination rect with a clamped BitmapShader that carries the matrix;
					// otherwise drawBitmap applies the matrix directly.
					if (MozzoHardwareAcc.isHardwareAccelerated(this)) {
						BitmapShader bs = new BitmapShader(logo.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
						bs.setLocalMatrix(matrix);
						paint.setShader(bs);

						canvas.drawRect(((getWidth() - wLogo) >> 1), hCenter - (hLogo >> 1), ((getWidth() - wLogo) >> 1) + wLogo, hCenter
								- (hLogo >> 1)
								+ hLogo, paint);
						paint.setShader(null);
					} else {
						paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE_DEFAULT);
						canvas.drawBitmap(logo.bmp, matrix, paint);
					}
					// Clears the bitmap's lock flag once drawing with it is done.
					logo.lock = false;
				}

				MozzoBitmap logoMozzo = null;
				if (GenericConsts.SHOW_MOZZO_SIGNATURE) {
					logoMozzo = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_LOGO_MOZZO);
				}

				if (logoMozzo != null) {

					int hLogo, hCenter;
					// The signature sits low in the panel, centred at 8/9 of the height with apps
					// or 3/4 without, mirroring the credit logo near the top.
					if (hasAssociatedApps) {
						hLogo = getHeight() / 6;
						hCenter = (getHeight() * 8) / 9;
					} else {
						hLogo = getHeight() / 3;
						hCenter = (getHeight() * 3) / 4;
					}

					int wLogo = (logoMozzo.width * hLogo) / logoMozzo.height;
					if (wLogo > getWidth()) {
						wLogo = (getWidth() * 3) / 4;
						hLogo = (logoMozzo.height * wLogo) / logoMozzo.width;
					}
					
					if(showIcons != 0){
						if (hasAssociatedApps) {
							hLogo = getHeight() / 10;
							wLogo = (logoMozzo.width * hLogo) / logoMozzo.height;
							hCenter = (getHeight() * 70) / 100;
						} else {
							hLogo = hLogo - ((getHeight() * 5) / 100);
							hCenter = hCenter - ((getHeight() * 15) / 100);
							wLogo = (logoMozzo.width * hLogo) / logoMozzo.height;
						}
					}

					matrix.reset();
					matrix.setScale(((float) wLogo) / logoMozzo.width, ((float) hLogo) / logoMozzo.height);
					matrix.postTranslate((getWidth() - wLogo) >> 1, hCenter - (hLogo >> 1));
					// Kept so the text line can be placed just above the signature logo.
					int top = hCenter - (hLogo >> 1);

					if (MozzoHardwareAcc.isHardwareAccelerated(this)) {
						BitmapShader bs = new BitmapShader(logoMozzo.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
						bs.setLocalMatrix(matrix);
						paint.setShader(bs);

						canvas.drawRect(((getWidth() - wLogo) >> 1), hCenter - (hLogo >> 1), ((getWidth() - wLogo) >> 1) + wLogo, hCenter
								- (hLogo >> 1)
								+ hLogo, paint);
						paint.setShader(null);
					} else {
						paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE_DEFAULT);
						canvas.drawBitmap(logoMozzo.bmp, matrix, paint);
					}
					logoMozzo.lock = false;
					int fontsize = getHeight() / 24;
					Rect rect = new Rect();
					
					paint.setTextSize(fontsize);
					paint.setAntiAlias(true);
					paint.setColor(Color.WHITE);
					paint.getTextBounds(GenericConsts.POWERED, 0, GenericConsts.POWERED.length(), rect);
					// drawText takes a baseline, so a baseline at top minus the text height leaves
					// the text about one line above the logo.
					canvas.drawText(GenericConsts.POWERED, (getWidth() - rect.width()) >> 1, top - rect.height(), paint);
				}
				
				if ((showIcons & 1) == 1) { 
					
					MozzoBitmap freeDeviceLogo = MozzoBitmapManager.instance
							.getFromResources(GenericConsts.RES_DRAW_FREE_DEVICE);
					
					if (freeDeviceLogo != null) {
						
						// The icon's target height is 18% of the panel with apps and 23% without;
						// on a 400px panel with no apps and a 200px bitmap, scale is 0.46 and
						// topLogo is 400 - 92 - 12 = 296.
						float scale;
						if(hasAssociatedApps){
								scale = ((float)(getHeight()*18/100)) / freeDeviceLogo.height;
						} else {
								scale = ((float)(getHeight()*23/100)) / freeDeviceLogo.height;
						}
						
						
						int topLogo = (int) (getHeight() - (freeDeviceLogo.height * scale));

						topLogo -= 12;// INSETS
						matrix.reset();
						matrix.setScale(scale, scale);
						matrix.postTranslate(12, topLogo);
						if (MozzoHardwareAcc.isHardwareAccelerated(this)) {
							BitmapShader bs = new BitmapShader(freeDeviceLogo.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
							bs.setLocalMatrix(matrix);
							paint.setShader(bs);
							canvas.drawRect(12, topLogo, 12 + freeDeviceLogo.width * scale, topLogo + freeDeviceLogo.height * scale, paint);
							paint.setShader(null);
						} else {
							paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE_DEFAULT);
							canvas.drawBitmap(freeDeviceLogo.bmp, matrix, paint);
						}
						freeDeviceLogo.lock = false;
					}
				}
				if ((showIcons & 2) == 2) { 
					
					MozzoBitmap mozzoReaderDeviceLogo = MozzoBitmapManager.instance
							.getFromResources(GenericConsts.RES_DRAW_MOZZOREADER_DEVICE);
					
					if (mozzoReaderDeviceLogo != null) {
						
						float scale;
						if(hasAssociatedApps){
								scale = ((float)(getHeight()*18/100)) / mozzoReaderDeviceLogo.height;
						} else {
								scale = ((float)(getHeight()*23/100)) / mozzoReaderDeviceLogo.height;
						}
						
						int topLogo = (int) (getHeight() - (mozzoReaderDeviceLogo.height * scale));
						topLogo -= 12;// INSETS
						// When both icons are shown the second starts after the first's inset and
						// scaled width, so they sit side by side.
						int xPadRightIcon = (int) ((showIcons & 1) == 1 ? 12 + (mozzoReaderDeviceLogo.width * scale) : 0f);// in case the first icon is displayed, we shift the second to the right
						matrix.reset();
						matrix.setScale(scale, scale);
						matrix.postTranslate(12 + xPadRightIcon, topLogo);
						if (MozzoHardwareAcc.isHardwareAccelerated(this)) {
							BitmapShader bs = new BitmapShader(mozzoReaderDeviceLogo.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
							bs.setLocalMatrix(matrix);
							paint.setShader(bs);
							canvas.drawRect(xPadRightIcon + 12, topLogo, xPadRightIcon + 12 + mozzoReaderDeviceLogo.width * scale, topLogo + mozzoReaderDeviceLogo.height * scale, paint);
							paint.setShader(null);
						} else {
							paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE_DEFAULT);
							canvas.drawBitmap(mozzoReaderDeviceLogo.bmp, matrix, paint);
						}
						mozzoReaderDeviceLogo.lock = false;
					}
				}
				

				/******* Version management *******/
				int size = context.getApplicationContext().getResources().getConfiguration().screenLayout  & Configuration.SCREENLAYOUT_SIZE_MASK;
				int fontsize;
				// Large and extra large screen layouts use a smaller fraction of the height for
				// the version text.
				if(size >= Configuration.SCREENLAYOUT_SIZE_LARGE){
					fontsize = getHeight() / 36;//*3/108
				}else{
					fontsize = getHeight() / 24;//*3/72
				}
				Rect rect = new Rect();
				
				paint.setTextSize(fontsize);
				paint.setAntiAlias(true);
				paint.setColor(Color.WHITE);
				paint.getTextBounds(GenericConsts.READER_VERSION_NAME, 0, GenericConsts.READER_VERSION_NAME.length(), rect);
				// Right-aligned 15px from the panel's right edge, with its baseline one text
				// height plus 5px above the bottom.
				canvas.drawText(GenericConsts.READER_VERSION_NAME, getWidth() - rect.width() - 15, getHeight() - rect.height() - 5, paint);

			}

		};
		close = new Button(context) {
			@Override
			public void onDraw(Canvas canvas) {
				// The close bitmap is stretched to the button's width and height independently, so
				// it fills the square the layout gives it.
				MozzoBitmap ibmp = MozzoBitmapManager.instance.getFromResources(MozzoConsts.RES_DRAW_CLOSE);
				Matrix m = new Matrix();
				if (ibmp != null) {
					m.setScale(((float) getWidth()) / ibmp.width, ((float) getHeight()) / ibmp.height);
					if (MozzoHardwareAcc.isHardwareAccelerated(this)) {
						BitmapShader bs = new BitmapShader(ibmp.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
						Paint p = new Paint();
						bs.setLocalMatrix(m);
						p.setShader(bs);
						canvas.drawRect(0, 0, getWidth(), getHeight(), p);
					} else {
						Paint p = new Paint();
						p.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE);
						canvas.drawBitmap(ibmp.bmp, m, p);
					}
					ibmp.lock = false;
				}
			}
		};

		// Any pressed or focused state change on the button repaints the whole popup; returning
		// false says the drawable itself did not change.
		close.setBackgroundDrawable(new StateListDrawable() {
			@Override
			protected synchronized boolean onStateChange(int[] states) {
				SubscriptionWebViewPopup.this.postInvalidate();
				return false;
			}
		});
		close.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				SubscriptionWebViewPopup.this.controller.closeInfoPopup();
			}
		});

		// Both calls are needed so the panel's and this group's onDraw actually run, because
		// ViewGroup skips its own drawing by default.
		panel.setWillNotDraw(false);
		setWillNotDraw(false);

		addView(panel);
		addView(close);

		// A null or empty associated application list leaves the popup without the list view and
		// with the larger logo layout.
		if (controller.contentStore.associatedApplications != null && controller.contentStore.associatedApplications.length() > 0) {
			hasAssociatedApps = true;
			associatedAppView = new AssociatedAppList(context, controller);
			addView(associatedAppView);
		} else {
			hasAssociatedApps = false;
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Dims everything around the panel across the popup's full bounds.
		if (GenericConsts.SHADOW_OVER_SCREEN_WHEN_DOWNLOAD) {
			Paint p = new Paint();
			p.setColor(GenericConsts.SHADOW_OVER_SCREEN_COLOR);
			p.setStyle(Paint.Style.FILL);
			canvas.drawRect(0, 0, getWidth(), getHeight(), p);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Sizes are only recomputed when the bounds change, so showIcons keeps its last value
		// until then.
		if (changed) {
			// Starts from the shorter side of the given bounds, which keeps the panel within the
			// screen in either orientation.
			int w = (r - l) > (b - t) ? (b - t) : (r - l), h;

			showIcons = 0;
			if(controller.contentStore.isFreeDevice)
				showIcons |= 1;
			if(controller.contentStore.isMozzoReaderDevice)
				showIcons |= 2;
			
			// With an 800px shorter side and no apps, the panel is 533x399 without icons or
			// 700x525 with icons; with apps it is 640x720.
			if (!hasAssociatedApps) {
				if(showIcons == 0){
					w = (w * 2) / 3;
					h = (w * 3) / 4;
				} else {
					w = (w * 7) / 8;
					h = (w * 3) / 4;
				}
			} else {

				h = (w * 9) / 10;
				w = (w * 8) / 10;

				if (associatedAppView != null) {
					// Showing icons raises the list and shortens it by a tenth of the panel height
					// to leave room for them; with h=720, heightShift is 72 and originalHeight is
					// 288.
					int heightShift = 0;
					if(showIcons != 0)
						heightShift= h / 10;
					
						 int originalHeight = h / 2 - heightShift ;
						 // With the signature hidden, the list gets an extra h/5 of height, since
						 // the lower logo area is free.
						 if(!GenericConsts.SHOW_MOZZO_SIGNATURE){
							 int topAssAppView= ((b - t - originalHeight) >> 1) - heightShift -(((h)/24));
							  associatedAppView.measure( MeasureSpec.makeMeasureSpec((w * 8) / 10, MeasureSpec.EXACTLY), MeasureSpec .makeMeasureSpec(h / 5 + originalHeight, MeasureSpec.EXACTLY));
							 associatedAppView.layout((r - l - associatedAppView.getMeasuredWidth()) >> 1, topAssAppView, ( r- l + associatedAppView.getMeasuredWidth() ) >> 1, topAssAppView + associatedAppView.getMeasuredHeight());
						 }else{
						// The list is centred on the popup, then raised by heightShift and by
						// h/24.
						associatedAppView.measure(MeasureSpec.makeMeasureSpec((w * 8) / 10, MeasureSpec.EXACTLY), MeasureSpec .makeMeasureSpec(originalHeight, MeasureSpec.EXACTLY));
						associatedAppView.layout((r - l - associatedAppView.getMeasuredWidth()) >> 1, ((b - t - associatedAppView.getMeasuredHeight()) >> 1) - heightShift-(((h)/24))  , ((r - l + associatedAppView.getMeasuredWidth()) >> 1), ((b - t + associatedAppView.getMeasuredHeight()) >> 1) - heightShift-(((h)/24)));
						 }
				}
			}
			// The panel is centred in the popup's bounds at the computed w by h.
			panel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			panel.layout((r - l - panel.getMeasuredWidth()) >> 1, (b - t - panel.getMeasuredHeight()) >> 1, (r - l
					+ panel.getMeasuredWidth() ) >> 1, (b - t + panel.getMeasuredHeight() ) >> 1);
			
			// The close button is a square a tenth of the panel width, centred on the panel's
			// top-right corner so it overlaps the panel's edge.
			close.measure(MeasureSpec.makeMeasureSpec(w / 10, MeasureSpec.EXACTLY), MeasureSpec
					.makeMeasureSpec(w / 10, MeasureSpec.EXACTLY));
			close.layout(panel .getRight() - (close.getMeasuredWidth() >> 1), panel.getTop()
					- (close.getMeasuredHeight() >> 1), panel.getRight() + (close.getMeasuredWidth() >> 1), panel .getTop()
					+ (close.getMeasuredHeight() >> 1));
		}
	}

	public void onSingleTap(float x, float y) {
		// Coordinates are compared directly with the panel's left, top, right and bottom, so they
		// are expected in this group's coordinate space.
		if (x < panel.getLeft() || x > panel.getRight() || y < panel.getTop() || y > panel.getBottom())
			controller.closeInfoPopup();
		// Forwards the tap only when it falls inside the app list.
		if (hasAssociatedApps) {
			if (associatedAppView.contains(x, y)) {
				associatedAppView.onSingleTap(x, y);
			}
		}
	}

	/**
	 * Swipes and scrolls are routed by their start point, so a gesture that begins in the list
	 * stays with it even when it ends outside.
	 */
	public void onSwipe(int direction, float startX, float startY, float velocityX, float velocityY) {
		if (hasAssociatedApps) {
			if (associatedAppView.contains(startX, startY)) {
				associatedAppView.onSwipe(direction, startX, startY, velocityX, velocityY);
			}
		}
	}

	public void onScroll(float x, float y, float startX, float startY) {
		if (hasAssociatedApps) {
			if (associatedAppView.contains(startX, startY)) {
				associatedAppView.onScroll(x, y, startX, startY);
			}
		}
	}

	/**
	 * Touch-up is forwarded without a position check so the list can always end a gesture it
	 * began.
	 */
	public void onTouchUp() {
		if (hasAssociatedApps) {
			associatedAppView.onTouchUp();
		}
	}
}
