/*
 * Builds a three-track playlist (an asset, a remote episode and a live stream) with
 * PlaylistExpander and checks how advance and previous move the current index under each repeat
 * and shuffle mode. It also checks the kind predicates of AudioItem, including after an item is
 * written to a Parcel and read back.
 */
package com.zenrivel.songslknew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the screens' next and previous buttons and the tracks' kinds rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static Playlist threeTracks() {
		// A bare file name, an http URL typed "audio" and an http URL typed "stream" give one
		// track of each kind checked below.
		String[] files = {"intro.wav", "http://localhost:8717/audio/podcast37182_ep1.wav", "http://localhost:8717/live"};
		return new Playlist.PlaylistExpander("Podcast37182/podcast_playlist_2", null)
				.addTracks(files, new String[] {"a", "b", "c"}, new String[] {"", "", ""}, new String[] {"audio", "audio", "stream"})
				.build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist playlist = threeTracks();
		playlist.setCurrentIndex(2);
		// With the playlist's starting repeat mode, advancing from the last index (2) returns
		// false and leaves the index at 2.
		assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps 2 to 0, and previous then wraps 0 back to 2.
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps the index at 2 when the track has completed.
		playlist.advance(Playlist.AdvanceReason.COMPLETED);
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(0);
		// With repeat OFF, previous at index 0 stays at 0.
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleMovesToAnotherTrack() {
		Playlist playlist = threeTracks();
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(1);
		// Twenty rounds; each shuffled advance must succeed, move to a different index and stay
		// inside 0..2.
		for (int i = 0; i < 20; i++) {
			int before = playlist.getCurrentIndex();
			assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
			assertNotEquals(before, playlist.getCurrentIndex());
			assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
		}
	}

	@Test
	public void tracksKeepTheirKindThroughAParcel() {
		Playlist playlist = threeTracks();
		assertTrue(playlist.getItem(0).isAsset() && playlist.getItem(0).isLocal() && !playlist.getItem(0).isRemote());
		assertTrue(playlist.getItem(1).isRemote() && !playlist.getItem(1).isLocal() && !playlist.getItem(1).isLiveStream());
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(playlist.getItem(2), 0);
		// The read must start where the write began.
		parcel.setDataPosition(0);
		AudioItem stream = parcel.readParcelable(AudioItem.class.getClassLoader());
		assertTrue(stream.isSameItem(playlist.getItem(2)) && stream.isLiveStream() && stream.isRemote());
		// Two empty items are never treated as the same item.
		assertFalse(AudioItem.empty().isSameItem(AudioItem.empty()));
	}
}
