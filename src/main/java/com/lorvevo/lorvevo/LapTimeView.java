/*
 * Runs a lap stopwatch for one track and shows each lap's time, speed and whether it is the best
 * lap. A Handler reposts the startTimer Runnable every millisecond to refresh elapsedTime and the
 * on-screen clock. Start begins the ticking, and each Split calls addSplit to record a lap and
 * restart the clock from zero. Stop records a last lap and removes the Runnable. Speed comes from
 * the track length in the shared static tr divided by the lap time. The lapTimes list backs the
 * list adapter and is also written to a CSV file for sharing.
 */
package com.lorvevo.lorvevo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class LapTimeView extends Fragment {
	
    TextView currentLapTime;
    TextView averageMPH;
    ListView lv;
    CustomAdapter adapter;
    
    /**
     * Backing list for the adapter, so every change to it must be followed by
     * notifyDataSetChanged.
     */
    ArrayList<LapTime> lapTimes = new ArrayList<LapTime>();
    Button stopBtn;
    Button startSplitBtn;
    Button shareBtn;
    /**
     * False while idle; it decides whether the start/split button starts a new session or records
     * a split.
     */
    Boolean isRunning = false;
    
    private long secs;
    private long mins;
    private long hrs;
    private long msecs;
    private String seconds;
    private String minutes;
    private String hours;
    private String milliseconds;
    /**
     * Wall-clock time in ms when the current lap began; addSplit resets it, so elapsedTime
     * measures one lap, not the whole session.
     */
    private double startTime;
    /**
     * Written by startTimer on each tick and read by addSplit as the lap's duration.
     */
    private double elapsedTime;
    private Handler mHandler = new Handler();
    /**
     * Delay in ms between timer ticks.
     */
    private final int REFRESH_RATE = 1;
    
    /**
     * Holds the most recently created instance.
     */
    static LapTimeView thisLapTimeView;
	
	/**
	 * The track goes both into the static tr and into the arguments Bundle, and onCreateView
	 * restores tr from the Bundle.
	 */
	public static final LapTimeView newInstance(Track track) {
		thisLapTimeView = new LapTimeView();
		tr = track;
		Bundle arguments = new Bundle();
		arguments.putSerializable("track", track);
		thisLapTimeView.setArguments(arguments);
		return thisLapTimeView;
	}
	
	/**
	 * Shared by all instances and read by mphForTime for the track length.
	 */
	public static Track tr;
	
	public LapTimeView() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A fragment recreated by the system gets its track back from its arguments.
		tr = (Track) getArguments().getSerializable("track");
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_lap_time_view, container, false);

    	// KILL TOUCH LISTENER
    	LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.header);
    	layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing but trap the gesture so it doesn't reach the views beneath
				Log.d("TOUCH", "ABSORBED");
			}
		});
		
		// The adapter wraps lapTimes itself, so the list view shows whatever that list currently
		// holds.
		adapter = new CustomAdapter(getActivity(), R.id.list, R.layout.list_activity, lapTimes);
		lv = (ListView)rootView.findViewById(R.id.list);
		lv.setAdapter(adapter);
		
		currentLapTime = (TextView)rootView.findViewById(R.id.currentLapTime);
		averageMPH = (TextView)rootView.findViewById(R.id.averageMPH);
		
		// BUTTON - START / SPLIT
		startSplitBtn = (Button)rootView.findViewById(R.id.startSplitBtn);
		startSplitBtn.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
		startSplitBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startSplitAction();
			}});
		
		// BUTTON - STOP
		stopBtn = (Button)rootView.findViewById(R.id.stopBtn);
		stopBtn.getBackground().setColorFilter(0xFFE10A00, PorterDuff.Mode.MULTIPLY);
		stopBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopAction();
			}});
		// Stop and share stay disabled until a session starts or ends.
		stopBtn.setEnabled(false);
		
		// BUTTON - EMAIL
		shareBtn = (Button)rootView.findViewById(R.id.shareBtn);
		shareBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				emailTimes();
			}});
		shareBtn.setEnabled(false);
		
		return rootView;
	}
	
	/**
	 * Splits a millisecond count into clock fields and shows it as mm:ss.mmm. For example, 83456
	 * ms gives 83 s % 60 = 23, 1 min and last three digits 456, so the clock reads 01:23.456.
	 * Hours are computed but not shown, and minutes wrap at 60.
	 */
	private void updateTimer (double time){
		secs = (long)(time/1000);
		mins = (long)((time/1000)/60);
		hrs = (long)(((time/1000)/60)/60);

		/* Convert the seconds to String
		 * and format to ensure it has
		 * a leading zero when required
		 */
		secs = secs % 60;
		seconds = String.valueOf(secs);
		// The zero and one-digit cases pad the field to two digits, so 0 becomes 00 and 7 becomes
		// 07.
		if(secs == 0){
			seconds = "00";
		}
		if(secs <10 && secs > 0){
			seconds = "0" + seconds;
		}

		/* Convert the minutes to String and format the String */

		mins = mins % 60;
		minutes = String.valueOf(mins);
		if(mins == 0){
			minutes = "00";
		}
		if(mins <10 && mins > 0){
			minutes = "0" + minutes;
		}

		/* Convert the hours to String and format the String */

		hours = String.valueOf(hrs);
		if(hrs == 0){
			hours = "00";
		}
		if(hrs <10 && hrs > 0){
			hours = "0" + hours;
		}

		/* Convert the milliseconds to String and format the String */

		milliseconds = String.valueOf((long)time);
		if(milliseconds.length() == 2){
			milliseconds = "0" + milliseconds;
		}
		if(milliseconds.length() <= 1){
			milliseconds = "00";
		}
		Log.d("TIME", "MILLISECONDS: " + milliseconds);
		milliseconds = milliseconds.substring(Math.max(0, milliseconds.length() - 3));
		

		/* Setting the timer text to the elapsed time */
		currentLapTime.setText(minutes + ":" + seconds +  "." + milliseconds);
	}
	
    public void startSplitAction() {
    	// CLEAR THE LIST IF RUNNING INITIALLY
    	if (!isRunning) {
    		// A new session discards the previous session's laps.
    		lapTimes.clear();
    		adapter.notifyDataSetChanged();
    		// UPDATE THE START SPLIT BUTTON
        	startSplitBtn.getBackground().setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY);
        	startSplitBtn.setText("Split");
        	// SET THE STOP BUTTON TO ENABLED
        	stopBtn.setEnabled(true);
        	// SET THE SHARE BUTTON TO DISABLED
        	shareBtn.setEnabled(false);
        	
        	// LET ALL OTHER METHODS KNOW TIMER IS RUNNING
        	isRunning = true;
        	
        	// BEGIN COUNTING!
    		startTime = System.currentTimeMillis();
    		// Removing the Runnable first keeps a second copy from being queued, which would
    		// double the tick rate.
    		mHandler.removeCallbacks(startTimer);
    		mHandler.postDelayed(startTimer, 0);
    	} else {
    		// While running, a tap records a split instead of restarting.
    		addSplit();
    	}
    }
    
    public void addSplit() {
    	// One-based lap number, so the first lap is Lap 1.
    	int count = lapTimes.size() + 1;

    	// GET CURRENT LAP TIME
    	String thisLapTime = currentLapTime.getText().toString();
    	
    	// CREATE NEW LAP TIME OBJECT
    	// ADD TO ARRAY
    	LapTime lapTime = new LapTime();
    	lapTime.lapName = "Lap " + count;
    	lapTime.lapTime = thisLapTime;
    	// The duration comes from the latest tick of startTimer.
    	lapTime.lapTimeMilliseconds = elapsedTime;
    	lapTime.lapMPH = mphForTime();
    	lapTimes.add(lapTime);
    	
    	// Sums the lap speeds so the average shown below is a mean of per-lap speeds; for example,
    	// 60 and 50 mph give 55.0.
    	double total = 0.00;
    	// 0.00 marks that no best lap exists yet, so the first lap always claims it.
    	double bestLapTime = 0.00;
    	int lapNumberOfBestLap = 0;
    	// Every lap is reset to not-best inside this loop, so exactly one flag is set afterwards.
    	// This also guarantees that isBest is never null for listed laps, which the CSV writer and
    	// the adapter unbox.
    	for (int i = 0; i < lapTimes.size(); i++) {
    		LapTime lap = lapTimes.get(i);
    		total = total + Double.valueOf(lap.lapMPH);
    		// CHECK FOR BEST LAP
    		lap.isBest = false;
    		// The strict less-than keeps the earliest lap on ties; laps of 62000, 58000 and 58000
    		// ms make Lap 2 the best.
    		if (bestLapTime == 0.00) {
    			bestLapTime = lap.lapTimeMilliseconds;
    			lapNumberOfBestLap = i;
    		} else if (lap.lapTimeMilliseconds < bestLapTime) {
    			bestLapTime = lap.lapTimeMilliseconds;
    			lapNumberOfBestLap = i;
    		}
    		// UPDATE IN ARRAY
    		lapTimes.set(i, lap);
    	}
    	// ADD BEST CHECK
    	LapTime bestLap = lapTimes.get(lapNumberOfBestLap);
    	bestLap.isBest = true;
    	lapTimes.set(lapNumberOfBestLap, bestLap);
    	
    	// UPDATE AVERAGES
    	averageMPH.setText(Double.toString(round(total/lapTimes.size(), 2)));
    	
    	// REFRESH THE LIST AND SCROLL TO THE NEWEST LAP
    	adapter.notifyDataSetChanged();
    	// Scrolls to the lap just added.
    	lv.setSelection(lapTimes.size()-1);
    	
    	// UPDATE TIMER
    	startTime = System.currentTimeMillis();
    }
    
    /**
     * Records the running lap as a final split before stopping, then returns the buttons to their
     * idle state.
     */
    public void stopAction() {
    	// ADD CURRENT LAP
    	addSplit();
    			
    	// UPDATE THE START SPLIT BUTTON
    	startSplitBtn.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
    	startSplitBtn.setText("Start");
    	// SET THE STOP BUTTON TO DISABLED
    	stopBtn.setEnabled(false);
    	// SET THE SHARE BUTTON TO ENABLED
    	shareBtn.setEnabled(true);
    			
        // SAY TIMER IS NO LONGER RUNNING
    	isRunning = false;

    	// Remove the post off the Handler
    	mHandler.removeCallbacks(startTimer);
    }
    
    private String mphForTime() {
    	// trackLength is parsed as miles; text that is not a number makes Double.valueOf throw
    	// NumberFormatException.
    	double totalMiles = Double.valueOf(tr.trackLength);
    	// For example, a trackLength of 1.5 and 90000 ms give 0.025 h and 60.0 mph.
    	double totalHours = (elapsedTime/1000)/60/60;
    	
    	Log.d("MPH", "elapsedTime: " + elapsedTime + " hours: " + totalHours + " miles: " + totalMiles);
    	
    	// Speed is returned as text so it can go straight into the list and the CSV.
    	return Double.toString(round(totalMiles/totalHours, 2));
    }
    
    private Runnable startTimer = new Runnable() {
    	@Override
    	public void run() {
    		// Measured from startTime, which addSplit resets, so this is the current lap's time.
    		elapsedTime = System.currentTimeMillis() - startTime;
    		updateTimer(elapsedTime);
    		// Reposts itself every REFRESH_RATE ms until stopAction or onDestroy removes it.
    		mHandler.postDelayed(this,REFRESH_RATE);
    	}
    };
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Stops the repost chain so the Runnable no longer touches the views after the fragment is
    	// destroyed.
    	mHandler.removeCallbacks(startTimer);
    }
    
    /**
     * Rounds half up from the exact binary value of the double; for example, round(59.996, 2)
     * gives 60.0. Negative places throw.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }
    
    /**
     * EMAIL 
     */
    
    private void emailTimes() {
    	// A null file means writing failed, so the user is told and no share is started.
    	File file = generateCsvFile();
    	if (file == null) {
    		Toast.makeText(getActivity(), "Lap times could not be saved for sharing.", Toast.LENGTH_LONG).show();
    		return;
    	}
    	Uri fileUri = Uri.fromFile(file);
    	// A chooser lets the user pick the app that sends the attachment.
    	Intent email = new Intent(android.content.Intent.ACTION_SEND, Uri.parse("mailto:"));
        email.setType("application/csv");
        email.putExtra(Intent.EXTRA_SUBJECT, "Lap Times");
        email.putExtra(Intent.EXTRA_TEXT, "Lap Times attached.\n\nGet Hot Laps for iOS and Android at http://app.example.");
        email.putExtra(Intent.EXTRA_STREAM, fileUri);
        startActivity(Intent.createChooser(email, "Share using..."));
    }
    
    private File generateCsvFile() {
    	// Writes to a fixed name in the shared Movies folder, so each share overwrites the
    	// previous file.
    	File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "/lapTimes.csv");
		try {
			FileWriter fr = new FileWriter(file);
			// write headers
			fr.append("Lap #");
			fr.append(',');
			fr.append("Time (sec)");
			fr.append(',');
			fr.append("MPH");
			fr.append(',');
			fr.append("Best");
			fr.append('\n');
			
			for (int i = 0; i < lapTimes.size(); i++) {
				LapTime lapTime = lapTimes.get(i);
				fr.append(lapTime.lapName);
				fr.append(',');
				// The time column holds the displayed mm:ss.mmm text, not a count of seconds.
				fr.append(lapTime.lapTime);
				fr.append(',');
				fr.append(lapTime.lapMPH);
				fr.append(',');
				// Best laps get the word Best and others an empty field, which keeps four columns
				// per row.
				if (lapTime.isBest) {
					fr.append("Best");
				} else {
					fr.append("");
				}
				fr.append('\n');
			}
			
			fr.flush();
			fr.close();
		} catch (IOException e) {
			e.printStackTrace();
			// A missing or partial file is nothing to share.
			return null;
		}
    	
        return file;
    }
    
    private class CustomAdapter extends ArrayAdapter<LapTime> {

    	/**
    	 * The arguments go straight to ArrayAdapter, but getView below inflates its own cell
    	 * layout instead of using them.
    	 */
    	public CustomAdapter(Context context, int resource, int textViewResourceId, List<LapTime> objects) {
    		super(context, resource, textViewResourceId, objects);
    	}

    	public View getView(int position, View convertView, ViewGroup parent) {

    		// A cell is inflated only when no recycled view is offered, and the views inside it
    		// are looked up again on every call.
    		if (convertView == null) {
    			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			convertView = inflater.inflate(R.layout.lap_time_cell, null);
    			ViewHolder holder = new ViewHolder(convertView);
    			convertView.setTag(holder);
    		}

    		LapTime lt = getItem(position);
    		Log.d("HMM", lt.lapName + " - " + lt.lapTime + " - " + lt.lapMPH + " - " + lt.isBest);
    		
    		// NAME
    		TextView lapName = (TextView)convertView.findViewById(R.id.lapName);
    		lapName.setText(lt.lapName);
    		
    		// TIME
    		TextView lapTime = (TextView)convertView.findViewById(R.id.lapTime);
    		lapTime.setText(lt.lapTime);
    		
    		// MPH
    		TextView lapMPH = (TextView)convertView.findViewById(R.id.lapMPH);
    		lapMPH.setText(lt.lapMPH);
    		
    		// BEST
    		TextView lapBest = (TextView)convertView.findViewById(R.id.lapBest);
    		// Only the lap marked best by addSplit shows BEST; others clear the text, which
    		// matters when a recycled cell last held a best lap.
    		if (lt.isBest) {
    			lapBest.setText("BEST");
    		} else {
    			lapBest.setText("");
    		}	
    		
    		return convertView;
    	}

    	/**
    	 * Wraps a row and looks up its title view lazily, caching it on the first getTitle call.
    	 */
    	private class ViewHolder {
    		private View mRow;
    		private TextView title = null;

    		public ViewHolder(View row) {
    			mRow = row;
    		}

    		public TextView getTitle() {
    			if (null == title) {
    				title = (TextView) mRow.findViewById(R.id.title);
    			}
    			return title;
    		}
    	}
    }
}
