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
	private LibraryController controller;
	private View panel;
	private Button close = null;
	private AssociatedAppList associatedAppView = null;
	private boolean hasAssociatedApps;
	private Context context;
	private int showIcons = 0;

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
				paint.setMaskFilter(new BlurMaskFilter(4, BlurMaskFilter.Blur.NORMAL));
				// The blurred shadow is drawn first and shifted 8 px down so the gradient body
				// drawn next covers all of it except the lower edge.
				canvas.drawRoundRect(new RectF(4, 8, w - 4, h - 8), 16, 16, paint);
				paint.setMaskFilter(null);

				LinearGradient gradient = new LinearGradient(0, 0, 0, h - 8, GenericConsts.DOWNLOAD_PANEL_COLOR_1,
						GenericConsts.DOWNLOAD_PANEL_COLOR_2, Shader.TileMode.REPEAT);
				paint.setAntiAlias(true);
				paint.setShader(gradient);
				canvas.drawRoundRect(new RectF(4, 0, w - 4, h - 8), 16, 16, paint);
				paint.setShader(null);

				MozzoBitmap bmp = MozzoBitmapManager.instance
						.getFromResources(GenericConsts.RES_DRAW_LOGO_CREDIT);

				if (bmp != null) {
					int r, hc;
					if (hasAssociatedApps) {
						r = getHeight() / 6;
						hc = getHeight() / 9;
					} else {
						r = getHeight() / 3;
						hc = getHeight() / 4;
					}

					// r is the target height and r2 the width at the bitmap's aspect ratio. A
					// 400x100 logo at r=80 gives r2=320; if the panel is only 300 wide, r2 becomes
					// 225 and r becomes 56.
					int r2 = (bmp.width * r) / bmp.height;
					if (r2 > getWidth()) {
						r2 = (getWidth() * 3) / 4;
						r = (bmp.height * r2) / bmp.width;
					}
					
					
					// When device icons are shown, the logo shrinks and moves up to leave the
					// bottom band free.
					if(showIcons != 0){
						if (hasAssociatedApps) {
							r = getHeight() / 10;
							r2 = (bmp.width * r) / bmp.height;
							hc = r;
						} else {
							r = r - ((getHeight() * 5) / 100);
							hc = hc - ((getHeight() * 5) / 100);
							r2 = (bmp.width * r) / bmp.height;
						}
					}

					// Without the signature logo, the credit logo is centred vertically.
					if(!GenericConsts.SHOW_MOZZO_SIGNATURE)
						hc = getHeight() >> 1;
					
					// paint and matrix are fields shared by every drawing step, so each step
					// resets the matrix and clears the shader or mask filter it set, or later
					// shapes would inherit them.
					matrix.reset();
					matrix.setScale(((float) r2) / bmp.width, ((float) r) / bmp.height);
					// hc is the logo's vertical centre, so the top edge sits at hc - r/2.
					matrix.postTranslate((getWidth() - r2) >> 1, hc - (r >> 1));

					// Both branches draw the same scaled bitmap; the accelerated one fills the
					// target rectangle through a BitmapShader carrying the same matrix.
					if (MozzoHardwareAcc.isHardwareAccelerated(this)) {
						BitmapShader bs = new BitmapShader(bmp.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
						bs.setLocalMatrix(matrix);
						paint.setShader(bs);

						canvas.drawRect(((getWidth() - r2) >> 1), hc - (r >> 1), ((getWidth() - r2) >> 1) + r2, hc
								- (r >> 1)
								+ r, paint);
						paint.setShader(null);
					} else {
						paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE_DEFAULT);
						canvas.drawBitmap(bmp.bmp, matrix, paint);
					}
					// Every branch that fetches a bitmap clears lock once drawing from it is done.
					bmp.lock = false;
				}

				MozzoBitmap bmp2 = null;
				if (GenericConsts.SHOW_MOZZO_SIGNATURE) {
					bmp2 = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_LOGO_MOZZO);
				}

				if (bmp2 != null) {

					int r, hc;
					if (hasAssociatedApps) {
						r = getHeight() / 6;
						hc = (getHeight() * 8) / 9;
					} else {
						r = getHeight() / 3;
						hc = (getHeight() * 3) / 4;
					}

					int r2 = (bmp2.width * r) / bmp2.height;
					if (r2 > getWidth()) {
						r2 = (getWidth() * 3) / 4;
						r = (bmp2.height * r2) / bmp2.width;
					}
					
					if(showIcons != 0){
						if (hasAssociatedApps) {
							r = getHeight() / 10;
							r2 = (bmp2.width * r) / bmp2.height;
							hc = (getHeight() * 70) / 100;
						} else {
							r = r - ((getHeight() * 5) / 100);
							hc = hc - ((getHeight() * 15) / 100);
							r2 = (bmp2.width * r) / bmp2.height;
						}
					}

					matrix.reset();
					matrix.setScale(((float) r2) / bmp2.width, ((float) r) / bmp2.height);
					matrix.postTranslate((getWidth() - r2) >> 1, hc - (r >> 1));
					// Top edge of the signature logo; the powered-by text is drawn above it.
					int height = hc - (r >> 1);

					if (MozzoHardwareAcc.isHardwareAccelerated(this)) {
						BitmapShader bs = new BitmapShader(bmp2.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
						bs.setLocalMatrix(matrix);
						paint.setShader(bs);

						canvas.drawRect(((getWidth() - r2) >> 1), hc - (r >> 1), ((getWidth() - r2) >> 1) + r2, hc
								- (r >> 1)
								+ r, paint);
						paint.setShader(null);
					} else {
						paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE_DEFAULT);
						canvas.drawBitmap(bmp2.bmp, matrix, paint);
					}
					bmp2.lock = false;
					int fontsize = getHeight() / 24;
					Rect rect = new Rect();
					
					paint.setTextSize(fontsize);
					paint.setAntiAlias(true);
					paint.setColor(Color.WHITE);
					paint.getTextBounds(GenericConsts.POWERED, 0, GenericConsts.POWERED.length(), rect);
					canvas.drawText(GenericConsts.POWERED, (getWidth() - rect.width()) >> 1, height - rect.height(), paint);
				}
				
				if ((showIcons & 1) == 1) { 
					
					MozzoBitmap bmp3 = MozzoBitmapManager.instance
							.getFromResources(GenericConsts.RES_DRAW_FREE_DEVICE);
					
					if (bmp3 != null) {
						
						float scale;
						if(hasAssociatedApps){
								scale = ((float)(getHeight()*18/100)) / bmp3.height;
						} else {
								scale = ((float)(getHeight()*23/100)) / bmp3.height;
						}
						
						
						// Device icons take 18% of the height with apps or 23% without, and sit 12
						// px in from the left and bottom edges.
						int powered = (int) (getHeight() - (bmp3.height * scale));

						powered -= 12;// INSETS
						matrix.reset();
						matrix.setScale(scale, scale);
						matrix.postTranslate(12, powered);
						if (MozzoHardwareAcc.isHardwareAccelerated(this)) {
							BitmapShader bs = new BitmapShader(bmp3.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
							bs.setLocalMatrix(matrix);
							paint.setShader(bs);
							canvas.drawRect(12, powered, 12 + bmp3.width * scale, powered + bmp3.height * scale, paint);
							paint.setShader(null);
						} else {
							paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE_DEFAULT);
							canvas.drawBitmap(bmp3.bmp, matrix, paint);
						}
						bmp3.lock = false;
					}
				}
				if ((showIcons & 2) == 2) { 
					
					MozzoBitmap bmp3 = MozzoBitmapManager.instance
							.getFromResources(GenericConsts.RES_DRAW_MOZZOREADER_DEVICE);
					
					if (bmp3 != null) {
						
						float scale;
						if(hasAssociatedApps){
								scale = ((float)(getHeight()*18/100)) / bmp3.height;
						} else {
								scale = ((float)(getHeight()*23/100)) / bmp3.height;
						}
						
						int powered = (int) (getHeight() - (bmp3.height * scale));
						powered -= 12;// INSETS
						// Only the second icon is offset, and only when the first one is also
						// shown.
						int xPadRightIcon = (int) ((showIcons & 1) == 1 ? 12 + (bmp3.width * scale) : 0f);// in case the first icon is displayed, we shift the second to the right
						matrix.reset();
						matrix.setScale(scale, scale);
						matrix.postTranslate(12 + xPadRightIcon, powered);
						if (MozzoHardwareAcc.isHardwareAccelerated(this)) {
							BitmapShader bs = new BitmapShader(bmp3.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
							bs.setLocalMatrix(matrix);
							paint.setShader(bs);
							canvas.drawRect(xPadRightIcon + 12, powered, xPadRightIcon + 12 + bmp3.width * scale, powered + bmp3.height * scale, paint);
							paint.setShader(null);
						} else {
							paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE_DEFAULT);
							canvas.drawBitmap(bmp3.bmp, matrix, paint);
						}
						bmp3.lock = false;
					}
				}
				

				/******* Version management *******/
				int size = context.getApplicationContext().getResources().getConfiguration().screenLayout  & Configuration.SCREENLAYOUT_SIZE_MASK;
				int fontsize;
				// Large screens use a smaller font fraction for the version text in the
				// bottom-right corner.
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
				canvas.drawText(GenericConsts.READER_VERSION_NAME, getWidth() - rect.width() - 15, getHeight() - rect.height() - 5, paint);

			}

		};
		close = new Button(context) {
			@Override
			public void onDraw(Canvas canvas) {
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

		close.setBackgroundDrawable(new StateListDrawable() {
			@Override
			protected synchronized boolean onStateChange(int[] states) {
				// Redraws the popup on every pressed or focused state change; returning false
				// means the drawable itself reports no visual change.
				SubscriptionWebViewPopup.this.postInvalidate();
				return false;
			}
		});
		close.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				SubscriptionWebViewPopup.this.controller.closeInfoPopup();
			}
		});

		panel.setWillNotDraw(false);
		// ViewGroup skips onDraw by default, and the screen shadow is drawn there.
		setWillNotDraw(false);

		addView(panel);
		addView(close);

		// The list exists only when there are associated applications; hasAssociatedApps guards
		// every use of associatedAppView, which is null otherwise.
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
		if (GenericConsts.SHADOW_OVER_SCREEN_WHEN_DOWNLOAD) {
			Paint p = new Paint();
			p.setColor(GenericConsts.SHADOW_OVER_SCREEN_COLOR);
			p.setStyle(Paint.Style.FILL);
			canvas.drawRect(0, 0, getWidth(), getHeight(), p);
		}
	}

	/**
	 * Only runs when the bounds change, so showIcons stays 0 until the first layout and is only
	 * refreshed here.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			// Sizes derive from the shorter side: on 800x480 w starts at 480, giving a 320x240
			// panel with no apps and no icons, or 384x432 with apps.
			int w = (r - l) > (b - t) ? (b - t) : (r - l), h;

			// Bit 1 marks a free device and bit 2 a reader device; onDraw tests each bit
			// separately.
			showIcons = 0;
			if(controller.contentStore.isFreeDevice)
				showIcons |= 1;
			if(controller.contentStore.isMozzoReaderDevice)
				showIcons |= 2;
			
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
					int heightShift = 0;
					if(showIcons != 0)
						heightShift= h / 10;
					
						 // With apps and icons on 480: h=432, heightShift=43 and
						 // originalHeight=173, so the list moves up and shrinks to leave room for
						 // the icons.
						 int originalHeight = h / 2 - heightShift ;
						 if(!GenericConsts.SHOW_MOZZO_SIGNATURE){
							 int topAssAppView= ((b - t - originalHeight) >> 1) - heightShift -(((h)/24));
							  associatedAppView.measure( MeasureSpec.makeMeasureSpec((w * 8) / 10, MeasureSpec.EXACTLY), MeasureSpec .makeMeasureSpec(h / 5 + originalHeight, MeasureSpec.EXACTLY));
							 associatedAppView.layout((r - l - associatedAppView.getMeasuredWidth()) >> 1, topAssAppView, ( r- l + associatedAppView.getMeasuredWidth() ) >> 1, topAssAppView + associatedAppView.getMeasuredHeight());
						 }else{
						associatedAppView.measure(MeasureSpec.makeMeasureSpec((w * 8) / 10, MeasureSpec.EXACTLY), MeasureSpec .makeMeasureSpec(originalHeight, MeasureSpec.EXACTLY));
						associatedAppView.layout((r - l - associatedAppView.getMeasuredWidth()) >> 1, ((b - t - associatedAppView.getMeasuredHeight()) >> 1) - heightShift-(((h)/24))  , ((r - l + associatedAppView.getMeasuredWidth()) >> 1), ((b - t + associatedAppView.getMeasuredHeight()) >> 1) - heightShift-(((h)/24)));
						 }
				}
			}
			panel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			panel.layout((r - l - panel.getMeasuredWidth()) >> 1, (b - t - panel.getMeasuredHeight()) >> 1, (r - l
					+ panel.getMeasuredWidth() ) >> 1, (b - t + panel.getMeasuredHeight() ) >> 1);
			
			close.measure(MeasureSpec.makeMeasureSpec(w / 10, MeasureSpec.EXACTLY), MeasureSpec
					.makeMeasureSpec(w / 10, MeasureSpec.EXACTLY));
			// The close button is a square of w/10 centred on the panel's top-right corner, so
			// half of it hangs outside the panel.
			close.layout(panel .getRight() - (close.getMeasuredWidth() >> 1), panel.getTop()
					- (close.getMeasuredHeight() >> 1), panel.getRight() + (close.getMeasuredWidth() >> 1), panel .getTop()
					+ (close.getMeasuredHeight() >> 1));
		}
	}

	public void onSingleTap(float x, float y) {
		// A tap outside the panel closes the popup, but it is still forwarded to the list if it
		// falls inside it.
		if (x < panel.getLeft() || x > panel.getRight() || y < panel.getTop() || y > panel.getBottom())
			controller.closeInfoPopup();
		if (hasAssociatedApps) {
			if (associatedAppView.contains(x, y)) {
				associatedAppView.onSingleTap(x, y);
			}
		}
	}

	/**
	 * Swipes and scrolls go to the list only when they start inside it.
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
	 * Touch-up is forwarded without a position check so the list can finish a gesture it started.
	 */
	public void onTouchUp() {
		if (hasAssociatedApps) {
			associatedAppView.onTouchUp();
		}
	}
}
