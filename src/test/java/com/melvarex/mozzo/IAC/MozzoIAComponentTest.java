/*
 * Opens sample issue 1001 in a ReadIssueActivity under Robolectric with native graphics. The tests
 * then drive its MozzoMagView with taps, swipes and direct calls, and check which component views
 * open, what they load, draw or play, and which activities they start. Each test starts from a
 * fresh temporary MOZZO_DIR holding the unpacked issue. Helpers turn page pixels into screen
 * points, wait on the main looper and find opened views by class. A Canvas subclass records draw
 * calls, so drawing is checked without reading pixels, and private fields of the views are read
 * through reflection.
 */
package com.melvarex.mozzo.IAC;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoTextKeyManager;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenDiapo;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenDiapoView;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenRealVideo;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenRealVideoView;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenVideo;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenWeb;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.generic.ReadIssueActivity;
import com.melvarex.mozzo.views.MozzoAudioView;
import com.melvarex.mozzo.views.MozzoDiapoView;
import com.melvarex.mozzo.views.MozzoIACView;
import com.melvarex.mozzo.views.MozzoMaskView;
import com.melvarex.mozzo.views.MozzoPanoramaView;
import com.melvarex.mozzo.views.MozzoRealVideoView;
import com.melvarex.mozzo.views.MozzoSpinnerView;
import com.melvarex.mozzo.views.MozzoTextView;
import com.melvarex.mozzo.views.MozzoTooltipView;
import com.melvarex.mozzo.views.MozzoWebView;
import com.melvarex.mozzo.views.MozzoZoomPopupView;
import com.melvarex.mozzo.zones.MozzoZone;
import com.melvarex.uikit.FCFullscreenWebAct;
import com.zensalor.oops.SplashScreen;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/**
 * The interactive components of the sample issue 1001 (stubs/content/issues), read in the reader.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MozzoIAComponentTest {

	private ReadIssueActivity reader;
	private MozzoMagView magView;

	@Before
	public void openSampleIssue() throws Exception {
		// A new temporary directory for each test, so files that one test writes, such as
		// pageNav.json or the key file, never reach the next test.
		MozzoConsts.MOZZO_DIR = Files.createTempDirectory("mozzo").toString();
		Files.copy(new File("stubs/content/issues/1001.mz").toPath(), MozzoFileProxy.getFile("1001.mz").toPath());
		File dir = MozzoFileProxy.getDir("1001");
		// The issue's zip is unpacked into the issue folder, then unzipRecursive unpacks the zips
		// found there, such as the component packages the web and 3D views open from their
		// folders.
		MozzoFileProxy.unzipInDir(dir, new ZipFile("stubs/content/issues/1001_1.zip"));
		MozzoFileProxy.unzipRecursive(dir);
		// Registers the local sound file with ShadowMediaPlayer as 60 s long with no preparation
		// delay, so the audio component can prepare and play it at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(dir, "sound.wav").getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The splash screen is only built, not created: initRes runs without the rest of its
		// lifecycle.
		Robolectric.buildActivity(SplashScreen.class).get().initRes();
		Intent intent = new Intent().putExtra("CONTENT_ID", "1001").putExtra("DOMAIN", "media.content-host.example")
				.putExtra("NAME", "Oops").putExtra("PUBDATE", "2026-01-01");
		reader = Robolectric.buildActivity(ReadIssueActivity.class, intent).setup().get();
		// Runs what setup posted to the main looper, so the pages and their components exist
		// before the first tap.
		shadowOf(getMainLooper()).idle();
		// The first child of the reader's content root is a MozzoReaderController, and its magView
		// is the view every helper drives.
		magView = ((MozzoReaderController)((ViewGroup)reader.findViewById(android.R.id.content)).getChildAt(0)).magView;
		MozzoRealVideoView.instance = null; // the shared video view of an earlier test's reader
	}

	/** Turns to a page without animation, as a go-to-page zone with NoFlipAnim does. */
	private void turnTo(int page) {
		magView.goToPage(page, true);
		shadowOf(getMainLooper()).idle();
	}

	/** Screen coordinates of a point given in page pixels on the shown page. */
	private float[] onScreen(int x, int y) {
		int[] location = new int[2];
		magView.getLocationOnScreen(location);
		// Reverses the page placement: the page is centred in the view, moved by shiftX and
		// shiftY, and scaled by the picto ratios. A view 1080 wide showing a page 1000 wide at
		// ratio 2 with no shift maps x 100 to left + 40 + 200.
		return new float[] {
				location[0] + ((magView.getWidth() - magView.magWidth) >> 1) + magView.shiftX + x * magView.m_wRatioForPicto,
				location[1] + ((magView.getHeight() - magView.magHeight) >> 1) + magView.shiftY + y * magView.m_hRatioForPicto };
	}

	/**
	 * A finger comes down well after the last layout, as a reader's does: MozzoMagView lays its
	 * opened components out at most once every 35 ms of wall time.
	 */
	private void tap(int x, int y) {
		try {
			// A real sleep, since the limit counts wall time and the looper's clock does not move
			// it; 40 ms clears the 35 ms window.
			Thread.sleep(40);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		float[] point = onScreen(x, y);
		// The gesture handler is called directly with screen coordinates, without touch-event
		// dispatch. The idle then runs the work the tap posted, such as a page turn or a view
		// opening.
		magView.onSingleTap(point[0], point[1]);
		shadowOf(getMainLooper()).idle();
	}

	private <T> T opened(Class<T> type) {
		// Scans a copy of activatedComponent, so a change to that list during the scan cannot
		// break the loop. The first view of the type wins, and the result is null when none is
		// open.
		for (MozzoIACView view : new ArrayList<MozzoIACView>(magView.activatedComponent))
			if (type.isInstance(view))
				return type.cast(view);
		return null;
	}

	private Intent nextStarted() {
		return shadowOf(reader).getNextStartedActivity();
	}

	/** Runs the main looper until the condition holds, for at most 5 s of wall time. */
	private void until(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of 10 ms give the 5 s. The loop ends without failing if the condition never
		// holds, which leaves the assertion after it to fail.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
	}

	/** What a view's onDraw paints on the recorder: "bitmap", "rect" or "circle", the paint's alpha, and "+shader". */
	private final List<String> painted = new ArrayList<String>();
	/**
	 * A 600 by 600 backing bitmap. Only these three overloads are recorded; any other call draws
	 * on the real canvas.
	 */
	private final Canvas recorder = new Canvas(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)) {
		private void paint(String what, Paint paint) {
			// A fill at half alpha with a shader records "rect 127+shader".
			painted.add(what + " " + paint.getAlpha() + (paint.getShader() != null ? "+shader" : ""));
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) { paint("bitmap", paint); }

		@Override
		public void drawRect(RectF rect, Paint paint) { paint("rect", paint); }

		@Override
		public void drawCircle(float x, float y, float radius, Paint paint) { paint("circle", paint); }
	};

	@Test
	public void goToPageZoneTurnsToItsPage() {
		// A go-to-page zone on page 0. Five seconds of looper time let the page turn finish.
		tap(250, 160);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(3, magView.currentPage);
	}

	@Test
	public void buttonShowsItsLinkedComponentAndAppliesItsRules() {
		turnTo(1);
		tap(300, 300); // the gallery answers only through the button
		assertNull(opened(MozzoDiapoView.class));
		tap(120, 424); // the button's picto
		assertEquals("issue1001_gallery", opened(MozzoDiapoView.class).getComponent().name);
		// Opening the gallery through the button also starts the audio component, which is playing
		// by the time the tap returns.
		assertTrue(opened(MozzoAudioView.class).player.isPlaying());
	}

	@Test
	public void slideshowFlipsOnSwipeAndOpensFullscreenOnDoubleTap() throws Exception {
		turnTo(1);
		tap(120, 424);
		MozzoDiapoView gallery = opened(MozzoDiapoView.class);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		// currentPicture is private, so it is read through reflection.
		Field picture = MozzoDiapoView.class.getDeclaredField("currentPicture");
		picture.setAccessible(true);
		float[] middle = onScreen(256, 250);
		// a swipe back while the flip runs leaves the flip to the next picture
		ShadowChoreographer.setPaused(true);
		magView.onSwipe(3, middle[0], middle[1], -1000, 10);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		gallery.onSwipe(4, 0, 0, 1000, 10);
		ShadowChoreographer.setPaused(false);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Index 1 is the second picture: the flip forward won over the swipe back.
		assertEquals(1, picture.getInt(gallery));

		magView.onDoubleTap(middle[0], middle[1]);
		// The double tap starts an activity instead of drawing anything, so its Intent is taken
		// from the shadow and its activity is built by hand.
		Intent fullscreen = nextStarted();
		assertEquals(MozzoFullscreenDiapo.class.getName(), fullscreen.getComponent().getClassName());
		Activity diapo = Robolectric.buildActivity(MozzoFullscreenDiapo.class, fullscreen).setup().get();
		// The full-screen activity reads the gallery from MozzoFullscreenDiapo.component, and the
		// sample gallery holds two pictures.
		assertEquals(2, MozzoFullscreenDiapo.component.get().pictures.size());
		assertNotNull(diapo.findViewById(android.R.id.content));

		// a swipe back while the flip runs leaves the flip to the next picture (paused, the clock
		// moves by steps and the frames follow it)
		MozzoFullscreenDiapoView view = (MozzoFullscreenDiapoView)((ViewGroup)diapo.findViewById(android.R.id.content)).getChildAt(0);
		ShadowChoreographer.setPaused(true);
		view.onSwipe(3, 0, 0, -1000, 10);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		view.onSwipe(4, 0, 0, 1000, 10);
		ShadowChoreographer.setPaused(false);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		Field shown = MozzoFullscreenDiapoView.class.getDeclaredField("currentPicture");
		shown.setAccessible(true);
		assertEquals(1, shown.getInt(view));
	}

	@Test
	public void aMaskLinkedToItsViewIsUnloadedLikeAnyBitmap() {
		turnTo(1);
		tap(120, 424);
		MozzoDiapoView gallery = opened(MozzoDiapoView.class);
		MozzoBitmapManager bitmaps = MozzoBitmapManager.instance;
		// Ties a 100 by 50 bitmap to the gallery as its masking, which getMasking then gives back
		// until the bitmap is unloaded.
		MozzoBitmap mask = bitmaps.linkToComponent(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), gallery);
		// drawn, then unloaded: its budget comes back and the view builds it again
		mask.lock = false;
		bitmaps.unload(mask);
		assertNull(gallery.getMasking());
		assertNull(mask.bmp);
	}

	@Test
	public void slideshowKeepsItsDotsPlainSkipsPicturesThatFailToLoadAndFadesOut() {
		// 256 << 20 bytes (256 MB) of budget, so the manager has room for every picture the
		// gallery draws.
		MozzoBitmapManager.instance.MAX_SIZE = MozzoBitmapManager.instance.available = 256 << 20;
		turnTo(1);
		tap(120, 424);
		MozzoDiapoView gallery = opened(MozzoDiapoView.class);
		gallery.component.foregroundImage = "btn_on.png"; // drawn through a shader
		gallery.onDraw(recorder);
		painted.clear();
		// The first draw is thrown away. The second records the frame alone: a background rect,
		// the picture, the foreground through its shader, and one plain circle for each of the two
		// pictures, all at full alpha.
		gallery.onDraw(recorder);
		assertEquals(Arrays.asList("rect 255", "bitmap 255", "rect 255+shader", "circle 255", "circle 255"), painted);

		gallery.component.foregroundImage = "page.html"; // no picture: the manager gives null
		gallery.component.pictures.set(1, "page.html");
		// Flips to the second picture, which now has no image; the draw after it must go through
		// without failing.
		gallery.onSwipe(3, 0, 0, -1000, 10);
		gallery.onDraw(recorder);

		gallery.reverseEffect(); // halfway through its Alpha exit effect
		// Halfway through the exit fade, the picture's alpha is 255 * 0.5, which is 127 once
		// truncated.
		gallery.setEffectInterpolation(0.5f);
		painted.clear();
		gallery.onDraw(recorder);
		assertEquals("bitmap 127", painted.get(1));
	}

	@Test
	public void popupShowsTheZoomedAreaAndCloses() {
		turnTo(2);
		tap(372, 375);
		MozzoZoomPopupView popup = opened(MozzoZoomPopupView.class);
		assertEquals("issue1001_popup", popup.getComponent().name);
		// On screen the popup is wider than 200 page pixels, so it shows its area zoomed.
		assertTrue(popup.getWidth() > 200 * magView.m_wRatioForPicto);
		// A tap 5 pixels above and to the left of the popup lands outside it and closes it.
		magView.onSingleTap(popup.getLeft() - 5, popup.getTop() - 5);
		assertNull(opened(MozzoZoomPopupView.class));
	}

	@Test
	public void editTextFillsItsKeyAndEditGroupCheckFiresItsRules() {
		final ArrayList<String> rules = new ArrayList<String>();
		// Collects the names of the rules that fire instead of running them.
		magView.externalRuleListener = new MozzoExternalRuleListener() {
			public void evaluateRule(String name) { rules.add(name); }
		};
		turnTo(3);
		tap(255, 280);
		// setText runs the field's TextWatcher, which stores the text under the key.
		opened(MozzoTextView.class).textView.setText("oops");
		assertEquals("oops", MozzoTextKeyManager.instance.getValueForKey("first"));
		// a value too long for the key file leaves the values saved before
		MozzoTextKeyManager.instance.setValueForKey("notes", new String(new char[70000]).replace('\0', 'o'), false);
		// Pointing the manager at the issue's folder reads the stored values again; "oops" must
		// still be there.
		MozzoTextKeyManager.instance.setWorkingDirectory("1001");
		assertEquals("oops", MozzoTextKeyManager.instance.getValueForKey("first"));
		// Opens the spinner component that the check needs.
		tap(410, 280);
		tap(255, 400); // the check button, the code still unset
		assertTrue(rules.isEmpty());
		((MozzoIAC_EditSpinner)opened(MozzoSpinnerView.class).getComponent()).fillWithValue("42");
		tap(255, 400);
		assertEquals("formOk", rules.get(0));
	}

	@Test
	public void slideModeGivesEachPageTheArrowsOfItsPlaceInItsColumn() throws Exception {
		// one column of three pages, the last page out of the scheme
		Files.write(MozzoFileProxy.getFile("pageNav.json", "1001").toPath(), ("{\"Scheme\":[[0,1,2]],\"BlockedTransitions\":[],"
				+ "\"ButtonStyle\":1,\"ButtonFile\":\"nav.zip\",\"ArrowWidth\":64,\"ArrowHeight\":32,"
				+ "\"ArrowUpX\":224,\"ArrowUpY\":8,\"ArrowDownX\":224,\"ArrowDownY\":472}").getBytes());
		// A second reader with the SLIDEMODE and SCROLLMODE extras, which replaces the reader
		// opened before each test.
		Intent intent = new Intent().putExtra("CONTENT_ID", "1001").putExtra("DOMAIN", "media.content-host.example")
				.putExtra("NAME", "Oops").putExtra("PUBDATE", "2026-01-01").putExtra("SLIDEMODE", "2").putExtra("SCROLLMODE", "1");
		reader = Robolectric.buildActivity(ReadIssueActivity.class, intent).setup().get();
		shadowOf(getMainLooper()).idle();
		magView = ((MozzoReaderController)((ViewGroup)reader.findViewById(android.R.id.content)).getChildAt(0)).magView;

		String arrows = "";
		for (int page = 0; page < 4; page++) {
			// Unnamed go-to-page components are counted as the arrows. Each page's destinations
			// are joined, and a ';' follows each page.
			for (MozzoIAComponent component : magView.mzFile.getPage(page).components)
				if (component instanceof MozzoIAC_GoToPage && component.name.isEmpty())
					arrows += ((MozzoIAC_GoToPage)component).destPage;
			arrows += ";";
		}
		// Page 0 leads to 1, page 1 to 0 and 2, page 2 to 1, and page 3, which is out of the
		// scheme, gets no arrow.
		assertEquals("1;02;1;;", arrows);

		// a drag in scroll mode from the page out of the scheme finds no neighbour there and keeps the page
		turnTo(3);
		magView.onScroll(0, -40, 160, 200);
		shadowOf(getMainLooper()).idle();
		assertEquals(3, magView.currentPage);
	}

	@Test
	public void audioComponentPlaysItsFile() {
		turnTo(1);
		tap(376, 424);
		// After the tap's idle, the audio view's player must already be playing.
		assertTrue(opened(MozzoAudioView.class).player.isPlaying());
	}

	@Test
	public void textRegionAndTooltipOpenFromATapWithTheirWholeBody() {
		tap(350, 240); // an HTML body is data, not a URL where a '#' colour would end it
		// The text region loads its HTML through loadDataWithBaseURL, and the data must hold the
		// whole welcome text.
		assertTrue(shadowOf(opened(MozzoWebView.class)).getLastLoadDataWithBaseURL().data.contains("Welcome to Oops."));
		tap(250, 390);
		MozzoTooltipView tooltip = opened(MozzoTooltipView.class);
		assertEquals("issue1001_hint", tooltip.getComponent().name);
		assertTrue(shadowOf((WebView)tooltip.content).getLastLoadDataWithBaseURL().data.contains("Tap a zone to open it."));
		// A positive width shows that the tooltip was laid out over its zone.
		assertTrue(tooltip.getWidth() > 0);
	}

	@Test
	public void webContainerLoadsItsPage() {
		turnTo(2);
		// Stored before the tap, so the web container appends it to its URL, as the expected
		// "?first=Ann" shows.
		MozzoTextKeyManager.instance.setValueForKey("first", "Ann", true);
		tap(140, 195);
		MozzoWebView web = opened(MozzoWebView.class);
		// The promo package, unpacked under the issue folder, is opened from its index.html.
		assertEquals("file://" + new File(MozzoFileProxy.getDir("1001"), "promo").getAbsolutePath() + "/index.html?first=Ann",
				shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void html5PackageThatFailsToLoadClosesAndTheReaderGoesOn() {
		turnTo(2);
		tap(372, 195);
		MozzoWebView quiz = opened(MozzoWebView.class);
		assertEquals("issue1001_quiz", quiz.getComponent().name);
		// The load error is reported through the view's own WebViewClient, as a failing page would
		// report it. The quiz must close and the reader must stay on page 2.
		shadowOf(quiz).getWebViewClient().onReceivedError(quiz, WebViewClient.ERROR_FILE_NOT_FOUND, "not found", "file:///quiz/index.html");
		assertNull(opened(MozzoWebView.class));
		assertEquals(2, magView.currentPage);
	}

	@Test
	public void webContainerPlaceholderFadesIn() {
		turnTo(2);
		magView.getComponent("web", 2).effect = "Alpha";
		ShadowChoreographer.setPaused(true); // no frames: the entry effect is where the test sets it
		tap(140, 195);
		MozzoWebView web = opened(MozzoWebView.class);
		// Halfway through the fade-in, the placeholder rect is drawn at alpha 127 (255 * 0.5,
		// truncated).
		web.setEffectInterpolation(0.5f);
		web.onDraw(recorder);
		assertEquals(Arrays.asList("rect 127"), painted);
	}

	@Test
	public void panoramaBackgroundTakesItsOpacityAndAForegroundThatFailsToLoadIsSkipped() {
		turnTo(3);
		MozzoIAComponent pano = magView.getComponent("pano", 3);
		// An opacity of 50 must give the background rect an alpha of 127, half of 255.
		pano.opacity = 50;
		pano.foregroundImage = "page.html"; // no picture: the manager gives null
		tap(250, 180);
		opened(MozzoPanoramaView.class).onDraw(recorder);
		assertEquals("rect 127", painted.get(0));
	}

	@Test
	public void buttonWhoseImageCantBeLoadedDrawsNothingAndLetsTheReaderGoOn() throws Exception {
		turnTo(1);
		final MozzoMaskView button = ((MozzoIAC_Button)magView.getComponent("button", 1)).maskView;
		// An image name with no file behind it, and no masking kept from an earlier draw.
		button.buttonImageOff = "missing.png";
		button.masking = null;
		// Drawn on a daemon thread, so a draw that hangs fails the test after 5 s instead of
		// blocking the whole run.
		Thread draw = new Thread() {
			public void run() { button.onDraw(recorder); }
		};
		draw.setDaemon(true);
		draw.start();
		draw.join(5000);
		assertFalse(draw.isAlive());
		assertTrue(painted.isEmpty());
	}

	@Test
	public void audioStreamIsPreparedWithoutHoldingTheReaderUp() {
		turnTo(1);
		MozzoIAC_Audio sound = (MozzoIAC_Audio)magView.getComponent("sound", 1);
		sound.URL = "http://media.content-host.example/media/sound.wav";
		// A 3000 ms preparation delay: a tap that waited for prepare would take at least that
		// long.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.URL), new ShadowMediaPlayer.MediaInfo(60000, 3000));
		long start = SystemClock.uptimeMillis();
		tap(376, 424);
		assertTrue(SystemClock.uptimeMillis() - start < 3000);
		// Four seconds of looper time outlast the 3 s delay, so the player is prepared and
		// playing.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(opened(MozzoAudioView.class).player.isPlaying());
	}

	@Test
	public void videoPlaysAnHttpsLinkFromItsAddress() throws Exception {
		turnTo(2);
		MozzoIAC_Video video = (MozzoIAC_Video)magView.getComponent("video", 2);
		// An explicit platform with an https link, which the real video view plays from its
		// address.
		video.plateforme = "Explicit";
		video.link = "https://media.content-host.example/media/oopsclip.mp4";
		tap(140, 375);
		assertEquals(video.link, shadowOf(opened(MozzoRealVideoView.class).video).getVideoURIString());
		// and full screen
		video.toFullscreen(magView.mzFile.getPage(2), reader, magView.controller, null);
		MozzoFullscreenRealVideo player = Robolectric.buildActivity(MozzoFullscreenRealVideo.class, nextStarted()).setup().get();
		MozzoFullscreenRealVideoView playerView = (MozzoFullscreenRealVideoView)player.rel.getChildAt(0);
		// Registered before surfaceCreated, which is where the full-screen player is set up with
		// the link.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.link), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Robolectric creates no real surface, so the callback is called by hand.
		playerView.surfaceCreated(playerView.getHolder());
		assertEquals(DataSource.toDataSource(video.link), fullscreenDataSource(playerView));
	}

	@Test
	public void kewegoVideoWaitsForItsStreamOffTheReadersThread() throws Exception {
		StubServer.start();
		turnTo(2);
		final CountDownLatch held = new CountDownLatch(1), answer = new CountDownLatch(1);
		Thread slowServer = new Thread() {
			public void run() {
				// held tells the test that the lock is taken. answer lets the test end the hold
				// early; otherwise the hold lasts at most 3 s.
				synchronized (StubServer.class) { // the Kewego API answers once this ends
					held.countDown();
					try {
						answer.await(3, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		slowServer.start();
		held.await();
		tap(140, 375);
		MozzoIAC_Video video = (MozzoIAC_Video)magView.getComponent("video", 2);
		video.toFullscreen(magView.mzFile.getPage(2), reader, magView.controller, null);
		MozzoFullscreenRealVideo player = Robolectric.buildActivity(MozzoFullscreenRealVideo.class, nextStarted()).setup().get();
		MozzoFullscreenRealVideoView playerView = (MozzoFullscreenRealVideoView)player.rel.getChildAt(0);
		DataSource stream = DataSource.toDataSource("http://api.kewego.com/media/oopsclip.mp4");
		ShadowMediaPlayer.addMediaInfo(stream, new ShadowMediaPlayer.MediaInfo(1000, 0));
		playerView.surfaceCreated(playerView.getHolder());
		// Had the tap or the full-screen setup waited for the answer, the hold would have ended by
		// now; a live thread shows that both returned first.
		boolean tapEndedBeforeTheAnswer = slowServer.isAlive();
		// Releases the hold, so the API can answer the pending stream requests.
		answer.countDown();
		assertTrue(tapEndedBeforeTheAnswer);
		final MozzoRealVideoView view = opened(MozzoRealVideoView.class);
		// The inline view gets its stream address only after the answer, so the test polls for it.
		until(() -> shadowOf(view.video).getVideoURIString() != null);
		assertEquals("http://api.kewego.com/media/oopsclip.mp4", shadowOf(view.video).getVideoURIString());
		assertEquals(stream, fullscreenDataSource(playerView));
	}

	/** The address the full-screen player reads, once it has one. */
	private DataSource fullscreenDataSource(MozzoFullscreenRealVideoView playerView) throws Exception {
		// player is private and set some time after surfaceCreated, so the field is polled until
		// it is not null.
		Field field = MozzoFullscreenRealVideoView.class.getDeclaredField("player");
		field.setAccessible(true);
		until(() -> {
			try {
				return field.get(playerView) != null;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		});
		return shadowOf((MediaPlayer)field.get(playerView)).getDataSource();
	}

	@Test
	public void kewegoVideoGetsItsStreamFromTheKewegoApiOrShowsWhyNot() throws Exception {
		StubServer.start();
		turnTo(2);
		MozzoIAC_Video video = (MozzoIAC_Video)magView.getComponent("video", 2);
		// Called directly, the lookup gives the stream address that StubServer answers with.
		assertEquals("http://api.kewego.com/media/oopsclip.mp4", video.getKewegoStreamURL());

		// no network: the inline video shows 1016 and closes, the full-screen player shows 1017
		((Runnable)System.getProperties().get("stubserver.stop")).run();
		tap(140, 375);
		until(() -> opened(MozzoRealVideoView.class) == null);
		assertEquals(reader.getString(GenericConsts.RES_STRING_ERROR_NO_NETWORK), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(opened(MozzoRealVideoView.class));
		video.toFullscreen(magView.mzFile.getPage(2), reader, magView.controller, null);
		ActivityController<MozzoFullscreenRealVideo> fullscreen = Robolectric.buildActivity(MozzoFullscreenRealVideo.class, nextStarted()).setup();
		MozzoFullscreenRealVideo player = fullscreen.get();
		MozzoFullscreenRealVideoView playerView = (MozzoFullscreenRealVideoView)player.rel.getChildAt(0);
		playerView.surfaceCreated(playerView.getHolder());
		final String settingError = reader.getString(GenericConsts.RES_STRING_ERROR_SETTING_VIDEO);
		until(() -> settingError.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertEquals(settingError, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// closing it releases the player, which refuses stop as Android's does before it is prepared
		Field field = MozzoFullscreenRealVideoView.class.getDeclaredField("player");
		field.setAccessible(true);
		MediaPlayer media = (MediaPlayer)field.get(playerView);
		// With ASSERT, a call the player's state does not allow fails instead of being ignored, so
		// the release must not stop a player that was never prepared.
		shadowOf(media).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		// Pausing, stopping and destroying the activity must leave the player in its END state,
		// and the reader must still turn pages afterwards.
		fullscreen.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(media).getState());
		turnTo(3);
		assertEquals(3, magView.currentPage);
	}

	@Test
	public void fullscreenActivitiesOpenWithTheirComponent() throws Exception {
		tap(110, 455); // the button that opens the issue's own page.html full screen
		Activity about = Robolectric.buildActivity(MozzoFullscreenWeb.class, nextStarted()).setup().get();
		assertEquals("file://" + MozzoFileProxy.getFile("page.html", "1001").getAbsolutePath(),
				shadowOf((WebView)about.findViewById(MozzoConsts.RES_ID_FULLSCREEN_WEB_VIEW)).getLastLoadedUrl());

		turnTo(2);
		MozzoIAC_Web web = (MozzoIAC_Web)magView.getComponent("web", 2);
		web.activate(magView, magView.mzFile.getPage(2), true);
		web.toFullscreen(magView.mzFile.getPage(2), reader, magView.controller, null);
		Activity page = Robolectric.buildActivity(MozzoFullscreenWeb.class, nextStarted()).setup().get();
		assertEquals(web.url, ((MozzoIAC_Web)MozzoFullscreenWeb.component.get()).url);
		// The key "first" has no value in this test, so the URL carries "first=null".
		assertTrue(shadowOf((WebView)page.findViewById(MozzoConsts.RES_ID_FULLSCREEN_WEB_VIEW)).getLastLoadedUrl().endsWith("promo/index.html?first=null"));

		// The ad activity takes its page from the URL extra alone.
		Intent ad = new Intent().putExtra("URL", "http://media.adserver.example/click");
		Activity adPage = Robolectric.buildActivity(FCFullscreenWebAct.class, ad).setup().get();
		assertEquals("http://media.adserver.example/click", shadowOf((WebView)adPage.findViewById(MozzoConsts.RES_ID_FULLSCREEN_WEB_VIEW)).getLastLoadedUrl());
		// The close button must finish the activity.
		adPage.findViewById(MozzoConsts.RES_ID_CLOSE_FULLSCREEN_WEB_VIEW).performClick();
		assertTrue(adPage.isFinishing());

		tap(140, 480); // the button that plays the clip full screen
		ActivityController<MozzoFullscreenVideo> player = Robolectric.buildActivity(MozzoFullscreenVideo.class, nextStarted()).setup();
		WebView playerView = (WebView)((ViewGroup)player.get().findViewById(MozzoConsts.RES_ID_FULLSCREEN_MAIN_CONTENT)).getChildAt(0);
		assertEquals("http://media.content-host.example/clip.html", shadowOf(playerView).getLastLoadedUrl());
		// Pausing the activity must also pause the web view that plays the clip.
		player.pause();
		assertTrue(shadowOf(playerView).wasOnPauseCalled());
	}
}
