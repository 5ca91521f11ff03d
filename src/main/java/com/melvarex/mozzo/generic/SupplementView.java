/*
 * Draws a centred, vertically scrolling panel over a dimmed screen that lists the supplements
 * stored for one issue, each row with a cover, an action button, a number label, a summary and,
 * while downloading, a progress bar. onLayout sizes the panel, onDraw centres it and calls
 * drawContents, which paints the rows offset by shift and rebuilds the cover and button hit
 * rectangles that onSingleTap tests. onScroll, onSwipe and onTouchUp move shift; clipShift allows
 * half a row of overscroll, and animations driven through valueInterpolated snap it back. Taps ask
 * the controller to read, download or buy.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.RemoteException;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SupplementView extends ViewGroup implements SimpleInterpolatorListener, Animation.AnimationListener {

	private LibraryController controller = null;
	private ArrayList<MozzoIssue> issues = null;

	private int scrollWidth = 0;
	private int scrollHeight = 0;
	private int panelX = 0;
	private int panelY = 0;
	/**
	 * Vertical offset in pixels of the first row from the panel top; positive values push the rows
	 * down past the top edge.
	 */
	private int shift = 0;
	/**
	 * Set in drawContents to half of scrollWidth, so it stays 0 until the first draw and clipShift
	 * does nothing before then.
	 */
	private int entryHeight = 0;
	
	/**
	 * Rebuilt on every draw and keyed by issue; they hold only rows visible in the last draw and
	 * are null before the first draw.
	 */
	private HashMap<MozzoIssue, RectF> rects, btnRects;

	public SupplementView(Context context, LibraryController controller, MozzoIssue issue) {
		super(context);
		issues = controller.contentStore.supplements.get(issue.contentId);
		this.controller = controller;
		// A ViewGroup skips onDraw by default, so this is needed for the panel to be painted at
		// all.
		setWillNotDraw(false);
	}
	
	public void onDraw(Canvas canvas) {
		
		// Centres the panel in the view, e.g. a width of 800 with scrollWidth 320 gives panelX
		// 240.
		panelX = (getWidth() - scrollWidth) >> 1;
		panelY = (getHeight() - scrollHeight) >> 1;
		
		// Display Panel Shadow
		Paint shadowPaint = new Paint();
		shadowPaint.setColor(GenericConsts.SHADOW_OVER_SCREEN_COLOR);
		shadowPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(0, 0, getWidth(), getHeight(), shadowPaint);
		
		Paint backPaint = new Paint();
		backPaint.setStyle(Paint.Style.FILL);
		backPaint.setColor(GenericConsts.DOWNLOAD_PANEL_COLOR_1);
		canvas.drawRoundRect(new RectF(panelX, panelY, panelX + scrollWidth, panelY + scrollHeight), 16, 16, backPaint);

		// Clipping keeps partly scrolled rows inside the panel; restoring afterwards lets the
		// borders below be drawn without the clip.
		int nSaveCount = canvas.save();
		canvas.clipRect(panelX, panelY, panelX + scrollWidth, panelY + scrollHeight);

		drawContents(canvas);

		canvas.restoreToCount(nSaveCount);
		
		// Borders
		Paint borderPaint = new Paint();
		// The blurred stroke gives a soft shadow, and the sharp anti-aliased stroke drawn after it
		// sits on top.
		BlurMaskFilter blurFilter = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
		borderPaint.setMaskFilter(blurFilter);
		borderPaint.setColor(Color.BLACK);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(8);
		canvas.drawRoundRect(new RectF(panelX, panelY, panelX + scrollWidth, panelY + scrollHeight), 16, 16, borderPaint);
		
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(Color.BLACK);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(8);
		canvas.drawRoundRect(new RectF(panelX, panelY, panelX + scrollWidth, panelY + scrollHeight), 16, 16, borderPaint);
	}
	
	private void drawContents(Canvas canvas) {
		
		// Rows are half as tall as the panel is wide, e.g. scrollWidth 320 gives entryHeight 160
		// and entryHeightDiv8 20.
		entryHeight = scrollWidth >> 1;
		RectF dst;
		rects = new HashMap<MozzoIssue, RectF>();
		btnRects = new HashMap<MozzoIssue, RectF>();
		
		int currentY = shift, couvWidth, couvHeight;
		MozzoIssue current;
		Iterator<MozzoIssue> i = issues.iterator();
		int entryHeightDiv8 = entryHeight >> 3;
		
		while (i.hasNext()) {
			current = i.next();

			// Only rows overlapping the panel vertically are drawn and registered for taps, e.g.
			// with entryHeight 160 a row at currentY -170 is skipped.
			if (entryHeight + currentY > 0 && currentY < scrollHeight) {
				int realY = panelY + currentY;
				
				Paint back = new Paint();
				LinearGradient gradient = new LinearGradient(0, realY, 0, realY + entryHeight, GenericConsts.DOWNLOAD_PANEL_COLOR_1, GenericConsts.DOWNLOAD_PANEL_COLOR_2, Shader.TileMode.REPEAT);
				back.setShader(gradient);
				dst = new RectF(panelX, realY, panelX + scrollWidth, realY + entryHeight);
				canvas.drawRect(dst, back);
				
				MozzoBitmap bmp;
				// The cover is three quarters of the row height, starting one eighth down, e.g.
				// 120 pixels from 20 to 140 in a 160 row.
				couvHeight = (entryHeight * 3) >> 2;
				try {
					bmp = MozzoBitmapManager.instance.getFromHD(current.contentId + ".png");
				}catch (FileNotFoundException e) {
					Log.e("MOZZO", "FileNotFoundException caught while getting supplement cover bitmap", e);
					bmp = null;
				}
				
				int entryHeightDiv8RealY = entryHeightDiv8 + realY;
				if (bmp != null) {
					// Keeps the bitmap's aspect ratio: a 200x300 image at height 120 gets width
					// 80.
					couvWidth = (bmp.width * couvHeight / bmp.height);
		
					dst = new RectF(panelX + 16, entryHeightDiv8RealY, panelX + 16 + couvWidth, entryHeightDiv8RealY + couvHeight);
					rects.put(current, dst);
					
					Paint piPaint = new Paint();
					Matrix matrix = new Matrix();
					// The same matrix maps the bitmap into dst whether it is drawn through a
					// shader or directly.
					matrix.setScale(dst.width() / bmp.width, dst.height() / bmp.height);
					matrix.postTranslate(dst.left, dst.top);
					
					if (MozzoHardwareAcc.isHardwareAccelerated(this)) {
						BitmapShader shader = new BitmapShader(bmp.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
						shader.setLocalMatrix(matrix);
						piPaint.setShader(shader);
						canvas.drawRect(dst, piPaint);				
					}else {
						canvas.drawBitmap(bmp.bmp, matrix, piPaint);
					}
					bmp.lock = false;
				} else {
					// Without a cover file, a grey placeholder whose width is derived from the
					// page width-to-height ratio is drawn instead.
					couvWidth = (int)(couvHeight * GenericConsts.PAGE_W_OVER_H);
					
					back = new Paint();
					dst = new RectF(panelX + 16, entryHeightDiv8RealY, panelX + 16 + couvWidth, entryHeightDiv8RealY + couvHeight);
					back.setColor(0xff666666);
					back.setStyle(Paint.Style.FILL);
					canvas.drawRect(dst, back);
				}
				
				// Centre and half-width of the area right of the cover with 16 px margins, e.g.
				// panelX 240, scrollWidth 320, couvWidth 80 gives rightMiddle 456, btnWSize 104
				// and btnHSize 26.
				int rightMiddle = (panelX + ((scrollWidth + couvWidth + 32) >> 1));
				int btnWSize = (scrollWidth - couvWidth - 32) >> 1;
				int btnHSize = entryHeight / 6;
				
				// Display Read Button
				RectF buttonRect = new RectF(rightMiddle - (btnWSize >> 1), entryHeight + realY - (btnHSize << 1), (btnWSize >> 1) + rightMiddle, entryHeight + realY - btnHSize);
				LinearGradient buttGrad = new LinearGradient(0, entryHeight + realY - (btnHSize << 1), 0, entryHeight + realY - btnHSize,
						GenericConsts.DOWNLOAD_BUTTON_COLOR1, GenericConsts.DOWNLOAD_BUTTON_COLOR2, Shader.TileMode.REPEAT);

				Paint pRead = new Paint();
				pRead.setAntiAlias(true);
				pRead.setShader(buttGrad);
				canvas.drawRoundRect(buttonRect, 8, 8, pRead);
				
				btnRects.put(current, buttonRect);
				
				Paint contentsPaint = new Paint();
					
				String label;
				// Labels wider than 90% of the button are squeezed with setTextScaleX and
				// remeasured so the centring uses the squeezed width.
				int width = (btnWSize * 9) / 10;
				
				contentsPaint.setColor(Color.WHITE);
				contentsPaint.setAntiAlias(true);
				contentsPaint.setTextSize(btnHSize >> 1);
				// An up-to-date copy on disk takes precedence over a running download when
				// choosing the label.
				if (current.isOnHDAndUpToDate(getContext())) {
					label = GenericConsts.READ_TEXT;
				} else if (current.downloading) {
					label = GenericConsts.DOWNLOADING_TEXT;
				} else {
					label = GenericConsts.DOWNLOAD_TEXT;
				}
				
				float textWidth = contentsPaint.measureText(label);
				if (textWidth > width) {
					contentsPaint.setTextScaleX(width / textWidth);
					textWidth = contentsPaint.measureText(label);
				}
				int divWidth = (btnWSize - (int)textWidth) >> 1;

				// The baseline sits two thirds of the button height below its top.
				canvas.drawText(label, buttonRect.left + divWidth, buttonRect.top + (btnHSize << 1) / 3f, contentsPaint);
				
				
				// Supplement number
				contentsPaint = new Paint();
				contentsPaint.setColor(Color.WHITE);
				
				contentsPaint.setTextSize(entryHeight >> 3);
				contentsPaint.setAntiAlias(true);
				
				textWidth = contentsPaint.measureText(GenericConsts.SUPPL_NUM);
				// 48 px are kept for margins in the area right of the cover.
				if (textWidth > scrollWidth - couvWidth - 48) {
					contentsPaint.setTextScaleX((scrollWidth - couvWidth - 48) / textWidth);
					textWidth = contentsPaint.measureText(GenericConsts.SUPPL_NUM);
				}

				// The number is centred on rightMiddle with its baseline a quarter of the way down
				// the row; the summary below uses half.
				canvas.drawText(GenericConsts.SUPPL_NUM, rightMiddle - (0.5f * textWidth), (entryHeight >> 2) + realY, contentsPaint);

				
				// Summary
				contentsPaint = new Paint();
				contentsPaint.setColor(Color.WHITE);

				contentsPaint.setTextSize(entryHeight >> 3);
				contentsPaint.setAntiAlias(true);
				
				String text = null;
				// The description is preferred and the name is the fallback; underscores in either
				// are shown as hyphens.
				if (current.description != null && current.description.length() > 0) {
					text = current.description.replaceAll("_", "-");
				} else {
					text = current.name.replaceAll("_", "-");
				}
				
				// A text too wide for the area beside the cover is squeezed, then centred on its
				// squeezed width.
				textWidth = contentsPaint.measureText(text);
				if (textWidth > scrollWidth - couvWidth - 48) {
					contentsPaint.setTextScaleX((scrollWidth - couvWidth - 48) / textWidth);
					textWidth = contentsPaint.measureText(text);
				}

				canvas.drawText(text, rightMiddle - (0.5f * textWidth), (entryHeight >> 1) + realY, contentsPaint);
				
					Paint linePaint = new Paint();
					linePaint.setColor(Color.WHITE);
					// Two one-pixel lines, white then yellow, separate this row from the next.
					canvas.drawLine(panelX, entryHeight + realY - 1, panelX + scrollWidth, entryHeight + realY - 1, linePaint);
					linePaint.setColor(Color.YELLOW);
					canvas.drawLine(panelX, entryHeight + realY, panelX + scrollWidth, entryHeight + realY, linePaint);
				
				if (current.downloading) {
					try {
						// Each draw of a downloading row queries the remote service for progress;
						// after a RemoteException the previous values are kept and drawing
						// continues.
						current.nbPages = controller.remoteService.getNbPages(current.contentId);
						current.totalFileLength = controller.remoteService.getFileLength(current.contentId, null);
						current.currentTotalLength = controller.remoteService.getCurrentLength(current.contentId, null);
					}catch(RemoteException e) {
						Log.e("MOZZO", "RemoteException caught when asking download service for status on issue " +
								"(when drawing contents in store component)", e);
					}
					if (GenericConsts.DRAW_DOWNLOAD_ON_COVER) {
						float percent = current.getDownloadedPercent();
						Paint downloadPaint = new Paint();
						downloadPaint.setAntiAlias(true);
						downloadPaint.setColor(GenericConsts.DOWNLOAD_BACK_COLOR);
						downloadPaint.setStyle(Paint.Style.FILL);
						// dst is the cover rectangle here, so the bar is an inset strip across the
						// bottom of the cover.
						canvas.drawRoundRect(new RectF(dst.left + 8, dst.bottom - 16, dst.right - 8, dst.bottom - 8), 4f, 4f, downloadPaint);
						if (percent > 0) {
							downloadPaint.setColor(GenericConsts.DOWNLOAD_MAIN_COLOR);
							// percent is multiplied into the track width, so 0.5 fills half of it.
							canvas.drawRoundRect(new RectF(dst.left + 8, dst.bottom - 16, dst.left + 8 + (dst.right - dst.left - 16)*percent, dst.bottom - 8), 4f, 4f, downloadPaint);
							downloadPaint.setColor(GenericConsts.DOWNLOAD_SECOND_COLOR);
							canvas.drawRoundRect(new RectF(dst.left + 10, dst.bottom - 14, dst.left + 10 + (dst.right - dst.left - 20)*percent, dst.bottom - 12), 4f, 4f, downloadPaint);
						}
						downloadPaint.setColor(GenericConsts.DOWNLOAD_BORDER_COLOR);
						downloadPaint.setStyle(Paint.Style.STROKE);
						canvas.drawRoundRect(new RectF(dst.left + 8, dst.bottom - 16, dst.right - 8, dst.bottom - 8), 4f, 4f, downloadPaint);				
					}
				}
			}
			// Advances for every issue, drawn or not, so row positions stay tied to list order.
			currentY += entryHeight;
		}
	}

	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed || scrollWidth <= 0) {
			// The panel is two thirds of the smaller view dimension wide and 60% of the height
			// tall, e.g. 800x480 gives 320x288.
			scrollWidth =  (r - l > b - t? b - t: r - l);
			scrollHeight = b - t;
			scrollWidth = (scrollWidth * 2) / 3;
			scrollHeight = (scrollHeight * 6) / 10;
			
			clipShift();
		}
	}


	
	/**
	 * 0 when idle, 1 while a snap-back sets shift directly, 2 while a fling adds a decaying
	 * velocity to shift.
	 */
	private int animationType;
	public void onSwipe(int direction, float x, float y, float velocityX, float velocityY) {
		// Fling: the velocity decays from velocityY to 0, lasting 0.75 ms per unit of velocityY.
		SimpleInterpolator anim = new SimpleInterpolator(this, velocityY, 0);
		anim.setDuration((long)Math.abs(velocityY * 0.75f));
		anim.setAnimationListener(this);
		// Marks the running animation as a fling for valueInterpolated and onAnimationEnd.
		animationType = 2;
		startAnimation(anim);
		
	}

	private void clipShift() {
		// Bounds shift to the range from -maxShift to half a row; e.g. 5 rows of 160 in a 288
		// panel give maxShift 800-288+80 = 592, and with fewer rows than fill the panel only half
		// a row upward.
		if (entryHeight != 0) {
			if (shift > entryHeight >> 1) {
				shift = entryHeight >> 1;			
			}else {
				int maxShift = (issues.size() * entryHeight - scrollHeight) + (entryHeight >> 1);
				if ((issues.size()) * entryHeight < scrollHeight) {
					maxShift = entryHeight >> 1;
				}
				if (shift < -maxShift) {
					shift = -maxShift;
				}
			}
		}
	}
	
	public void onScroll(float dx, float dy, float x, float y) {
		shift -= dy;
		clipShift();
		postInvalidate();
	}

	public void onSingleTap(float x, float y) {
		
		// A tap outside the panel closes it, and the hit tests below still run.
		if (x < panelX || x > panelX + scrollWidth ||
			y < panelY || y > panelY + scrollHeight) {
			controller.closeSupplement();
		}
		
		// Cover rectangles are tested before buttons, and the first hit acts and returns: read if
		// up to date, download if already downloading, otherwise download only when buyIssue
		// returns false.
		if (rects != null) {
		Set<Map.Entry<MozzoIssue, RectF>> set = rects.entrySet();
		Iterator<Map.Entry<MozzoIssue, RectF>> i = set.iterator();
		while(i.hasNext()) {
			Map.Entry<MozzoIssue, RectF> current = i.next();
			RectF rect = current.getValue();
			if (x > rect.left && x < rect.right && y > rect.top && y < rect.bottom) {
				MozzoIssue issue = current.getKey();
				if (issue.isOnHDAndUpToDate(getContext())) {
					controller.readIssue(issue);
				}else {
					if (issue.downloading) {
						controller.downloadIssue(issue);
					}else {
						if (!controller.buyIssue(issue)) {
							controller.downloadIssue(issue);
						}
					}
				}
				return;
			}
		}
		}
		// Buttons use the same action choice as covers.
		if (btnRects != null) {
		Set<Map.Entry<MozzoIssue, RectF>> set = btnRects.entrySet();
		Iterator<Map.Entry<MozzoIssue, RectF>> i = set.iterator();
		while(i.hasNext()) {
			Map.Entry<MozzoIssue, RectF> current = i.next();
			RectF rect = current.getValue();
			if (x > rect.left && x < rect.right && y > rect.top && y < rect.bottom) {
				MozzoIssue issue = current.getKey();
				if (issue.isOnHDAndUpToDate(getContext())) {
					controller.readIssue(issue);
				}else {
					if (issue.downloading) {
						controller.downloadIssue(issue);
					}else {
						if (!controller.buyIssue(issue)) {
							controller.downloadIssue(issue);
						}
					}
				}
				return;
			}
		}
		}
	}

	public void onTouchUp() {
		// Overscroll past the top is animated back to 0 over 500 ms.
		if (shift > 0) {
			SimpleInterpolator anim = new SimpleInterpolator(this, shift, 0);
			anim.setDuration(500);
			anim.setAnimationListener(this);
			animationType = 1;
			startAnimation(anim);
		}else {
			// Unlike clipShift, no half-row allowance is added, so overscroll past the bottom
			// snaps to the last full row, e.g. 800 of content in 288 gives -512.
			int maxShift = issues.size() * entryHeight - scrollHeight;
			if ((issues.size()) * entryHeight < scrollHeight) {
				maxShift = 0;
			}
			if (shift < -maxShift) {
				SimpleInterpolator anim = new SimpleInterpolator(this, shift, -maxShift);
				anim.setDuration(500);
				anim.setAnimationListener(this);
				animationType = 1;
				startAnimation(anim);
			}
		}
	}

	@Override
	public void valueInterpolated(float value) {
		if (animationType == 1) {
			// Snap-back values are positions and replace shift directly.
			shift = (int)value;
		}else if (animationType == 2) {
			// Fling values are velocities, and 4% of each is added per tick; if clipShift then
			// changes shift the fling has hit a limit, so it is cancelled and a snap-back starts.
			shift += (0.04f * value);
			int bakShift = shift;
			clipShift();
			if (shift != bakShift) {
				getAnimation().cancel();
				setAnimation(null);
				onTouchUp();
			}
		}
		postInvalidate();
	}
	@Override
	public void onAnimationEnd(Animation animation) {
		if (animationType == 1) {
			animationType = 0;
		}else if (animationType == 2) {
			animationType = 0;
			onTouchUp();
		}
	}
	@Override
	public void onAnimationRepeat(Animation animation) {}
	@Override
	public void onAnimationStart(Animation animation) {}
	

}
