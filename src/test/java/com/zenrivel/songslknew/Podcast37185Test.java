/*
 * Drives the app's podcast screens under Robolectric by launching the list screen through the stub
 * device. Each test long-presses rows, taps buttons and toolbar entries, and then polls the player
 * service, the stored playlist status, toasts and dialogs until they show the expected state. The
 * helpers find rows and menu entries by their visible text, so the tests break if a title or label
 * changes. Network conditions come from swapping the JVM's default ProxySelector: offline() routes
 * every request to a dead loopback port, and slowNetwork() captures only episode 1's audio
 * request. setUp and tearDown clear the static and process-wide state that would otherwise carry
 * over from one test to the next.
 */
package com.zenrivel.songslknew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.zenrivel.songslknew.AudioService.PlayerState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.Device;
import stubs.PodcastHost;

/** The jobs of the Jazz Hour screens, done as a user does them on the screens the app opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Podcast37185Test {
	static final String EP1 = "Jazz Hour episode 1";
	/**
	 * The full URL string that proxy() matches exactly when slowNetwork() captures episode 1's
	 * download; any other request, such as the feed, goes straight to the host.
	 */
	static final String EP1_URI = PodcastHost.BASE + "/audio/podcast37185_ep1.wav";
	/**
	 * Captured when each test instance is built, before any test replaces it, so that tearDown and
	 * the download test can put the real selector back.
	 */
	private final ProxySelector proxies = ProxySelector.getDefault();
	private final Device device = Device.get();

	@Before
	public void setUp() {
		// Nothing of an earlier test's cache or playlist stays in the app's static slots.
		AudioCacheService.putCache("audio_cache.dat", null);
		AudioCacheService.putCache("Podcast37185_cache.dat", null);
		// Without this, a playlist expanded by an earlier test would be reused, and first-start
		// expansion and saving would never run.
		Podcast37185_PlaylistManager.setSharedPlaylist(null);
	}

	/** The screens are left open: their broadcast receivers go with the test. */
	@After
	public void tearDown() throws ReflectiveOperationException {
		// Undoes offline() or slowNetwork(); otherwise later tests would still have their HTTP
		// routed to a dead or closed port.
		ProxySelector.setDefault(proxies);
		// Clears LocalBroadcastManager's static singleton by reflection, so the next getInstance
		// creates a fresh manager with no receivers from this test's screens.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** The list screen with the feed expanded (first start) or the save loaded. */
	Podcast37185 list() {
		Podcast37185 list = device.launch(Podcast37185.class, new Intent());
		// Waits on the live-stream row, up to 15000, because the rows only appear after the feed
		// is expanded or the save is loaded in the background.
		assertTrue(device.waitFor(() -> row(list, "Jazz Hour Live") != null, 15000));
		return list;
	}

	static View row(Activity list, String title) {
		// Only attached child views are searched, so a row not yet bound or scrolled out of view
		// gives null, just like a missing one.
		RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
		for (int i = 0; i < recycler.getChildCount(); i++) {
			View row = recycler.getChildAt(i);
			// The match is an exact comparison against the row's title text; a partial title never
			// matches.
			if (title.contentEquals(((TextView) row.findViewById(R.id.title_text)).getText())) {
				return row;
			}
		}
		return null;
	}

	static String status(Activity list, String title) {
		// Throws a NullPointerException when the row is absent, so callers must already know the
		// row is shown.
		return ((TextView) row(list, title).findViewById(R.id.status_text)).getText().toString();
	}

	/** The entry of a row's context menu (a long press), or null when the menu lacks it. */
	static MenuItem entry(Activity list, String title, String entry) {
		// A fresh builder is used on every call, so entries never pile up. The row's own
		// context-menu code fills it just as a long press would, including the screen's rules on
		// which entries to offer.
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		row(list, title).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (entry.contentEquals(menu.getItem(i).getTitle())) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	static void pick(Activity list, String title, String entry) {
		// The entry is handed straight to the screen's context-item handler, so callers must name
		// an entry that the row's menu actually offers.
		list.onContextItemSelected(entry(list, title, entry));
	}

	static Menu menu(Activity screen) {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	static void choose(Activity screen, int id) {
		// Preparing the menu first makes visibility reflect the current player state. The assert
		// then fails the test on a hidden entry instead of quietly firing it.
		screen.onPrepareOptionsMenu(menu(screen));
		assertTrue(menu(screen).findItem(id).isVisible());
		// Fires the item as a tap on the toolbar would, so it goes through the screen's
		// options-menu handling.
		menu(screen).performIdentifierAction(id, 0);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	AudioService player() {
		return device.service(AudioService.class);
	}

	void await(PlayerState state) {
		// Rechecks player() on every poll, because the service may not exist yet when playback is
		// first asked for. The message names the state that never arrived.
		assertTrue("not " + state, device.waitFor(() -> player() != null && player().getPlayerState() == state, 10000));
	}

	void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		// Lets the device run after the click, so the work the click starts can land before the
		// caller checks the result.
		device.run(300);
	}

	PlaylistStatus status() {
		// Read from the application context, not from a screen, so the status can be polled while
		// screens come and go.
		return Podcast37185_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
	}

	/** Every HTTP connection fails, as with the network down. */
	static void offline() {
		// The HTTP proxy points to loopback port 1 and the null filter applies it to every URL, so
		// each connection fails at connect time instead of reaching the host.
		ProxySelector.setDefault(proxy(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1), null));
	}

	/** Sends the requests for that URL (for every URL when null) to the address, the others straight on. */
	static ProxySelector proxy(SocketAddress address, String only) {
		return new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Always returns exactly one entry: the given address as an HTTP proxy when there
				// is no filter or the URI string equals it exactly, otherwise a direct connection.
				return Collections.singletonList(only == null || only.equals(uri.toString())
						? new Proxy(Proxy.Type.HTTP, address) : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		};
	}

	@Test
	public void firstStartExpandsTheFeedAndSavesItNextStartLoadsTheSave() {
		Podcast37185 first = list();
		assertEquals(4, ((RecyclerView) first.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertNotNull(row(first, "Jazz Hour episode 2"));
		assertNotNull(row(first, "Welcome to Jazz Hour"));
		// Waiting for SAVED before going offline means the second launch can only fill its rows
		// from the save, because its feed request now fails.
		assertTrue(device.waitFor(() -> status() == PlaylistStatus.SAVED, 10000));
		offline();
		Podcast37185 next = list();
		assertNotNull(row(next, EP1));
	}

	@Test
	public void refreshExpandsAgainWithTheSpinnerShown() {
		Podcast37185 list = list();
		// Waits for a playlist to exist so that the identity check after the refresh has something
		// to compare against.
		assertTrue(device.waitFor(() -> status() == PlaylistStatus.SAVED && player().getPlaylist() != null, 10000));
		Playlist expanded = player().getPlaylist();
		MenuItem refresh = menu(list).findItem(R.id.refresh);
		assertFalse(refresh.isActionViewExpanded());
		list.onOptionsItemSelected(refresh);
		// The expanded action view is the spinner. It shows as soon as refresh is picked and
		// collapses when the new expansion ends, which the next wait relies on.
		assertTrue(refresh.isActionViewExpanded());
		assertTrue(device.waitFor(() -> !refresh.isActionViewExpanded(), 10000));
		// A different playlist object proves the feed was expanded again and not merely
		// redisplayed; the size check shows it still holds all 4 tracks.
		assertNotSame(expanded, player().getPlaylist());
		assertEquals(4, player().getPlaylist().size());
		assertNotNull(row(list, EP1));
	}

	@Test
	public void aFailingFeedLeavesAnEmptyListAndTheScreensOwnError() {
		// Must run before launch, so the very first expansion fails.
		offline();
		Podcast37185 list = device.launch(Podcast37185.class, new Intent());
		assertTrue(device.waitFor(() -> status() == PlaylistStatus.ERROR_EXPANDING, 15000));
		// Gives the screen time to react to the error status before its empty list and idle
		// spinner are checked.
		device.run(500);
		assertEquals(0, ((RecyclerView) list.findViewById(R.id.recycler)).getChildCount());
		assertFalse(menu(list).findItem(R.id.refresh).isActionViewExpanded());
		list.findViewById(R.id.next).performClick();
		// Next with no playlist must answer with the screen's own error toast.
		assertEquals(list.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingARowOpensItsEpisode() {
		Podcast37185 list = list();
		row(list, EP1).performClick();
		Activity episode = device.openStarted(list);
		assertTrue(episode instanceof Podcast37185_Episode);
		View screen = episode.getWindow().getDecorView();
		assertEquals(EP1, text(screen, R.id.title_text));
		// Episode 1 is the second of the 4 tracks, which is why player index 1 stands for it in
		// the playback test.
		assertEquals("2 of 4", text(screen, R.id.track_text));
		assertEquals("Episode 1 of Jazz Hour: songs we knew, played again.", text(screen, R.id.description_text));
		assertEquals("0:04", text(screen, R.id.time_total));
		assertFalse(text(screen, R.id.date_text).isEmpty());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shareSendsTheEpisodesTitleAndLink() {
		Podcast37185 list = list();
		pick(list, EP1, "Share");
		Intent send = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// Only the start and end are checked; the middle of the text is left free.
		assertTrue(text, text.startsWith("Listening to " + EP1 + " (Jazz Hour, Dev Malik, "));
		assertTrue(text, text.endsWith(" " + PodcastHost.BASE + "/audio/podcast37185_ep1.wav"));
	}

	@Test
	public void trackInfoOfAnAssetAnEpisodeAndTheLiveStream() {
		Podcast37185 list = list();
		pick(list, "Welcome to Jazz Hour", "Track info");
		Dialog info = trackInfo();
		// An asset, an episode and the live stream each fill the dialog differently, so each is
		// checked for the field it is expected to show or hide.
		assertEquals("A short introduction.", text(info.findViewById(R.id.scrollview), R.id.description_text));
		info.dismiss();
		pick(list, EP1, "Track info");
		info = trackInfo();
		assertEquals(EP1, text(info.findViewById(R.id.scrollview), R.id.title_text));
		assertEquals("Dev Malik", text(info.findViewById(R.id.scrollview), R.id.artist_text));
		info.dismiss();
		pick(list, "Jazz Hour Live", "Track info");
		info = trackInfo();
		assertTrue(text(info.findViewById(R.id.scrollview), R.id.title_text).endsWith("Live from the podcast host"));
		// Only the live stream gets a stream-status line, and its artist field is hidden.
		assertTrue(text(info.findViewById(R.id.scrollview), R.id.shoutcast_text).startsWith("Stream is online"));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		info.dismiss();
		// The progress dialog shown again (as after a restart) with no track left to ask about
		list.showDialog(3);
		assertToast("Unable to get track info");
	}

	Dialog trackInfo() {
		// Requiring the scrollview skips any dialog that shows without it, such as a wait dialog
		// before the info arrives.
		assertTrue(device.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null, 10000));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void listMenusAndButtonsPlayPauseNextPreviousRewindAndStop() {
		Podcast37185 list = list();
		pick(list, EP1, "Stream");
		await(PlayerState.Playing);
		assertTrue(player().isStreaming());
		// The row label follows the player through a broadcast, so it is polled rather than read
		// at once.
		assertTrue(device.waitFor(() -> "Streaming".equals(status(list, EP1)), 5000));
		pick(list, EP1, "Pause");
		await(PlayerState.Paused);
		assertEquals("Paused", status(list, EP1));
		click(list, R.id.play);
		await(PlayerState.Playing);
		// The position must pass 500 first; otherwise the rewind check below could pass without
		// any rewind taking place.
		assertTrue(device.waitFor(() -> player().getCurrentPosition() > 500, 5000));
		pick(list, EP1, "Rewind");
		assertTrue(device.waitFor(() -> player().getCurrentPosition() < 500, 2000));
		click(list, R.id.pause);
		await(PlayerState.Paused);
		click(list, R.id.next);
		// From episode 1 at index 1, next must reach index 2 and prev must bring it back to 1,
		// each time playing again from a paused start.
		assertTrue(device.waitFor(() -> player().currentTrackIndex == 2 && player().isPlaying(), 5000));
		click(list, R.id.prev);
		assertTrue(device.waitFor(() -> player().currentTrackIndex == 1 && player().isPlaying(), 5000));
		click(list, R.id.stop);
		await(PlayerState.Stopped);
		pick(list, "Jazz Hour Live", "Stream");
		// Rechecks player() in case the service is recreated after the stop.
		assertTrue(device.waitFor(() -> player() != null && player().isPlaying()
				&& player().getCurrentItem().isLiveStream(), 10000));
		pick(list, "Jazz Hour Live", "Stop");
		await(PlayerState.Stopped);
		pick(list, "Welcome to Jazz Hour", "Play");
		assertTrue(device.waitFor(() -> player() != null && player().isPlaying() && player().currentTrackIndex == 2, 10000));
		// Play on the asset runs it from the app itself, not as a stream, unlike the Stream
		// entries above.
		assertFalse(player().isStreaming());
	}

	@Test
	public void episodeButtonsAndSeekBarFollowThePlayer() {
		Podcast37185 list = list();
		row(list, EP1).performClick();
		Activity episode = device.openStarted(list);
		View screen = episode.getWindow().getDecorView();
		click(episode, R.id.play);
		await(PlayerState.Playing);
		assertTrue(player().isStreaming());
		assertEquals("Streaming", text(screen, R.id.status_text));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Waits for the screen's progress updates to move both the bar and the time label before
		// the seek.
		assertTrue(device.waitFor(() -> seekBar.getProgress() > 1000 && !"0:00".equals(text(screen, R.id.time_current)), 5000));
		// Calling the listener with fromUser true acts like a drag to 2500, so the screen seeks
		// the player there.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
		assertTrue(device.waitFor(() -> player().getCurrentPosition() >= 2500, 2000));
		choose(episode, R.id.rewind);
		assertTrue(device.waitFor(() -> player().getCurrentPosition() < 500, 2000));
		// Read right after the rewind, so the label must follow a jump backwards at once.
		assertEquals("0:00", text(screen, R.id.time_current));
		click(episode, R.id.pause);
		await(PlayerState.Paused);
		assertEquals("Paused", text(screen, R.id.status_text));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		choose(episode, R.id.stop);
		await(PlayerState.Stopped);
		// Stopping must return the seek bar to the start.
		assertEquals(0, seekBar.getProgress());
	}

	@Test
	public void inDownloadModeAnUncachedEpisodeIsDownloadedBeforeItPlays() {
		// Committed before the list is launched, so the screens read download mode from their
		// first start.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		Podcast37185 list = list();
		row(list, EP1).performClick();
		Activity episode = device.openStarted(list);
		View screen = episode.getWindow().getDecorView();
		click(episode, R.id.play);
		await(PlayerState.Playing);
		// Reports a playing cached file instead of a stream, which shows the download finished
		// before playback began.
		assertTrue(player().isPlayingCachedFile());
		assertTrue(device.waitFor(() -> "Playing".equals(text(screen, R.id.status_text)), 5000));
	}

	@Test
	public void listDownloadsDeletesAndDownloadsAndPlays() {
		Podcast37185 list = list();
		pick(list, EP1, "Download");
		assertTrue(device.waitFor(() -> "Downloaded".equals(status(list, EP1)), 10000));
		// Once the file is downloaded, the row's menu stops offering Download.
		assertNull(entry(list, EP1, "Download"));
		pick(list, EP1, "Delete download");
		assertTrue(device.waitFor(() -> "Downloaded file deleted".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// Deleting clears the row's status label completely.
		assertEquals("", status(list, EP1));
		pick(list, EP1, "Download and play");
		await(PlayerState.Playing);
		assertTrue(player().isPlayingCachedFile());
		assertEquals("Playing", status(list, EP1));
	}

	@Test
	public void episodeMenuDownloadsWithProgressCancelsAndDeletes() throws IOException {
		Podcast37185 list = list();
		row(list, EP1).performClick();
		Activity episode = device.openStarted(list);
		View screen = episode.getWindow().getDecorView();
		CountDownLatch answer = new CountDownLatch(1);
		// Must be installed before the download starts, so that the audio request is captured.
		ServerSocket network = slowNetwork(answer);
		choose(episode, R.id.download);
		// The answer comes once the screen shows the download begun, so that its progress is shown last.
		assertTrue(device.waitFor(() -> "Downloading".equals(text(screen, R.id.status_text)), 10000));
		// Releases the captured answer only now; otherwise its progress could arrive before the
		// screen shows the download starting and then be overwritten.
		answer.countDown();
		assertTrue(device.waitFor(() -> text(screen, R.id.status_text).matches("Downloading .+ of .+"), 10000));
		ProgressBar bar = (ProgressBar) screen.findViewById(R.id.download_progress);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Matches the answer's declared 32134 bytes and the 4096 actually sent, counted in whole
		// kB: 32134 / 1024 = 31 after truncation and 4096 / 1024 = 4.
		assertEquals(31, bar.getMax());
		assertEquals(4, bar.getProgress());
		choose(episode, R.id.cancel_download);
		assertTrue(device.waitFor(() -> "Cancelled".equals(text(screen, R.id.status_text)), 10000));
		// Closing the server ends the capture thread's final accept, which closes the stalled
		// connection.
		network.close();
		// Lets the second download reach the host directly.
		ProxySelector.setDefault(proxies);
		// Without this wait, late broadcasts from the cancelled download could overwrite the
		// statuses checked next.
		awaitDownloaderIdle();
		choose(episode, R.id.download);
		assertTrue(device.waitFor(() -> "Downloaded".equals(text(screen, R.id.status_text)), 10000));
		choose(episode, R.id.delete);
		assertTrue(device.waitFor(() -> "Deleted".equals(text(screen, R.id.status_text)), 5000));
		assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
		// After the delete, the controls' long-press menu offers Download and play again.
		assertNotNull(episodeEntry(episode, "Download and play"));
	}

	/**
	 * The next request for episode 1's audio gets, once the answer is let go, the head and the first 4 kB
	 * of a 32134-byte answer, then waits until the returned socket is closed. Other requests go to the host.
	 */
	ServerSocket slowNetwork(CountDownLatch answer) throws IOException {
		// Port 0 picks any free port, with a backlog of 5, bound to loopback only.
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		// Only episode 1's exact audio URL is routed to this server; the feed and every other
		// request go directly.
		ProxySelector.setDefault(proxy(server.getLocalSocketAddress(), EP1_URI));
		new Thread(() -> {
			try (Socket request = server.accept()) {
				// Reads one byte at a time; each later read in the chain runs only when the byte
				// before it matched, so the loop stops after the CR LF CR LF that ends the head.
				for (InputStream in = request.getInputStream(); !(in.read() == '\r' && in.read() == '\n'
						&& in.read() == '\r' && in.read() == '\n'); ) {
					// Up to the blank line that ends the request's head.
				}
				// The result of the wait is ignored: after 10 seconds the answer is sent even if
				// the latch was never released.
				answer.await(10, TimeUnit.SECONDS);
				OutputStream out = request.getOutputStream();
				// Declares 32134 bytes but sends only 4096, so the client keeps waiting for the
				// rest and the download stays in progress.
				out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: 32134\r\n\r\n".getBytes());
				out.write(new byte[4096]);
				out.flush();
				// Blocks this thread, and with it the open request socket, until the test closes
				// the server and accept throws.
				server.accept();
			} catch (IOException | InterruptedException closed) {
				// The test is done with the network.
			}
		}).start();
		return server;
	}

	/** Waits until the downloader has let go of a cancelled download: its last broadcasts are then in. */
	void awaitDownloaderIdle() {
		// IntentService names its worker thread "IntentService[" + name + "]", so no thread with
		// that name means the service's work has ended.
		assertTrue(device.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> "IntentService[FileDownloader]".equals(t.getName())), 10000));
		// Delivers whatever the downloader posted before it stopped.
		device.pump();
	}

	/** The entry of the menu a long press on the episode's controls opens. */
	static MenuItem episodeEntry(Activity episode, String entry) {
		ContextMenuBuilder menu = new ContextMenuBuilder(episode);
		// The long press goes to the controls' container, which carries this screen's context
		// menu. Entries are matched by exact title, as in entry().
		episode.findViewById(R.id.buttons).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (entry.contentEquals(menu.getItem(i).getTitle())) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	@Test
	public void ringtoneNotificationAndAlarmAfterTheStoragePermission() {
		Podcast37185 list = list();
		pick(list, "Welcome to Jazz Hour", "Set as ringtone");
		// The first pick only asks for the storage permission; the ringtone is set after the
		// result comes in.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The result reuses the request code the screen used, so the screen can match it to the
		// pending ringtone request.
		list.onRequestPermissionsResult(shadowOf(list).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertToast("Welcome to Jazz Hour is now the ringtone");
		pick(list, "Welcome to Jazz Hour", "Set as notification sound");
		// With the permission held, the next picks act at once.
		assertToast("Welcome to Jazz Hour is now the notification sound");
		pick(list, "Welcome to Jazz Hour", "Set as alarm sound");
		assertToast("Welcome to Jazz Hour is now the alarm sound");
		pick(list, "Jazz Hour Live", "Set as alarm sound");
		// Read straight away: the refusal happens without any background work.
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	void assertToast(String text) {
		// The expected text doubles as the failure message, so a missed toast names itself.
		assertTrue(text, device.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	@Test
	public void optionsMenuShuffleRepeatGoToCurrentStopAndPreferences() {
		Podcast37185 list = list();
		pick(list, EP1, "Stream");
		await(PlayerState.Playing);
		choose(list, R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		choose(list, R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
		choose(list, R.id.repeat_mode_single);
		// Repeat mode is read from the playlist's field, while shuffle comes from the player.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getPlaylist().repeatMode);
		choose(list, R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
		choose(list, R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, player().getPlaylist().repeatMode);
		// The shuffle and repeat buttons step the playlist's modes on.
		click(list, R.id.indicator_shuffle);
		// From SEQUENTIAL, one tap on the shuffle button gives SHUFFLE, and a second tap turns it
		// off again.
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		click(list, R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		click(list, R.id.indicator_repeat);
		click(list, R.id.indicator_repeat);
		// Starting from OFF, two taps on the repeat button reach ALL_TRACKS.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
		choose(list, R.id.goto_current_track);
		Activity episode = device.openStarted(list);
		// The current track is episode 1, the one streaming since the start of the test.
		assertEquals(EP1, text(episode.getWindow().getDecorView(), R.id.title_text));
		choose(list, R.id.stop);
		await(PlayerState.Stopped);
		choose(list, R.id.preferences);
		// Preferences opens its own screen, checked here by the started intent's class name.
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}
}
