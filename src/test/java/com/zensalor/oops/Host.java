package com.zensalor.oops;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * The host's part of running the app under Robolectric, for the start command and the tests: the
 * replacement server, the services the app binds, the activities it starts, and the main looper.
 */
public class Host {

	/** The activities alive, the one on top last: only it is resumed. */
	private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	private static final Map<String, Service> services = new HashMap<>();

	/** Starts the replacement server (once a sandbox) and forgets what the last test left there. */
	public static void startServer() {
		StubServer.start();
		StubServer.reset();
		activities.clear();
		services.clear();
	}

	/** Creates the service and hands its binder to whoever binds it, as Android does. */
	public static <T extends Service> T bind(Class<T> cls) {
		Application app = RuntimeEnvironment.getApplication();
		T service = Robolectric.buildService(cls).create().get();
		services.put(cls.getName(), service);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), service.onBind(new Intent(app, cls)));
		return service;
	}

	/** Starts the activity the intent names, up to shown, and stops the one it covers. */
	public static Activity start(Intent intent) {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent);
		if (!activities.isEmpty())
			activities.get(activities.size() - 1).pause().stop();
		activities.add(controller);
		controller.setup();
		return controller.get();
	}

	/** Starts the app from its launcher, as a user does. */
	public static Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/**
	 * Runs the main looper for ms of real time, its clock going on with it, so that background
	 * threads get their turn; draws the screen when it changed, ends the activities that finished
	 * (resuming the one below), and hands the services the app started their start command.
	 */
	public static void run(long ms) {
		runUntil(ms, () -> false);
	}

	/** Runs as run() does until cond holds, for ms at most; tells whether it holds. */
	public static boolean runUntil(long ms, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			// the display: Robolectric lays windows out but draws none
			if (!activities.isEmpty()) {
				Activity top = activities.get(activities.size() - 1).get();
				if (top.getWindow().getDecorView().isDirty() && top.getWindow().getDecorView().getWidth() > 0)
					screen(top);
			}
			boolean topFinished = false;
			for (int i = activities.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> controller = activities.get(i);
				if (controller.get().isFinishing()) {
					if (i == activities.size() - 1) {
						topFinished = true;
						controller.pause().stop();
					}
					activities.remove(i).destroy();
				}
			}
			if (topFinished && !activities.isEmpty())
				activities.get(activities.size() - 1).restart().resume();
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				Service service = services.get(intent.getComponent().getClassName());
				if (service != null)
					service.onStartCommand(intent, 0, 1);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		return true;
	}

	/** Runs until the app starts an activity, for ms at most, and gives its intent (null if none). */
	public static Intent nextStarted(long ms) {
		Intent[] started = new Intent[1];
		runUntil(ms, () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}

	/** Runs until the app starts an activity, for ms at most, and starts it (null if none). */
	public static Activity follow(long ms) {
		Intent intent = nextStarted(ms);
		return intent == null ? null : start(intent);
	}

	/** Saves a picture of the activity's screen as target/name.png (under @GraphicsMode(NATIVE)). */
	public static void shot(Activity activity, String name) throws IOException {
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			screen(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Draws the activity's screen, as the display does (true pixels under @GraphicsMode(NATIVE)). */
	public static Bitmap screen(Activity activity) {
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		return bitmap;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
