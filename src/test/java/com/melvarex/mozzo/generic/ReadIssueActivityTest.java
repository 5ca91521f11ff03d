/*
 * Runs the issue reader on issue 1002 under Robolectric. setUp downloads the issue from the
 * replacement server through RemoteService's binder and checks that the local copy is as long as
 * the stub's copy. Each test then calls open(), which writes the page to resume at into
 * preferences, starts ReadIssueActivity and takes the MozzoReaderController and its magazine view.
 * Gestures are synthesized events whose times follow Robolectric's clock, which run() advances.
 * The tests then check view fields, preferences and database rows, and tearDown ends the last
 * activity opened.
 */
package com.melvarex.mozzo.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoPagesNavigator;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.service.IRemoteService;
import com.melvarex.mozzo.service.RemoteService;
import com.melvarex.mozzo.service.googlebilling.MozzoDatabase;
import com.zensalor.oops.R;
import com.zensalor.oops.SplashScreen;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * The reader on a sample issue of the replacement server (4 pages of 512x512, 2x2 HD tiles),
 * downloaded through the app's service and driven by touches on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadIssueActivityTest {

	/**
	 * One content id serves as the file name, the preferences key, the database key and the intent
	 * extra.
	 */
	private static final String ID = "1002";
	private ActivityController<ReadIssueActivity> reader;
	private MozzoReaderController controller;
	private MozzoMagView magView;

	@Before
	public void setUp() throws Exception {
		// Robolectric's clock starts again with each test, but the pooled velocity trackers keep the
		// times of the last one: the gestures get new ones
		VelocityTracker.obtain();
		VelocityTracker.obtain();
		// what the splash screen does before the library opens an issue
		Robolectric.buildActivity(SplashScreen.class).get().initRes();
		// 256 << 20 is 268,435,456 bytes (256 MiB), set as both the cap and what is left of it, so
		// page and tile bitmaps fit the budget.
		MozzoBitmapManager.instance.MAX_SIZE = MozzoBitmapManager.instance.available = 256 << 20;
		MozzoBitmapManager.instance.context = RuntimeEnvironment.getApplication();
		// the issue downloaded from the replacement server through the app's service
		StubServer.start();
		// The local copy is deleted so that the length check below measures this download alone.
		MozzoFileProxy.getFile(ID + ".mz").delete();
		MozzoDatabase.init(RuntimeEnvironment.getApplication());
		// Both tables are emptied so that rows left by another test neither mark the issue as
		// downloaded nor add favourites.
		MozzoDatabase.delete("DELETE FROM FCCS_FileInfos");
		MozzoDatabase.delete("DELETE FROM FCCS_Favoris");
		// The service is created and bound in-process: its onBind binder is wrapped with
		// Stub.asInterface and called directly.
		IRemoteService service = IRemoteService.Stub.asInterface(Robolectric.buildService(RemoteService.class).create().get().onBind(null));
		service.download(ID, "http://media.content-host.example/MozzoMagV2/Contents/Publics/", false);
		// Polls at most 500 × 10 ms, or 5 s of real time; the loop stops as soon as isDownloading
		// turns false, and an unfinished download then fails the length check.
		for (int i = 0; i < 500 && service.isDownloading(ID); i++)
			Thread.sleep(10);
		assertEquals(new File("stubs/content/issues/" + ID + ".mz").length(), MozzoFileProxy.getFile(ID + ".mz").length());
	}

	@After
	public void tearDown() {
		// Null when the test never called open().
		if (reader != null)
			reader.pause().stop().destroy();
	}

	/**
	 * Slide mode and scroll mode both "0".
	 */
	private void open(int savedPage) {
		open(savedPage, "0", "0");
	}

	private void open(int savedPage, String slideMode, String scrollMode) {
		Context app = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the page is stored before the activity reads it at
		// creation.
		app.getSharedPreferences("MOZZOREADERPAGES", 0).edit().putInt(ID, savedPage).commit();
		Intent intent = new Intent(app, ReadIssueActivity.class);
		intent.putExtra("CONTENT_ID", ID);
		intent.putExtra("DOMAIN", "");
		intent.putExtra("NAME", "Oops 2");
		intent.putExtra("PUBDATE", "2026-02-01");
		intent.putExtra("SLIDEMODE", slideMode);
		intent.putExtra("SCROLLMODE", scrollMode);
		// setup() takes the activity through create, start, resume and visible; the 100 ms run
		// then lets work it posted to the main looper complete.
		reader = Robolectric.buildActivity(ReadIssueActivity.class, intent).setup();
		run(100);
		// The reader controller is the first child of the content frame; magView is null when the
		// issue failed to load, as aDamagedIssueShowsTheLoadErrorDialog checks.
		controller = (MozzoReaderController) ((ViewGroup) reader.get().findViewById(android.R.id.content)).getChildAt(0);
		magView = controller.magView;
	}

	private void run(long ms) {
		// idleFor moves the clock that SystemClock.uptimeMillis reads, so event times in touch()
		// grow with each run().
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void touch(int action, long down, float x, float y) {
		// Every event of one gesture shares the down time; the event time is the current clock,
		// and meta state is 0.
		reader.get().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	private void tap(float x, float y) {
		// 50 ms pass between down and up.
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, x, y);
		run(50);
		touch(MotionEvent.ACTION_UP, down, x, y);
	}

	private void tap(View view, float dx, float dy) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// getLocationOnScreen gives the view's absolute origin; dx and dy are offsets inside it.
		tap(at[0] + dx, at[1] + dy);
		// 400 ms run after the up, so that work the tap posted runs before the caller goes on.
		run(400);
	}

	private void tap(View view) {
		tap(view, view.getWidth() / 2, view.getHeight() / 2);
	}

	private int savedPage() {
		// -1 when no page was saved.
		return RuntimeEnvironment.getApplication().getSharedPreferences("MOZZOREADERPAGES", 0).getInt(ID, -1);
	}

	/** The bitmaps the view draws, by a matrix or into a rectangle. */
	private Set<Bitmap> drawn(View view) {
		final Set<Bitmap> drawn = new HashSet<Bitmap>();
		// The canvas's two drawBitmap overloads record the bitmap and paint nothing; bitmaps
		// passed to other overloads are not recorded.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
				drawn.add(bitmap);
			}

			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				drawn.add(bitmap);
			}
		});
		return drawn;
	}

	private Favoris openFavourites() {
		// A tap 10 px from the left and bottom edges shows the first component, whose fourth child
		// is then tapped; the favourites panel is expected as the second component.
		tap(10, controller.getHeight() - 10);
		run(600);
		tap(((ViewGroup) controller.components.get(0)).getChildAt(3));
		run(800);
		return (Favoris) controller.components.get(1);
	}

	private boolean favouriteRows() {
		// moveToFirst() is false on an empty result, so this tells whether any favourite row
		// exists for the issue.
		Cursor cursor = MozzoDatabase.selectIfExists("FCCS_Favoris", new String[] { "PageNum" }, "ContentID = ?", new String[] { ID }, null, null, null, false);
		boolean any = cursor.moveToFirst();
		cursor.close();
		return any;
	}

	@Test
	public void opensAtTheSavedPageAndASwipeTurnsToTheNextOneAndSavesIt() {
		// Opens at page 1, then drags leftward from x = 300 through 250, 200, 150, 100 and 50 to
		// an up at 0, 10 ms apart: 300 px in about 50 ms.
		open(1);
		assertEquals(1, magView.currentPage);

		long down = SystemClock.uptimeMillis();
		float y = controller.getHeight() / 2;
		touch(MotionEvent.ACTION_DOWN, down, 300, y);
		for (int x = 250; x > 0; x -= 50) {
			run(10);
			touch(MotionEvent.ACTION_MOVE, down, x, y);
		}
		touch(MotionEvent.ACTION_UP, down, 0, y);
		run(700);

		assertEquals(2, magView.currentPage);
		// The new page is already saved without closing the reader.
		assertEquals(2, savedPage());
	}

	@Test
	public void inScrollModeADragPastAnEighthOfThePageScrollsToTheNextOne() {
		// Slide mode "2" and scroll mode "1". The drag moves first to 220, then in 2 px steps
		// every 60 ms to 180: 21 moves covering 70 px in about 1.3 s.
		open(1, "2", "1");
		long down = SystemClock.uptimeMillis();
		float y = controller.getHeight() / 2;
		touch(MotionEvent.ACTION_DOWN, down, 250, y);
		// past the touch slop at once, then slow enough to end in no fling
		for (int x = 220; x >= 180; x -= 2) {
			run(60);
			touch(MotionEvent.ACTION_MOVE, down, x, y);
		}
		touch(MotionEvent.ACTION_UP, down, 180, y);
		// 1000 ms lets the scroll settle.
		run(1000);

		assertEquals(2, magView.currentPage);
	}

	@Test
	public void aDoubleTapZoomsAndTheHdTilesAreDrawn() throws Exception {
		open(0);
		// Two taps at x = 160, vertically centred; each tap holds 50 ms, and 60 ms separate the
		// first up from the second down.
		tap(160, controller.getHeight() / 2);
		run(60);
		tap(160, controller.getHeight() / 2);
		run(400);
		assertTrue(magView.currentZoom > 1);

		MozzoPage page = magView.mzFile.getPage(0);
		Set<Bitmap> drawn = drawn(magView);
		Set<Bitmap> tiles = new HashSet<Bitmap>();
		// Every drawn bitmap must be one of page 0's HD tile bitmaps, and at least one is drawn.
		for (MozzoTile tile : page.hd_tiles)
			tiles.add(tile.bmp.bmp);
		assertFalse(drawn.isEmpty());
		assertTrue(tiles.containsAll(drawn));

		// the tiles of another page arrive in the background, and the page is told on the UI thread
		final boolean[] told = new boolean[1];
		MozzoPage next = magView.mzFile.getPage(3);
		next.loadHD(() -> told[0] = true);
		// Waits in real time, at most 200 × 10 ms, for the background load; the callback is posted
		// to the main looper, so told stays false until run(10) below.
		for (int i = 0; i < 200 && !next.hd_loaded; i++)
			Thread.sleep(10);
		run(10);
		assertTrue(told[0]);
	}

	@Test
	public void anHdLoadUnloadedAtOnceLeavesThePageUnloaded() throws Exception {
		open(0);
		MozzoPage page = magView.mzFile.getPage(3);
		// The load is cancelled at once; hd_loaded must still be false after up to 1 s.
		page.loadHD(magView);
		page.unloadHD();
		for (int i = 0; i < 100 && !page.hd_loaded; i++)
			Thread.sleep(10);
		assertFalse(page.hd_loaded);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aDamagedHdTileIsSkippedAndThePageStillLoads() throws Exception {
		open(0);
		MozzoPage page = magView.mzFile.getPage(3);
		MozzoTile damaged = page.hd_tiles.get(0);
		MozzoBitmapManager.instance.purgeMZ_Zip();
		try (RandomAccessFile mz = new RandomAccessFile(MozzoFileProxy.getFile(ID + ".mz"), "rw")) {
			// The tile's bytes start at the page's HD offset plus the tile's offset; size zero
			// bytes overwrite them.
			mz.seek(page.hd_offset + damaged.offset);
			mz.write(new byte[damaged.size]);
		}
		final boolean[] told = new boolean[1];
		page.loadHD(() -> told[0] = true);
		for (int i = 0; i < 200 && !page.hd_loaded; i++)
			Thread.sleep(10);
		run(10);
		assertTrue(told[0]);
		// Only the damaged tile stays without a bitmap; the next tile is decoded.
		assertNull(damaged.bmp);
		assertNotNull(page.hd_tiles.get(1).bmp);
	}

	@Test
	public void theNavigatorGoesToTheChosenPage() {
		open(0);
		tap(10, controller.getHeight() - 10);
		run(600);
		// The first component's third child opens the page navigator.
		tap(((ViewGroup) controller.components.get(0)).getChildAt(2));
		run(800);
		MozzoPagesNavigator nav = controller.pageNav;
		// The navigator draws the thumbnail of page 2.
		assertTrue(drawn(nav).contains(magView.mzFile.getPage(2).mtb_bitmap.bmp));

		// Thumbnail width follows the issue's aspect; with 512x512 pages pageW equals pageH.
		int pageW = nav.pageH * magView.mzFile.width / magView.mzFile.height;
		// Centre of the third thumbnail (index 2): a margin, two thumbnails with their gaps, minus
		// the scroll shiftX, plus half a width; e.g. pageH 100, interPage 10, shiftX 0 gives x =
		// 10 + 220 + 50 = 280. The row's bottom sits interPage above the navigator's bottom.
		tap(nav, nav.interPage + 2 * (pageW + nav.interPage) - nav.shiftX + pageW / 2, nav.getHeight() - nav.interPage - nav.pageH / 2);
		run(1000);

		assertEquals(2, magView.currentPage);
		// Choosing a page closes the navigator, leaving pageNav null.
		assertNull(controller.pageNav);
	}

	@Test
	public void aFavouriteIsListedAfterReopeningTakesTheReaderToItsPageAndIsDeleted() {
		open(2);
		Favoris favoris = openFavourites();
		ViewGroup panel = (ViewGroup) favoris.getChildAt(0);
		// The panel's first child opens the description dialog; the favourite is saved on page 2.
		tap(panel.getChildAt(0));
		((EditText) reader.get().findViewById(R.id.description_entry_editText)).setText("Interview");
		tap(reader.get().findViewById(R.id.ok_button));
		// The activity is destroyed, so after reopening the favourite can only come from the
		// database.
		reader.pause().stop().destroy();

		open(0);
		favoris = openFavourites();
		// The favourites list is the panel's third child.
		ViewGroup list = (ViewGroup) ((ViewGroup) favoris.getChildAt(0)).getChildAt(2);
		assertEquals(1, list.getChildCount());
		// A tap 20 px in and 32 px down lands on the first row and goes to its page, closing the
		// panel.
		tap(list, 20, 32);
		run(1000);
		assertEquals(2, magView.currentPage);
		assertFalse(controller.components.contains(favoris));

		favoris = openFavourites();
		list = (ViewGroup) ((ViewGroup) favoris.getChildAt(0)).getChildAt(2);
		// A tap at the middle of the row deletes the favourite: the list empties and the table
		// keeps no row.
		tap(list.getChildAt(0));
		assertEquals(0, list.getChildCount());
		assertFalse(favouriteRows());
	}

	@Test
	public void aDamagedIssueShowsTheLoadErrorDialog() throws Exception {
		File mz = MozzoFileProxy.getFile(ID + ".mz");
		byte[] bytes = Files.readAllBytes(mz.toPath());
		// Only the first 60 bytes of the issue are kept.
		Files.write(mz.toPath(), Arrays.copyOf(bytes, 60));
		open(0);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertNull(magView);
		// A file that fails to load is deleted, and no magazine view is made.
		assertFalse(mz.exists());

		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		run(10);
		assertTrue(reader.get().isFinishing());
		reader.pause();
		run(1000);
	}

	/**
	 * The 60 s timeout fails the test if the draw blocks.
	 */
	@Test(timeout = 60000)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anIssueWhosePagePicturesCantBeDecodedShowsTheInitErrorDialog() throws Exception {
		// the header of 4 pages of 2x2 tiles, (5 + 4 * (4 + 2)) * 4 bytes, is kept
		File mz = MozzoFileProxy.getFile(ID + ".mz");
		byte[] bytes = Files.readAllBytes(mz.toPath());
		// Zeros fill everything after the header's 116 bytes, so pages are listed but their
		// pictures cannot be decoded.
		Arrays.fill(bytes, 116, bytes.length, (byte) 0);
		Files.write(mz.toPath(), bytes);
		open(0);
		// the first draw returns instead of waiting for a picture that never comes
		drawn(magView);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		// The dialog's message is error_init_mag.
		assertEquals(reader.get().getString(R.string.error_init_mag), shadowOf((AlertDialog) dialog).getMessage());
	}
}
