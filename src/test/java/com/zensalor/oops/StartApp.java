package com.zensalor.oops;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.melvarex.mozzo.generic.ContentStore;
import com.melvarex.mozzo.service.RemoteService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command of the README (mvn -B test -Dtest=StartApp; surefire's normal run leaves it
 * out): starts the replacement server and runs the app from its launcher activity, as a user does,
 * until the library shows the store loaded from the server. A picture of each screen it reaches is
 * saved as target/start-N-Screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.startServer();
		Host.bind(RemoteService.class);
		Activity screen = Host.launch();
		int n = 1;
		while (!(screen instanceof Oops)) {
			Host.run(500);
			Host.shot(screen, "start-" + n++ + "-" + screen.getClass().getSimpleName());
			screen = Host.follow(30000);
			assertNotNull("the app started no next screen", screen);
		}
		ContentStore store = ((Oops) screen).controller.contentStore;
		assertTrue("the store did not load", Host.runUntil(30000, () -> store.ready && !store.storeIssues.isEmpty()));
		// the covers come after the catalog
		Host.run(3000);
		Host.shot(screen, "start-" + n + "-Oops");
	}
}
