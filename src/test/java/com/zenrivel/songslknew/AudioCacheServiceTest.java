/*
 * Drives AudioCacheService under Robolectric against the stub podcast host, the way screens use
 * it. Before each test the service is started, then bound, then told to select the shared index
 * file, and the test waits for that index to load. Every local broadcast from the cache and its
 * downloader lands in events, which the tests poll along with the service's getters and the files
 * on disk through Device.waitFor. tearDown unbinds and stops the service and waits until it is
 * gone, so no instance carries state or broadcasts into the next test.
 */
package com.zenrivel.songslknew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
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

/** The download cache driven as the screens drive it: bound AudioCacheService, real services, the stub host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * The index file every test selects; putCache(INDEX, null) before each connect sets the
	 * service's entry for it to null, so the service reads it again from storage.
	 */
	private static final String INDEX = "audio_cache.dat";
	private static final String EPISODE = PodcastHost.BASE + "/audio/podcast37182_ep1.wav";
	private final Context app = RuntimeEnvironment.getApplication();
	private final Device device = Device.get();
	/**
	 * Every broadcast heard since the last clear, in arrival order; find returns the earliest
	 * match, await blocks until one exists.
	 */
	private final List<Intent> events = new ArrayList<>();
	private final Intent start = new Intent("com.zenrivel.songslknew.AudioCache.action.START", null, app,
			AudioCacheService.class);
	private ServiceConnection connection;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			events.add(intent);
		}
	};
	private AudioCacheService cache;

	@Before
	public void setUp() {
		// The downloader's PROGRESS action plus the cache's seven actions; adding CATEGORY_DEFAULT
		// lets broadcasts that carry that category still match the filter.
		IntentFilter filter = new IntentFilter("com.zenrivel.songslknew.FileDownloader.broadcast.PROGRESS");
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED",
				"SAVED", "ERROR"}) {
			filter.addAction("com.zenrivel.songslknew.AudioCache.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		AudioCacheService.putCache(INDEX, null);
		connect();
	}

	/** Ends the service, so that it hears nothing of the next test. */
	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		app.unbindService(connection);
		app.stopService(start);
		// Waits up to 5 s until the stub device reports no live instance.
		assertTrue(device.waitFor(() -> device.service(AudioCacheService.class) == null, 5000));
	}

	/** Starts and binds the service and selects the shared index, as a screen does; waits for the index load. */
	private void connect() {
		connection = new ServiceConnection() {
			@Override
			@SuppressWarnings("unchecked")
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The binder holds a reference to the service; selecting the index right on
				// connection starts the load that connect waits for.
				cache = ((ServiceBinder<AudioCacheService>) binder).serviceReference.get();
				cache.selectFile(INDEX);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		app.startService(start);
		// Bound once it runs: the stub service manager makes a second instance for a bind queued behind the start.
		assertTrue(device.waitFor(() -> device.service(AudioCacheService.class) != null, 5000));
		app.bindService(start, connection, Context.BIND_AUTO_CREATE);
		// Either LOADED or ERROR ends the wait, so a failed load does not stall setup; events is
		// then cleared so each test sees only its own broadcasts.
		assertTrue(device.waitFor(() -> find("LOADED") != null || find("ERROR") != null, 10000));
		events.clear();
	}

	private Intent find(String action) {
		for (Intent intent : events) {
			// Matches on the suffix only, so "LOADED" hits the cache's action and "PROGRESS" the
			// downloader's.
			if (intent.getAction().endsWith("." + action)) {
				return intent;
			}
		}
		return null;
	}

	private Intent await(String action) {
		// Fails with the action as message if nothing arrives within 10 s.
		assertTrue(action, device.waitFor(() -> find(action) != null, 10000));
		return find(action);
	}

	@Test
	public void downloadsAServedEpisodeOnce() throws Exception {
		assertTrue(cache.download(EPISODE, false));
		// DOWNLOADED carries the saved path, which must equal the path the cache reports for the
		// URI; DOWNLOADING and PROGRESS must have come before it.
		assertEquals(cache.getFilePath(EPISODE), await("DOWNLOADED").getStringExtra("com.zenrivel.songslknew.extra.TO_PATH"));
		assertNotNull(find("DOWNLOADING"));
		assertNotNull(find("PROGRESS"));
		assertTrue(cache.hasFile(EPISODE));
		assertArrayEquals(Files.readAllBytes(new File("stubs/host/audio/podcast37182_ep1.wav").toPath()),
				Files.readAllBytes(new File(cache.getFilePath(EPISODE)).toPath()));

		// A second request for a file already held still returns true but is answered with
		// ALREADY_IN_CACHE, not a new download.
		assertTrue(cache.download(EPISODE, false));
		await("ALREADY_IN_CACHE");
		// Nothing is downloading, so no ongoing download notification is left.
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void firesTheAutoplayIntentWhenDone() {
		List<Intent> played = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				played.add(intent);
			}
		}, new IntentFilter("test.PLAY"));
		// The PendingIntent is broadcast after the download completes; exactly one test.PLAY must
		// arrive.
		cache.download(EPISODE, false, true, PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0));
		await("DOWNLOADED");
		assertTrue(device.waitFor(() -> played.size() == 1, 5000));
	}

	@Test
	public void cancelsARunningDownload() {
		// The live stream is used so the download is still running when the cancel comes; waiting
		// for the partial file proves bytes are being written.
		String live = PodcastHost.BASE + "/live";
		cache.download(live, false);
		await("DOWNLOADING");
		File part = new File(cache.getFilePath(live));
		assertTrue(device.waitFor(part::exists, 5000));

		cache.cancelDownload(live);
		// The cancel must remove the partial file and let the FileDownloader service end.
		assertTrue(device.waitFor(() -> !part.exists() && device.service(FileDownloader.class) == null, 5000));
		// Runs the clock 300 ms further so a late state change would show before the CANCELLED
		// check.
		device.run(300);
		assertEquals(CacheItem.State.CANCELLED, cache.getState(live));
	}

	@Test
	public void cancelOfADownloadThatIsNotRunningIsNoError() {
		// A download queued in a saved index, not running: the downloader must not take the cancel for one.
		cache.setState(EPISODE, CacheItem.State.QUEUED);
		// Nothing is running for EPISODE; after 500 ms its QUEUED state must be untouched.
		cache.cancelDownload(EPISODE);
		device.run(500);
		assertEquals(CacheItem.State.QUEUED, cache.getState(EPISODE));
	}

	@Test
	public void keepsNoFileOfAnHtmlPageOrAnErrorStatus() {
		// The site root serves an HTML page and the missing path an error status; both must end in
		// ERROR with no file left at the cache path.
		for (String url : new String[] {PodcastHost.BASE + "/", PodcastHost.BASE + "/audio/missing.wav"}) {
			cache.download(url, false);
			assertTrue(url, device.waitFor(() -> cache.getState(url) == CacheItem.State.ERROR, 10000));
			assertFalse(cache.hasFile(url));
			assertFalse(new File(cache.getFilePath(url)).exists());
		}
	}

	@Test
	public void deletesACachedFile() {
		cache.download(EPISODE, false);
		await("DOWNLOADED");
		File file = new File(cache.getFilePath(EPISODE));

		assertTrue(cache.deleteCached(EPISODE));
		await("DELETED");
		assertFalse(file.exists());
		assertFalse(cache.hasFile(EPISODE));
	}

	@Test
	public void evictsTheLeastRecentlyUsedEntryWithItsFile() {
		cache.download(EPISODE, false);
		await("DOWNLOADED");
		File file = new File(cache.getFilePath(EPISODE));

		// Adds getDefaultCacheSize new entries after the download, so the episode becomes the
		// least recently used entry and is evicted; its removal arrives as DELETED with FROM_URI
		// set to the episode.
		for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
			cache.setProgress(PodcastHost.BASE + "/audio/" + i + ".wav", 0);
		}
		assertEquals(EPISODE, await("DELETED").getStringExtra("com.zenrivel.songslknew.extra.FROM_URI"));
		assertFalse(file.exists());
		assertFalse(cache.isInCache(EPISODE));
	}

	@Test
	public void savesTheChangedIndexAndLoadsItAgain() {
		cache.download(EPISODE, false);
		await("DOWNLOADED");
		// SAVED proves the index is on disk before the service is stopped.
		await("SAVED");
		String path = cache.getFilePath(EPISODE);

		// The service ends and its process with it: nothing is left but the saved index.
		app.unbindService(connection);
		app.stopService(start);
		assertTrue(device.waitFor(() -> device.service(AudioCacheService.class) == null, 5000));
		// With the in-memory index set to null, connect must rebuild the entry from the saved
		// file, with the same path.
		AudioCacheService.putCache(INDEX, null);
		connect();
		assertTrue(cache.hasFile(EPISODE));
		assertEquals(path, cache.getFilePath(EPISODE));
	}

	@Test
	public void mergesALegacyIndexAndDeletesIt() throws Exception {
		File legacy = app.getFileStreamPath("Podcast37182_cache.dat");
		// A legacy-named index holding one entry at progress 4200 in state STOPPED.
		AudioCacheMap old = new AudioCacheMap(10, null);
		old.setProgressAndState(EPISODE, 4200, CacheItem.State.STOPPED);
		old.write(legacy);

		cache.requestMerge(legacy.getName());
		// LOADED names the merged file; its entry's progress and state then appear in the current
		// index, and the legacy file is deleted afterwards.
		assertEquals(legacy.getName(), await("LOADED").getStringExtra("com.zenrivel.songslknew.extra.FILENAME"));
		assertEquals(4200, cache.getProgress(EPISODE));
		assertEquals(CacheItem.State.STOPPED, cache.getState(EPISODE));
		assertTrue(device.waitFor(() -> !legacy.exists(), 5000));
	}

	@Test
	public void recordsADownloadInTheIndexThatIsNoLongerCurrent() {
		cache.download(EPISODE, false);
		// The index changes while the download runs, so DOWNLOADED arrives while other.dat is
		// current and other.dat shows no file.
		cache.selectFile("other.dat");
		await("DOWNLOADED");
		assertFalse(cache.hasFile(EPISODE));

		AudioCacheService.putCache(INDEX, null);
		events.clear();
		cache.selectFile(INDEX);
		await("LOADED");
		// Reloading INDEX from storage shows the file, so the finished download was recorded in
		// the index that requested it.
		assertTrue(cache.hasFile(EPISODE));
	}
}
