/*
 * Runs the library's subscription features against the replacement server: editor subscriber login
 * and logout, the subscription web form, kiosque login with offline reuse, and a purchase through
 * the alternative store. setUp starts the server, turns the interstitial off and binds
 * RemoteService. start() launches the app, runs the test's settings, follows started activities to
 * MagLibrary and waits for its content store. login() fills the login popup and waits for an alert
 * or the popup's close, and alertMessage() reads that alert. tearDown resets several GenericConsts
 * flags that tests set.
 */
package com.zensalor.oops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.generic.ContentStore;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.generic.KiosqueActivity;
import com.melvarex.mozzo.generic.KiosqueLibrary;
import com.melvarex.mozzo.generic.LibraryController;
import com.melvarex.mozzo.generic.MagLibrary;
import com.melvarex.mozzo.service.RemoteService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Issue 8: the editor subscription, the subscription web form, the kiosque and the Amazon store, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp")
public class SubscriptionsTest {

	@Before
	public void setUp() throws Exception {
		Host.startServer();
		StubServer.setAppParameter("com.zensalor.oops", "AdInterstitialSystem_Android", "None");
		Host.bind(RemoteService.class);
	}

	@After
	public void tearDown() {
		GenericConsts.KIOSQUE_MASTER = false;
		GenericConsts.ACTIVATE_AMAZON = false;
		GenericConsts.URL_SUBSCRIPTION_TYPE = "";
		GenericConsts.SUBSCRIPTION_TYPE = "";
	}

	@Test
	public void subscriberLoginUnlocksThePeriodAndAWrongPasswordIsRefused() {
		LibraryController c = start(null).controller;
		// editorSubs is null until the store builds its button, so the test waits up to 10 s.
		assertTrue(Host.runUntil(10000, () -> c.store.editorSubs != null));

		login(c.store.editorSubs, "subscriber", "wrong");
		assertEquals("Unknown login or wrong password.", alertMessage());
		assertFalse(issue(c.contentStore, "1002").subscribed);

		login(c.store.editorSubs, "subscriber", "oops2026");
		assertEquals("Your subscription runs until 2026-12-31.", alertMessage());
		// Logging in subscribes both store issues and the first special issue.
		assertTrue(issue(c.contentStore, "1001").subscribed && issue(c.contentStore, "1002").subscribed);
		assertTrue(c.contentStore.storeIssuesSpecial.get(0).subscribed);
		assertEquals(GenericConsts.SUBSOFF_TEXT, c.store.editorSubs.getText().toString());

		// the subscribed issue is no longer for sale: the store button takes it and downloads it
		c.store.button.performClick();
		assertTrue(issue(c.contentStore, "1002").owned);

		// A second click logs out: the subscriptions are cleared and the label goes back to
		// SUBS_TEXT.
		c.store.editorSubs.performClick();
		Host.run(100);
		assertFalse(issue(c.contentStore, "1001").subscribed);
		assertEquals(GenericConsts.SUBS_TEXT, c.store.editorSubs.getText().toString());
	}

	@Test
	public void theSubscriptionWebFormOpensOnItsUrl() {
		final String url = "http://media.content-host.example/subscribe.html";
		LibraryController c = start(() -> {
			// an app whose content store offers no editor subscription
			GenericConsts.APP_ID = "com.zensalor.weekly";
			GenericConsts.URL_SUBSCRIPTION_TYPE = url;
			GenericConsts.SUBSCRIPTION_TYPE = "group";
		}).controller;
		assertTrue(Host.runUntil(10000, () -> c.store.editorSubs != null));

		c.store.editorSubs.performClick();
		WebView[] form = new WebView[1];
		// The form may open in its own window, so every window's views are searched until the web
		// view appears.
		assertTrue(Host.runUntil(10000, () -> (form[0] = (WebView) findInWindows(R.id.subscribe_web_view)) != null));
		assertEquals(url, shadowOf(form[0]).getLastLoadedUrl());
	}

