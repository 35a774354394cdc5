/*
 * Drives Podcast37182_PlaylistManager through its action intents (LOAD, SAVE, EXPAND, CANCEL),
 * started as a service, and checks both the local broadcasts it sends back and the status that
 * readStatus reports. setUp registers a receiver that records every broadcast in arrival order,
 * and publishes an unexpanded playlist as the last playlist so that EXPAND and SAVE have one to
 * work on. Tests that need the feed to fail or hang replace the JVM-wide ProxySelector so that the
 * feed request reaches a loopback socket the test answers or holds. tearDown restores the selector
 * and unregisters the receiver.
 */
package com.zenrivel.songslknew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Device;

/** The playlist manager's jobs, asked for with its intents as the podcast screen does. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Builds both the action names (PREFIX + "action." + name) and the broadcast names (PREFIX +
	 * "broadcast." + name); EXTRA prefixes every extra key.
	 */
	private static final String PREFIX = "com.zenrivel.songslknew.Podcast37182.PlaylistManager.";
	private static final String EXTRA = "com.zenrivel.songslknew.PlaylistManager.extra.";
	/**
	 * The save file that every LOAD, SAVE and EXPAND names, and that unreadableSaveIsNotLoaded
	 * writes by hand.
	 */
	private static final String FILE = "Podcast37182_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every matching broadcast in arrival order. received returns the first one with a given
	 * action, so a test must clear the list before it waits for a second broadcast of the same
	 * kind.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	/**
	 * Captured when the test object is built, so tearDown can put back the default that
	 * interceptHttp replaces.
	 */
	private final ProxySelector proxies = ProxySelector.getDefault();
	private Device device;

	@Before
	public void setUp() {
		device = Device.get();
		IntentFilter filter = new IntentFilter();
		// Only these five actions reach the receiver, so broadcasts.size() counts manager reports
		// only.
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		// An intent matches a filter only if every category it carries is in the filter, so
		// broadcasts that carry the default category still arrive.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// As the screen does before EXPAND: publish the unexpanded playlist.
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
		template.folder = "Podcast37182/podcast_playlist_2";
		template.activityClassName = "com.zenrivel.songslknew.Podcast37182_Episode";
		// Without a published playlist, the SAVE in oldSaveIsStale and the EXPAND requests would
		// have no playlist to act on.
		Podcast37182_PlaylistManager.setLastPlaylist(template.build());
	}

	@After
	public void tearDown() {
		ProxySelector.setDefault(proxies);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	@Test
	public void loadWithoutASaveIsNotFound() {
		// Nothing has been saved in this test, so LOAD answers PLAYLIST_NOT_LOADED with NOT_FOUND
		// and also keeps that status for readStatus.
		app.startService(action("LOAD").putExtra(EXTRA + "FILENAME", FILE));
		assertEquals("NOT_FOUND", status(await("PLAYLIST_NOT_LOADED")));
		assertEquals(PlaylistStatus.NOT_FOUND, Podcast37182_PlaylistManager.readStatus(app));
	}

	@Test
	public void expandTurnsTheFeedIntoTracksAndSaves() {
		Playlist playlist = expandAndSave();
		assertEquals(PlaylistStatus.SAVED, Podcast37182_PlaylistManager.readStatus(app));
		// The four track array resources give four items: a feed episode at 0, the asset
		// "intro.wav" at 2 and a live stream at 3.
		assertEquals(4, playlist.size());
		AudioItem episode = playlist.getItem(0);
		assertEquals("http://localhost:8717/audio/podcast37182_ep2.wav", episode.uri);
		assertEquals("Morning Tunes episode 2", episode.title);
		assertEquals("Morning Tunes", episode.album);
		assertEquals("Ada Lane", episode.artist);
		assertEquals("Tue, 08 Dec 2026 07:00:00 GMT", episode.date);
		assertEquals(5, episode.duration);
		assertEquals("intro.wav", playlist.getItem(2).uri);
		assertTrue(playlist.getItem(2).isAsset());
		assertTrue(playlist.getItem(3).isLiveStream());
		assertEquals("Podcast37182", playlist.activityName);
	}

	@Test
	public void loadOfASaveGivesTheSamePlaylist() {
		Playlist saved = expandAndSave();
		// These values are changed after expanding so the round trip is checked on state that the
		// save must carry, not on defaults.
		saved.setCurrentIndex(1);
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// expandAndSave already recorded a PLAYLIST_SAVED. Without clearing, the await below would
		// return that old broadcast at once, before this SAVE finished.
		broadcasts.clear();
		app.startService(action("SAVE").putExtra(EXTRA + "FILENAME", FILE));
		await("PLAYLIST_SAVED");
		app.startService(action("LOAD").putExtra(EXTRA + "FILENAME", FILE));
		await("PLAYLIST_LOADED");
		assertEquals(PlaylistStatus.FRESH, Podcast37182_PlaylistManager.readStatus(app));
		Playlist loaded = Podcast37182_PlaylistManager.getLastPlaylist();
		// A fresh object shows that LOAD read the file instead of keeping the saved instance.
		// describe then compares every field and item.
		assertNotSame(saved, loaded);
		assertEquals(describe(saved), describe(loaded));
	}

	@Test
	public void oldSaveIsStale() throws Exception {
		app.startService(action("SAVE").putExtra(EXTRA + "FILENAME", FILE));
		await("PLAYLIST_SAVED");
		// 50 ms of sleep makes the save older than the 20 ms MAX_AGE_MILLISECS given to LOAD, so
		// the save is reported STALE instead of loaded.
		Thread.sleep(50);
		app.startService(action("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 20L));
		assertEquals("STALE", status(await("PLAYLIST_NOT_LOADED")));
		assertEquals(PlaylistStatus.STALE, Podcast37182_PlaylistManager.readStatus(app));
	}

	@Test
	public void unreadableSaveIsNotLoaded() throws Exception {
		try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			// A JSON object cut off after its first key, which cannot be parsed.
			out.write("{\"savedAt\":".getBytes());
		}
		Playlist before = Podcast37182_PlaylistManager.getLastPlaylist();
		app.startService(action("LOAD").putExtra(EXTRA + "FILENAME", FILE));
		await("PLAYLIST_NOT_LOADED");
		// A failed LOAD must leave the previous last playlist in place, the very same object.
		assertSame(before, Podcast37182_PlaylistManager.getLastPlaylist());
	}

	@Test
	public void feedThatFailsFailsTheExpansion() throws Exception {
		Playlist before = Podcast37182_PlaylistManager.getLastPlaylist();
		// Only the feed URI is routed to server; try-with-resources closes it even when an
		// assertion fails.
		try (ServerSocket server = interceptHttp()) {
			expand(false);
			// accept gives up after the 10000 ms timeout set in interceptHttp, so a request that
			// never comes fails the test instead of hanging it.
			try (Socket request = server.accept()) {
				// The request head is read fully before answering, so the reply follows a complete
				// request.
				readRequest(request);
				// A 404 with an empty body makes the expansion fail; SAVE_AFTER_EXPANDING was
				// false, so nothing is saved either.
				request.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
				assertEquals("ERROR_EXPANDING", status(await("ERROR")));
			}
		}
		assertSame(before, Podcast37182_PlaylistManager.getLastPlaylist());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast37182_PlaylistManager.readStatus(app));
	}

	@Test
	public void cancelStopsAnExpansionWaitingForItsFeed() throws Exception {
		try (ServerSocket server = interceptHttp()) {
			expand(false);
			try (Socket request = server.accept()) {
				readRequest(request);
				Thread.sleep(100); // The app now waits for the answer.
				// The feed request is never answered, so CANCEL reaches the manager while the
				// expansion is still blocked reading the response.
				app.startService(action("CANCEL"));
				assertEquals("CANCELLED_EXPANDING", status(await("ERROR")));
			}
		}
		// A cancelled expansion must not also report success.
		assertNull(received("PLAYLIST_EXPANDED"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast37182_PlaylistManager.readStatus(app));
	}

	@Test
	public void anExpansionQueuedBehindACancelIsReportedCancelledOnce() throws Exception {
		try (ServerSocket server = interceptHttp()) {
			expand(false);
			try (Socket request = server.accept()) {
				// The first expansion is held on its unanswered request while CANCEL and then a
				// second EXPAND are started behind it.
				app.startService(action("CANCEL"));
				expand(false);
				device.run(1000);
			}
		}
		// One cancelled report for each of the two expansions
		assertEquals(2, broadcasts.size());
		// The later of the two reports is also a cancellation; nothing else is broadcast, because
		// the size is exactly 2.
		assertEquals("CANCELLED_EXPANDING", status(broadcasts.get(1)));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast37182_PlaylistManager.readStatus(app));
	}

	private Intent action(String action) {
		// An explicit component with no data URI, so startService always reaches the manager
		// service whatever the action string.
		return new Intent(PREFIX + "action." + action, null, app, Podcast37182_PlaylistManager.class);
	}

	private void expand(boolean save) {
		// The four array resources supply the tracks' files, titles, descriptions and types; save
		// decides whether SAVE_AFTER_EXPANDING makes the manager write FILE after expanding.
		app.startService(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast37182_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast37182_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast37182_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast37182_track_types)
				.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save));
		device.pump();
	}

	private Playlist expandAndSave() {
		expand(true);
		Intent saved = await("PLAYLIST_SAVED");
		// indexOf gives arrival positions, so PLAYLIST_EXPANDED must have come before
		// PLAYLIST_SAVED.
		assertTrue(broadcasts.indexOf(await("PLAYLIST_EXPANDED")) < broadcasts.indexOf(saved));
		return Podcast37182_PlaylistManager.getLastPlaylist();
	}

	/** Sends the app's requests for the feed to a socket that the test answers, or leaves waiting. */
	private ServerSocket interceptHttp() throws IOException {
		// Port 0 picks a free port; the backlog is 5 and the socket listens on loopback only.
		final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		server.setSoTimeout(10000);
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// With an HTTP proxy the client sends its whole request to the proxy address, so
				// server receives the feed request; every other URI goes direct.
				return Collections.singletonList(uri.toString().endsWith("/podcast37182.xml")
						? new Proxy(Proxy.Type.HTTP, server.getLocalSocketAddress()) : Proxy.NO_PROXY);
			}

			// Failed connections are ignored; the test's own timeouts report them.
			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		return server;
	}

	private static void readRequest(Socket request) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream()));
		// Reads header lines until the empty one; the request has no body to read.
		while (!in.readLine().isEmpty()) {
			// Up to the blank line that ends the request's head.
		}
	}

	private Intent await(String broadcast) {
		// Fails with "no " + name if device.waitFor does not see the broadcast within 10000 ms;
		// otherwise returns the first one recorded.
		assertTrue("no " + broadcast, device.waitFor(() -> received(broadcast) != null, 10000));
		return received(broadcast);
	}

	private Intent received(String broadcast) {
		for (Intent intent : broadcasts) {
			// Compares the full action name, so "PLAYLIST_LOADED" does not match
			// "PLAYLIST_NOT_LOADED".
			if (intent.getAction().equals(PREFIX + "broadcast." + broadcast)) {
				return intent;
			}
		}
		return null;
	}

	private static String status(Intent broadcast) {
		// Null when the broadcast has no STATUS extra.
		return broadcast.getStringExtra(EXTRA + "STATUS");
	}

	private static String describe(Playlist p) {
		// Concatenates the playlist's fields and current index, then each item's fields after a
		// '|', so two playlists give the same string when these fields and the item order agree.
		StringBuilder s = new StringBuilder(p.id + p.title + p.folder + p.activityClassName + p.activityName
				+ p.advanceMode + p.repeatMode + p.shuffleMode + p.getCurrentIndex());
		for (int i = 0; i < p.size(); i++) {
			AudioItem t = p.getItem(i);
			s.append('|').append(t.uri + t.title + t.description + t.artist + t.album + t.date + t.duration + t.source);
		}
		return s.toString();
	}
}
