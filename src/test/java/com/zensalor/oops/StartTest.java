/*
 * Tests the start of the app under Robolectric through Host. Each test launches from the launcher
 * after setting on the replacement server the app parameters that pick the interstitial: none, an
 * ad served as an image, a zip or a web page, or the SAS system. It then checks which activity
 * starts next and when, and that Oops always follows. Host's run loop drives the main looper,
 * finishes activities and hands started services their command. tearDown puts back the parameters
 * URL that one test replaces.
 */
package com.zensalor.oops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.fcad.HTMLZIPManager;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.generic.GenericAd;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.uikit.FCFullscreenWebAct;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The start: splash, app parameters, the interstitial they name, then the app (Oops).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	/**
	 * Kept because unreachableAppParametersStartTheApp overwrites this static field.
	 */
	private final String parametersURL = GenericConsts.APP_PARAMETERS_URL;

	@Before
	public void setUp() {
		Host.startServer();
	}

	@After
	public void tearDown() {
		GenericConsts.APP_PARAMETERS_URL = parametersURL;
	}

	private void assertAppStarts(long ms) {
		assertEquals(Oops.class.getName(), Host.nextStarted(ms).getComponent().getClassName());
	}

	@Test
	public void withoutInterstitialTheAppStarts() throws Exception {
		// With "None" the launch leads straight to Oops within 5 s.
		StubServer.setAppParameter("com.zensalor.oops", "AdInterstitialSystem_Android", "None");
		Host.launch();
		assertAppStarts(5000);
	}

	private static int centre(Bitmap bitmap) {
		// The colour of the middle pixel, its coordinates rounded down.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private Activity showAd() throws IOException {
		Host.launch();
		Activity ad = Host.follow(5000);
		assertTrue(ad instanceof GenericAd);
		// 1000 ms lets the ad's image load and be drawn.
		Host.run(1000);
		// the ad's image stays on the screen, redraws included
		byte[] image = Files.readAllBytes(Paths.get("stubs/content/media/fcad-oops1-portrait.png"));
		// Decodes the stub's portrait image and requires its middle pixel to match the middle of
		// the drawn screen.
		assertEquals(centre(BitmapFactory.decodeByteArray(image, 0, image.length)), centre(Host.screen(ad)));
		return ad;
	}

	@Test
	public void fcadImageAdIsShownForItsDurationThenTheAppStarts() throws Exception {
		showAd();
		// the ad lasts its 3 s
		assertNull(Host.nextStarted(1000));
		assertAppStarts(5000);
	}

	@Test
	public void fcadImageAdOpensItsPageOnAClickAndIsClosedByItsButton() throws Exception {
		StubServer.setAppParameter("com.zensalor.oops", "FCAdID_Android", "oops2");
		ViewGroup adView = (ViewGroup) ((ViewGroup) showAd().findViewById(android.R.id.content)).getChildAt(0);
		// A click on the ad starts the full-screen web activity with the ad's page as its URL
		// extra.
		adView.performClick();
		Intent page = Host.nextStarted(1000);
		assertEquals(FCFullscreenWebAct.class.getName(), page.getComponent().getClassName());
		assertEquals("http://media.content-host.example/", page.getStringExtra("URL"));
		// The close button is the ad view's first child.
		ImageView close = (ImageView) adView.getChildAt(0);
		assertNotNull("the close button shows no image", close.getDrawable());
		// past the ad's duration, it waits for its button
		assertNull(Host.nextStarted(3500));
		close.performClick();
		assertAppStarts(1000);
	}

	@Test
	public void fcadZipAdIsUnpackedShownThenKeptForTheNextStart() throws Exception {
		StubServer.setAppParameter("com.zensalor.oops", "FCAdID_Android", "oops3");
		Host.launch();
		assertTrue(Host.follow(5000) instanceof GenericAd);
		assertAppStarts(5000);
		// The zip ad is unpacked into UNZIP_LOCATION.
		assertTrue(new File(HTMLZIPManager.UNZIP_LOCATION, "Portrait/index.html").isFile());
		File zip = new File(HTMLZIPManager.UNZIP_LOCATION, "Portrait.zip");
		// The zip's modification time is set to 1000 ms; if the next start fetched the zip again,
		// the time would change.
		zip.setLastModified(1000);
		Host.launch();
		Host.follow(5000);
		assertAppStarts(5000);
		assertEquals("downloaded again", 1000, zip.lastModified());
	}

	@Test
	public void fcadImageThatCouldNotBeLoadedIsDownloadedAgainOnTheNextRequest() {
		MozzoBitmapManager bitmaps = MozzoBitmapManager.instance;
		String url = "http://media.adserver.example/media/fcad-oops1-landscape.png";
		// too large for the budget
		bitmaps.MAX_SIZE = bitmaps.available = 4;
		bitmaps.getBitmapFromURLAsync(url, bitmap -> {});
		// Waits until the URL leaves the list of current downloads, that is, until the failed
		// attempt has ended.
		assertTrue(Host.runUntil(5000, () -> !bitmaps.m_oCurrentDownloads.containsKey(url)));
		// 64 << 20 is 67,108,864 bytes.
		bitmaps.MAX_SIZE = bitmaps.available = 64 << 20;
		// A synchronous request now returns a bitmap: the earlier failure left nothing that blocks
		// a new download.
		assertNotNull(FCBitmapManager.g_oInstance.getBitmapFromURL(url));
	}

	@Test
	public void fcadWebAdWithoutAutoCloseWaitsForItsButton() throws Exception {
		StubServer.setAppParameter("com.zensalor.oops", "FCAdID_Android", "oops4");
		Host.launch();
		Activity ad = Host.follow(5000);
		Host.run(500);
		ViewGroup adView = (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
		WebView page = (WebView) adView.getChildAt(0);
		// The ad's web view loads the ad page's URL.
		assertEquals("http://media.adserver.example/media/fcad-oops4.html", shadowOf(page).getLastLoadedUrl());
		// Robolectric's web view loads nothing: its client is told the page finished
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		// past the ad's duration, it waits for its button
		assertNull(Host.nextStarted(2000));
		// The ad view's second child closes the ad.
		adView.getChildAt(1).performClick();
		assertAppStarts(1000);
	}

	@Test
	public void sasAdFailingToLoadStartsTheApp() throws Exception {
		// The SAS ad cannot load under the test, so the app starts anyway.
		StubServer.setAppParameter("com.zensalor.oops", "AdInterstitialSystem_Android", "SAS");
		Host.launch();
		assertAppStarts(5000);
		// a malformed site id: the app starts without an interstitial
		StubServer.setAppParameter("com.zensalor.oops", "SASSiteID_Android", "x");
		Host.launch();
		assertAppStarts(5000);
	}

	@Test
	public void unreachableAppParametersStartTheApp() {
		// A URL the server does not answer, so no parameters arrive.
		GenericConsts.APP_PARAMETERS_URL = GenericConsts.FCCONTENTSTORE + "missing.php?AppID=";
		Host.launch();
		assertAppStarts(5000);
	}
}
