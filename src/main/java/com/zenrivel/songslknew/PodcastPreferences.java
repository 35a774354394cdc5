/*
 * Hosts the preferences screen in a toolbar activity and reads the saved default play mode for
 * other code. onCreate inflates the layout, puts a PodcastPreferencesFragment into its content
 * container, and sets the toolbar up as the action bar with an up arrow.
 */
package com.zenrivel.songslknew;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Show the current user-defined preferences and allow user to view & change them.
 */
public class PodcastPreferences extends AppCompatActivity {
	protected Toolbar toolbar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		// Display the fragment as the main content.
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
		
		// The layout may lack a toolbar; then no support action bar is set here and the one from
		// the theme, if any, is configured below.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}

	}
	
	/**
	 * Reads the value the list preference stores under DEFAULT_PLAY_MODE; with no saved value it
	 * returns STREAM. A stored string that is not a PlayMode name makes valueOf throw
	 * IllegalArgumentException.
	 */
	public static PlayMode getDefaultPlayMode(Context context) {
		PlayMode playMode = PlayMode.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
		if(prefs != null) {
			playMode = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
		}
		
		return playMode;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow closes this screen; the call still falls through to super.
			case android.R.id.home:
				finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		AdHelper.onActivityStop(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
}
