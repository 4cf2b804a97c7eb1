package com.lorvevo.lorvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4 to 6: the states list, a state's tracks, and a track's details and map. */
@RunWith(RobolectricTestRunner.class)
public class TracksTest {

	private TabActivity activity;

	@After
	public void pressBack() {
		// Leaves no TrackView (and so no map) behind for the next test.
		if (activity != null)
			Run.backToStates(activity);
	}

	@Test
	public void statesListShowsTheStoredStatesAndOpensTheirTracks() throws Exception {
		Run.serveFrom(Run.DATA);
		activity = Run.startApp();
		View states = activity.findViewById(R.id.stateList);
		assertEquals("CA", Run.item(states, 0));
		assertEquals("TN", Run.item(states, 1));
		assertEquals("TX", Run.item(states, 2));

		activity.getSupportActionBar().getTabAt(1).select();
		Run.tap(states, 2);
		Fragment tracks = Run.page(activity);
		assertTrue(tracks instanceof TracksList);
		assertEquals("Lone Star Speedway", Run.item(tracks.getView().findViewById(R.id.list), 0));
	}

	@Test
	public void withNoTracksStoredBothListsShowLoadingAndItsTapDoesNothing() throws Exception {
		Run.stopServer();
		activity = Run.startApp();
		View states = activity.findViewById(R.id.stateList);
		assertEquals("Loading Tracks...", Run.item(states, 0));

		activity.getSupportActionBar().getTabAt(1).select();
		Run.tap(states, 0);
		Fragment tracks = Run.page(activity);
		assertEquals("Loading Tracks...", Run.item(tracks.getView().findViewById(R.id.list), 0));
		Run.tap(tracks.getView().findViewById(R.id.list), 0);
		assertSame(tracks, Run.page(activity));
	}

	@Test
	public void trackListTapOpensTheTrackWithItsDetailsAndMap() throws Exception {
		Run.serveFrom(Run.DATA);
		activity = Run.startApp();
		activity.getSupportActionBar().getTabAt(1).select();
		Run.tap(activity.findViewById(R.id.stateList), 0);
		View tracks = Run.page(activity).getView().findViewById(R.id.list);
		assertEquals("Harbor Road Raceway", Run.item(tracks, 0));
		assertEquals("Laguna Hills Circuit", Run.item(tracks, 1));

		Run.tap(tracks, 1);
		TrackView trackView = (TrackView) Run.page(activity);
		assertEquals("Address:\n200 Hill Drive\nSalinas, CA 93908", Run.text(trackView.getView(), R.id.address));
		assertEquals("Track Length: 2.238\n\nPhone: 831-555-0120\n\nWebsite:\nhttp://laguna-hills.example",
				Run.text(trackView.getView(), R.id.trackInfo));
		assertMarker(activity, "Laguna Hills Circuit", 36.584, -121.753);
	}

	@Test
	public void eachTrackOpenedInTurnPutsItsMarkerOnItsOwnMap() throws Exception {
		Run.serveFrom(Run.DATA);
		activity = Run.startApp();
		Run.openTrack(activity, 2, 0);
		assertMarker(activity, "Lone Star Speedway", 30.133, -97.641);

		Run.backToStates(activity);
		Run.openTrack(activity, 1, 0);
		assertMarker(activity, "Short Oval", 36.516, -82.257);
	}

	@Test
	public void aTrackShownWhileTheScreenTurnsPutsItsMarkerOnTheNewMap() throws Exception {
		Run.serveFrom(Run.DATA);
		Run.openTrack(Run.startApp(), 2, 0);
		activity = Run.turnScreen();
		assertMarker(activity, "Lone Star Speedway", 30.133, -97.641);
	}

	@Test
	public void afterProcessDeathTheTrackAndItsStatesListComeBackAndWork() throws Exception {
		Run.serveFrom(Run.DATA);
		Run.openTrack(Run.startApp(), 2, 0);
		activity = Run.restartAfterProcessDeath();
		assertMarker(activity, "Lone Star Speedway", 30.133, -97.641);

		activity.getSupportFragmentManager().popBackStackImmediate();
		View tracks = Run.page(activity).getView().findViewById(R.id.list);
		assertEquals("Lone Star Speedway", Run.item(tracks, 0));
		Run.tap(tracks, 0);
		assertTrue(Run.page(activity) instanceof TrackView);
	}

	/** The map the shown TrackView holds has just one marker, the track's, and the camera on it. */
	private static void assertMarker(TabActivity activity, String title, double latitude, double longitude) {
		SupportMapFragment mapFragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.location_map);
		assertSame(Run.page(activity).getView(), mapFragment.getView().getParent());
		GoogleMap map = mapFragment.getMap();
		assertEquals(1, map.markers.size());
		Marker marker = map.markers.get(0);
		assertEquals(title, marker.title);
		assertEquals(latitude, marker.position.latitude, 0);
		assertEquals(longitude, marker.position.longitude, 0);
		CameraUpdate camera = map.cameraMoves.get(0);
		assertEquals(latitude, camera.target.latitude, 0);
		assertEquals(longitude, camera.target.longitude, 0);
		assertEquals(12, camera.zoom, 0);
	}
}
