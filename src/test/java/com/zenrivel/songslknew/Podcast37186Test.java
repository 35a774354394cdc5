/*
 * Drives the podcast list screen and the episode screen under Robolectric the way a user would:
 * tapping rows, long-pressing for context menus, choosing toolbar items and pressing buttons.
 * After each action the test waits on the Device helper until the player service, the cache
 * service, toasts or dialogs show the expected result. Each test begins with start(), which builds
 * the list and waits for its four rows. Helpers such as view, longPress and menu find controls by
 * their shown text or id. Requests are steered by replacing the JVM's default ProxySelector
 * (interceptHttp), and tearDown restores it and drops the shared LocalBroadcastManager.
 */
package com.zenrivel.songslknew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Device;
import stubs.PodcastHost;

/** The podcast screen of Night Songs and its episode screen, used as the user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class Podcast37186Test {
	private static final String EPISODE_1 = "Night Songs episode 1";
	private static final String INTRO = "Welcome to Night Songs";
	/**
	 * The URI the player and the cache report for the first episode; playing() and the share text
	 * match it exactly.
	 */
	private static final String EP1_URI = PodcastHost.BASE + "/audio/podcast37186_ep1.wav";
	private final Application app = RuntimeEnvironment.getApplication();
	private final Device device = Device.get();
	/**
	 * Captured before any test replaces the default, so tearDown and the cancel test can restore
	 * the JVM-wide selector; without that, later requests would keep going to a closed test
	 * socket.
	 */
	private final ProxySelector proxies = ProxySelector.getDefault();

	/** The screens are left open: their broadcast receivers go with the test. */
	@After
	public void tearDown() throws ReflectiveOperationException {
		ProxySelector.setDefault(proxies);
		// Nulling the support library's private singleton makes the next getInstance build a fresh
		// manager, so receivers registered by this test's screens never get the next test's
		// broadcasts.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void firstStartExpandsAndSavesTheFeedAndTheNextLoadsTheSave() throws IOException {
		ActivityController<Podcast37186> first = start();
		assertNotNull(view(first.get(), "Night Songs episode 2"));
		File save = new File(app.getFilesDir(), "Podcast37186_playlist.json");
		// The file need not exist when start() returns; waitFor pumps the device for up to five
		// seconds until it does.
		assertTrue(device.waitFor(save::exists, 5000));
		first.pause().stop().destroy();
		// Runs the device for half a second after the screen is destroyed, so anything it still
		// had queued runs before the test edits the file.
		device.run(500);
		String json = new String(Files.readAllBytes(save.toPath()), StandardCharsets.UTF_8);
		// Renaming an episode only in the saved JSON lets the next start prove it loaded the save:
		// a fresh expansion of the feed would show the old title again.
		Files.write(save.toPath(), json.replace("Night Songs episode 2", "Saved episode 2").getBytes(StandardCharsets.UTF_8));
		Podcast37186 next = start().get();
		assertNotNull(view(next, "Saved episode 2"));
	}

	@Test
	public void refreshExpandsAgainWithTheSpinnerShown() {
		Podcast37186 list = start().get();
		MenuItem refresh = toolbar(list).getMenu().findItem(R.id.refresh);
		// Choosing refresh expands the item's action view, the spinner, and the view collapses
		// when the expansion ends; the test waits up to ten seconds for that, then checks the list
		// was saved with the same four rows.
		assertTrue(toolbar(list).getMenu().performIdentifierAction(R.id.refresh, 0));
		assertTrue(refresh.isActionViewExpanded());
		assertTrue(device.waitFor(() -> !refresh.isActionViewExpanded(), 10000));
		assertEquals(PlaylistStatus.SAVED, Podcast37186_PlaylistManager.getStatus(list));
		assertEquals(4, rows(list));
	}

	@Test
	public void tappingARowOpensItsEpisode() {
		Podcast37186 list = start().get();
		view(list, EPISODE_1).performClick();
		Activity episode = device.openStarted(list);
		assertTrue(episode instanceof Podcast37186_Episode);
		assertEquals(EPISODE_1, text(episode, R.id.title_text));
		// "2 of 4" means the first episode is the second of the four rows.
		assertEquals("2 of 4", text(episode, R.id.track_text));
		assertEquals("Episode 1 of Night Songs: songs we knew, played again.", text(episode, R.id.description_text));
		assertEquals("0:04", text(episode, R.id.time_total));
		assertFalse(text(episode, R.id.date_text).isEmpty());
	}

	@Test
	public void listPlaysPausesRewindsSkipsAndStopsFromItsButtonsAndMenus() {
		Podcast37186 list = start().get();
		longPress(list, INTRO, "Play");
		AudioService player = playing(INTRO);
		assertEquals("Playing", rowStatus(list, INTRO));
		list.findViewById(R.id.pause).performClick();
		assertTrue(device.waitFor(player::isPaused, 5000));
		assertEquals("Paused", rowStatus(list, INTRO));
		list.findViewById(R.id.play).performClick();
		assertTrue(device.waitFor(player::isPlaying, 5000));
		// Moving the clock 1.5 s on puts playback past one second, so a position under 1000 ms
		// after Rewind shows that the rewind took effect.
		device.advance(1500);
		longPress(list, INTRO, "Rewind");
		assertTrue(player.getCurrentPosition() < 1000);
		// Next and previous are checked through what the player then plays: the live stream's URI,
		// then the intro's title again.
		list.findViewById(R.id.next).performClick();
		playing("http://localhost:8717/live");
		list.findViewById(R.id.prev).performClick();
		playing(INTRO);
		// Going to the current track opens the episode screen of the intro, the track now playing.
		menu(list, R.id.goto_current_track);
		Activity episode = device.openStarted(list);
		assertEquals("Welcome to Night Songs", text(episode, R.id.title_text));
		longPress(list, INTRO, "Pause");
		assertTrue(device.waitFor(player::isPaused, 5000));
		// Stop is tried three ways, from the context menu, the stop button and the options menu,
		// each after Play has restarted the intro.
		longPress(list, INTRO, "Stop");
		assertTrue(device.waitFor(player::isStopped, 5000));
		list.findViewById(R.id.play).performClick();
		playing(INTRO);
		list.findViewById(R.id.stop).performClick();
		assertTrue(device.waitFor(player::isStopped, 5000));
		list.findViewById(R.id.play).performClick();
		playing(INTRO);
		menu(list, R.id.stop);
		assertTrue(device.waitFor(player::isStopped, 5000));
	}

	@Test
	public void episodeStreamsAndFollowsThePlayerThroughPauseSeekRewindAndStop() {
		Activity episode = open(start().get(), EPISODE_1);
		episode.findViewById(R.id.play).performClick();
		AudioService player = playing(EP1_URI);
		assertTrue(player.isStreaming());
		assertEquals("Streaming", text(episode, R.id.status_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		// 2100 ms of clock time plus a pump lets the screen's progress update run: the time shows
		// 0:02 because 2100 ms is cut to two whole seconds, and the bar reads at least 2000.
		device.advance(2100);
		device.pump();
		SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
		assertEquals("0:02", text(episode, R.id.time_current));
		assertTrue(bar.getProgress() >= 2000);
		episode.findViewById(R.id.pause).performClick();
		assertTrue(device.waitFor(player::isPaused, 5000));
		assertEquals("Paused", text(episode, R.id.status_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
		// The listener is called directly with fromUser true, as a drag of the bar would call it,
		// so the screen seeks the player to 3000 ms.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
		device.pump();
		assertEquals(3000, player.getCurrentPosition());
		assertEquals("0:03", text(episode, R.id.time_current));
		menu(episode, R.id.rewind);
		assertEquals(0, player.getCurrentPosition());
		assertEquals(0, bar.getProgress());
		episode.findViewById(R.id.play).performClick();
		assertTrue(device.waitFor(player::isPlaying, 5000));
		menu(episode, R.id.stop);
		assertTrue(device.waitFor(player::isStopped, 5000));
		// After stop the status text is emptied and Play shows again.
		assertEquals("", text(episode, R.id.status_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void downloadModeDownloadsTheEpisodeFirstThenPlaysIt() {
		// The mode is stored before the screens start, so the episode screen finds it when Play is
		// pressed. The player then plays the cached file instead of streaming, and the status
		// reads Playing.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		Activity episode = open(start().get(), EPISODE_1);
		episode.findViewById(R.id.play).performClick();
		AudioService player = playing(EP1_URI);
		assertTrue(player.isPlayingCachedFile());
		assertEquals("Playing", text(episode, R.id.status_text));
	}

	@Test
	public void downloadCancelAndDeleteFromTheListAndTheEpisode() throws IOException {
		Podcast37186 list = start().get();
		longPress(list, EPISODE_1, "Download");
		assertTrue(device.waitFor(() -> "Downloaded".equals(rowStatus(list, EPISODE_1)), 10000));
		// The file is checked on disk through the path the cache service gives for the URI.
		AudioCacheService cache = device.service(AudioCacheService.class);
		assertTrue(new File(cache.getFilePath(EP1_URI)).exists());
		longPress(list, EPISODE_1, "Delete download");
		assertTrue(device.waitFor(() -> "Downloaded file deleted".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertFalse(cache.hasFile(EP1_URI));

		Activity episode = open(list, "Night Songs episode 2");
		// Only requests for episode 2's file go to the test's socket, so every other request still
		// reaches the host.
		try (ServerSocket server = interceptHttp("/podcast37186_ep2.wav")) {
			menu(episode, R.id.download);
			// The download waits for its answer while the user cancels it.
			try (Socket request = server.accept()) {
				menu(episode, R.id.cancel_download);
				assertTrue(device.waitFor(() -> "Cancelled".equals(text(episode, R.id.status_text)), 5000));
			}
		}
		// The real route is put back before the second download, and awaitDownloaderIdle lets the
		// cancelled download's late broadcasts arrive first so they can't overwrite the new
		// status.
		ProxySelector.setDefault(proxies);
		awaitDownloaderIdle();
		menu(episode, R.id.download);
		assertTrue(device.waitFor(() -> "Downloaded".equals(text(episode, R.id.status_text)), 10000));
		// The progress bar counted the file's 40138 bytes in kilobytes.
		assertEquals(39, ((ProgressBar) episode.findViewById(R.id.download_progress)).getMax());
		menu(episode, R.id.delete);
		assertTrue(device.waitFor(() -> "Deleted".equals(text(episode, R.id.status_text)), 5000));

		// The Play button is found by its shown text or description, and its context menu offers
		// download then play, which must play from the cache.
		longPress(episode, "Play", "Download and play");
		AudioService player = playing(PodcastHost.BASE + "/audio/podcast37186_ep2.wav");
		assertTrue(player.isPlayingCachedFile());
	}

	@Test
	public void aDownloadEndingWhileAnotherEpisodePlaysKeepsItsOwnPosition() {
		Podcast37186 list = start().get();
		open(list, EPISODE_1).findViewById(R.id.play).performClick();
		playing(EP1_URI);
		// Episode 1 plays on for 2.1 s of clock time before episode 2 is downloaded.
		device.advance(2100);
		Activity episode = open(list, "Night Songs episode 2");
		menu(episode, R.id.download);
		assertTrue(device.waitFor(() -> "Downloaded".equals(text(episode, R.id.status_text)), 10000));
		// The finished download must report -1 for its own URI and not take on the progress of the
		// episode that is playing.
		assertEquals(-1, device.service(AudioCacheService.class).getProgress(PodcastHost.BASE + "/audio/podcast37186_ep2.wav"));
	}

	@Test
	public void shareSendsTheEpisodesTitleAndLink() {
		Podcast37186 list = start().get();
		longPress(list, EPISODE_1, "Share");
		Intent send = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The full text is the failure message, so a mismatch shows what was sent.
		assertTrue(text, text.startsWith("Listening to " + EPISODE_1 + " (Eli Novak, Night Songs, "));
		assertTrue(text, text.endsWith(") " + EP1_URI));
	}

	@Test
	public void ringtoneAsksForSettingsThenStorageAccess() {
		Podcast37186 list = start().get();
		// Write-settings starts out denied, so choosing ringtone first shows a dialog, and its
		// positive button starts the system's write-settings screen for a result.
		writeSettings(AppOpsManager.MODE_ERRORED);
		longPress(list, EPISODE_1, "Set as ringtone");
		clickPositive();
		Intent settings = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The grant must be in place before the result comes back, because the screen then goes on
		// to ask for storage access.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(list).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
		// Storage is granted on the shadow application before the permission callback is
		// delivered, as a real grant would be.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		list.onRequestPermissionsResult(shadowOf(list).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertSoundSet("ringtone");
		// With both granted, notification and alarm sounds are set at once.
		longPress(list, EPISODE_1, "Set as notification sound");
		assertSoundSet("notification sound");
		longPress(list, EPISODE_1, "Set as alarm sound");
		assertSoundSet("alarm sound");
		// A live stream is refused.
		longPress(list, "Night Songs Live", "Set as alarm sound");
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfAnAssetARemoteEpisodeAndTheLiveStream() {
		Podcast37186 list = start().get();
		assertTrackInfo(list, INTRO, "Night Songs intro");
		// Each dialog is dismissed so the next wait in assertTrackInfo can't pass on the old one
		// still showing.
		ShadowDialog.getLatestDialog().dismiss();
		assertTrackInfo(list, EPISODE_1, EPISODE_1);
		ShadowDialog.getLatestDialog().dismiss();
		String live = assertTrackInfo(list, "Night Songs Live", "Night Songs Live\n\nLive from the podcast host");
		assertTrue(live, live.startsWith("Stream is online\n"));
	}

	@Test
	public void trackInfoErrorPaths() throws IOException {
		// A status page that fails leaves the live stream's title alone, and it is not asked for again.
		Podcast37186 list = start().get();
		// Only the status page's request goes to the socket, where the test answers it with a 404
		// and an empty body.
		try (ServerSocket server = interceptHttp("/7.html")) {
			longPress(list, "Night Songs Live", "Track info");
			try (Socket request = server.accept()) {
				request.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
				// The long press already asked for the dialog, so row is null and only the title
				// and the empty status text are checked.
				assertEquals("", assertTrackInfo(list, null, "Night Songs Live"));
			}
			// A 1 ms accept timeout makes the check below fail fast: a second request would be
			// accepted and trip the AssertionError, while no request gives SocketTimeoutException.
			server.setSoTimeout(1);
			ShadowDialog.getLatestDialog().dismiss();
			assertEquals("", assertTrackInfo(list, "Night Songs Live", "Night Songs Live"));
			try {
				server.accept().close();
				throw new AssertionError("The status page was asked for again");
			} catch (java.net.SocketTimeoutException expected) {
			}
		}
		// The busy dialog shown with no track pending (as when it comes back after a restart) gives way to a toast.
		list.showDialog(3);
		device.pump();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shuffleRepeatAndPreferencesFromTheOptionsMenu() {
		Podcast37186 list = start().get();
		Playlist playlist = Podcast37186_PlaylistManager.getCurrentPlaylist();
		menu(list, R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		menu(list, R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
		menu(list, R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
		menu(list, R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		menu(list, R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
		// The shuffle and repeat buttons step the playlist's modes on.
		list.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		list.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		list.findViewById(R.id.indicator_repeat).performClick();
		list.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		menu(list, R.id.preferences);
		assertTrue(device.openStarted(list) instanceof PodcastPreferences);
	}

	@Test
	public void feedThatFailsLeavesTheListEmptyWithItsErrorText() throws IOException {
		// The host answers nothing: the feed can't be had.
		interceptHttp("").close();
		// start() isn't used because it waits for four rows; the screen is built directly, and the
		// wait is for the error status with the spinner collapsed.
		ActivityController<Podcast37186> controller = Robolectric.buildActivity(Podcast37186.class).setup();
		Podcast37186 list = controller.get();
		MenuItem refresh = toolbar(list).getMenu().findItem(R.id.refresh);
		assertTrue(device.waitFor(() -> Podcast37186_PlaylistManager.getStatus(list) == PlaylistStatus.ERROR_EXPANDING
				&& !refresh.isActionViewExpanded(), 10000));
		assertEquals(0, rows(list));
		// With no playlist loaded, Next only shows a toast.
		list.findViewById(R.id.next).performClick();
		assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
	}

	/** Sends the app's HTTP requests for URLs ending in that path to a socket that the test holds. */
	private ServerSocket interceptHttp(String path) throws IOException {
		// Port 0 takes any free loopback port; the ten-second timeout keeps an accept from
		// blocking a test forever.
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		server.setSoTimeout(10000);
		// The selector is JVM-wide and stays in place after the socket is closed, until a caller
		// or tearDown restores the saved one.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Matching is on the end of the whole URI string, so an empty path routes every
				// request. A proxied HTTP request sends its request line to the test's socket
				// instead of to the host.
				return Collections.singletonList(uri.toString().endsWith(path)
						? new Proxy(Proxy.Type.HTTP, server.getLocalSocketAddress()) : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		return server;
	}

	/** Waits until the downloader has let go of a cancelled download: its last broadcasts are then in. */
	private void awaitDownloaderIdle() {
		// IntentService runs its work on a thread named IntentService[name], so the thread being
		// gone means the downloader finished and was destroyed; the pump then delivers what it
		// posted.
		assertTrue(device.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> "IntentService[FileDownloader]".equals(t.getName())), 10000));
		device.pump();
	}

	private ActivityController<Podcast37186> start() {
		AudioCacheService.putCache("audio_cache.dat", null);
		ActivityController<Podcast37186> controller = Robolectric.buildActivity(Podcast37186.class).setup();
		RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
		// Both counts are needed: the adapter may hold four items before the RecyclerView has laid
		// out their views, and view() finds rows only among laid-out views.
		assertTrue(device.waitFor(() -> rows(controller.get()) == 4 && recycler.getChildCount() == 4, 10000));
		return controller;
	}

	/** The player, once it plays the track with this uri (or the row with this title). */
	private AudioService playing(String track) {
		// The service may not exist yet right after a click, so the test first waits for it to be
		// created.
		assertTrue(device.waitFor(() -> device.service(AudioService.class) != null, 5000));
		AudioService player = device.service(AudioService.class);
		// A track matches by URI or by title, because callers pass either.
		assertTrue(device.waitFor(() -> player.isPlaying() && (track.equals(player.getCurrentItem().uri)
				|| track.equals(player.getCurrentItem().title)), 10000));
		return player;
	}

	private String rowStatus(Activity list, String row) {
		// The pump lets pending status updates reach the row before its text is read.
		device.pump();
		return ((TextView) view(list, row).findViewById(R.id.status_text)).getText().toString();
	}

	private Activity open(Podcast37186 list, String title) {
		view(list, title).performClick();
		return device.openStarted(list);
	}

	private void assertSoundSet(String type) {
		String set = EPISODE_1 + " is now the " + type;
		assertTrue(device.waitFor(() -> set.equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	/** Returns the dialog's shoutcast text. */
	private String assertTrackInfo(Podcast37186 list, String row, String title) {
		// A null row means the caller has already asked for the dialog.
		if (row != null) {
			longPress(list, row, "Track info");
		}
		// Requiring the support AlertDialog class makes sure the track-info dialog, and not some
		// other dialog, is read.
		assertTrue(device.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 10000));
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		String shown = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
		assertEquals(title, shown);
		return ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
	}

	/** The user's answer on the system's "modify system settings" screen. */
	private void writeSettings(int mode) {
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), mode);
	}

	private void clickPositive() {
		// The first pump lets the dialog show; the second runs what the click started.
		device.pump();
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.pump();
	}

	private void longPress(Activity activity, String row, String title) {
		// Builds the context menu a long press would show and hands the matching item to the
		// activity, as choosing it would; the first item with that title wins.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		view(activity, row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				activity.onContextItemSelected(menu.getItem(i));
				device.pump();
				return;
			}
		}
		throw new AssertionError("No " + title + " for " + row);
	}

	private void menu(Activity activity, int id) {
		device.pump();
		// performIdentifierAction is true only when some handler took the item, so an id that
		// nothing handles fails the test.
		assertTrue(toolbar(activity).getMenu().performIdentifierAction(id, 0));
		device.pump();
	}

	private static Toolbar toolbar(Activity activity) {
		return (Toolbar) activity.findViewById(R.id.toolbar);
	}

	private static int rows(Podcast37186 list) {
		RecyclerView.Adapter adapter = ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
		// Before the adapter is set, the list counts as empty.
		return adapter == null ? 0 : adapter.getItemCount();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The row or control showing the text (the clickable view holding it). */
	private static View view(Activity activity, String text) {
		View found = find(activity.getWindow().getDecorView(), text);
		// Climbs from the matching view to its first clickable ancestor, so the whole row gets the
		// click; if nothing is clickable, it stops at the root view.
		while (found != null && !found.isClickable() && found.getParent() instanceof View) {
			found = (View) found.getParent();
		}
		return found;
	}

	private static View find(View view, String text) {
		// Searches depth-first in child order and returns the first match. Because && binds before
		// ||, any view, not only a TextView, can match through its content description.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
				|| text.contentEquals(String.valueOf(view.getContentDescription()))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
