/*
 * Shows a download progress panel centred over a full-size view, sized from this view's bounds and
 * from the controller's width and height. A thread started by the constructor polls the remote
 * service every 30 ms for the issue's page count and byte lengths. It writes them into the shared
 * MozzoIssue and into the progress bars' percent fields, then asks for a redraw from off the UI
 * thread. When the page count is negative and the issue is already on disk and up to date, the
 * thread posts to a Handler, which calls the controller to close the popup. Polling stops only
 * when running becomes false, through stopUpdateThread or that finished case.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.mozzo.data.MozzoIssue;

public class DownloadPopup extends ViewGroup {

	public MelvarexProgressBar progressBarGeneral;
	public MelvarexProgressBar progressBarUnit;
	private MelvarexButton closeButton;
	private MelvarexButton cancelButton;
	public ViewGroup panel;
	private MozzoIssue issue;
	private DownloadPopupListener controller;
	private boolean showDetail;
	/**
	 * Written by the update thread and read by the panel's onDraw to build the page counter text.
	 */
	private int currentPage;
	private int nbPage;

	private Thread updateThread;
	/**
	 * Volatile so that a false written by stopUpdateThread on another thread is seen by the
	 * polling loop.
	 */
	private volatile boolean running;
	
	/**
	 * Created without an explicit Looper, so it binds to the thread that builds the popup; the
	 * close request from the update thread runs there.
	 */
	private Handler closeHandler = new Handler() {
		public void handleMessage(Message msg) {
			controller.closeDownloadPopup();
		}
	};

	public DownloadPopup(final android.content.Context context, final MozzoIssue issue, final DownloadPopupListener controller, final boolean showDetail) {
		super(context);
		// ViewGroup skips onDraw by default; without this the optional screen shade would never be
		// painted.
		setWillNotDraw(false);
		this.issue = issue;
		this.controller = controller;
		this.showDetail = showDetail;

		panel = new ViewGroup(context) {
			public void onDraw(Canvas canvas) {
				int w = getWidth();
				int h = getHeight();

				/* Shadow of dialog */
				Paint shadowPaint = new Paint();
				shadowPaint.setColor(Color.BLACK);
				shadowPaint.setStyle(Paint.Style.FILL);
				shadowPaint.setMaskFilter(new BlurMaskFilter(4, BlurMaskFilter.Blur.NORMAL));
				canvas.drawRoundRect(new RectF(4, 8, w - 4, h - 8), 16, 16, shadowPaint);

				/* Background of dialog */
				Paint gradientPaint = new Paint();
				LinearGradient gradient = new LinearGradient(0, 0, 0, h - 8, GenericConsts.DOWNLOAD_PANEL_COLOR_1, GenericConsts.DOWNLOAD_PANEL_COLOR_2, Shader.TileMode.REPEAT);
				gradientPaint.setAntiAlias(true);
				gradientPaint.setShader(gradient);
				canvas.drawRoundRect(new RectF(4, 0, w - 4, h - 8), 16, 16, gradientPaint);

				/* Text */
				Paint textPaint = new Paint();
				// Text size, left inset and baseline all derive from the panel height, e.g. a 300
				// px panel gives 30 px text at x 30, baseline 60.
				int tenthPanel = getHeight() / 10;
				textPaint.setTextSize(tenthPanel);
				textPaint.setAntiAlias(true);
				textPaint.setColor(GenericConsts.DOWNLOAD_TEXT_COLOR);
				// The page counter shows only with detail on, before any IA bytes arrive, and once
				// a page is known; otherwise one of the fixed labels is drawn.
				if (showDetail && issue.currentIALength == 0) {
					if (currentPage > 0) {
						canvas.drawText(GenericConsts.DOWNLOAD_PANEL_TEXT + "(" + GenericConsts.STR_PAGE + " " + currentPage + " / " + nbPage + ")", tenthPanel, tenthPanel << 1, textPaint);
					} else {
						canvas.drawText(GenericConsts.DOWNLOAD_PANEL_TEXT, tenthPanel, tenthPanel << 1, textPaint);
					}
				} else {
					canvas.drawText(GenericConsts.DOWNLOAD_MEDIA_PANEL_TEXT, tenthPanel, tenthPanel << 1, textPaint);
				}
			}

			protected void onLayout(boolean changed, int l, int t, int r, int b) {
				// Button height hint is the controller's shorter side divided by 15, at least 24:
				// 480 gives 32, 320 gives 21, raised to 24.
				int h = controller.getHeight() < controller.getWidth() ? controller.getHeight() : controller.getWidth();
				int buttonHeightFactor = h / 15;
				if(buttonHeightFactor < 24) buttonHeightFactor = 24;
				
				// The panel is cut into tenths; each bar is half a unit tall and laid out half a
				// unit in from each side.
				int wUnit = (r - l) / 10;
				int hUnit = (b - t) / 10;

				// With detail the general bar sits at 3 tenths and the unit bar at 5; without it
				// the general bar moves to 4 and the unit bar is hidden.
				if (showDetail) {
					progressBarGeneral.measure(MeasureSpec.makeMeasureSpec((int) (wUnit * 9.5f), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(hUnit >> 1, MeasureSpec.EXACTLY));
					progressBarGeneral.layout(wUnit >> 1, hUnit * 3, r - l - (wUnit >> 1), hUnit * 3 + (hUnit >> 1));
					progressBarUnit.measure(MeasureSpec.makeMeasureSpec((int) (wUnit * 9.5f), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(hUnit >> 1, MeasureSpec.EXACTLY));
					progressBarUnit.layout(wUnit >> 1, hUnit * 5, r - l - (wUnit >> 1), hUnit * 5 + (hUnit >> 1));
					progressBarUnit.setVisibility(VISIBLE);
				} else {
					progressBarGeneral.measure(MeasureSpec.makeMeasureSpec((int) (wUnit * 9.5f), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(hUnit >> 1, MeasureSpec.EXACTLY));
					progressBarGeneral.layout(wUnit >> 1, hUnit * 4, r - l - (wUnit >> 1), hUnit * 4 + (hUnit >> 1));
					progressBarUnit.setVisibility(INVISIBLE);
				}

				// Buttons choose their own size; the height is only a hint.
				cancelButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(buttonHeightFactor, MeasureSpec.UNSPECIFIED));
				closeButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(buttonHeightFactor, MeasureSpec.UNSPECIFIED));
				
				// The button band always starts at 5.5 tenths. hForButton becomes the margin that
				// centres the close button's height in the rest: 200 px tall gives start 110, 90
				// left, a 40 px button gets margin 25 and spans 135 to 175.
				int startHForButton = hUnit * 5 + (hUnit >> 1);
				int hForButton = (b - t) - startHForButton;
				hForButton = (hForButton - closeButton.getMeasuredHeight()) >> 1;
				
				// Both buttons use the close button's vertical bounds and sit one twentieth of the
				// width in from the left and right edges.
				int shiftButton = getWidth() / 20;
				
				closeButton.layout(shiftButton, startHForButton + hForButton, shiftButton + closeButton.getMeasuredWidth(), (b - t) - hForButton);
				cancelButton.layout(getWidth() - shiftButton - cancelButton.getMeasuredWidth(), startHForButton + hForButton, getWidth() - shiftButton, (b - t) - hForButton);
			}
		};

		progressBarGeneral = new MelvarexProgressBar(context);
		progressBarUnit = new MelvarexProgressBar(context);
		closeButton = new MelvarexButton(context);
		cancelButton = new MelvarexButton(context);
		
		closeButton.color1 = GenericConsts.DOWNLOAD_BUTTON_COLOR1;
		closeButton.color2 = GenericConsts.DOWNLOAD_BUTTON_COLOR2;
		closeButton.pressColor1 = GenericConsts.DOWNLOAD_BUTTON_PRESS_COLOR1;
		closeButton.pressColor2 = GenericConsts.DOWNLOAD_BUTTON_PRESS_COLOR2;
		closeButton.shadow = GenericConsts.DOWNLOAD_BUTTON_SHADOW;
		closeButton.shadowColor1 = GenericConsts.DOWNLOAD_BUTTON_SHADOW_COLOR1;
		closeButton.shadowColor2 = GenericConsts.DOWNLOAD_BUTTON_SHADOW_COLOR2;
		closeButton.textColor = GenericConsts.DOWNLOAD_BUTTON_TEXT_COLOR;

		cancelButton.color1 = GenericConsts.DOWNLOAD_BUTTON_COLOR1;
		cancelButton.color2 = GenericConsts.DOWNLOAD_BUTTON_COLOR2;
		cancelButton.pressColor1 = GenericConsts.DOWNLOAD_BUTTON_PRESS_COLOR1;
		cancelButton.pressColor2 = GenericConsts.DOWNLOAD_BUTTON_PRESS_COLOR2;
		cancelButton.shadow = GenericConsts.DOWNLOAD_BUTTON_SHADOW;
		cancelButton.shadowColor1 = GenericConsts.DOWNLOAD_BUTTON_SHADOW_COLOR1;
		cancelButton.shadowColor2 = GenericConsts.DOWNLOAD_BUTTON_SHADOW_COLOR2;
		cancelButton.textColor = GenericConsts.DOWNLOAD_BUTTON_TEXT_COLOR;

		closeButton.setText(GenericConsts.CLOSE_TEXT);
		cancelButton.setText(GenericConsts.CANCEL_TEXT);

		closeButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				controller.closeDownloadPopup();
			}
		});

		cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {

				try{
					// On a RemoteException the handler returns before closing, so the popup stays
					// open and the downloading flag is unchanged.
					controller.getRemoteService().cancel(issue.contentId);
					issue.downloading = false;
				} catch (RemoteException e) {
					Log.e("MOZZO", "RemoteException caught while cancelling download");
					return;
				}
				controller.closeDownloadPopup();
			}
		});
		
		panel.setWillNotDraw(false);
		panel.addView(progressBarGeneral);
		panel.addView(progressBarUnit);
		panel.addView(closeButton);
		panel.addView(cancelButton);

		addView(panel);

		
		updateThread = new Thread() {
			@Override
			public void run() {
				running = true;
				while (running) {
					try {

						// Each pass makes seven service calls; the MZ, IA and null-typed lengths
						// go to separate fields of the issue.
						issue.nbPages = controller.getRemoteService().getNbPages(issue.contentId);
						issue.mzFileLength = controller.getRemoteService().getFileLength(issue.contentId, "MZ");
						issue.currentMZLength = controller.getRemoteService().getCurrentLength(issue.contentId, "MZ");
						issue.iaFileLength = controller.getRemoteService().getFileLength(issue.contentId, "IA");
						issue.currentIALength = controller.getRemoteService().getCurrentLength(issue.contentId, "IA");

						issue.totalFileLength = controller.getRemoteService().getFileLength(issue.contentId, null);
						issue.currentTotalLength = controller.getRemoteService().getCurrentLength(issue.contentId, null);
						
						currentPage = issue.getDownloadedMZCurrentPage();
						nbPage = issue.nbPages;
						
						// A negative page count alone does not close; the issue must also be on
						// disk and up to date. The continue skips the bar update and the sleep, so
						// the loop ends at once.
						if (issue.nbPages < 0) {
							if (issue.isOnHDAndUpToDate(getContext())) {
								closeHandler.sendEmptyMessage(0);
								running = false;
								continue;
							}
						}
						
						progressBarGeneral.percent = issue.getDownloadedPercent();
						// The unit bar shows the IA fraction when both IA values are positive,
						// e.g. 250 / 1000 gives 0.25; otherwise it shows the current MZ page
						// percent.
						if(issue.currentIALength > 0 && issue.iaFileLength > 0){
							progressBarUnit.percent = (float)issue.currentIALength / (float)issue.iaFileLength;
						} else {
							progressBarUnit.percent = issue.getDownloadedMZCurrentPagePercent();
						}
						// postInvalidate may be called from this worker thread; invalidate would
						// need the UI thread.
						postInvalidate();
					} catch (RemoteException e) {
						Log.e("MOZZO", "RemoteException caught in download popup update thread", e);
					}
					
					// Each pass waits, a failed one too. Interruption does not stop the loop; only
					// running becoming false does.
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						Log.e("MOZZO", "InterruptedException caught in download popup update thread", e);
					}
				}
			}
		};

		updateThread.start();
	};
	
	public void stopUpdateThread() {
		
		// Does not interrupt or join; the loop ends after its current pass and sleep.
		running = false;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (GenericConsts.SHADOW_OVER_SCREEN_WHEN_DOWNLOAD) {
			Paint layerPaint = new Paint();
			layerPaint.setColor(GenericConsts.SHADOW_OVER_SCREEN_COLOR);
			layerPaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(0, 0, getWidth(), getHeight(), layerPaint);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Sizes are recomputed only when this view's bounds change.
		if (changed) {
			// w is the shorter side and h the longer, so the panel keeps the same size in either
			// orientation.
			int w = r - l > b - t ? b - t : r - l;
			int h = r - l < b - t ? b - t : r - l;
			
			int hForLayout = controller.getHeight() < controller.getWidth() ? controller.getHeight() : controller.getWidth();
			int buttonHeightFactor = hForLayout / 15;
			if(buttonHeightFactor < 24) buttonHeightFactor = 24;
			// Keeps the panel at least four button heights tall. For a 320 x 480 view with factor
			// 24, h / 6 is 80 < 96, so h becomes 576 and the panel is 213 x 96.
			if(h / 6 < buttonHeightFactor * 4){
				h = buttonHeightFactor * 24;
			}
			
			panel.measure(MeasureSpec.makeMeasureSpec(w * 2 / 3, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h / 6, MeasureSpec.EXACTLY));
			// Centres the panel by splitting the leftover width and height equally.
			panel.layout(((r - l) - panel.getMeasuredWidth()) >> 1, ((b - t) - panel.getMeasuredHeight()) >> 1, ((r - l) + panel.getMeasuredWidth()) >> 1, ((b - t) + panel.getMeasuredHeight()) >> 1);
		}
	}
}
