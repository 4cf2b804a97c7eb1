/*
 * Runs the app inside Robolectric for the tests. serveFrom starts WebService on port 80 from a
 * data folder, and startApp sends every AsyncTask to one counted background thread and launches
 * TabActivity. settle then idles the main looper until that count is zero and nothing more is
 * posted. A throwable from the background thread is kept in crash and rethrown by settle as a test
 * failure. All state is static and shared by the tests of one run.
 */
package com.lorvevo.lorvevo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import webservice.WebService;

/**
 * Runs the app as its user does: the web service stand-in on this machine, TabActivity from its
 * launcher intent, and the main looper idled while the app's background work finishes.
 */
final class Run {

	static final File DATA = new File(System.getProperty("stubs.dir", "stubs"), "data");
	private static HttpServer server;
	/**
	 * Counts AsyncTasks that are queued or running on the background thread; settle waits for it
	 * to reach 0.
	 */
	private static final AtomicInteger running = new AtomicInteger();
	/** What the app's background work threw; on a device it would have crashed the app. */
	private static volatile Throwable crash;
	/**
	 * The last started activity's controller, used by turnScreen and restartAfterProcessDeath.
	 */
	private static ActivityController<TabActivity> controller;

	private Run() {}

	/** (Re)starts the web service on port 80 with the data files of the folder. */
	static void serveFrom(File dataDir) throws Exception {
		// Stopped first so the new server can bind port 80.
		stopServer();
		server = WebService.start(80, dataDir);
	}

	static void stopServer() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	static Intent launcherIntent() {
		return RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	/** Starts the app and waits until the start-up syncs have posted their refreshes. */
	static TabActivity startApp() throws Exception {
		return startApp(null);
	}

	/** Starts the app, restoring the activity from the saved state if one is given. */
	static TabActivity startApp(Bundle savedState) throws Exception {
		// AsyncTasks run one after another on one background thread, as by default, counted so
		// that settle() knows when they are done.
		final ExecutorService background = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			// Counted before the task is queued, so a task that has not started yet already counts
			// and settle cannot see 0 too early.
			running.incrementAndGet();
			background.execute(() -> {
				try {
					task.run();
				} catch (Throwable thrown) {
					crash = thrown;
				} finally {
					running.decrementAndGet();
				}
			});
		});
		crash = null;
		controller = Robolectric.buildActivity(TabActivity.class, launcherIntent());
		// setup takes the activity through creation to resumed and visible, restoring from the
		// bundle when one is given.
		controller = savedState == null ? controller.setup() : controller.setup(savedState);
		settle();
		return controller.get();
	}

	/**
	 * The system saves the activity's state and kills the app's process in the background; the
	 * user comes back and the app starts again from the saved state, with the pages' static
	 * fields gone.
	 */
	static TabActivity restartAfterProcessDeath() throws Exception {
		Bundle saved = new Bundle();
		controller.pause().saveInstanceState(saved).stop();
		// The saved state goes through a Parcel and back, as it would across process death, so
		// anything that does not survive parcelling is lost.
		Parcel parcel = Parcel.obtain();
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// Clears the non-final static fields of these pages, as a fresh process would start
		// without their values.
		for (Class<?> page : new Class<?>[] { StatesView.class, TracksList.class, TrackView.class, LapTimeView.class, MessageBoardView.class, SendMessageView.class })
			for (Field field : page.getDeclaredFields())
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
					field.setAccessible(true);
					field.set(null, null);
				}
		return startApp(parcel.readBundle(TabActivity.class.getClassLoader()));
	}

	/** The screen turns: the activity is recreated, and its start-up syncs run again. */
	static TabActivity turnScreen() throws Exception {
		controller.recreate();
		settle();
		return controller.get();
	}

	/** Idles the main looper until the app's AsyncTasks have all finished and posted. */
	static void settle() throws Exception {
		// This loops because idling can run an onPostExecute that starts further tasks; it ends
		// only when the count is still 0 after an idle.
		do {
			idleUntil(() -> running.get() == 0);
			shadowOf(Looper.getMainLooper()).idle();
		} while (running.get() > 0);
		if (crash != null)
			throw new AssertionError("the app's background work crashed", crash);
	}

	/** Idles the main looper until the condition holds, for some ten seconds at most. */
	static void idleUntil(Callable<Boolean> condition) throws Exception {
		// Counted, not timed: the app's package is instrumented, so its clock is the looper's.
		for (int tries = 0;; tries++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			// 500 tries with a 20 ms sleep each give the roughly ten seconds; the condition is
			// checked 501 times.
			if (tries == 500)
				throw new AssertionError("condition not met in 500 tries");
			Thread.sleep(20);
		}
	}

	/** Taps through from the states tab to the track at the positions, and gives its TrackView. */
	static TrackView openTrack(TabActivity activity, int state, int track) {
		// Tab 1 holds the states list; a state row opens a tracks list, and a track row opens the
		// TrackView.
		activity.getSupportActionBar().getTabAt(1).select();
		tap(activity.findViewById(R.id.stateList), state);
		tap(page(activity).getView().findViewById(R.id.list), track);
		return (TrackView) page(activity);
	}

	/** Presses back until the states list shows again. */
	static void backToStates(TabActivity activity) {
		// popBackStackImmediate returns false once the back stack is empty, which ends the loop.
		while (activity.getSupportFragmentManager().popBackStackImmediate())
			shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page shown over the states list. */
	static Fragment page(TabActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** The text of the list's row at the position. */
	static String item(Object list, int position) {
		// Expects the adapter's items to be maps holding the row text under the key item.
		return String.valueOf(((Map<?, ?>) ((ListView) list).getAdapter().getItem(position)).get("item"));
	}

	/** The text the TextView with the id shows. */
	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Taps the list's row at the position. */
	static void tap(Object list, int position) {
		ListView listView = (ListView) list;
		// performItemClick with a null view still calls the list's item click listener with the
		// position and its id.
		listView.performItemClick(null, position, listView.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