	@Test
	public void kiosqueLoginOpensTheDefaultKiosqueSwitchesToAnotherAndShowsItsInfo() throws InterruptedException {
		// With KIOSQUE_MASTER on, the header shows the kiosque login.
		LibraryController c = start(() -> GenericConsts.KIOSQUE_MASTER = true).controller;

		login(c.header.kiosqueLogin, "kiosque", "wrong");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.loginError), alertMessage());

		login(c.header.kiosqueLogin, "kiosque", "kiosque2026");
		KiosqueActivity kiosque = (KiosqueActivity) Host.follow(10000);
		assertNotNull(kiosque);
		// the password is kept for an offline login, but not as itself
		String kept = kiosque.getSharedPreferences(GenericConsts.APP_ID, 0).getString("LAST_KIOSQUE_PWD", "");
		// The kept value is neither empty nor contains the password itself.
		assertFalse(kept.isEmpty() || kept.contains("kiosque2026"));
		// The default kiosque's shelf holds 2001 and 2002.
		assertEquals(List.of("2001", "2002"), shelf(kiosque));

		kiosque.controller.showKiosqueList();
		Host.run(100);
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.kiosqueList);
		int oops = 0;
		// Finds the position of "Oops" in the dialog's list; the click then switches the shelf to
		// that kiosque.
		while (!"Oops".equals(list.getItemAtPosition(oops)))
			oops++;
		shadowOf(list).performItemClick(oops);
		assertEquals(List.of("1001", "1002"), shelf(kiosque));

		// the info popup that the kiosque header opens covers the kiosque, and a tap beside its panel closes it
		kiosque.controller.showInfo();
		Host.run(100);
		assertEquals(kiosque.controller.getWidth(), kiosque.controller.infoPopup.getWidth());
		// A tap at (1, 1), the top-left corner, lies beside the popup's panel.
		kiosque.controller.onSingleTap(1, 1);
		Host.run(100);
		assertNull(kiosque.controller.infoPopup);

		// the shelf's redraw thread ends with the kiosque
		KiosqueLibrary shelf = null;
		// The last KiosqueLibrary child found is the one taken.
		for (int i = 0; i < kiosque.controller.getChildCount(); i++)
			if (kiosque.controller.getChildAt(i) instanceof KiosqueLibrary)
				shelf = (KiosqueLibrary) kiosque.controller.getChildAt(i);
		Thread redraw = shelf.updateThread;
		assertTrue(redraw.isAlive());
		kiosque.finish();
		// Host.run destroys the finishing kiosque; the thread then gets up to 1 s to end.
		Host.run(100);
		redraw.join(1000);
		assertFalse(redraw.isAlive());

		// offline, the kept credentials open the kiosque again, and a wrong password does not
		shadowOf((ConnectivityManager) c.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		login(c.header.kiosqueLogin, "kiosque", "wrong");
		// Offline, a wrong password gets the no-network error instead of the login error.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_no_network), alertMessage());
		login(c.header.kiosqueLogin, "kiosque", "kiosque2026");
		assertEquals(KiosqueActivity.class.getName(), Host.nextStarted(5000).getComponent().getClassName());
	}

	@Test
	public void anAmazonPurchaseStaysUnpaid() {
		LibraryController c = start(() -> {
			GenericConsts.ACTIVATE_GGL = false;
			GenericConsts.ACTIVATE_AMAZON = true;
		}).controller;
		// The last store issue is expected to be 1002.
		MozzoIssue issue = c.contentStore.storeIssues.get(c.contentStore.storeIssues.size() - 1);
		assertEquals("1002", issue.contentId);

		c.store.button.performClick();
		Host.run(1000);
		// One second after the click, the issue is still not owned.
		assertFalse(issue.owned);
	}

	/** Starts the app from its launcher, with the settings a test turns on once the app has set its own, and waits for its store. */
	private static MagLibrary start(Runnable settings) {
		Host.launch();
		if (settings != null)
			settings.run();
		Activity next;
		// Each started activity is followed, up to 10 s each, until MagLibrary starts or none
		// does.
		do
			next = Host.follow(10000);
		while (next != null && !(next instanceof MagLibrary));
		MagLibrary library = (MagLibrary) next;
		assertTrue(Host.runUntil(10000, () -> library.controller.contentStore.ready));
		return library;
	}

	/** Opens the login popup with the button and connects with these credentials. */
	private static void login(View button, String login, String password) {
		// Cleared so that only an alert from this login ends the wait below.
		ShadowAlertDialog.reset();
		button.performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		((EditText) popup.findViewById(R.id.loginField)).setText(login);
		((EditText) popup.findViewById(R.id.passwordField)).setText(password);
		popup.findViewById(R.id.subConnectButton).performClick();
		// An alert ends the wait on failure, and the popup's closing ends it on success.
		Host.runUntil(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null || !popup.isShowing());
	}

	private static String alertMessage() {
		// Waits up to 10 s; with no alert the next lines get null.
		Host.runUntil(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(alert).getMessage().toString();
	}

	private static MozzoIssue issue(ContentStore store, String contentId) {
		for (MozzoIssue issue : store.storeIssues)
			if (issue.contentId.equals(contentId))
				return issue;
		throw new AssertionError("no issue " + contentId);
	}

	/** The content ids on the kiosque's shelf, once its store is loaded. */
	private static List<String> shelf(KiosqueActivity kiosque) {
		List<String> ids = new ArrayList<>();
		// The list is rebuilt on each poll and stays empty until the kiosque's store is ready with
		// issues.
		Host.runUntil(10000, () -> {
			ids.clear();
			ContentStore store = kiosque.controller.contentStore;
			if (store != null && store.ready)
				for (MozzoIssue issue : store.storeIssues)
					ids.add(issue.contentId);
			return !ids.isEmpty();
		});
		// Sorted so that the store's order does not matter.
		Collections.sort(ids);
		return ids;
	}

	private static View findInWindows(int id) {
		// Searches the root view of every window, dialogs included, and returns the first view
		// with the id, or null.
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames()) {
			View view = windows.getRootView(name).findViewById(id);
			if (view != null)
				return view;
		}
		return null;
	}
}
