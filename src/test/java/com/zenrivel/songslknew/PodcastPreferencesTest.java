/*
 * Opens the preferences screen and checks its title, then reaches the play-mode list through the
 * fragment and picks download mode. The test asserts that the choice is stored, as
 * getDefaultPlayMode reads it back, and that the summary changes from the stream label to the
 * download one.
 */
package com.zenrivel.songslknew;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import android.support.v7.widget.Toolbar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
	@Test
	public void choosingDownloadModeStoresItAndShowsIt() {
		PodcastPreferences screen = Robolectric.setupActivity(PodcastPreferences.class);
		Toolbar toolbar = screen.findViewById(R.id.toolbar);
		assertEquals("Preferences", toolbar.getTitle().toString());
		PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
				screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		// Stream is the summary before anything has been chosen.
		assertEquals("Stream", playMode.getSummary().toString());

		// What the list dialog does when the user picks an entry.
		if (playMode.callChangeListener("DOWNLOAD")) {
			playMode.setValue("DOWNLOAD");
		}
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
		assertEquals("Download, then play", playMode.getSummary().toString());
	}
}
