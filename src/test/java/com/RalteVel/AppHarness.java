/*
 * Base for Robolectric app tests: each test starts with a fresh engine singleton and preset
 * preferences, then brings up the service and main screen on demand. start() creates the service
 * if needed and waits until the screen holds its binding. pump() and idle() interleave the main
 * looper, the shadow clock and real time, so worker threads and posted tasks both progress. The
 * other helpers reach private state by reflection or read the latest toast or dialog.
 */
package com.RalteVel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as the README's start does: the service created and bound as Android would,
 * the connectivity broadcast sent, the main screen started with an intent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DismissingActivityShadow.class)
public abstract class AppHarness {
	Application app;
	RalteVelService service;
	RalteVel activity;

	@Before
	public void setUpApp() throws Exception {
		// Reset before the application is touched, so no engine from an earlier test is seen.
		resetEngine();
		app = RuntimeEnvironment.getApplication();
		// Help and history were seen: the first-run dialogs stay shut
		prefs().edit().putString("pref_first_run_key_new", "1.0.5.0").putString("pref_max_seeding_key", "0").commit();
	}

	@After
	public void tearDownApp() throws Exception {
		// Done again afterwards so an engine started by this test does not outlive it.
		resetEngine();
	}

	/** The engine is a process-wide singleton: each test starts with none and no IP filter. */
	static void resetEngine() throws Exception {
		if (libTorrent.getInstance() != null) {
			// The live engine is shut down before its reference is dropped.
			libTorrent.getInstance().shutdown(1);
		}
		// Clearing sInstance makes getInstance() return null until something creates a new engine;
		// the static range list is emptied in place rather than replaced.
		Field instance = libTorrent.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		Field ranges = libTorrent.class.getDeclaredField("sIpRanges");
		ranges.setAccessible(true);
		((java.util.List<?>) ranges.get(null)).clear();
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	RalteVelService startService() {
		// Only create() runs. The binder from onBind is then registered, so any bindService for
		// this component connects to this very instance.
		service = Robolectric.buildService(RalteVelService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RalteVelService.class),
				service.onBind(new Intent()));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		return service;
	}

	RalteVel start(Intent intent) {
		if (service == null) {
			startService();
		}
		activity = Robolectric.buildActivity(RalteVel.class, intent).setup().get();
		// The screen binds asynchronously, so start() waits up to 5 s for its mService field to be
		// set.
		pump(() -> field(activity, "mService") != null, 5);
		return activity;
	}

	/** Runs the main looper, with real time for the worker threads, until done or seconds pass. */
	static void pump(BooleanSupplier done, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			// Bounded: the main screen re-posts a parse result while a selection is open
			ShadowLooper looper = shadowOf(Looper.getMainLooper());
			// Runs at most 500 tasks per round, and stops early when the next task is still in the
			// future or the queue is empty.
			for (int i = 0; i < 500 && looper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis()
					&& !looper.isIdle(); i++) {
				looper.runOneTask();
			}
			// Moving the shadow clock 100 ms lets delayed posts come due, and the 20 ms real sleep
			// gives worker threads time. A 5 s pump makes at most 250 rounds, so the shadow clock
			// moves at most 25 s.
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Checked once more after the loop, so a condition met right at the deadline still passes.
		assertTrue("timed out", done.getAsBoolean());
	}

	static void idle(int millis) {
		long end = System.currentTimeMillis() + millis;
		// The limit is the whole seconds of the wait plus 2, so the deadline never fires first:
		// idle(2500) waits 2.5 s under a 4 s limit.
		pump(() -> System.currentTimeMillis() >= end, millis / 1000 + 2);
	}

	static Object field(Object owner, String name) {
		try {
			// getDeclaredField looks only at the runtime class itself, so an inherited field fails
			// with a RuntimeException.
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** The service's queued item, or null. */
	VideoItem queued(String id) {
		try {
			// The lookup is private, so it is invoked reflectively on the current service.
			java.lang.reflect.Method m = RalteVelService.class.getDeclaredMethod("getVideoItemById", String.class);
			m.setAccessible(true);
			return (VideoItem) m.invoke(service, id);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	String downloadDir() {
		// Callers append file names directly, so the tests rely on this path ending with a
		// separator; it is empty if never set.
		return prefs().getString("pref_default_download_path_key", "");
	}

	ListView list() {
		return activity.getListView();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Picks a row of the latest list dialog. */
	static void choose(int which) {
		// Clicks a row of the latest alert's item list; the index is the row's position in that
		// list.
		shadowOf(alert()).clickOnItem(which);
	}

	/** Presses OK on the latest alert; its handler runs on the main looper. */
	static void confirm() {
		alert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static void click(Dialog dialog, int id) {
		View view = dialog.findViewById(id);
		// Throws NullPointerException if the dialog has no view with this id.
		view.performClick();
	}
}
