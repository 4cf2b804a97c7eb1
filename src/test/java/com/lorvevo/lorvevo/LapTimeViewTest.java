/*
 * Tests the lap timer of the track at state 1, track 0, driving the main looper's clock so that
 * every lap lasts an exact number of milliseconds. The setup opens the timer and pauses the
 * choreographer. The helpers press buttons, idle the looper and read the rendered rows through the
 * list's adapter.
 */
package com.lorvevo.lorvevo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/** Jobs 7 and 8: the lap timer on a track and the shared CSV of its laps. */
@RunWith(RobolectricTestRunner.class)
public class LapTimeViewTest {

	private TabActivity activity;
	private View page;

	@Before
	public void openLapTimerOfShortOval() throws Exception {
		Run.serveFrom(Run.DATA);
		activity = Run.startApp();
		Run.openTrack(activity, 1, 0).getView().findViewById(R.id.lapTimeBtn).performClick();
		page = Run.page(activity).getView();
		// The app's package is instrumented (robolectric.properties), so the timer's clock is the
		// main looper's; with frames drawn only as that clock goes, each lap lasts exactly as long
		// as the looper is idled for.
		ShadowChoreographer.setPaused(true);
	}

	@Test
	public void lapSessionGivesRowsWithTimeMphBestAndTheAverageSpeed() {
		laps(30000, 60000, 70000);

		// 0.533 miles in 30 s, 60 s and 70 s; the average is the mean of the three speeds.
		assertRow(0, "Lap 1", "00:30.000", "63.96", "BEST");
		assertRow(1, "Lap 2", "01:00.000", "31.98", "");
		assertRow(2, "Lap 3", "01:10.000", "27.41", "");
		assertEquals("41.12", Run.text(page, R.id.averageMPH));
	}

	@Test
	public void clockShowsMinutesSecondsAndMilliseconds() {
		click(R.id.startSplitBtn);
		// 83456 ms is 1 minute, 23 seconds and 456 ms, which shows as 01:23.456.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(83456));
		assertEquals("01:23.456", Run.text(page, R.id.currentLapTime));
	}

	@Test
	public void tieKeepsBestOnTheEarlierLapAndStartAfterStopClearsTheList() {
		laps(45000, 45000);
		// Both laps are 0.533 × 3600 / 45 = 42.64 mph; with equal times, BEST stays on Lap 1
		// alone.
		assertRow(0, "Lap 1", "00:45.000", "42.64", "BEST");
		assertRow(1, "Lap 2", "00:45.000", "42.64", "");

		// After Stop, this button begins a new session, which empties the list.
		click(R.id.startSplitBtn);
		assertEquals(0, list().getAdapter().getCount());
	}

	@Test
	public void shareWritesTheLapsCsvAndStartsTheChooser() throws Exception {
		laps(30000, 60000);
		click(R.id.shareBtn);

		// The CSV goes to the public Movies directory, and its Best column reads Best where the
		// screen shows BEST.
		File csv = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "lapTimes.csv");
		assertEquals("Lap #,Time (sec),MPH,Best\nLap 1,00:30.000,63.96,Best\nLap 2,01:00.000,31.98,\n",
				new String(Files.readAllBytes(csv.toPath()), "UTF-8"));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(csv), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void leavingTheTimerWhileItRunsStopsItsClock() {
		click(R.id.startSplitBtn);
		// Back pops the timer page, but page still holds its detached view, whose clock text must
		// not change over five more seconds.
		activity.getSupportFragmentManager().popBackStackImmediate();
		String shown = Run.text(page, R.id.currentLapTime);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(shown, Run.text(page, R.id.currentLapTime));
	}

	/** Start, a Split after each lap but the last, and Stop after the last. */
	private void laps(long... millis) {
		// With three laps: Start, idle 30 s, Split, idle 60 s, Split, idle 70 s, Stop.
		click(R.id.startSplitBtn);
		for (int i = 0; i < millis.length; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis[i]));
				click(i < millis.length - 1 ? R.id.startSplitBtn : R.id.stopBtn);
		}
	}

	private void assertRow(int position, String name, String time, String mph, String best) {
		// Passing no recycled row makes the adapter inflate a fresh one, so rows can be read
		// whatever the ListView has laid out.
		View row = list().getAdapter().getView(position, null, list());
		assertEquals(name, Run.text(row, R.id.lapName));
		assertEquals(time, Run.text(row, R.id.lapTime));
		assertEquals(mph, Run.text(row, R.id.lapMPH));
		assertEquals(best, Run.text(row, R.id.lapBest));
	}

	private ListView list() {
		return (ListView) page.findViewById(R.id.list);
	}

	private void click(int id) {
		page.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
