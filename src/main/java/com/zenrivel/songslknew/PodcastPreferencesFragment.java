/*
 * Shows the preferences from two XML resources on one screen and keeps the play-mode summary in
 * step with the chosen entry. The listener is registered in onResume and removed in onPause, so
 * summaries change only while the screen is in front.
 */
package com.zenrivel.songslknew;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;
	
	@Override
	public void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
		// Both resources add to the same screen, in this order.
		addPreferencesFromResource(R.xml.podcast_prefs);
		addPreferencesFromResource(R.xml.one_signal_preferences);
		playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys that are not on this screen, and preferences that are not lists, leave every
		// summary as it is.
		Preference preference = findPreference(key);
		
		if(preference instanceof ListPreference){
			ListPreference userPref = (ListPreference) preference;
			preference.setSummary(userPref.getEntry());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Set here because changes made while the screen was paused never reached the listener.
		playModePreference.setSummary(playModePreference.getEntry().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		//On resume start listening for changes
		if(prefs != null)
			prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Must match the registration in onResume, or the preferences would keep a reference to
		// this fragment.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		//On pause stop listening for changes
		if(prefs != null)
			prefs.unregisterOnSharedPreferenceChangeListener(this);
	}
}
