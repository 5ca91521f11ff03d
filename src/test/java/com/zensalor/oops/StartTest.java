package com.zensalor.oops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvarex.mozzo.generic.GenericAd;
import com.melvarex.mozzo.generic.GenericConsts;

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
		StubServer.setAppParameter("com.zensalor.oops", "AdInterstitialSystem_Android", "None");
		Host.launch();
		assertAppStarts(5000);
	}

	private static int centre(Bitmap bitmap) {
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private Activity showAd() throws IOException {
		Host.launch();
		Activity ad = Host.follow(5000);
		assertTrue(ad instanceof GenericAd);
		Host.run(1000);
		// the ad's image stays on the screen, redraws included
		byte[] image = Files.readAllBytes(Paths.get("stubs/content/media/fcad-oops1-portrait.png"));
		assertEquals(centre(BitmapFactory.decodeByteArray(image, 0, image.length)), centre(Host.screen(ad)));
		return ad;
	}

	@Test
	public void fcadImageAdIsShownForItsDurationThenTheAppStarts() throws Exception {
		showAd();
		// the ad's 3 s run only once its image is drawn
		assertNull(Host.nextStarted(1000));
		assertAppStarts(5000);
	}

	@Test
	public void fcadImageAdClosedByItsButtonStartsTheApp() throws Exception {
		StubServer.setAppParameter("com.zensalor.oops", "FCAdID_Android", "oops2");
		ViewGroup adView = (ViewGroup) ((ViewGroup) showAd().findViewById(android.R.id.content)).getChildAt(0);
		ImageView close = (ImageView) adView.getChildAt(0);
		assertNotNull("the close button shows no image", close.getDrawable());
		assertNull(Host.nextStarted(3000));
		close.performClick();
		assertAppStarts(1000);
	}

	@Test
	public void sasAdFailingToLoadStartsTheApp() throws Exception {
		StubServer.setAppParameter("com.zensalor.oops", "AdInterstitialSystem_Android", "SAS");
		Host.launch();
		assertAppStarts(5000);
	}

	@Test
	public void unreachableAppParametersStartTheApp() {
		GenericConsts.APP_PARAMETERS_URL = GenericConsts.FCCONTENTSTORE + "missing.php?AppID=";
		Host.launch();
		assertAppStarts(5000);
	}
}
