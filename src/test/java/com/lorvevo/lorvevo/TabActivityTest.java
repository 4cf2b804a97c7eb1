/*
 * Tests TabActivity's start-up. The two tabs and the pager must stay in step, and the start-up
 * sync must replace or keep the stored tracks depending on the web service's answer. The home page
 * must show and open the sponsor, and JSONParser must return null on each kind of failure. Each
 * test starts the app through Run, with the server either serving a folder or stopped so that
 * every fetch fails.
 */
package com.lorvevo.lorvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.widget.ImageView;
import android.widget.PopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 to 3: the start, the track sync and the sponsor on the home page. */
@RunWith(RobolectricTestRunner.class)
public class TabActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void startShowsTwoTabsOverThePagerAndKeepsThemInStep() throws Exception {
		// No server, so the syncs fail and only the layout is checked.
		Run.stopServer();
		TabActivity activity = Run.startApp();
		ActionBar actionBar = activity.getSupportActionBar();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

		assertEquals(ActionBar.NAVIGATION_MODE_TABS, actionBar.getNavigationMode());
		assertEquals("Hot Laps", actionBar.getTabAt(0).getText());
		assertEquals("My Track", actionBar.getTabAt(1).getText());
		assertTrue(activity.pageAdapter.getItem(0) instanceof HomeView);
		assertTrue(activity.pageAdapter.getItem(1) instanceof StatesView);
		// A PopupMenu provides a real Menu to inflate into.
		assertTrue(activity.onCreateOptionsMenu(new PopupMenu(activity, null).getMenu()));

		// Selection follows both ways: paging selects the tab, and selecting a tab moves the
		// pager.
		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, actionBar.getSelectedNavigationIndex());

		actionBar.getTabAt(0).select();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void trackSyncReplacesTheStoredTracks() throws Exception {
		// A track in state ZZ is stored first to show that a successful sync removes it.
		storeTrack("Old Track", "ZZ");
		Run.serveFrom(Run.DATA);
		Run.startApp();

		assertEquals("[CA, TN, TX]", storedStates().toString());
	}

	@Test
	public void failedFetchKeepsTheTablesAndAnEmptyAnswerEmptiesThem() throws Exception {
		storeTrack("Old Track", "ZZ");
		Run.stopServer();
		// With the server stopped the fetch fails, so the stored ZZ track is kept and listed.
		TabActivity activity = Run.startApp();
		assertEquals("[ZZ]", storedStates().toString());
		assertEquals("ZZ", Run.item(activity.findViewById(R.id.stateList), 0));

		// Empty arrays are a successful answer, so the tables are emptied and the list shows its
		// placeholder.
		Files.write(new File(folder.getRoot(), "tracks.json").toPath(), "[]".getBytes());
		Files.write(new File(folder.getRoot(), "sponsors.json").toPath(), "[]".getBytes());
		Run.serveFrom(folder.getRoot());
		activity = Run.startApp();
		assertEquals("[]", storedStates().toString());
		assertEquals("Loading Tracks...", Run.item(activity.findViewById(R.id.stateList), 0));
	}

	@Test
	public void sponsorSyncShowsTheSponsorImageAndOpensItsTarget() throws Exception {
		Run.serveFrom(Run.DATA);
		TabActivity activity = Run.startApp();
		ImageView sponsor = (ImageView) activity.findViewById(R.id.sponsorImage);

		// 320 is the width of the served image, showing that the downloaded bitmap replaced the
		// default.
		assertEquals(320, ((BitmapDrawable) sponsor.getDrawable()).getBitmap().getWidth());
		sponsor.performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://sponsors.example/", opened.getDataString());
	}

	@Test
	public void withNoSponsorStoredTheDefaultStands() throws Exception {
		Run.stopServer();
		TabActivity activity = Run.startApp();
		ImageView sponsor = (ImageView) activity.findViewById(R.id.sponsorImage);

		// With no sponsor stored, the image stays the layout's sponsor_default, and a tap opens a
		// default target.
		assertEquals(R.drawable.sponsor_default, shadowOf(sponsor.getDrawable()).getCreatedFromResId());
		sponsor.performClick();
		assertEquals("http://developer.example/?s=LorveVo-Android", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void jsonParserGivesNullForAnUnreachableHostOrABodyThatIsNoArray() throws Exception {
		JSONParser parser = new JSONParser();
		// An unknown host and a port with no server both fail inside the catch block and give
		// null.
		assertNull(parser.getJSONFromUrl("http://unknown-host.example/api/getTracksAndroid.php"));
		assertNull(parser.getJSONFromUrl("http://racing.example:9/api/getTracksAndroid.php"));
		Run.serveFrom(Run.DATA);
		// The image answers with status 200, but its body is not JSON, so parsing fails.
		assertNull(parser.getJSONFromUrl("http://sponsors.example/images/sponsor.png"));
		assertEquals(4, parser.getJSONFromUrl("http://tracks.example/api/getTracksAndroid.php").length());
	}

	private static void storeTrack(String name, String state) {
		Track track = new Track();
		track.auto = 99;
		track.trackName = name;
		track.state = state;
		Db_Tracks db = new Db_Tracks(RuntimeEnvironment.getApplication()).open();
		db.enterTracks(Collections.singletonList(track));
		db.close();
	}

	private static List<String> storedStates() {
		Db_Tracks db = new Db_Tracks(RuntimeEnvironment.getApplication()).open();
		List<String> states = new ArrayList<String>();
		for (Cursor c = db.fetchStateNames(); c.moveToNext();)
			states.add(c.getString(0));
		db.close();
		return states;
	}
}
