package com.lorvevo.lorvevo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows one track's details and map; its buttons open the lap time and message board pages for the
 * same track.
 */
public class TrackView extends Fragment {

	static TrackView thisTrackView;
	private static GoogleMap mMap; // Might be null if Google Play services APK is not available.
	private static Double latitude;
	private static Double longitude;
	TextView tv;
	TextView atv;
	/**
	 * Static, shared by every TrackView; each sets it from its arguments when it makes its view,
	 * so a fragment recreated by the system shows its own track.
	 */
	public static Track tr;
	
	public TrackView () {}
	
	public static final TrackView newInstance(Track track) {
        thisTrackView = new TrackView();  
        tr = track;
		Bundle arguments = new Bundle();
		arguments.putSerializable("track", track);
		thisTrackView.setArguments(arguments);
		return thisTrackView;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		tr = (Track) getArguments().getSerializable("track");
		
		// Inflated with the activity's inflater so that the map fragment joins the activity's
		// FragmentManager, where the map is looked up and removed.
		View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_track_view, container, false);
		
		return rootView;
	}


	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		// getView is non-null here because onCreateView returned the inflated layout.
		atv = (TextView) getView().findViewById(R.id.address);
		tv = (TextView) getView().findViewById(R.id.trackInfo);
		
		loadTrackInfo();
		
		Button lapTimeBtn = (Button) getView().findViewById(R.id.lapTimeBtn);
        lapTimeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				LapTimeView lapTimeView = LapTimeView.newInstance(tr);
				transaction.replace(R.id.fragment_container, lapTimeView);
				// Back stack entries are named after this class, so popping by that name returns
				// here.
				transaction.addToBackStack(TrackView.class.getName());
				transaction.commit();
			}
		});
        
        Button messageBoardBtn = (Button) getView().findViewById(R.id.messageBoardBtn);
        messageBoardBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				MessageBoardView messageBoardView = MessageBoardView.newInstance(tr);
				transaction.replace(R.id.fragment_container, messageBoardView);
				transaction.addToBackStack(TrackView.class.getName());
				transaction.commit();
			}
		});
	}
	
	
	private void loadTrackInfo() {
		// A null field prints as "null"; a track with no phone shows "Phone: null".
		String addressString = "Address:\n" + tr.address;
		addressString = addressString + "\n" + tr.city + ", " + tr.state + " " + tr.zip;
		String trackInfoString = "Track Length: " + tr.trackLength;
		
		trackInfoString = trackInfoString + "\n\nPhone: " + tr.phone;
		
		trackInfoString = trackInfoString + "\n\nWebsite:\n" + tr.website;
		atv.setText(addressString);
		tv.setText(trackInfoString);
	}
	
	
	 public static void setUpMapIfNeeded() {
	        // Do a null check to confirm that we have not already instantiated the map.
	        if (mMap == null) {
	            // Try to obtain the map from the SupportMapFragment.
	            mMap = ((SupportMapFragment) TabActivity.fragmentManager.findFragmentById(R.id.location_map))
	                    .getMap();
	            // Check if we were successful in obtaining the map.
	            if (mMap != null) {
	                setUpMap();
	            }
	        }
	    }

	    private static void setUpMap() {
	    	
	        mMap.setMyLocationEnabled(true);
	    	// Coordinates must be numeric strings; parseDouble throws on null or non-numeric text
	    	// before any marker is added.
	    	latitude = Double.parseDouble(tr.latitude);
	    	longitude = Double.parseDouble(tr.longitude);

	        // Add a marker for the track
	        mMap.addMarker(new MarkerOptions()
	                .position(new LatLng(latitude, longitude))
	                .title(tr.trackName)
	                .snippet(null));

	        // Pan to the location.
	        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
	                new LatLng(latitude, longitude), 12));
	    }
	    
	    @Override
	    public void onViewCreated(View view, Bundle savedInstanceState) {
	        // killOldMap forgets the map when its fragment goes, so a new view looks its own map up
	        // once, and setUpMap runs only if the lookup gives a map.
	        if (mMap != null) {
	            setUpMap();
	        }
	        if (mMap == null) {
	            // Try to obtain the map from the SupportMapFragment.
	            mMap = ((SupportMapFragment) TabActivity.fragmentManager.findFragmentById(R.id.location_map))
	                    .getMap();
	            // Check if we were successful in obtaining the map.
	            if (mMap != null) {
	                setUpMap();
	            }
	        }
	    }
	    
	    @Override
	    public void onDestroyView() {
	        super.onDestroyView();
	        killOldMap();
	    }

	    @Override
	    public void onDetach() {
	        super.onDetach();
	        killOldMap();
	    }

	    private void killOldMap() {
	        // Looked up through the activity's manager but removed through this fragment's own
	        // manager.
	        SupportMapFragment mapFragment = (SupportMapFragment) TabActivity.fragmentManager.findFragmentById(R.id.location_map);
	        if (mapFragment != null) {
	            FragmentManager fM = getFragmentManager();
	            // An activity being destroyed, its state saved, takes no transaction; the map goes
	            // with it.
	            if (!fM.isDestroyed())
	                fM.beginTransaction().remove(mapFragment).commit();
	            mMap = null;
	        }
	    }
}
