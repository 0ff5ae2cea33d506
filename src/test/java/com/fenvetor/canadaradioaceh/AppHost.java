/*
 * Keeps static state for the current test: the service controllers, each service's last start id,
 * and a four-thread pool that runs AsyncTask work. process() resets this state whenever
 * Robolectric supplies a new Application, so each test begins with none of it. launch registers
 * the binders of the bound services, then builds and sets up the activity and calls settle. settle
 * loops over the main looper, pending starts and stops, IntentService loopers and the pool until
 * three passes in a row find nothing to do, or 30 seconds pass.
 */
package com.fenvetor.canadaradioaceh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import station.StationServer;

/**
 * Does the system's part for the app under Robolectric, which records service starts but runs no service:
 * creates each service once, hands the bound service's binder over, delivers every started intent, lets the
 * loopers run and waits for background work. The media player is answered for any data source.
 */
public final class AppHost {

	/** Services the screens bind: their binder must be known before the screen binds. */
	private static final Class<?>[] BOUND = { AudioService.class };

	/**
	 * One controller per service class; a service is created at most once until it is destroyed or
	 * the process is reset.
	 */
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * The id of each class's latest start, compared in stopped with the id given to stopSelf.
	 */
	private static final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
	/**
	 * Four fixed threads with an unbounded queue; settle counts running or queued tasks as work
	 * left.
	 */
	private static final ThreadPoolExecutor background =
		new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
	private static Application owner;
	/**
	 * Grows across all services and all tests, because process() does not reset it.
	 */
	private static int startId;

	private AppHost() {}

	/** Starts the app as the launcher does. */
	public static ActivityController<Activity> launch() {
		Application app = RuntimeEnvironment.getApplication();
		return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	public static ActivityController<Activity> launch(Class<? extends Activity> screen) {
		return launch(new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	/** Starts the screen that the intent names, and lets it run until it is idle. */
	@SuppressWarnings("unchecked")
	public static ActivityController<Activity> launch(Intent intent) {
		StationServer.start();
		for (Class<?> type : BOUND) {
			// Each bound service is created or reused here, and its onBind result is registered
			// under its component name.
			Service service = service((Class<? extends Service>) type);
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(service, type), service.onBind(new Intent(service, type)));
		}
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
		ActivityController<Activity> controller;
		try {
			controller = Robolectric.buildActivity(
				(Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			// An unknown class name is reported as a bad argument.
			throw new IllegalArgumentException(e);
		}
		// setup takes the activity through create, start, resume and visible before settling.
		controller.setup();
		settle();
		return controller;
	}

	/** Opens the screen that the app asked for last (a drawer entry, a notification). */
	public static ActivityController<Activity> follow() {
		// getNextStartedActivity takes the intent off the recorded queue, so each call follows the
		// next one.
		return launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** The running instance of a service, created as Android creates it on first use. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> type) {
		// process runs first, so a controller from a previous test's Application is never
		// returned.
		process();
		ServiceController<? extends Service> controller = services.get(type);
		if (controller == null) {
			// create() only runs onCreate; starts arrive later through deliver.
			controller = Robolectric.buildService(type).create();
			services.put(type, controller);
		}
		return (T) controller.get();
	}

	/** Runs the app until nothing is left to do now: services, loopers and background work. */
	public static void settle() {
		process();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		int quiet = 0;
		long deadline = System.currentTimeMillis() + 30_000;
		// A pass that finds work resets quiet to 0, and three quiet passes 20 ms apart end the
		// loop. The gaps give pool threads time to post their results before the loop stops.
		while (quiet < 3 && System.currentTimeMillis() < deadline) {
			boolean busy = false;
			shadowOf(Looper.getMainLooper()).idle();
			// busy is set only after an intent has been delivered; an empty queue leaves it as it
			// was.
			for (Intent intent; (intent = app.getNextStartedService()) != null; busy = true) {
				deliver(intent);
			}
			for (Intent intent; (intent = app.getNextStoppedService()) != null; busy = true) {
				destroy(intent.getComponent());
			}
			// The loop works on a copy, because destroy removes entries from the map.
			for (ServiceController<? extends Service> controller : services.values().toArray(new ServiceController[0])) {
				Service service = controller.get();
				if (service instanceof IntentService) {
					// An IntentService handles intents on its own looper, read by reflection;
					// idling it runs the pending onHandleIntent calls.
					Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
					if (!shadowOf(looper).isIdle()) {
						shadowOf(looper).idle();
						busy = true;
					}
				}
				// Bound services are never destroyed here, even after stopSelf.
				if (stopped(service) && !isBound(service.getClass())) {
					destroy(new ComponentName(service, service.getClass()));
					busy = true;
				}
			}
			if (background.getActiveCount() > 0 || !background.getQueue().isEmpty()) {
				busy = true;
			}
			if (busy) {
				quiet = 0;
			} else {
				quiet++;
			}
			// Pauses between passes so work on other threads can make progress.
			sleep(20);
		}
	}

	/** Lets the app's clock run for the given time, settling as it goes. */
	public static void run(long millis) {
		// Time moves in whole 100 ms steps, so run(250) runs three steps, 300 ms in all.
		for (long t = 0; t < millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			settle();
		}
	}

	/** A new test is a new process: no services or receivers of the last one; the media player answers. */
	private static void process() {
		// A new Application instance marks a new test.
		if (owner != RuntimeEnvironment.getApplication()) {
			services.clear();
			// Clearing the singleton drops every receiver the last test registered.
			ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
			// Every data source is reported as one hour long (3,600,000 ms) with no preparation
			// delay.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
			// AsyncTasks run on the shared pool, which settle watches.
			ShadowPausedAsyncTask.overrideExecutor(background);
			owner = RuntimeEnvironment.getApplication();
		}
	}

	private static void deliver(Intent intent) {
		try {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			service(type.asSubclass(Service.class));
			// Each start gets a fresh id, which is recorded so that stopped can compare it with
			// stopSelf(id).
			services.get(type).withIntent(intent).startCommand(0, ++startId);
			lastStartIds.put(type, startId);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether the service stopped itself: stopSelf(id) stops it only when id is its last start's, as on Android. */
	private static boolean stopped(Service service) {
		ShadowService shadow = shadowOf(service);
		// A stopSelf id of 0 counts as plain stopSelf(). After a start with id 5, stopSelf(4)
		// leaves the service running and stopSelf(5) stops it.
		return shadow.isStoppedBySelf()
			&& (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.get(service.getClass()));
	}

	private static void destroy(ComponentName component) {
		for (Class<?> type : services.keySet()) {
			// Only the first matching class is removed; bound services are kept.
			if (type.getName().equals(component.getClassName()) && !isBound(type)) {
				services.remove(type).destroy();
				return;
			}
		}
	}

	private static boolean isBound(Class<?> type) {
		for (Class<?> bound : BOUND) {
			if (bound == type) {
				return true;
			}
		}
		return false;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that sleep cleared.
			Thread.currentThread().interrupt();
		}
	}
}
