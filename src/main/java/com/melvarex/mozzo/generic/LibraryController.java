/*
 * Hosts the kiosk screen: it sizes and places a header, a store strip and a library strip, sends
 * touch gestures to whichever popup or strip is on top, and drives downloading, buying and opening
 * issues. The constructor starts and binds the download service, whose connection callbacks set
 * remoteService under LOCK_SERVICE, and creates the billing helper and the child views.
 * startUpdateThread runs a polling loop that asks the service which issues are downloading, moves
 * finished ones into the library and redraws. buyIssue hands paid items to Amazon or Google
 * billing; the Google success callback marks the issue owned, records it and calls downloadIssue.
 * readIssue compares server file info with the local database and files, then either downloads
 * again or opens ReadIssueActivity.
 */
package com.melvarex.mozzo.generic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.at.ATParams;
import com.flurry.android.FlurryAgent;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoGestureFilter;
import com.melvarex.mozzo.MozzoGestureListener;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.service.IRemoteService;
import com.melvarex.mozzo.service.RemoteService;
import com.melvarex.mozzo.service.amazonbilling.AmazonBillingService;
import com.melvarex.mozzo.service.googlebilling.BillingManager;
import com.melvarex.mozzo.service.googlebilling.MozzoDatabase;
import com.melvarex.mozzo.service.googlebilling.Purchase;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Acts as the listener for the content store, the gesture filter and the download popup, so those
 * objects call back into this view.
 */
public class LibraryController extends ViewGroup implements ContentStoreListener, MozzoGestureListener, ContentStoreController, DownloadPopupListener {

	// ################################################################################################################
	// Static members

	public static final int PAYMENT_PAYPAL = 0;
	public static final int PAYMENT_GOOGLE = 1;
	public static final int PAYMENT_CANCEL = 2;

	/**
	 * Parameter types of Activity.startIntentSender(IntentSender, Intent, int, int, int), in the
	 * form a reflective method lookup takes.
	 */
	private static final Class<?>[] START_INTENT_SENDER_SIG = new Class[] { IntentSender.class, Intent.class, int.class, int.class, int.class };

	// ################################################################################################################
	// Attributes

	private Dialog alertDialog;

	// Manager controlled elements
	public LibraryHeader header = null;
	/**
	 * These three views are created only when the constructor gets initDefaultControllerViews
	 * true; the gesture handlers and updateUIOnDownload use them without null checks.
	 */
	public LibraryStore store = null;
	public Library library = null;
	public ContentStore contentStore = null;

	/**
	 * A non-null value means the popup is attached as a child; while either one is set, every
	 * gesture handler returns early.
	 */
	public DownloadPopup downloadPopup = null;
	public DeletePopup deletePopup = null;

	// offline download service
	public IRemoteService remoteService = null;
	/**
	 * Created once in the constructor; its callbacks set and clear remoteService.
	 */
	public RemoteServiceConnection conn = null;

	/**
	 * Guards remoteService across the service callbacks, the polling thread's checkDL,
	 * downloadIssue and close.
	 */
	public Object LOCK_SERVICE = new Object();

	// Gesture locking mechanisms
	public volatile boolean running = false; // must be volatile so that can be seen by other threads
	/**
	 * While true, the polling loop skips its download checks and redraws but keeps sleeping.
	 */
	public volatile boolean reading = false;

	// Remote service objects
	private Thread updateThread;

	// PayPal objects
	private boolean m_bPayPalInit = false;
	/**
	 * Set by buyIssue, read by choosePaymentType and the Google success callback, which clears it
	 * after starting the download.
	 */
	public MozzoIssue purchasedIssue = null;
	/**
	 * Shown while the reader activity is being launched; closeWaitDialog dismisses it and sets it
	 * back to null.
	 */
	public ProgressDialog waitDialog = null;

	public boolean landscape; // NB: Updated by onMeasure

	// Google "billing" objects
	private boolean m_bGooglePaymentInit = false;
	public BillingManager billingManager = null;

	// Amazon "billing" objects
	private AmazonBillingService amazonBillingService = null;

	// Gesture recognition objects
	public MozzoGestureFilter gestureFilter;

	// Supplement view
	public SupplementView supplementView = null;

	//Subscription & Info
	public InfoPopup infoPopup = null;
	public SubscriptionWebViewPopup subscriptionWebViewPopup = null;
	private Context context;

	/**
	 * When true, every gesture handler returns at once.
	 */
	public volatile boolean inhibateEvents = false;

