/*
 * Starts the app against the served data folder and prints its first screen as text: the launcher
 * intent, each action bar tab with the selected one marked, and every row of the states list.
 */
package com.lorvevo.lorvevo;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host here, Robolectric, against the web service stand-in in stubs/, and
 * prints what the screen shows. Not part of the test run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Intent launcher = Run.launcherIntent();
		System.out.println("Launcher intent: " + launcher);
		Run.serveFrom(Run.DATA);
		TabActivity activity = Run.startApp();
		ActionBar actionBar = activity.getSupportActionBar();
		// getSelectedNavigationIndex marks the tab that is selected after start-up.
		for (int i = 0; i < actionBar.getTabCount(); i++)
			System.out.println("Tab " + i + ": " + actionBar.getTabAt(i).getText()
					+ (actionBar.getSelectedNavigationIndex() == i ? " (selected)" : ""));
		ListView states = (ListView) activity.findViewById(R.id.stateList);
		System.out.println("States list:");
		for (int i = 0; i < states.getCount(); i++)
			System.out.println("  " + Run.item(states, i));
	}
}
