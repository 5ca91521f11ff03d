/*
 * Drives the library activity end to end under Robolectric against the local StubServer. Each test
 * starts the server, empties the Mozzo folder and two database tables, launches the app past any
 * interstitial, and waits until the content store is ready and the remote service is bound. The
 * tests then press the controller's buttons or dispatch touch events, run the main looper through
 * Host, and compare saved files with the copies under stubs/content/issues. Statics a test
 * changes, such as the default locale, service URLs and the billing helper, are set back in
 * finally blocks or in close, because they outlive the activity.
 */
package com.melvarex.mozzo.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.DeadObjectException;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.service.IRemoteService;
import com.melvarex.mozzo.service.RemoteService;
import com.melvarex.mozzo.service.googlebilling.BillingManager;
import com.melvarex.mozzo.service.googlebilling.IabHelper;
import com.melvarex.mozzo.service.googlebilling.IabResult;
import com.melvarex.mozzo.service.googlebilling.MozzoDatabase;
import com.melvarex.mozzo.service.googlebilling.Purchase;
import com.zensalor.oops.Host;
import com.zensalor.oops.R;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

/** The library screen against the replacement server: the store, buying, downloading, reading, deleting, supplements, info. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	private MagLibrary app;
	private LibraryController controller;
	private ContentStore store;
	/**
	 * The billing helper the app built for itself, kept so close can undo the helper that pay()
	 * swaps into the singleton.
	 */
	private IabHelper unpaid;

	@Before
	public void launch() throws Exception {
		Host.startServer();
		StubServer.setAppParameter("com.zensalor.oops", "AdInterstitialSystem_Android", "None");
		// Clears the contents but keeps the folder, so a file left by an earlier test can't pass a
		// length or exists check.
		for (File file : MozzoFileProxy.getDir().listFiles())
			delete(file);
		MozzoDatabase.init(RuntimeEnvironment.getApplication());
		// The stored file infos and the content table are emptied too, so database state doesn't
		// carry from one test to the next.
		MozzoDatabase.delete("DELETE FROM FCCS_FileInfos");
		MozzoDatabase.delete("DELETE FROM MozzoGGLContent");
		// The flag is static; a test that opened the reader would otherwise leave it set.
		ReadIssueActivity.IS_READER_ACTIVITY_ACTIVE = false;
		start();
		// The helper is taken only after start, because the billing singleton is fetched with the
		// running activity.
		unpaid = BillingManager.getSingletonInstance(app).iabHelper;
	}

	@After
	public void close() {
		BillingManager.getSingletonInstance(app).iabHelper = unpaid;
		app.finish();
		Host.run(50);
	}

	@Test
	public void theStoreListsTheServersIssuesWithTheirCovers() {
		// On this server 1001 and 1002 are regular issues, 1003 is special, and 1004 is a
		// supplement of 1002.
		assertEquals("[1001, 1002]", ids(store.storeIssues));
		assertEquals("[1003]", ids(store.storeIssuesSpecial));
		assertEquals("[1004]", ids(store.supplements.get("1002")));
		// A null queue doesn't count as done, so the wait needs both a queue and an empty one.
		assertTrue(Host.runUntil(10000, () -> store.coverToDownload != null && store.coverToDownload.isEmpty()));
		// Each saved cover must be exactly as long as the server's file, which catches a cut-off
		// download.
		for (String id : new String[] { "1001", "1002", "1003", "1004" })
			assertEquals(new File("stubs/content/issues/" + id + ".png").length(), MozzoFileProxy.getFile(id + ".png").length());
	}

	@Test
	public void browsingMovesTheShelf() {
		// The shelf opens on paid issue 1002, whose button offers to buy.
		assertEquals(GenericConsts.BUY_TEXT, controller.store.button.getText());
		View shelf = controller.store;
		int y = shelf.getHeight() / 2;
		// A slow drag to the right over half the shelf brings the free issue 1001 into place, and
		// its button reads download.
		drag(shelf.getWidth() / 4, y, shelf.getWidth() * 3 / 4, y);
		assertTrue(Host.runUntil(3000, () -> GenericConsts.DOWNLOAD_TEXT.equals(controller.store.button.getText())));
		// a quick swipe back, too short to pass the snap threshold, goes on to the other issue
		Host.run(500);
		// Three moves of 10 px, 10 ms apart, give 30 px in 30 ms: quick but short.
		long t = SystemClock.uptimeMillis();
		int x = shelf.getWidth() / 2;
		app.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 3; i++)
			app.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x - 10 * i, y, 0));
		app.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x - 30, y, 0));
		assertTrue(Host.runUntil(3000, () -> GenericConsts.BUY_TEXT.equals(controller.store.button.getText())));
	}

	@Test
	public void aLocaleWithNoCountryAsksForOneAndThePriceTagStillDraws() {
		Locale locale = Locale.getDefault();
		// A language with no country part.
		Locale.setDefault(new Locale("fr"));
		try {
			// Host.screen renders the activity; the test expects this to finish without an
			// exception, with the locale prompt raised.
			Host.screen(app);
			assertEquals(GenericConsts.LOCALE_MESSAGE, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void aPaidIssueStaysLockedUntilPaidThenDownloads() {
		MozzoIssue issue = store.storeIssues.get(1);
		// With the app's own unpaid helper the press must neither own nor start the issue, and it
		// opens no download popup.
		controller.store.button.performClick();
		Host.run(500);
		assertFalse(issue.owned || issue.downloading);
		assertNull(controller.downloadPopup);
		// pay makes the purchase succeed, so the second press goes on to the download.
		pay();
		controller.store.button.performClick();
		assertTrue(Host.runUntil(10000, () -> store.libraryIssues.contains(issue)));
		assertTrue(issue.owned);
		assertEquals(new File("stubs/content/issues/1002.mz").length(), MozzoFileProxy.getFile("1002.mz").length());
	}

	@Test
	public void aFreeIssueDownloadsWithItsProgressPopupAndLandsInTheLibrary() {
		// The free button moves the shelf to 1001.
		controller.library.freeButton.performClick();
		Host.run(100);
		assertEquals(GenericConsts.DOWNLOAD_TEXT, controller.store.button.getText());
		controller.store.button.performClick();
		// popup() runs the looper one task at a time, because a quick download can open and close
		// the popup inside a single longer run.
		assertNotNull(popup());
		// the popup closes itself once the service has the whole issue on disk
		assertTrue(Host.runUntil(10000, () -> controller.downloadPopup == null));
		assertEquals(new File("stubs/content/issues/1001.mz").length(), MozzoFileProxy.getFile("1001.mz").length());
		// The unpacked issue is expected in a folder named after its content id.
		assertTrue(MozzoFileProxy.getFile("1001/published.json").length() > 0);
		assertTrue(Host.runUntil(3000, () -> store.libraryIssues.contains(store.storeIssues.get(0))));
		assertEquals(GenericConsts.READ_TEXT, controller.store.button.getText());
	}

	@Test
	public void readingALocalIssueOpensTheReaderWithItsExtras() {
		downloadFree();
		// Relaunching rebuilds the library list before the read, so the reader opens from the
		// issue as the library knows it.
		app.finish();
		start();
		MozzoIssue issue = store.libraryIssues.get(0);
		controller.readIssue(issue);
		Intent read = Host.nextStarted(5000);
		assertEquals(ReadIssueActivity.class.getName(), read.getComponent().getClassName());
		// The reader gets the id, name, publication date and domain of the issue as intent extras.
		assertEquals("1001", read.getStringExtra("CONTENT_ID"));
		assertEquals("Oops", read.getStringExtra("NAME"));
		assertEquals("2026-01-01", read.getStringExtra("PUBDATE"));
		assertEquals(GenericConsts.DOMAIN, read.getStringExtra("DOMAIN"));
		assertNotNull(issue.remoteCoverDateTime);
	}

	@Test
	public void deletingAnIssueRemovesItsFiles() {
		MozzoIssue issue = downloadFree();
		controller.deleteIssue(issue);
		Host.run(100);
		((ViewGroup) controller.deletePopup.getChildAt(0)).getChildAt(0).performClick();
		assertTrue(Host.runUntil(1000, () -> controller.deletePopup == null));
		// Both the downloaded archive and its unpacked folder must be gone.
		assertFalse(MozzoFileProxy.getFile("1001.mz").exists());
		assertFalse(new File(MozzoFileProxy.getDir(), "1001").exists());
		assertFalse(store.libraryIssues.contains(issue));
		// The issue stays on the store shelf, offered for download again.
		assertEquals(GenericConsts.DOWNLOAD_TEXT, controller.store.button.getText());
	}

	@Test
	public void anIssuesSupplementsAreListedAndDownload() {
		// 1002 is bought and downloaded because it is the issue with a supplement.
		pay();
		controller.store.button.performClick();
		assertTrue(Host.runUntil(10000, () -> store.libraryIssues.contains(store.storeIssues.get(1)) && controller.downloadPopup == null));
		Host.run(100);
		// Shown once 1002 is in the library.
		assertEquals(View.VISIBLE, controller.store.supplementsButton.getVisibility());
		controller.store.supplementsButton.performClick();
		Host.run(100);
		View list = controller.supplementView;
		// a description too wide for the entry is squeezed and centred like the entry's other texts
		store.supplements.get("1002").get(0).description = "The February supplement: the winter recipes, the interviews of the month, the readers' letters and the crossword";
		List<Float> centres = new ArrayList<Float>();
		// This canvas records the horizontal centre of each text instead of drawing it; every
		// other draw call still goes to the bitmap.
		list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				centres.add(x + paint.measureText(text) / 2);
			}
		});
		// The single entry draws three texts, and each centre must lie within 1.5 px of the first,
		// the long description included.
		assertEquals(3, centres.size());
		for (float centre : centres)
			assertEquals(centres.get(0), centre, 1.5f);
		// the first entry's button: the panel is centred, 2/3 of the short side wide, its entries half as tall
		int w = Math.min(list.getWidth(), list.getHeight()) * 2 / 3, h = list.getHeight() * 6 / 10;
		// For a 480×800 list, w = 320 and h = 480, so the tap lands at x = 80 + 224 = 304 and y =
		// 160 + 120 = 280.
		tap((list.getWidth() - w) / 2 + w * 7 / 10, (list.getHeight() - h) / 2 + w * 3 / 8);
		assertTrue(Host.runUntil(10000, () -> MozzoFileProxy.getFile("1004.mz").length() > 0 && controller.downloadPopup == null));
	}

	@Test
	public void theInfoPopupListsTheAssociatedApps() {
		controller.store.info.performClick();
		Host.run(100);
		// The associated-app list is the info popup's third child.
		View apps = controller.infoPopup.getChildAt(2);
		assertTrue(apps instanceof AssociatedAppList);
		// the second row, the web site: rows are a quarter of the list's width tall, under its title
		int row = (apps.getWidth() - 20) / 4;
		// For a 420 px wide list, rows are (420 - 20) / 4 = 100 px, so the tap falls 21 + 12 + 150
		// = 183 px below the list's top, in the middle of the second row.
		tap(apps.getLeft() + apps.getWidth() / 2, apps.getTop() + apps.getWidth() / 20 + 12 + row * 3 / 2);
		Intent web = Host.nextStarted(2000);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://media.content-host.example/", web.getDataString());
	}

	@Test
	public void withTheNetworkDownADownloadShowsTheNoNetworkDialog() {
		// With no active network info the app finds no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		controller.library.freeButton.performClick();
		Host.run(100);
		controller.store.button.performClick();
		// Retries until the latest dialog is an alert showing the no-network string.
		assertTrue(Host.runUntil(3000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().equals(app.getString(R.string.error_no_network))));
		assertNull(controller.downloadPopup);
	}

	@Test
	public void openingAnIssueLeavesTheUiThreadFreeWhileTheServerAnswers() throws Exception {
		MozzoIssue issue = downloadFree();
		// The server sleeps 3 s while holding its lock. A readIssue that waited for it on the
		// calling thread would take at least that long, so a return in under 1.5 s shows the wait
		// happens elsewhere.
		stallServer(3000);
		long t = System.currentTimeMillis();
		controller.readIssue(issue);
		assertTrue(System.currentTimeMillis() - t < 1500);
		assertEquals(ReadIssueActivity.class.getName(), Host.nextStarted(10000).getComponent().getClassName());
		// with an audit URL, a download sends it off the UI thread too
		GenericConsts.OJD_URL_Android = "http://www.contentstore.example/ojd?site=oops";
		try {
			stallServer(3000);
			t = System.currentTimeMillis();
			controller.downloadIssue(issue);
			assertTrue(System.currentTimeMillis() - t < 1500);
		} finally {
			GenericConsts.OJD_URL_Android = "";
		}
		// Lets the download end before close finishes the activity.
		assertTrue(Host.runUntil(10000, () -> controller.downloadPopup == null));
	}

	@Test
	public void aDeadDownloadServiceIsPolledNoFasterThanTheProgress() throws Exception {
		int[] polls = { 0 };
		// Every call on this proxy counts itself and throws DeadObjectException, as a binder to a
		// dead process does.
		controller.remoteService = (IRemoteService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IRemoteService.class }, (proxy, method, args) -> {
			polls[0]++;
			throw new DeadObjectException();
		});
		DownloadPopup popup = new DownloadPopup(app, store.storeIssues.get(0), controller, true);
		Thread.sleep(600);
		popup.stopUpdateThread();
		// a pass each 30 ms
		assertTrue("polls: " + polls[0], polls[0] <= 40);
	}

	@Test
	public void aStartCommandPurgesTheStaleTempFilesAndKeepsThoseOfTheDownloadInProgress() throws Exception {
		// Holding the StubServer class lock stalls the server, so the download below is still in
		// progress when the service gets its start command.
		synchronized (StubServer.class) {
			// the download waits on the file info the server holds back
			controller.remoteService.download("1001", GenericConsts.DOMAIN, false);
			// Temp files of the issue being downloaded, and of 9999, which has no download.
			for (String name : new String[] { "1001.tmp", "1001_1.tmp", "9999.tmp", "9999_1.tmp" })
				MozzoFileProxy.getFile(name).createNewFile();
			// The start command should delete only the 9999 files.
			app.startService(new Intent(app, RemoteService.class));
			Host.run(100);
			assertTrue(MozzoFileProxy.getFile("1001.tmp").exists() && MozzoFileProxy.getFile("1001_1.tmp").exists());
			assertFalse(MozzoFileProxy.getFile("9999.tmp").exists() || MozzoFileProxy.getFile("9999_1.tmp").exists());
		}
		// Once the lock is released, the held download goes on to finish.
		assertTrue(Host.runUntil(10000, () -> MozzoFileProxy.getFile("1001/published.json").length() > 0));
	}

	@Test
	public void anUnreachableStoreIsAskedAgainOnlyAfterAPause() {
		String url = GenericConsts.FCCONTENTSTORE;
		GenericConsts.FCCONTENTSTORE = "http://unreachable.example/";
		try {
			// Initialises the store again against the unreachable host.
			store.initialize(controller, app);
			// Within 1.5 s the host may be asked only once, so any retry must wait longer than
			// that.
			Host.run(1500);
		} finally {
			GenericConsts.FCCONTENTSTORE = url;
		}
		int requests = 0;
		// Counts the MOZZO log lines that name the host.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MOZZO"))
			if (item.msg.contains("unreachable.example"))
				requests++;
		assertEquals(1, requests);
	}

	@Test
	public void unreadableAssociatedAppsOrAppInfosStillLoadTheStore() throws Exception {
		// the associated apps answer is no list: the copy saved at the last start stands in
		String service = GenericConsts.ASSOCIATED_APP_SERVICE;
		// Pointing the service at a cover image makes the answer something other than a JSON list.
		GenericConsts.ASSOCIATED_APP_SERVICE = GenericConsts.DOMAIN + "1001.png";
		try {
			app.finish();
			start();
		} finally {
			GenericConsts.ASSOCIATED_APP_SERVICE = service;
		}
		assertEquals(2, store.associatedApplications.length());
		// the app infos lack a key
		Field data = StubServer.class.getDeclaredField("data");
		data.setAccessible(true);
		((JSONObject) data.get(null)).getJSONObject("apps").getJSONObject("com.zensalor.oops").getJSONObject("Infos").remove("EditorSubscription");
		app.finish();
		start();
		// The store still lists both regular issues.
		assertEquals("[1001, 1002]", ids(store.storeIssues));
	}

	private void start() {
		// Binds the remote service, launches the app, and follows started activities until the
		// library shows. It then waits up to 30 s for the store to be ready and the service to be
		// bound.
		Host.bind(RemoteService.class);
		Host.launch();
		Activity next;
		// past the interstitial, should a server show one
		while (!((next = Host.follow(30000)) instanceof MagLibrary))
			assertNotNull(next);
		app = (MagLibrary) next;
		controller = app.controller;
		store = controller.contentStore;
		assertTrue(Host.runUntil(30000, () -> store.ready && controller.remoteService != null));
		Host.run(100);
	}

	private MozzoIssue downloadFree() {
		MozzoIssue issue = store.storeIssues.get(0);
		controller.library.freeButton.performClick();
		Host.run(100);
		controller.store.button.performClick();
		// Waits until the issue is in the library and the popup has closed, so callers start from
		// a finished download.
		assertTrue(Host.runUntil(10000, () -> store.libraryIssues.contains(issue) && controller.downloadPopup == null));
		return issue;
	}

	/** Runs the main looper a task at a time until the download popup shows: a quick download closes it at once. */
	private DownloadPopup popup() {
		long end = System.currentTimeMillis() + 5000;
		while (controller.downloadPopup == null && System.currentTimeMillis() < end) {
			// When the looper is idle the thread yields so background work can post tasks;
			// otherwise it runs one task and checks the popup again.
			if (shadowOf(Looper.getMainLooper()).isIdle())
				Thread.yield();
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
		}
		return controller.downloadPopup;
	}

	/** From now on, Google Play answers every purchase paid, as a user who pays. */
	private void pay() {
		BillingManager.getSingletonInstance(app).iabHelper = new IabHelper(app, "") {
			{
				// Marked as set up in the initializer, so the helper takes purchases without going
				// through its own setup.
				mSetupDone = true;
			}

			@Override
			public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
				// Answers at once on the calling thread with response 0 and a purchase whose order
				// and token are built from the SKU.
				listener.onIabPurchaseFinished(new IabResult(0, "paid"), new Purchase(sku, "order-" + sku, "token-" + sku));
			}
		};
	}

	/** Holds the replacement server back for ms: its store and file info requests wait that long. */
	private static void stallServer(long ms) throws InterruptedException {
		// The latch makes stallServer return only after the thread holds the lock, so the caller's
		// next server request is sure to wait.
		CountDownLatch held = new CountDownLatch(1);
		new Thread(() -> {
			synchronized (StubServer.class) {
				held.countDown();
				try {
					// An interrupt ends the hold early without failing.
					Thread.sleep(ms);
				} catch (InterruptedException e) {
				}
			}
		}).start();
		held.await();
	}

	private void tap(int x, int y) {
		// A down and an up 50 ms apart at the same point, then 500 ms for the click to take
		// effect.
		long t = SystemClock.uptimeMillis();
		app.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		app.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		Host.run(500);
	}

	private void drag(int x0, int y0, int x1, int y1) {
		// Ten moves 100 ms apart along the line, then a move at the same end point 500 ms later,
		// so the finger has rested before the up.
		long t = SystemClock.uptimeMillis();
		app.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++)
			app.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		app.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_MOVE, x1, y1, 0));
		app.dispatchTouchEvent(MotionEvent.obtain(t, t + 1600, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/**
	 * Returns the content ids in list order, in List.toString form such as [1001, 1002].
	 */
	private static String ids(List<MozzoIssue> issues) {
		List<String> ids = new ArrayList<String>();
		for (MozzoIssue issue : issues)
			ids.add(issue.contentId);
		return ids.toString();
	}

	private static void delete(File file) {
		// Deletes depth first, because a folder must be empty before delete removes it; listFiles
		// gives null for a plain file, which ends the recursion.
		File[] files = file.listFiles();
		if (files != null)
			for (File child : files)
				delete(child);
		file.delete();
	}
}
