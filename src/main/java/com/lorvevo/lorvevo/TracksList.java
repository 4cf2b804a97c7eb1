package com.lorvevo.lorvevo;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists track names for one state from the local table; tapping a name opens its TrackView.
 */
public class TracksList extends Fragment {
	
	ArrayList<HashMap<String, String>> itemList = new ArrayList<HashMap<String, String>>();
	ListView lv;
	static TracksList thisTracksList;
	List<Track> tracks = new ArrayList<Track>();
	/**
	 * Static, shared by every instance; each sets it from its arguments, which the system hands
	 * back to a list it recreates.
	 */
	public static String stateString;
	
	public TracksList(){}
	
	public static final TracksList newInstance(String state) {
        thisTracksList = new TracksList();
        stateString = state;
		Bundle arguments = new Bundle();
		arguments.putString("state", state);
		thisTracksList.setArguments(arguments);
		return thisTracksList;
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_tracks_list, container, false);
		
		return rootView;
	}
	
	// recall onActivityCreated is a valid method just like onCreate
	// if you try to use getView in onCreateView (where things should be happening) you'll get an exception

		@Override
		public void onActivityCreated (Bundle savedInstanceState) {
			
			
			super.onActivityCreated(savedInstanceState);
			stateString = getArguments().getString("state");
				
			lv = (ListView) getView().findViewById(R.id.list);
			
			// when a list item is clicked, inject the corresponding track into the 'next' fragment
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		        @Override
		        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		          // ListView Clicked item value
		          String thisItem    = itemList.get(position).get("item");
		          
		          Db_Tracks tracksDbHelper = new Db_Tracks(getActivity());
		          tracksDbHelper.open();
		          
		          // Looked up by state and name; if several rows match, only the first is used
		          // below.
		          Cursor c = tracksDbHelper.fetchTrackInfo(stateString, thisItem);
		          // The "Loading Tracks..." placeholder has no matching track
		          if (!c.moveToPosition(0)) {
		            c.close();
		            tracksDbHelper.close();
		            return;
		          }
		          Track tr = new Track();
		          
		          tr.auto = c.getInt(c.getColumnIndexOrThrow("auto"));
		          tr.trackName = c.getString(c.getColumnIndexOrThrow("trackName"));
		          tr.address = c.getString(c.getColumnIndexOrThrow("address"));
		          tr.city = c.getString(c.getColumnIndexOrThrow("city"));
		          tr.state = c.getString(c.getColumnIndexOrThrow("state"));
		          tr.zip = c.getString(c.getColumnIndexOrThrow("zip"));
		          tr.latitude = c.getString(c.getColumnIndexOrThrow("latitude"));
		          tr.longitude = c.getString(c.getColumnIndexOrThrow("longitude"));
		          tr.phone = c.getString(c.getColumnIndexOrThrow("phone"));
		          tr.website = c.getString(c.getColumnIndexOrThrow("website"));
		          // imageURL and timestamp are not read, so they stay null in the Track passed on.
		          tr.trackLength = c.getString(c.getColumnIndexOrThrow("trackLength"));
		          
		          // Values are copied out of the cursor above, so it and the database can be closed
		          // before the transaction.
		          c.close();
		          tracksDbHelper.close();
		          
		          FragmentTransaction transaction = getFragmentManager().beginTransaction();
		          TrackView trackView = TrackView.newInstance(tr);
		          transaction.replace(R.id.fragment_container, trackView);
		          transaction.addToBackStack(TracksList.class.getName());
		          transaction.commit();
		        }

		      }); 
			
			refreshTracks();
		}
		
	
	public void refreshTracks() {
        
        // Cleared first so repeated refreshes do not append duplicate rows.
        itemList.clear();
        
		Db_Tracks tracksDbHelper = new Db_Tracks(getActivity());
        tracksDbHelper.open();
        
        Cursor c = tracksDbHelper.fetchTracksForState(stateString);
        
        for(int i = 0; i < c.getCount(); i++){
        	c.moveToPosition(i);
        	String trackName = c.getString(c.getColumnIndexOrThrow("trackName"));
        	HashMap<String, String> map = new HashMap<String, String>();
        	map.put("item", trackName);
        	itemList.add(map);
        } // end for
        
        // An empty result shows one placeholder row; tapping it finds no track and does nothing.
        if(itemList.size() == 0) {
        	HashMap<String, String> map = new HashMap<String, String>();
        	map.put("item", "Loading Tracks...");
        	itemList.add(map);
        }
        
        c.close();
        tracksDbHelper.close();
        
        // Maps each row's "item" value to R.id.title in the list row layout.
        ListAdapter adapter = new SimpleAdapter(getActivity(), itemList, R.layout.list_activity, 
                new String[] { "item" }, new int[] {R.id.title });
	 	        
		lv.setAdapter(adapter);
	}
}
