/*
 * Drives AudioService under Robolectric as the screens do. setUp binds with ACTION_START, hands
 * over a four-track playlist, sets playerType 2 and activates the service; tests then send actions
 * as start intents and wait on the service's getters, the playlist fields and the collected
 * broadcasts. The device clock moves only when a test calls advance, so positions and track ends
 * are exact to within small tolerances. tearDown unbinds, stops and waits until the service is
 * gone, so each test starts a fresh instance.
 */
package com.zenrivel.songslknew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.Device;
import stubs.PodcastHost;

/** The player service driven as the screens drive it: bound with START, a playlist handed over, then its actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Package-visible so other tests can reuse the same served episode.
	 */
	static final String EP1 = PodcastHost.BASE + "/audio/podcast37182_ep1.wav";
	private final Context app = RuntimeEnvironment.getApplication();
	private final Device device = Device.get();
	private final List<Intent> events = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			events.add(intent);
		}
	};
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	private AudioService service;
	private Playlist playlist;

	/** The podcast's asset intro, two served episodes and the live stream. */
	static Playlist playlist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test", "Morning Tunes");
		expander.folder = "Podcast37182/podcast_playlist_2";
		expander.activityClassName = "com.zenrivel.songslknew.Podcast37182_Episode";
		return expander.addTracks(new String[] {"intro.wav", EP1, PodcastHost.BASE + "/audio/podcast37182_ep2.wav",
				PodcastHost.BASE + "/live"}, new String[] {"Intro", "Episode 1", "Episode 2", "Live"}, new String[4],
				new String[] {"audio", "audio", "audio", "stream"}).build();
	}

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction("com.zenrivel.songslknew.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		app.bindService(new Intent(AudioService.ACTION_START, null, app, AudioService.class), connection,
				Context.BIND_AUTO_CREATE);
		assertTrue(device.waitFor(() -> service != null, 5000));
		playlist = playlist();
		service.setPlaylist(playlist);
		// This value comes back in the STATE_CHANGED broadcast's EXTRA_PLAYER_TYPE.
		service.playerType = 2;
		service.setActive(true);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		app.unbindService(connection);
		app.stopService(new Intent(app, AudioService.class));
		assertTrue(device.waitFor(() -> device.service(AudioService.class) == null, 5000));
	}

	private void send(String action) {
		app.startService(new Intent(action, null, app, AudioService.class));
	}

	private void play(int index) {
		app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, index));
		// Waits until the requested index is the one playing, up to 10 s for prepare.
		assertTrue(device.waitFor(() -> service.isPlaying() && service.currentTrackIndex == index, 10000));
	}

	private Intent last(String action) {
		// Searches from the newest, so the latest broadcast of that kind wins.
		for (int i = events.size() - 1; i >= 0; i--) {
			if (events.get(i).getAction().endsWith("." + action)) {
				return events.get(i);
			}
		}
		return null;
	}

	/** Lets the clock run to the end of the track that plays. */
	private void toTheEnd() {
		// Advances by the time left plus 10 ms so the end is passed: at 1500 of 2000 ms that is
		// 510 ms.
		device.advance(service.getDuration() - service.getCurrentPosition() + 10);
	}

	@Test
	public void playsAnAssetTrackInTheForeground() throws Exception {
		play(0);
		assertFalse(service.isStreaming() || service.isPlayingCachedFile());
		// The asset intro is about 2000 ms long, within 100 ms.
		assertEquals(2000, service.getDuration(), 100);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
		Intent state = last("STATE_CHANGED");
		assertEquals("Playing", state.getStringExtra(AudioService.EXTRA_STATE));
		assertEquals(2, state.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
		// The STATE_CHANGED broadcast carries state name, player type and the playing item.
		assertTrue(playlist.getItem(0).isSameItem(state.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM)));
		device.advance(1000);
		assertEquals("intro.wav", last("POSITION_CHANGED").getStringExtra(AudioService.EXTRA_FILE));
		// After 1000 ms of clock the reported position is 1000 within 50, and the file extra is
		// the track's relative name.
		assertEquals(1000, last("POSITION_CHANGED").getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0), 50);

		// The notification opens the owning list screen, which must not start playback again.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Intro", shadowOf(notification).getContentTitle());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		// The notification targets the playlist's list screen class and flags the launch with
		// fromNotification.
		assertEquals("com.zenrivel.songslknew.Podcast37182", open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void playsACachedRemoteTrackFromItsFile() {
		// One-element array so the anonymous connection can store the bound cache service.
		AudioCacheService[] cache = new AudioCacheService[1];
		ServiceConnection cacheConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				cache[0] = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		app.bindService(new Intent("com.zenrivel.songslknew.AudioCache.action.START", null, app, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);
		assertTrue(device.waitFor(() -> cache[0] != null, 5000));
		cache[0].download(EP1, false);
		// Waiting until the file is cached makes the player use it instead of streaming; the cache
		// then marks the entry PLAYING.
		assertTrue(device.waitFor(() -> cache[0].hasFile(EP1), 10000));

		play(1);
		assertTrue(service.isPlayingCachedFile());
		assertFalse(service.isStreaming());
		assertEquals(CacheItem.State.PLAYING, cache[0].getState(EP1));
		app.unbindService(cacheConnection);
	}

	@Test
	public void streamsAnUncachedTrackAndALiveStream() {
		play(2);
		assertTrue(service.isStreaming());
		// Served episode 2 is about 5000 ms long; tracks not cached are streamed.
		assertEquals(5000, service.getDuration(), 100);
		play(3);
		assertTrue(service.isStreaming());
		// For the live stream the now-playing text is the track's title.
		assertEquals("Live", service.getNowPlayingText());
	}

	@Test
	public void pausesAndResumesAtTheSamePosition() {
		play(1);
		device.advance(1500);
		send(AudioService.ACTION_PAUSE);
		assertTrue(device.waitFor(service::isPaused, 5000));
		// Pausing after 1500 ms keeps the position near 1500, reports it in POSITION_CHANGED, and
		// freezes it while the clock runs another 1000 ms.
		int paused = service.getCurrentPosition();
		assertEquals(1500, paused, 100);
		assertEquals(paused, last("POSITION_CHANGED").getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
		device.advance(1000);
		assertEquals(paused, service.getCurrentPosition());

		// ACTION_PLAY on the paused index resumes at the paused position rather than from 0.
		play(1);
		assertEquals(paused, service.getCurrentPosition(), 100);
	}

	@Test
	public void stopsAtTheStartOfTheTrack() {
		play(1);
		device.advance(1000);
		send(AudioService.ACTION_STOP);
		assertTrue(device.waitFor(service::isStopped, 5000));
		assertFalse(service.isPrepared());
		assertFalse(service.hasTrack());
		// Stop drops the prepared track, reports position 0, broadcasts "Stopped" and leaves the
		// foreground.
		assertEquals(0, last("POSITION_CHANGED").getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
		assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(AudioService.EXTRA_STATE));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void goesToTheNextAndPreviousTrack() {
		play(0);
		send(AudioService.ACTION_NEXT);
		assertTrue(device.waitFor(() -> service.isPlaying() && playlist.getCurrentIndex() == 1, 5000));
		// Each move broadcasts TRACK_CHANGED with the new index.
		assertEquals(1, last("TRACK_CHANGED").getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
		send(AudioService.ACTION_PREVIOUS);
		assertTrue(device.waitFor(() -> service.isPlaying() && service.currentTrackIndex == 0, 5000));
		assertEquals(0, last("TRACK_CHANGED").getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
	}

	@Test
	public void repeatsOneTrackOrGoesOnThroughAllAtTheEnd() {
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(0);
		// Cleared so the TRACK_CHANGED checked next comes from the repeat, not from play.
		events.clear();
		toTheEnd();
		assertTrue(device.waitFor(service::isPlaying, 5000));
		// ONE_TRACK restarts index 0 at its end.
		assertEquals(0, last("TRACK_CHANGED").getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		toTheEnd();
		// ALL_TRACKS moves on from index 0 to 1 at the end.
		assertTrue(device.waitFor(() -> service.isPlaying() && service.currentTrackIndex == 1, 5000));

		// Without repeat, a playlist that advances manually stops at the end of the track.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		toTheEnd();
		assertTrue(device.waitFor(service::isStopped, 5000));
	}

	@Test
	public void getsThePlaylistOfAnAutoplayBackFromItsManager() throws Exception {
		// The playlist is saved as JSON and the service's copy cleared, so the PLAY intent must
		// supply the id, manager prefix and load PendingIntent for the service to fetch it back.
		new Playlist.PlaylistLoader(playlist()).save(app, "Podcast37182_playlist.json");
		service.setPlaylist(null);
		PendingIntent load = PendingIntent.getService(app, RequestCodes.next(),
				Podcast37182_PlaylistManager.createLoadIntent(app, "Podcast37182_playlist.json"), 0);
		app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
				.putExtra(AudioService.EXTRA_PLAYLIST_ID, "test")
				.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast37182_PlaylistManager.getActionPrefix())
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, load));
		assertTrue(device.waitFor(service::isPlaying, 10000));
		assertEquals("test", service.getPlaylist().id);
		// Index 1 of the reloaded playlist is "Episode 1".
		assertEquals("Episode 1", service.getCurrentItem().title);
	}

	@Test
	public void reportsATrackThatCannotBePlayed() {
		// Pointing track 2 at a missing file must produce an ERROR broadcast with a message and
		// leave the service stopped.
		playlist.getItem(2).uri = PodcastHost.BASE + "/audio/missing.wav";
		app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 2));
		assertTrue(device.waitFor(() -> last("ERROR") != null, 10000));
		assertNotNull(last("ERROR").getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
		assertTrue(service.isStopped());
	}
}
