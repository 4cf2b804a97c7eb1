/*
 * Lists the state names stored in the local tracks database, and opens TracksList for the state
 * that is tapped, putting it on the back stack. refreshTracks rebuilds itemList from Db_Tracks
 * each time it runs and sets a new SimpleAdapter on the list. When the table has no states yet, it
 * shows a single "Loading Tracks..." row instead. onActivityCreated finds the list and makes the
 * first call; later calls come from outside the class.
 */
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

public class StatesView extends Fragment {

	/**
	 * The instance most recently built by newInstance, held in a static field.
	 */
	static StatesView thisStatesView;

	ListView lv;
	
	/**
	 * One map per row, each holding its text under the key "item", which SimpleAdapter binds to
	 * R.id.title and the click handler reads back by position.
	 */
	ArrayList<HashMap<String, String>> itemList = new ArrayList<HashMap<String, String>>();
	
	List<Track> tracks = new ArrayList<Track>();
	
	public static final StatesView newInstance()
    {
		thisStatesView = new StatesView();
        return thisStatesView;
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_states_view, container, false);
        
        return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      
      // getView() is only available once onCreateView has returned, which is why the list is
      // looked up here; refreshTracks depends on it being set.
      lv = (ListView)getView().findViewById(R.id.stateList);
        
      lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				// The state name is passed to TracksList as the state whose tracks to list.
				String thisItem = itemList.get(position).get("item");

				FragmentTransaction transaction = getFragmentManager().beginTransaction();
		        TracksList tracksList = TracksList.newInstance(thisItem);
		        transaction.replace(R.id.fragment_container, tracksList);
		        transaction.addToBackStack(StatesView.class.getName());
		        transaction.commit();
		   }
		});
      
	  refreshTracks();
	}
    
    public void refreshTracks(){
    	
    	// A sync can finish before the pager has shown this page; onActivityCreated refreshes it then.
    	if (lv == null)
    		return;
    	itemList.clear();
    	
    	Db_Tracks tracksDbHelper = new Db_Tracks(getActivity());
		tracksDbHelper.open();
		// The cursor must have a "state" column, or getColumnIndexOrThrow throws.
		Cursor c = tracksDbHelper.fetchStateNames();
		
		for(int i = 0; i < c.getCount(); i++)
	    {
	       c.moveToPosition(i);
	       
	       String thisState = c.getString(c.getColumnIndexOrThrow("state"));
	       
		   HashMap<String, String> map = new HashMap<String, String>();
		   map.put("item", thisState);
		   itemList.add(map);
	    }
		
		// An empty table means no sync has stored tracks yet, so one placeholder row is shown; the
		// next refresh replaces it.
		if(itemList.size() == 0){
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("item", "Loading Tracks...");
			itemList.add(map);
		}
		c.close();
		tracksDbHelper.close();
	   
		// A new adapter on each refresh rebinds the whole list from itemList.
		ListAdapter adapter = new SimpleAdapter(getActivity(), itemList, R.layout.list_activity, new String[] { "item" }, new int[] {R.id.title});
		lv.setAdapter(adapter);
    }
}
