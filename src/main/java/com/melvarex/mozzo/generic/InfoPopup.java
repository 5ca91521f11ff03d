/*
 * Builds an info popup: a centered, hand-drawn panel (shadowed rounded gradient body, a credit
 * logo, an optional "powered by" logo with caption, device icons and a version string) plus a
 * square close button on the panel's top-right corner. When the content store lists associated
 * applications, an AssociatedAppList is also placed over the panel. The constructor decides
 * whether that list exists, and onLayout derives showIcons and every size from the popup's shorter
 * side; the panel's drawing reads both values. Taps, swipes, scrolls and touch-ups are forwarded
 * to the list when it exists, and tapping outside the panel or pressing close calls
 * controller.closeInfoPopup.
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
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

public class InfoPopup extends ViewGroup {
	private LibraryController controller = null;

	private View panel = null;
	private Button close = null;
	private Context context = null;
	/**
	 * Set once in the constructor; when true, associatedAppView is non-null, which the touch
	 * handlers rely on before dereferencing it.
	 */
	private boolean hasAssociatedApps;
	private AssociatedAppList associatedAppView = null;
	/**
	 * Bit mask filled in onLayout: bit 1 shows the free-device icon and bit 2 the reader-device
	 * icon; it stays 0 until the first layout with changed bounds.
	 */
	private int showIcons = 0;
	/**
	 * Shared by every drawing step of the panel, so each step that sets a shader or mask filter
	 * sets it back to null before the next shape is drawn.
	 */
	private Paint paint = new Paint();
	private Matrix matrix = new Matrix();

	public InfoPopup(Context context, LibraryController controller) {
		super(context);

		this.controller = controller;
		this.context = context;

		panel = new View(context) {

			@Override
			public void onDraw(Canvas canvas) {
				int w = this.getWidth(), h = this.getHeight();

				paint.setColor(Color.BLACK);
				paint.setStyle(Paint.Style.FILL);

				// Shadow: a blurred black round rect from y=8 to h-8 behind the body (y=0 to h-8),
				// so the blur shows a few pixels below the body's bottom edge.
				paint.setMaskFilter(new BlurMaskFilter(4,
						BlurMaskFilter.Blur.NORMAL));
				canvas.drawRoundRect(new RectF(4, 8, w - 4, h - 8), 16, 16,
						paint);
				paint.setMaskFilter(null);

				LinearGradient gradient = new LinearGradient(0, 0, 0, h - 8,
						GenericConsts.DOWNLOAD_PANEL_COLOR_1,
						GenericConsts.DOWNLOAD_PANEL_COLOR_2,
						Shader.TileMode.REPEAT);
				paint.setAntiAlias(true);
				paint.setShader(gradient);
				canvas.drawRoundRect(new RectF(4, 0, w - 4, h - 8), 16, 16,
						paint);
				paint.setShader(null);

				// header credit image
				MozzoBitmap logo = MozzoBitmapManager.instance
						.getFromResources(GenericConsts.RES_DRAW_LOGO_CREDIT);

				if (logo != null) {
					int hLogo, wLogo, hCenter;
					// With an app list the logo is 1/6 of the panel height, centered at 1/9, above
					// the list; otherwise 1/3 centered at 1/4. Example: h=600, no list, 400x100
					// logo gives hLogo=200, hCenter=150, wLogo=800.
					if (hasAssociatedApps == true) {
						hLogo = this.getHeight() / 6;
						hCenter = this.getHeight() / 9;
					} else {
						hLogo = this.getHeight() / 3;
						hCenter = this.getHeight() / 4;
					}

					wLogo = (hLogo * logo.width) / logo.height;

					// Continuing the example with a 700 px wide panel: 800 > 700, so wLogo=525 and
					// hLogo=525*100/400=131, keeping the aspect ratio.
					if (wLogo > this.getWidth()) {
						wLogo = this.getWidth() * 3 / 4;
						hLogo = (wLogo * logo.height) / logo.width;
					}

					// Icons take space at the bottom: with a list the logo drops to 1/10 of
					// height, centered one logo-height from the top; without, both height and
					// center shrink by 5% of panel height. Width is recomputed from the new
					// height.
					if (showIcons != 0) {
						if (hasAssociatedApps == true) {
							hLogo = this.getHeight() / 10;
							hCenter = hLogo;
							wLogo = (hLogo * logo.width) / logo.height;
						} else {
							hLogo -= this.getHeight() * 5 / 100;
							hCenter -= this.getHeight() * 5 / 100;
							wLogo = (hLogo * logo.width) / logo.height;
						}
					}

					// Without the signature logo, the credit logo is centered vertically in the
					// panel.
					if (GenericConsts.SHOW_MOZZO_SIGNATURE == false) {
						hCenter = this.getHeight() >> 1;
					}

					// Scale to the target box first, then translate so the box is centered
					// horizontally with its middle at hCenter.
					matrix.reset();
					matrix.setScale(wLogo / (float) logo.width, hLogo
							/ (float) logo.height);
					matrix.postTranslate(
							(this.getWidth() - wLogo) >> 1, hCenter
									- (hLogo >> 1));

					// Both branches use the same matrix: the accelerated path fills the
					// destination rect through a clamped BitmapShader, the other draws the bitmap
					// with the matrix directly.
					if (MozzoHardwareAcc.isHardwareAccelerated(this)) {
						BitmapShader shader = new BitmapShader(logo.bmp,
								Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
						shader.setLocalMatrix(matrix);
						paint.setShader(shader);
						canvas.drawRect(
								(this.getWidth() - wLogo) >> 1,
								hCenter - (hLogo >> 1),
								((this.getWidth() - wLogo) >> 1) + wLogo,
								hCenter - (hLogo >> 1) + hLogo, paint);
						paint.setShader(null);
					} else {
						paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE_DEFAULT);
						canvas.drawBitmap(logo.bmp, matrix, paint);
					}
					// Clears the manager's lock flag once this frame has drawn the bitmap.
					logo.lock = false;
				}

				// powered by Mozzo image
				MozzoBitmap logoMozzo = null;
				if (GenericConsts.SHOW_MOZZO_SIGNATURE == true) {
					logoMozzo = MozzoBitmapManager.instance
							.getFromResources(GenericConsts.RES_DRAW_LOGO_MOZZO);
				}
				if (logoMozzo != null) {
					int hLogo, wLogo, hCenter;
					// Same sizing rules as the credit logo but placed lower: centered at 8/9 of
					// height with a list, 3/4 without.
					if (hasAssociatedApps == true) {
						hLogo = this.getHeight() / 6;
						hCenter = this.getHeight() * 8 / 9;
					} else {
						hLogo = this.getHeight() / 3;
						hCenter = this.getHeight() * 3 / 4;
					}

					wLogo = (hLogo * logoMozzo.width) / logoMozzo.height;

					if (wLogo > this.getWidth()) {
						wLogo = this.getWidth() * 3 / 4;
						hLogo = (wLogo * logoMozzo.height) / logoMozzo.width;
					}

					// With icons and a list it moves to 70% of height; without a list it shrinks
					// by 5% and rises by 15% of height.
					if (showIcons != 0) {
						if (hasAssociatedApps == true) {
							hLogo = this.getHeight() / 10;
							hCenter = this.getHeight() * 70 / 100;
							wLogo = (hLogo * logoMozzo.width) / logoMozzo.height;
						} else {
							hLogo -= this.getHeight() * 5 / 100;
							hCenter -= this.getHeight() * 15 / 100;
							wLogo = (hLogo * logoMozzo.width) / logoMozzo.height;
						}
					}

					matrix.reset();
					matrix.setScale(wLogo / (float) logoMozzo.width, hLogo
							/ (float) logoMozzo.height);
					matrix.postTranslate(
							(this.getWidth() - wLogo) >> 1, hCenter
									- (hLogo >> 1));

					// Kept so the caption below can sit just above this logo's top edge.
					int top = hCenter - (hLogo >> 1);

					if (MozzoHardwareAcc.isHardwareAccelerated(this)) {
						BitmapShader shader = new BitmapShader(logoMozzo.bmp,
								Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
						shader.setLocalMatrix(matrix);
						paint.setShader(shader);
						canvas.drawRect(
								(this.getWidth() - wLogo) >> 1,
								hCenter - (hLogo >> 1),
								((this.getWidth() - wLogo) >> 1) + wLogo,
								hCenter - (hLogo >> 1) + hLogo, paint);
						paint.setShader(null);
					} else {
						paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE_DEFAULT);
						canvas.drawBitmap(logoMozzo.bmp, matrix, paint);
					}
					logoMozzo.lock = false;

					// Powered by
					int hText = this.getHeight() / 24;

					Rect bounds = new Rect();
					paint.setTextSize(hText);
					paint.setAntiAlias(true);
					paint.setColor(Color.WHITE);
					paint.getTextBounds(GenericConsts.POWERED, 0,
							GenericConsts.POWERED.length(), bounds);
					// Shift binds looser than minus, so x is (width - textWidth) >> 1, centering
					// the caption; its baseline is one text height above the logo.
					canvas.drawText(GenericConsts.POWERED, (this.getWidth()
							- bounds.width() >> 1),
							top - bounds.height(), paint);

				}

				// devices icon
				if ((showIcons & 1) == 1) {
					MozzoBitmap freeDeviceLogo = MozzoBitmapManager.instance
							.getFromResources(GenericConsts.RES_DRAW_FREE_DEVICE);
					if (freeDeviceLogo != null) {

						// The icon is scaled to a fixed share of panel height, computed in
						// integers first: h=500 and a 100 px icon give 90/100=0.9 with a list,
						// 115/100=1.15 without.
						float scale;
						if (hasAssociatedApps == true) {
							scale = (this.getHeight() * 18 / 100)
									/ (float) freeDeviceLogo.height;
						} else {
							scale = (this.getHeight() * 23 / 100)
									/ (float) freeDeviceLogo.height;
						}

						// Bottom-left placement with a 12 px margin from the left and bottom
						// edges.
						int topLogo = (int) (this.getHeight() - freeDeviceLogo.height
								* scale)
								- 12;

						matrix.reset();
						matrix.setScale(scale, scale);
						matrix.postTranslate(12, topLogo);
						// This choice rests on the SDK level, not on the hardware-acceleration
						// check used for the logos.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							BitmapShader shader = new BitmapShader(
									freeDeviceLogo.bmp, Shader.TileMode.CLAMP,
									Shader.TileMode.CLAMP);
							shader.setLocalMatrix(matrix);
							paint.setShader(shader);
							canvas.drawRect(12, topLogo, 12
									+ freeDeviceLogo.width * scale, topLogo
									+ freeDeviceLogo.height * scale, paint);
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
						if (hasAssociatedApps == true) {
							scale = (this.getHeight() * 18 / 100)
									/ (float) mozzoReaderDeviceLogo.height;
						} else {
							scale = (this.getHeight() * 23 / 100)
									/ (float) mozzoReaderDeviceLogo.height;
						}

						int topLogo = (int) (this.getHeight() - mozzoReaderDeviceLogo.height
								* scale)
								- 12;
						// When the free-device icon is also shown, this icon moves right by its
						// own scaled width plus a 12 px gap; that width is taken from this icon,
						// not the first one.
						int leftShift = (int) (((showIcons & 1) == 1) ? 12 + mozzoReaderDeviceLogo.width
								* scale
								: 0);

						matrix.reset();
						matrix.setScale(scale, scale);
						matrix.postTranslate(leftShift + 12, topLogo);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							BitmapShader shader = new BitmapShader(
									mozzoReaderDeviceLogo.bmp, Shader.TileMode.CLAMP,
									Shader.TileMode.CLAMP);
							shader.setLocalMatrix(matrix);
							paint.setShader(shader);
							canvas.drawRect(leftShift + 12, topLogo,
									leftShift + 12
											+ mozzoReaderDeviceLogo.width
											* scale, topLogo
											+ mozzoReaderDeviceLogo.height
											* scale, paint);
							paint.setShader(null);
						} else {
							paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE_DEFAULT);
							canvas.drawBitmap(mozzoReaderDeviceLogo.bmp, matrix, paint);
						}

						mozzoReaderDeviceLogo.lock = false;

					}

				}

				// app version
				int hText = 0;
				// Large or extra-large screens get smaller version text (1/36 of height instead of
				// 1/24); it is drawn bottom-right, 15 px from the right edge and with its baseline
				// bounds.height()+5 above the bottom.
				if (((context.getApplicationContext().getResources()
						.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)) {
					hText = this.getHeight() / 36;
				} else
					hText = this.getHeight() / 24;

				Rect bounds = new Rect();
				paint.setTextSize(hText);
				paint.setAntiAlias(true);
				paint.setColor(Color.WHITE);
				paint.getTextBounds(GenericConsts.READER_VERSION_NAME, 0,
						GenericConsts.READER_VERSION_NAME.length(), bounds);
				canvas.drawText(GenericConsts.READER_VERSION_NAME,
						this.getWidth() - bounds.width()
								- 15,
						this.getHeight() - bounds.height() - 5, paint);
			}
		};

		close = new Button(context) {
			@Override
			public void onDraw(Canvas canvas) {
				// Stretches the close bitmap over the button's whole width and height, in place of
				// a normal button look.
				MozzoBitmap ibmp = MozzoBitmapManager.instance
						.getFromResources(MozzoConsts.RES_DRAW_CLOSE);
				if (ibmp != null) {
					Matrix m = new Matrix();
					m.setScale(this.getWidth() / (float) ibmp.width,
							this.getHeight() / (float) ibmp.height);
					if (MozzoHardwareAcc.isHardwareAccelerated(this)) {
						BitmapShader shader = new BitmapShader(ibmp.bmp,
								Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
						Paint paint = new Paint();
						shader.setLocalMatrix(m);
						paint.setShader(shader);
						canvas.drawRect(0, 0, this.getWidth(),
								this.getHeight(), paint);
					} else {
						Paint paint = new Paint();
						paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE);
						canvas.drawBitmap(ibmp.bmp, m, paint);
					}
					ibmp.lock = false;
				}

			}
		};

		// Close button
		StateListDrawable drawable = new StateListDrawable() {
			// Any state change of the close button, such as press or release, posts a redraw of
			// the whole popup; returning false reports that the drawable's own look did not
			// change.
			@Override
			protected synchronized boolean onStateChange(int[] states) {
				InfoPopup.this.postInvalidate();
				return false;
			}
		};

		close.setBackgroundDrawable(drawable);

		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InfoPopup.this.controller.closeInfoPopup();
			}
		});

		// A ViewGroup skips onDraw by default, so the flag is cleared for the popup; it is also
		// cleared for the panel.
		panel.setWillNotDraw(false);
		this.setWillNotDraw(false);
		// Child order sets drawing order: the close button and then the app list are painted over
		// the panel.
		addView(panel);
		addView(close);

		// The list is only created for a non-null store whose associated applications exist and
		// have at least one entry.
		if (controller.contentStore != null && controller.contentStore.associatedApplications != null && controller.contentStore.associatedApplications.length() > 0) {
			hasAssociatedApps = true;
			associatedAppView = new AssociatedAppList(context, controller);
			addView(associatedAppView);
		} else {
			hasAssociatedApps = false;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			// Sizing only runs when bounds change; w starts as the shorter side. Example: 1000x600
			// gives w=600.
			int w = (r - l) > (b - t) ? b - t : r - l, h;

			showIcons = 0;
			if (controller.contentStore != null
					&& controller.contentStore.isFreeDevice == true) {
				showIcons |= 1;
			}
			if (controller.contentStore != null
					&& controller.contentStore.isMozzoReaderDevice == true) {
				showIcons |= 2;
			}

			// No list: 600 gives a 400x300 panel without icons, or 525x393 with icons, both 4:3.
			if (hasAssociatedApps == false) {
				if (showIcons == 0) {
					w = (2 * w) / 3;
					h = (w * 3) / 4;
				} else {
					w = (7 * w) / 8;
					h = (w * 3) / 4;
				}
			} else {
				// With a list the panel is taller than wide: 600 gives h=540, w=480.
				h = (w * 9) / 10;
				w = (w * 8) / 10;
				if (associatedAppView != null) {
					int heightShift = 0;
					if (showIcons != 0) {
						heightShift = h / 10;
					}
					// With icons, heightShift=54 for h=540, so the list gets 540/2-54=216 px and
					// is raised by 54 to leave room for the icons.
					int originalHeight = (h / 2 - heightShift);
					// Without the signature logo the list is h/5 taller and its top comes from the
					// unextended height; either way it is raised by heightShift + h/24 and spans
					// 8/10 of the panel width.
					if (GenericConsts.SHOW_MOZZO_SIGNATURE == false) {
						int topAssAppView = ((b - t - originalHeight) / 2)
								- heightShift - h / 24;

						associatedAppView.measure(MeasureSpec.makeMeasureSpec(
								(w * 8) / 10, MeasureSpec.EXACTLY),
								MeasureSpec
										.makeMeasureSpec(h / 5
												+ originalHeight,
												MeasureSpec.EXACTLY));
						associatedAppView
								.layout((r - l - associatedAppView
										.getMeasuredWidth()) / 2, topAssAppView,
										(r - l + associatedAppView
												.getMeasuredWidth()) / 2,
										topAssAppView
												+ associatedAppView
														.getMeasuredHeight());
					} else {
						associatedAppView.measure(MeasureSpec.makeMeasureSpec(
								(w * 8) / 10, MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec(originalHeight,
										MeasureSpec.EXACTLY));
						associatedAppView
								.layout((r - l - associatedAppView
										.getMeasuredWidth()) / 2,
										((b - t - associatedAppView
												.getMeasuredHeight()) / 2)
												- heightShift - h / 24,
										(r - l + associatedAppView
												.getMeasuredWidth()) / 2,
										((b - t + associatedAppView
												.getMeasuredHeight()) / 2)
												- heightShift - h / 24);
					}
				}
			}

			// The panel is laid out after its size is final, centered in the popup.
			panel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			panel.layout((r - l - panel.getMeasuredWidth()) / 2,
					(b - t - panel.getMeasuredHeight()) / 2,
					(r - l + panel.getMeasuredWidth()) / 2,
					(b - t + panel.getMeasuredHeight()) / 2);

			// Square button of w/10 centered on the panel's top-right corner, so half of it sits
			// outside the panel; w=480 gives 48 px, spanning panel edge ±24.
			close.measure(MeasureSpec.makeMeasureSpec(w / 10,
					MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(w / 10, MeasureSpec.EXACTLY));
			close.layout(
					panel.getRight() - (close.getMeasuredWidth() / 2),
					panel.getTop() - (close.getMeasuredHeight() / 2), panel
							.getRight()
							+ (close.getMeasuredWidth() / 2), panel.getTop()
							+ (close.getMeasuredHeight() / 2));
		}
	}

	/**
	 * Points exactly on the panel's edges count as inside; a tap outside still reaches the list
	 * check below after closing is requested.
	 */
	public void onSingleTap(float sx, float sy) {
		// close popup when tapping outside the panel
		if (sx < panel.getLeft() || sx > panel.getRight()
				|| sy < panel.getTop() || sy > panel.getBottom()) {
			controller.closeInfoPopup();
		}

		if (hasAssociatedApps == true) {
			if (associatedAppView.contains(sx, sy)) {
				associatedAppView.onSingleTap(sx, sy);
			}
		}
	}

	/**
	 * Swipes are routed by where they started, not where they ended.
	 */
	public void onSwipe(int direction, float startX, float startY,
			float velocityX, float velocityY) {
		if (hasAssociatedApps == true) {
			if (associatedAppView.contains(startX, startY)) {
				associatedAppView.onSwipe(direction, startX, startY, velocityX, velocityY);
			}
		}
	}

	/**
	 * Scrolls are routed by the current point, so a scroll leaving the list stops being forwarded.
	 */
	public void onScroll(float dx, float dy, float x, float y) {
		if (hasAssociatedApps == true) {
			if (associatedAppView.contains(x, y)) {
				associatedAppView.onScroll(dx, dy, x, y);
			}
		}
	}

	/**
	 * Forwarded whenever the list exists, with no position check, since no coordinates are passed.
	 */
	public void onTouchUp() {
		if (hasAssociatedApps == true) {
			associatedAppView.onTouchUp();
		}
	}
}
