/*
 * Hosts a two-page ViewPager, holding a home fragment and a states fragment, kept in step with two
 * action bar tabs. On creation it starts two background tasks. Each downloads a JSON array,
 * rewrites the matching table through its database helper, then asks the matching fragment to
 * refresh on the UI thread. The fragments are built while fields are initialised, so homeView and
 * statesView are set before either task can call back. The support FragmentManager is kept in a
 * static field, which TrackView reads to find its map fragment.
 */
package com.lorvevo.lorvevo;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabActivity extends ActionBarActivity {
	
	private Db_Tracks tracksDbHelper;
	private Db_Sponsor sponsorDbHelper;
	private HomeView homeView;
	private StatesView statesView;
	
	/**
	 * Track feed endpoint; the sponsor endpoint is a local in LoadSponsorFromDB instead.
	 */
	private static String url = "http://tracks.example/api/getTracksAndroid.php";
	
	String currentTrackExtraString;
	public static FragmentManager fragmentManager;
	MyPageAdapter pageAdapter;
	ViewPager pager;
	int currentTrackFragment = 0;
	
	/**
	 * Field initialisers run before onCreate, and getFragments assigns homeView and statesView as
	 * a side effect; their declarations have no initialiser, so those assignments are kept.
	 */
	List<Fragment> fragments = this.getFragments();
	/**
	 * Filled by ProgressTask on a worker thread; it is never cleared, so a second run on the same
	 * activity would append to the first run's tracks.
	 */
	List<Track> tracks = new ArrayList<Track>();
	List<Sponsor> sponsors = new ArrayList<Sponsor>();

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Load the latest tracks from the web
        tracksDbHelper = new Db_Tracks(this);
        // The helper is assigned first because doInBackground uses it off the main thread; the
        // task may still be running after setContentView.
        new ProgressTask(TabActivity.this).execute();
        
        // Load the latest sponsor image
        sponsorDbHelper = new Db_Sponsor(this);
        new LoadSponsorFromDB(TabActivity.this).execute();
        
        // UI Stuff
        setContentView(R.layout.activity_tab);
        // Static so other classes can reach this activity's fragment manager without holding the
        // activity.
        fragmentManager = getSupportFragmentManager();
        pageAdapter = new MyPageAdapter(fragmentManager, fragments);
        pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pageAdapter);
        
        // Change the tab when the page changes (left or right swipe)
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
        	@Override
        	public void onPageSelected(int position) {
        		// When swiping between different app sections, select the corresponding tab.
        		getSupportActionBar().setSelectedNavigationItem(position);
        	}
    	});
        
        // Create the action bar and tab buttons and specify the tab swipe listener
        ActionBar actionBar = getSupportActionBar();
        ActionBar.Tab tab = actionBar.newTab()
            .setText("Hot Laps")
			.setTabListener(new ActionBar.TabListener() {
                			
				// switch to the 'fragment' associated with that tab when a user taps on a tab.
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
					// Tab 0 maps to homeView and tab 1 to statesView, by their index in the
					// fragments list.
					pager.setCurrentItem(tab.getPosition());
				}
	
				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}
	
				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
		});
        
        actionBar.addTab(tab);
        
        tab = actionBar.newTab()
                .setText("My Track")
    			.setTabListener(new ActionBar.TabListener() {
                    			
					// switch to the 'fragment' associated with that tab when a user taps on a tab.
					public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
						pager.setCurrentItem(tab.getPosition());
					}
		
					public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}
		
					public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
        });
            
        actionBar.addTab(tab);

        // Specify that tabs should be shown in the action bar
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);	
    } // end onCreate


    
    /** 
     * Generate list of fragments for the tabs and use it to 
	 * fill in the View Pager.
     */
    private List<Fragment> getFragments(){
		List<Fragment> fList = new ArrayList<Fragment>();
		homeView = HomeView.newInstance("one", "one");
		fList.add(homeView);
		statesView = StatesView.newInstance();
		fList.add(statesView);
		return fList;
	}
    
    /**
     * Pages are the prebuilt fragments, so getItem hands back the same instances rather than
     * creating new ones; getCount is 2 here.
     */
    public class MyPageAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragments;

		public MyPageAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}
	
		@Override
		public Fragment getItem(int position) {
			return this.fragments.get(position);
		}
	
		@Override
		public int getCount() {
			return this.fragments.size();
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tab, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Both task constructors only log; the activity argument is unused, and the tasks reach the
     * activity through the implicit outer reference.
     */
    private class ProgressTask extends AsyncTask<String, Void, Boolean> {
    	
    	 public ProgressTask(TabActivity activity) {
             Log.i("1", "----------> database sync called <----------");
	     }

		@Override
		protected Boolean doInBackground(String... args) {
            
			JSONParser jParser = new JSONParser();
			JSONArray json = jParser.getJSONFromUrl(url);
			Log.d("JSON", "JSON: " + json);
	            
            // A null result skips the database step entirely, leaving previously stored tracks in
            // place; a non-null but empty array still runs deleteAll with nothing to enter.
            if(json != null) {                
            	for(int i = 0; i < json.length(); i++) {
	            	// A JSONException, e.g. a missing key, drops only that element; the loop goes
	            	// on with the next one.
	            	try {
	            		JSONObject c = json.getJSONObject(i); 
	            		
	            		Track thisTrack = new Track();
	            		thisTrack.auto = c.getInt("auto");
	                    thisTrack.trackName = c.getString("trackName");
	                    thisTrack.address = c.getString("address");
	                    thisTrack.city = c.getString("city");
	                    thisTrack.state = c.getString("state");
	                    thisTrack.zip = c.getString("zip");
	                    thisTrack.latitude = c.getString("latitude");
	                    thisTrack.longitude = c.getString("longitude");
	                    thisTrack.phone = c.getString("phone");
	                    thisTrack.website = c.getString("website");
	                    thisTrack.trackLength = c.getString("trackLength");
	                    thisTrack.imageURL = c.getString("imageURL");
	                    thisTrack.timestamp = c.getString("timestamp");
	                    tracks.add(thisTrack);
	                    
	            	} catch (JSONException e) {
	            		e.printStackTrace();
	            	}
	            } // end for

            	// deleteAll runs before enterTracks, so the table ends up holding only this
            	// download.
            	tracksDbHelper.open();
            	tracksDbHelper.deleteAll();
            	tracksDbHelper.enterTracks(tracks);
            	Log.d("Sync", "Tracks Saved");
            	tracksDbHelper.close();
            } // end if
            
            // Views may only be touched on the UI thread; this runs whether or not the download
            // succeeded, so the list reloads whatever the database now holds.
            TabActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    statesView.refreshTracks();
                }
            });
            
            // No onPostExecute is defined, so the Boolean result is never read.
            return null;
		}
    }
    
    private class LoadSponsorFromDB extends AsyncTask<String, Void, Boolean> {
    	
    	
    	 public LoadSponsorFromDB(TabActivity activity) {
             Log.i("1", "----------> database sync called <----------");
	     }

		@Override
		protected Boolean doInBackground(String... args) {
            
			String url = "http://sponsors.example/api/getSponsorAndroid.php";
			
			JSONParser jParser = new JSONParser();
			JSONArray json = jParser.getJSONFromUrl(url);
			Log.d("JSON", "JSON: " + json);
	            
            if(json != null) {                
            	for(int i = 0; i < json.length(); i++) {
	            	try {
	            		JSONObject c = json.getJSONObject(i);
	            		
	            		Sponsor thisSponsor = new Sponsor();
	            		// Sponsors get no id from the feed; every one is stored with auto 0.
	            		thisSponsor.auto = 0;
	                    thisSponsor.imageURL = c.getString("imageURL");
	                    thisSponsor.targetURL = c.getString("targetURL");
	                    
	                    Log.d("LOAD SPONSORS", "imageURL: " + thisSponsor.imageURL + ", targetURL: " + thisSponsor.targetURL);
	                    
	                    sponsors.add(thisSponsor);
	                    
	            	} catch (JSONException e) {
	            		e.printStackTrace();
	            	}
	            } // end for

            	// Same replace pattern as the track table: clear, then save the freshly parsed
            	// list.
            	sponsorDbHelper.open();
            	sponsorDbHelper.deleteAll();
            	sponsorDbHelper.saveSponsor(sponsors);
            	Log.d("Sync", "Sponsor Saved");
            	sponsorDbHelper.close();
            } // end if
            
            // Refreshes the home page's sponsor on the UI thread, even when nothing was
            // downloaded.
            TabActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    homeView.refreshSponsor();
                }
            });
            
            return null;
		}
    }

}