	/**
	 * Measured and laid out at the full current size of this view, ahead of the other children;
	 * this class never adds it as a child itself.
	 */
	public View onTopView = null;
	// Billing Manager objects
	private BillingManager.BillingManagerCallback billingManagerCallback = new BillingManager.BillingManagerCallback() {

		// Failure leaves purchasedIssue and its flags as they are.
		@Override
		public void transactionFinishedWithFailure() {
		}

		@Override
		public void inAppFinishedWithSuccess(final Purchase purchase) {
			// Marks the issue owned and clears paymentInProgress before anything else, so the test
			// at the insert below passes whenever no row exists.
			purchasedIssue.owned = true;
			purchasedIssue.paymentInProgress = false;
			MozzoDatabase.init(getContext().getApplicationContext());
			// A null cursor is taken to mean that no row exists yet for this content ID; single
			// quotes in the ID are doubled because it is pasted into the SQL text.
			Cursor cursor = MozzoDatabase.selectIfExists("MozzoGGLContent",
					new String[] { "ContentID" },
					"ContentID = '" + String.valueOf(purchasedIssue.contentId).replace("'", "''") + "'",
					null, null, null, null, true);

			// Inserts the content with State '0' only when it is not yet recorded, so a repeated
			// callback for the same ID adds no second row.
			if (cursor == null && !purchasedIssue.paymentInProgress) {
				MozzoDatabase.insert("INSERT INTO MozzoGGLContent (ContentID, State) VALUES ('" + String.valueOf(purchasedIssue.contentId).replace("'", "''") + "', '0')");
			}
			if (cursor != null)
				cursor.close();
			// purchasedIssue is reset below, so the background task keeps its own reference
			final MozzoIssue issue = purchasedIssue;
			AsyncTask<Void, Void, Void> registerPurchaseInServer = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// Registers the purchase with the content store, then validates it with the
					// SKU, order ID and token; with a null purchase neither call is made.
					if (purchase != null) {
						contentStore.purchasedIssueGGL(issue, "", 1, LibraryController.this);
						contentStore.validatePurchase(purchase.getSku(),
										purchase.getOrderId(),
										purchase.getToken());
					}
					return null;
				}
			};
			registerPurchaseInServer.execute();
			// Runs before purchasedIssue is cleared; owned is now true, so downloadIssue goes
			// ahead even for a paid issue.
			downloadIssue(purchasedIssue);
			purchasedIssue = null;
		}
	};

	// ################################################################################################################
	// Constructors

	@SuppressLint("NewApi")
	public LibraryController(final Context context, String appId, boolean initDefaultControllerViews, boolean isKiosqueMaster) {
		super(context);
		// Kept for the network check in downloadIssue and the kiosk login below.
		this.context = context;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Stops touch events from being split between child views, so each gesture reaches the
			// gesture filter as one stream; the call is only available from Honeycomb on.
			setMotionEventSplittingEnabled(false);
		}
		// In case directories have changed with new version
		try {
			// Any exception while moving files is logged and construction continues.
			MozzoFileProxy.moveDirContents(MozzoConsts.MOZZO_OLD_DIR, MozzoConsts.MOZZO_DIR);
		} catch (Exception e) {
			Log.e("MOZZO", "JSONException caught while moving files", e);
		}

		// Prepare remote service link
		final Intent intent = new Intent(context, RemoteService.class);

		// The service is both started and bound, so it keeps running after unbinding;
		// remoteService stays null until onServiceConnected runs, and downloadIssue reports an
		// error until then.
		if (this.conn == null) {
			this.conn = new RemoteServiceConnection();
			context.startService(intent);
			context.bindService(intent, this.conn, Context.BIND_AUTO_CREATE);
		}

		// Prepare gestures
		this.gestureFilter = new MozzoGestureFilter((Activity) this.getContext(), this);

		// Billing Manager "Façade" / Google "billing" objects
		if (GenericConsts.ACTIVATE_GGL) {
			this.billingManager = BillingManager.getSingletonInstance(getContext());
			this.billingManager.setBillingManagerCallback(this.billingManagerCallback);
		}

		else if (GenericConsts.ACTIVATE_AMAZON) {
			this.amazonBillingService = new AmazonBillingService(this, context);
		}

		// Create header/library/store
		if (initDefaultControllerViews) {
			this.header = new LibraryHeader(context, this, GenericConsts.KIOSQUE_MASTER);
			this.store = new LibraryStore(context, this);
			this.library = new Library(context, this);
			// Children draw in the order they are added, so the header is drawn over the store and
			// library.
			this.addView(this.store);
			this.addView(this.library);
			this.addView(this.header);
		}

		// Content store link
		if (initDefaultControllerViews) {
			// Created after the store and library, because both get a reference to it just below.
			this.contentStore = new ContentStore(this, appId, isKiosqueMaster);
			this.contentStore.initialize(this, context);
			this.store.contentStore = this.contentStore;
			this.library.contentStore = this.contentStore;
		}

		// Without this a ViewGroup skips its own onDraw.
		this.setWillNotDraw(false);

		// Runs only for this exact class, not for subclasses; it checks every 100 ms until
		// contentStore.ready is true, then runs the kiosk login once if startup launch is enabled.
		// contentStore must exist here.
		if(this.getClass() == LibraryController.class) {
			this.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (!LibraryController.this.contentStore.ready) {
						LibraryController.this.postDelayed(this, 100);
					} else {
						try {
							if (GenericConsts.LAUNCH_KIOSQUE_AT_STARTUP) {
								KiosqueLogger kiosqueLogger = new KiosqueLogger();
								kiosqueLogger.loginForKiosque(LibraryController.this, LibraryController.this.context);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}, 100L);
		}
	}

	// ################################################################################################################
	// Methods

	public void startUpdateThread() {

		// Clearing running makes the current polling thread leave its loop; this waits in 15 ms
		// steps until that thread has ended before starting a new one.
		running = false;
		while (updateThread != null && updateThread.isAlive()) {
			try {
				Thread.sleep(15);
			}
			catch (InterruptedException e) {
				// We don't care ... we'll be sleeping just before we exit anyway ...
			}
		}

		this.updateThread = new Thread() {

			// Walks an array copy of the list and holds LOCK_SERVICE for the whole pass. Only free
			// issues, or owned ones with no payment pending, that are not yet in the library are
			// checked.
			private void checkDL(List<MozzoIssue> issues) {
				MozzoIssue[] tmpIssues = issues.toArray(new MozzoIssue[issues.size()]);
				synchronized (LibraryController.this.LOCK_SERVICE) {
					for (MozzoIssue currentMozzoIssue : tmpIssues) {
						if (remoteService != null) {
							if ((currentMozzoIssue.price == 0) || (currentMozzoIssue.owned && !currentMozzoIssue.paymentInProgress)) {
								if (!contentStore.libraryIssues.contains(currentMozzoIssue)) {
									try {
										// The previous state detects the end of a download: one
										// pass sees isDownloading true and sets downloading; a
										// later pass sees false while lastDownloading is true, and
										// the issue goes into the library if its files are on disk
										// and up to date.
										final boolean lastDownloading = currentMozzoIssue.downloading;
										if (remoteService.isDownloading(currentMozzoIssue.contentId)) {
											currentMozzoIssue.downloading = true;
										} else {
											currentMozzoIssue.downloading = false;
											if (lastDownloading && currentMozzoIssue.isOnHDAndUpToDate(getContext())) {
												contentStore.addToLibrary(currentMozzoIssue);
											}
										}

									} catch (RemoteException e) {
										Log.e("MOZZO", "Remote exception caught while checking downloads", e);
									}
								}
							}
						}
					}
				}
			}

			@Override
			public void run() {

				// Set inside the thread, so until it starts a new startUpdateThread call sees
				// running false and does not wait for it.
				running = true; // Switch flag/"lock" so execution can begin

				while (running) {

					if (!reading) {

						if (contentStore != null && contentStore.ready) {

							checkDL(contentStore.storeIssues);
							checkDL(contentStore.storeIssuesSpecial);
							for(ArrayList<MozzoIssue> supplements : contentStore.supplements.values()) {
								checkDL(supplements);
							}
						}

						// Runs on every pass while not reading, even before the content store is
						// ready.
						updateUIOnDownload();
					}

					// Short nap to avoid consuming CPU ...
					try {
						// Polls every 150 ms once the store is ready and every 15 ms before that.
						if (contentStore != null && contentStore.ready) {
							Thread.sleep(150);
						}
						else {
							Thread.sleep(15);
						}

					} catch (InterruptedException e) {
						Log.e("MOZZO", "Interrupted exception caught in the thread that updates the download status", e);
					}
				}

				// Lets startUpdateThread's wait loop see that this thread has finished.
				updateThread = null;
			}
		};

		updateThread.start();
	}

	/**
	 * Called from the polling thread, so only postInvalidate is used, which may be called off the
	 * UI thread.
	 */
	protected void updateUIOnDownload() {

		// Redraw store and library on download status change
		store.postInvalidate();
		library.postInvalidate();

		// If the download popup is up, redraw animated items
		if (downloadPopup != null) {
			downloadPopup.panel.postInvalidate();
			downloadPopup.progressBarGeneral.postInvalidate();
			downloadPopup.progressBarUnit.postInvalidate();
		}

		if(supplementView != null) {

			supplementView.postInvalidate();

		}

		// Also update downloading info and popup with download status
		store.info.postInvalidate();
		header.postInvalidate();
	}

	@Override
	public void initializeStore() {
		store.initialize();
	}

	// ################################################################################################################
	// Methods

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		SharedPreferences pref = this.getContext().getSharedPreferences(GenericConsts.APP_ID, Context.MODE_PRIVATE);
		// The resolution warning appears at most once per install: the flag is cleared the first
		// time the view has a nonzero size. For example, a 320x480 layout clears the flag and
		// shows the dialog, since 320 is below 480.
		boolean firstLaunch = pref.getBoolean("FIRST_LAUNCH", true);
		if (getWidth() > 0 && getHeight() > 0 && firstLaunch) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("FIRST_LAUNCH", false);
			editor.commit();
			if (getWidth() < 480 || getHeight() < 480) {
				((Activity) this.getContext()).showDialog(GenericConsts.RESOLUTION_WARNING);
			}
		}

		// Covers the whole view with its current width and height.
		if(onTopView != null) onTopView.layout(0, 0, getWidth(), getHeight());

		// Check arguments before anything begins?
		if (changed && this.header != null && this.library != null && this.store != null) {
			this.header.layout(0, 0, r, this.header.getMeasuredHeight());
			if (this.landscape) {
				this.library.layout(r - this.library.getMeasuredWidth(), 0, r, b);
				this.store.layout(0, 0, r - this.library.getMeasuredWidth(), b);
			} else {
				this.library.layout(0, b - this.library.getMeasuredHeight(), r, b);
				this.store.layout(0, 0, r, b - this.library.getMeasuredHeight());
			}
		}

		// Popups and overlays cover the whole area this view was given.
		if (this.downloadPopup != null) {
			this.downloadPopup.layout(l, t, r, b);
		}
		if (this.deletePopup != null) {
			this.deletePopup.layout(l, t, r, b);
		}
		if (this.supplementView != null) {
			this.supplementView.layout(l, t, r, b);
		}
		if (infoPopup != null) {
			infoPopup.layout(l, t, r, b);
		}
		this.postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		if(onTopView != null) onTopView.measure(
				MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
		// Check that the measures do imply a landscape orientation, else things should have been different ...
		this.landscape = (w > h);

		if (this.header != null) {

			int headerH, headerW = w;

			// A forced value other than -1 wins; otherwise the height is a share of h held between
			// the min and max. For instance, a 0.1 share of h = 900 gives 90 before clamping.
			if (GenericConsts.FORCE_HEADER_HEIGHT != -1) {
				headerH = GenericConsts.FORCE_HEADER_HEIGHT;
			} else {
				headerH = (int) ( GenericConsts.RATIO_HEADER_HEIGHT * h);

				if (headerH > GenericConsts.MAX_HEADER_HEIGHT)
					headerH = GenericConsts.MAX_HEADER_HEIGHT;
				else if (headerH < GenericConsts.MIN_HEADER_HEIGHT)
					headerH = GenericConsts.MIN_HEADER_HEIGHT;
			}

			this.header.landscape = this.landscape;
			this.header.measure(
					MeasureSpec.makeMeasureSpec(headerW, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(headerH, MeasureSpec.EXACTLY));
		}

		if (this.library != null && this.store != null) {
			int libraryW, libraryH;
			int storeW, storeH;
			if (this.landscape) {
				if (GenericConsts.LANDSCAPE_FORCE_LIBRARY_WIDTH != -1) {
					libraryW = GenericConsts.LANDSCAPE_FORCE_LIBRARY_WIDTH;
				} else {
					// The library takes a share of the width, clamped, and the store gets the
					// rest. For example, w = 1280 and libraryW = 300 leave the store 980 wide and
					// full height.
					libraryW = (int) (w * GenericConsts.LANDSCAPE_RATIO_LIBRARY_WIDTH);

					if (libraryW > GenericConsts.LANDSCAPE_MAX_LIBRARY_WIDTH)
						libraryW = GenericConsts.LANDSCAPE_MAX_LIBRARY_WIDTH;
					else if (libraryW < GenericConsts.LANDSCAPE_MIN_LIBRARY_WIDTH)
						libraryW = GenericConsts.LANDSCAPE_MIN_LIBRARY_WIDTH;
				}

				libraryH = h;
				storeW = w - libraryW; // Update
				storeH = h;
			} else {

				libraryW = w; // Fill up the entire width
				if (GenericConsts.PORTRAIT_FORCE_LIBRARY_HEIGHT != -1) {
					libraryH = GenericConsts.PORTRAIT_FORCE_LIBRARY_HEIGHT;
				} else {
					// Portrait counterpart: the library gets a clamped share of the height across
					// the full width, and the store keeps h - libraryH.
					libraryH = (int) (h * GenericConsts.PORTRAIT_RATIO_LIBRARY_HEIGHT);

					if (libraryH > GenericConsts.PORTRAIT_MAX_LIBRARY_HEIGHT)
						libraryH = GenericConsts.PORTRAIT_MAX_LIBRARY_HEIGHT;
					else if (libraryH < GenericConsts.PORTRAIT_MIN_LIBRARY_HEIGHT)
						libraryH = GenericConsts.PORTRAIT_MIN_LIBRARY_HEIGHT;
				}
				storeW = w; // Full screen
				storeH = h - libraryH; // Update
			}

			this.library.landscape = this.landscape;
			// Reads the header's height from the last layout, not from the measure just done, so
			// it is 0 before the first layout; the header must not be null here.
			this.library.headerHeight = this.header.getHeight();
			this.library.measure(
					MeasureSpec.makeMeasureSpec(libraryW, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(libraryH, MeasureSpec.EXACTLY));

			this.store.landscape = this.landscape;
			this.store.measure(
					MeasureSpec.makeMeasureSpec(storeW, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(storeH, MeasureSpec.EXACTLY));

		}

		// Popups and overlays are measured at the full size given to this view.
		if (this.downloadPopup != null) {
			this.downloadPopup.measure(
					MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
		if (this.deletePopup != null) {
			this.deletePopup.measure(
					MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
		if (this.supplementView != null) {
			this.supplementView.measure(
					MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
		if (infoPopup != null) {
			infoPopup.measure(
					MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
	}

	@Override
	public void contentStoreInitialized() {
		// Called back by the content store once its data is ready.
		store.initialize();
		store.postInvalidate();
	}

	// ################################################################################################################
	// MozzoGestureListener implementation

	@Override
	public void onSwipe(int direction, float fromX, float fromY, float velocityX, float velocityY) {

		// Order of priority: an open download or delete popup blocks all gestures, then the info
		// popup, then the supplement view, and only then the store or library under the start
		// point.
		if (inhibateEvents)
			return;

		if (this.downloadPopup != null || this.deletePopup != null)
			return;

		if (this.infoPopup != null) {
			this.infoPopup.onSwipe(direction, fromX, fromY, velocityX, velocityY);
		} else if (this.supplementView != null) {
			this.supplementView.onSwipe(direction, fromX, fromY, velocityX, velocityY);
		}
		else if (this.store.isOver(fromX, fromY, true)) {
			this.store.onSwipe(direction, velocityX, velocityY);
		}
		else if (this.library.isOver(fromX, fromY)) {
			this.library.onSwipe(direction, velocityX, velocityY);
		}
	}

	@Override
	public void onDoubleTap(float x, float y) {
		if (inhibateEvents)
			return;

		// A double tap only stops a scrolling strip; any popup or overlay blocks it completely.
		if (this.downloadPopup != null || this.deletePopup != null || this.supplementView != null || this.infoPopup != null)
			return;

		if (this.store.isOver(x, y, true)) {
			if (this.store.scrolling) {
				this.store.stopScrolling();
			}
		}
		else if (this.library.isOver(x, y)) {
			if (this.library.scrolling) {
				this.library.stopScrolling();
			}
		}
	}

	@Override
	public void onScroll(float xDelta, float yDelta, float fromX, float fromY) {

		if (inhibateEvents)
			return;

		// Same routing as onSwipe, passing scroll deltas on.
		if (this.downloadPopup != null || this.deletePopup != null)
			return;

		if (this.infoPopup != null) {
			this.infoPopup.onScroll(xDelta, yDelta, fromX, fromY);
		} else if (this.supplementView != null) {
			this.supplementView.onScroll(xDelta, yDelta, fromX, fromY);
		}
		else if (this.store.isOver(fromX, fromY, true)) {
			this.store.onScroll(xDelta, yDelta);
		}
		else if (this.library.isOver(fromX, fromY)) {
			this.library.onScroll(xDelta, yDelta);
		}
	}

	@Override
	public void onScale(float x, float y, float factor) {
		// No zoom for now
	}

	@Override
	public void onSingleTap(float x, float y) {
		if (inhibateEvents)
			return;

		if (this.downloadPopup != null || this.deletePopup != null)
			return;

		if (this.infoPopup !=null) {
			this.infoPopup.onSingleTap(x, y);
		}else if (this.supplementView != null) {
			this.supplementView.onSingleTap(x, y);
		}
		else if (this.store.isOver(x, y, true)) {
			// A tap on a strip that is scrolling stops the scroll and does not select an item.
			if (this.store.scrolling)
				this.store.stopScrolling();
			else
				this.store.onSingleTap(x, y);
		}
		else if (this.library.isOver(x, y)) {
			if (this.library.scrolling)
				this.library.stopScrolling();
			else
				this.library.onSingleTap(x, y);
		}
	}

	@Override
	public synchronized void onTouchUp() {
		if (inhibateEvents)
			return;

		if (this.downloadPopup != null || this.deletePopup != null)
			return;

		// Not exclusive: the info popup and the supplement view both get the event, and both
		// strips then stop scrolling, which ends any drag.
		if (this.infoPopup != null) {
			this.infoPopup.onTouchUp();
		}
		if (this.supplementView != null) {
			this.supplementView.onTouchUp();
		}
		if (this.store.scrolling)
			this.store.stopScrolling();

		if (this.library.scrolling)
			this.library.stopScrolling();
	}

	@Override
	public synchronized void onTouchDown(float x, float y) {
		if (inhibateEvents)
			return;

		if (this.downloadPopup != null || this.deletePopup != null || this.supplementView != null || this.infoPopup != null)
			return;

		// Cancels the strip's running animation. If the strip is off its rest position it is
		// marked as scrolling, so a tap that follows stops it rather than opening an item.
		if (this.store.isOver(x, y, true)) {
			this.store.clearAnimation();
			this.store.setAnimation(null);
			this.store.animating = false;
			if (this.store.shiftX != 0)
				this.store.scrolling = true;
		}
		else if (this.library.isOver(x, y)) {
			this.library.clearAnimation();
			this.library.setAnimation(null);
			this.library.animating = false;
			if (this.library.shift != 0) {
				this.library.scrolling = true;
			}
		}
	}

	// ################################################################################################################
	// Content data

	private void closeWaitDialog() {
		// Sets the field to null so a second call does nothing.
		if (waitDialog != null) {
			waitDialog.dismiss();
			waitDialog = null;
		}
	}

	/**
	 * Returns true and posts the payment-not-confirmed dialog when the item still has a payment
	 * pending; the wait dialog is closed either way.
	 */
	private boolean paymentNotValidated(MozzoIssue contentItem) {
		closeWaitDialog();
		if (contentItem.paymentInProgress) {
			// modify dialog values and show it
			post(new Runnable() {
				public void run() {
					((Activity) getContext()).showDialog(GenericConsts.DIAG_PAYMENT_NOT_CONFIRMED);
				}
			});

			return true;
		} else {
			return false;
		}
	}

	public void downloadIssue(final MozzoIssue issue) {
		// Issues that are neither owned nor free are ignored without feedback.
		if (issue.owned || issue.price == 0) {

			// Set when the service is not bound or the remote call fails; the error dialog is then
			// shown after the lock is released.
			boolean problem = false;
			synchronized (LOCK_SERVICE) {
				if (remoteService != null) {
					if (MozzoConsts.ENABLE_FLURRY) {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("contentName", issue.name);
						params.put("contentDate", issue.publicationDate);
						FlurryAgent.onEvent("downloadContent", params);
					}
					if (MozzoConsts.XITI_IS_ACTIVATED) {
						ATParams atp = new ATParams();
						atp.setPage(issue.name + "_download");
						atp.xt_sendTag();
					}
					if (!MozzoConsts.FLURRY_APP_KEY.isEmpty()) {
						Map<String, String> articleParams = new HashMap<String, String>();
						articleParams.put("Titre", issue.name);
						FlurryAgent.logEvent("Download", articleParams, true);
					}

					//SEND OJD datas, on a thread of their own: the caller may be the UI thread
					if(!TextUtils.equals(GenericConsts.OJD_URL_Android, "") || !TextUtils.equals(GenericConsts.OJD_URL_Amazon, "")) {
						new Thread() {
							@Override
							public void run() {
								HttpClient client = new DefaultHttpClient();
								try {
									URI ojd_uri;
									// The Android counter URL is used when both are set; the date
									// is sent with every hyphen removed, and the response status
									// is read and dropped.
									if (!TextUtils.equals(GenericConsts.OJD_URL_Android, "")) {
										ojd_uri = new URI(GenericConsts.OJD_URL_Android + "&cible=" + issue.contentId
												+ "&n=" + issue.publicationDate.replaceAll("-", ""));
									} else {
										ojd_uri = new URI(GenericConsts.OJD_URL_Amazon + "&cible=" + issue.contentId
												+ "&n=" + issue.publicationDate.replaceAll("-", ""));
									}
									HttpGet request = new HttpGet();
									request.setURI(ojd_uri);
									HttpResponse response = client.execute(request);
									response.getStatusLine().getStatusCode();
								} catch (URISyntaxException e1) {
									e1.printStackTrace();
								} catch (ClientProtocolException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}.start();
					}
					try {
						// A request is sent only when the service is not already fetching this
						// content, but downloading is set true in both cases so the strips show
						// progress.
						if (!remoteService.isDownloading(issue.contentId)) {

							// The target directory is set before each request; an overloaded
							// directory, when present, is passed with the download.
							remoteService.setDir(MozzoConsts.MOZZO_DIR);


							// Reader devices always fetch from the fixed public host; other
							// devices use the issue's own domain.
							String domain = contentStore.isMozzoReaderDevice ? "http://media.content-host.example/MozzoMagV2/Contents/Publics/" : issue.domain;
							if (MozzoFileProxy.overloadedDir != null) {
								remoteService.downloadWithDir(
										issue.contentId,
										MozzoFileProxy.overloadedDir,
										domain,
										contentStore.isMozzoReaderDevice);
							} else {
								remoteService.download(issue.contentId,
										domain,
										contentStore.isMozzoReaderDevice);
							}
						}

						issue.downloading = true;
					} catch (RemoteException e) {
						Log.e("MOZZO", "Remote exception caught while telling service to download issue", e);
						problem = true;
					}
				} else {
					problem = true;
				}
			}

			if (problem) {
				post(new Runnable() {
					public void run() {
						((Activity) getContext()).showDialog(GenericConsts.DIAG_ERROR_GETTING_DOWNLOAD_SERVICE);
					}
				});
			} else {
				((Activity)getContext()).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The download has already been requested; this only decides between
						// opening the progress popup and showing the no-network dialog.
						if (Utils.isNetworkOnline(context)) {
							downloadPopup = new DownloadPopup(getContext(), issue, LibraryController.this, true);
							addView(downloadPopup);
						} else {
							((Activity) getContext()).showDialog(GenericConsts.DIAG_NO_NETWORK);
						}

					}
				});

			}
		}
	}

	@Override
	public synchronized void closeDownloadPopup() {
		if (downloadPopup != null) {
			removeView(downloadPopup);
			downloadPopup.stopUpdateThread();
			downloadPopup = null;
		}
	}

	public void close() {
		synchronized (LOCK_SERVICE) {
			try {
				// With no bound service the resulting exception is caught and logged like a remote
				// failure.
				this.remoteService.clientConnected(false);
			} catch (Exception e) {
				Log.e("MOZZO", "Remote exception caught while disconnecting from the download service (while closing controller)", e);
			}
		}

	}

	class RemoteServiceConnection implements ServiceConnection {

		/**
		 * Turns the binder into the service interface and tells the service a client is attached.
		 */
		public void onServiceConnected(ComponentName className, IBinder boundService) {
			synchronized (LOCK_SERVICE) {
				remoteService = IRemoteService.Stub.asInterface(boundService);
				try {
					remoteService.clientConnected(true);
				} catch (RemoteException e) {
					Log.e("MOZZO", "Remote exception caught on connecting to the download service", e);
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			synchronized (LOCK_SERVICE) {
				// downloadIssue and checkDL check for null and stop using the service until it
				// reconnects.
				remoteService = null;
			}
		}
	};

	/**
	 * Blocks its caller, checking every 100 ms, until the request thread finishes, then returns
	 * that thread's result, which can be null or empty.
	 */
	private HashMap<String, String> getFileInfo(String contentId) {
		GetFileInfoThread thread = new GetFileInfoThread();
		thread.adhoc = contentStore.isMozzoReaderDevice;
		thread.contentId = contentId;

		thread.start();
		while(thread.isAlive()) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {

			}
		}

		return thread.result;
	}

	public void readIssue(final MozzoIssue issue) {
		if(issue != null) {
			// the file info request is waited for off the calling (UI) thread; the reader opens on the UI thread
			new Thread() {
				@Override
				public void run() {
					// A download is needed when the server's MZDATE differs from the stored one,
					// when the local .mz file is missing or its length differs from MZLENGTH, or,
					// for content with an IADATE, when the stored IA date differs or
					// published.json is empty. With no file info the local copy is opened as is.
					boolean needDL = false;
					HashMap<String, String> fileInfo = getFileInfo(issue.contentId);
					if (fileInfo != null && !fileInfo.isEmpty()) {
						MozzoDatabase.init(getContext().getApplicationContext());
						Cursor cursor = MozzoDatabase.selectIfExists("FCCS_FileInfos",
								new String[] { "MZDate", "IADate" },
								"ContentID = '" + String.valueOf(issue.contentId).replace("'", "''") + "'",
								null, null, null, null, true);
						// With no database row both stay empty, so any non-empty server MZDATE
						// forces a download.
						String localMZDate = "";
						String localIADate = "";
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								localMZDate = cursor.getString(cursor.getColumnIndex("MZDate"));
								localIADate = cursor.getString(cursor.getColumnIndex("IADate"));
							}
							cursor.close();
						}
						String iaDate = fileInfo.get("IADATE");
						if (localMZDate == null || !localMZDate.equals(fileInfo.get("MZDATE"))) {
							needDL = true;
						}
						Log.e(localMZDate, fileInfo.get("MZDATE"));
						File mzFile = MozzoFileProxy.getFile(issue.contentId + ".mz");
						if (mzFile == null || mzFile.length() != Long.parseLong(fileInfo.get("MZLENGTH"))) {
							needDL = true;
						}
						if (iaDate != null && iaDate.length() > 0) {
							if(localIADate == null || !localIADate.equals(iaDate)) {
								needDL = true;
							}
							File published = MozzoFileProxy.getFile(issue.contentId +  "/published.json");
							if(published.length() == 0) {
								needDL = true;
							}
						}

					}

					// downloadIssue only acts on owned or free issues; otherwise nothing happens
					// here.
					if (needDL)
						downloadIssue(issue);
					else {
						post(new Runnable() {
							public void run() {
								// The static flag keeps a second tap from launching the reader
								// twice; it is set before the activity starts.
								if (!ReadIssueActivity.IS_READER_ACTIVITY_ACTIVE) {
									ReadIssueActivity.IS_READER_ACTIVITY_ACTIVE = true;
									waitDialog = ProgressDialog.show(getContext(), "", GenericConsts.LAUNCHING_ISSUE, true);
									if (MozzoConsts.XITI_IS_ACTIVATED) {
										ATParams atp = new ATParams();
										atp.setPage(issue.name + "_lecture");
										atp.xt_sendTag();
									}
									if (!MozzoConsts.FLURRY_APP_KEY.isEmpty()) {
										Map<String, String> articleParams = new HashMap<String, String>();
										articleParams.put("Titre", issue.name);
										FlurryAgent.logEvent("Lecture", articleParams, true);
									}

									Thread t = new Thread() {
										@Override
										public void run() {
											if (MozzoConsts.ENABLE_FLURRY){
												HashMap<String, String> params = new HashMap<String, String>();
												params.put("contentName", issue.name);
												params.put("contentDate", issue.publicationDate);
												FlurryAgent.onEvent("readContent", params);
											}
											// The mode values travel as strings: the slide mode as
											// its decimal text, scroll mode as "1" or "0"; the
											// result comes back with request code 2.
											Intent intent = new Intent(getContext(), ReadIssueActivity.class);
											Bundle extra = new Bundle();
											extra.putString("CONTENT_ID", issue.contentId);
											extra.putString("DOMAIN", issue.domain);
											extra.putString("NAME", issue.name);
											extra.putString("PUBDATE", issue.publicationDate);
											extra.putString("SLIDEMODE", "" + issue.slideMode);
											extra.putString("SCROLLMODE", issue.scrollMode ? "1" : "0");
											intent.putExtras(extra);
											((Activity) getContext()).startActivityForResult(intent, 2);
										}
									};
									t.start();
								}
							}
						});
					}
				}
			}.start();
		}
	}

	public void deleteIssue(MozzoIssue issue) {
		// The popup blocks gestures until closeDeletePopup removes it.
		deletePopup = new DeletePopup(getContext(), issue, this);
		addView(deletePopup);
		library.postInvalidate();
	}

	public void closeDeletePopup() {
		if (deletePopup != null) {
			removeView(deletePopup);
			deletePopup = null;
		}
	}

	private void choosePaymentType() {
		// Amazon is checked first here, while the constructor prefers Google when both flags are
		// set.
		if (GenericConsts.ACTIVATE_AMAZON) {
			amazonPayment(purchasedIssue);

		} else if (GenericConsts.ACTIVATE_GGL) {
			googlePayment(purchasedIssue);
		}
	}

	private void amazonPayment(final MozzoIssue issue) {
		// Passes the issue to the Amazon service, then asks it to buy the issue's product ID.
		this.amazonBillingService.setMozzoIssue(issue);
		this.amazonBillingService.purchaseRequest(issue.productId);
	}

	private void googlePayment(final MozzoIssue issue) {
		// The outcome arrives through billingManagerCallback.
		billingManager.buyIssue(issue.productId);
	}

	public boolean buyIssue(MozzoIssue contentItem) {
		boolean result = false;
		// Recorded whatever the outcome, so the billing callbacks find the item.
		purchasedIssue = contentItem;
		// Free items become owned at once and the method returns false; a paid item starts a
		// payment and returns true only if it is neither owned nor covered by a subscription.
		if (contentItem.price == 0) {
			contentItem.owned = true;
			contentItem.paymentInProgress = false;
		} else {
			if (!contentItem.owned && !contentItem.subscribed) {
				purchasedIssue = contentItem;
				choosePaymentType();
				result = true;
			}
		}
		return result;
	}

	public void showSupplement(MozzoIssue issue) {
		// Replaces any previous reference; while set, the supplement view receives swipes, scrolls
		// and taps.
		supplementView = new SupplementView(this.getContext(), this, issue);
		addView(supplementView);
	}

	public void closeSupplement() {
		if(supplementView != null) {
			removeView(supplementView);
			supplementView = null;
		}
	}
	
	public void showInfo() {
		// Only one info popup at a time; it is brought to the front so it draws above the other
		// children.
		if(infoPopup == null) {
			infoPopup = new InfoPopup(getContext(), this);
			addView(infoPopup);
			bringChildToFront(infoPopup);
		}
	}
	
	public void closeInfoPopup() {
		if(infoPopup != null) {
			removeView(infoPopup);
			infoPopup = null;
		}
	}

	public void unlockSubscription(String startDate, String endDate, String specialIssues, ArrayList<String> issues, ArrayList<ArrayList<String>> periods) {
		// Updates the store and the content store first, then asks the UI thread for a new layout
		// and redraw, since the subscription changes what the strips show.
		store.setSubscription(true);
		contentStore.unlockSubscription(startDate, endDate, specialIssues, issues, periods);
		post(new Runnable() {

			@Override
			public void run() {
				requestLayout();
				postInvalidate();
			}
		});
	}
	
	public void lockSubscription() {
		// Reverses unlockSubscription in the same order.
		store.setSubscription(false);
		contentStore.lockSubscription();
		post(new Runnable() {

			@Override
			public void run() {
				requestLayout();
				postInvalidate();
			}
		});
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public IRemoteService getRemoteService() {
		// Null before the service connects and after it disconnects.
		return remoteService;
	}
}
