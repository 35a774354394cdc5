/*
 * Builds a three-track playlist with the second track current, records that track as downloaded
 * with progress in a created cache service, and lays the adapter's rows out in a 480 by 800
 * RecyclerView. It then checks each row's title, status text, progress bar, bold title and
 * selection for the current track. Finally a click and a long press must reach the two listeners
 * with the row's position.
 */
package com.zenrivel.songslknew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The track list as a screen shows it: a RecyclerView with the adapter over a real playlist and cache. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

	@Test
	public void rowsShowTrackStateAndCurrentAndReportClicksAndMenus() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
		expander.folder = "Podcast37182/podcast_playlist_1";
		Playlist playlist = expander.addTracks(new String[] {"a.mp3", "b.mp3", "c.mp3"},
				new String[] {"One", "Two", "Three"}, new String[] {"", "", ""},
				new String[] {"audio", "audio", "audio"}).build();
		// Duration 120 with progress 30000 gives a bar of max 120 at 30, so progress is kept in
		// milliseconds and shown in seconds: 30000 / 1000 = 30.
		playlist.getItem(1).duration = 120;
		playlist.setCurrentIndex(1);
		// The service is only created, not bound; the adapter reads states from the instance
		// directly.
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		cache.setState("b.mp3", CacheItem.State.DOWNLOADED);
		cache.setProgress("b.mp3", 30000);

		List<Integer> clicks = new ArrayList<>();
		List<Integer> menus = new ArrayList<>();
		// The click listener records positions; the menu listener adds one item, so the long press
		// is handled, and records its position.
		PlaylistAdapter adapter = new PlaylistAdapter(activity, clicks::add, (ContextMenu menu, int position) -> {
			menu.add(0, position, 0, "Play");
			menus.add(position);
		}, playlist, cache, R.layout.podcast_list_row_podcast37182);
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(adapter);
		activity.setContentView(list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		assertEquals(3, list.getChildCount());
		View first = list.getChildAt(0);
		View second = list.getChildAt(1);
		assertEquals("One", ((TextView) first.findViewById(R.id.title_text)).getText().toString());
		assertEquals("", ((TextView) first.findViewById(R.id.status_text)).getText().toString());
		// A track with no cache entry shows empty status text and a hidden progress bar.
		assertEquals(View.GONE, first.findViewById(R.id.download_progress).getVisibility());
		assertFalse(first.isSelected());
		TextView title = second.findViewById(R.id.title_text);
		assertEquals("Two", title.getText().toString());
		// The current track's row is selected and its title bold.
		assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
		assertTrue(second.isSelected());
		assertEquals(activity.getString(R.string.status_downloaded),
				((TextView) second.findViewById(R.id.status_text)).getText().toString());
		ProgressBar listened = second.findViewById(R.id.download_progress);
		assertEquals(View.VISIBLE, listened.getVisibility());
		assertEquals(30, listened.getProgress());
		assertEquals(120, listened.getMax());

		// Clicking the third row reports position 2; the long press on the second row builds a
		// context menu for position 1 and returns true.
		list.getChildAt(2).performClick();
		assertTrue(second.performLongClick());
		assertEquals(Collections.singletonList(2), clicks);
		assertEquals(Collections.singletonList(1), menus);
	}
}
