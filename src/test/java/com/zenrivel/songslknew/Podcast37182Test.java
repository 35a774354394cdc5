/*
 * Runs the podcast list screen Podcast37182 and its episode screen under Robolectric the way a
 * user would: launching activities, clicking views and picking options-menu and context-menu
 * items. It then waits, through the Device stub, for AudioService, AudioCacheService and the
 * playlist manager to react. A receiver records the last segment of each playlist manager
 * broadcast in manager, so tests can check the order of load, expand and error. Each test starts
 * with cache entries and files cleared; tearDown destroys every launched screen, stops the
 * services, waits until none runs and restores the ProxySelector that some tests replace.
 */
package com.zenrivel.songslknew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.Device;

/** The podcast list screen's jobs, started and used as the user does, with the stub podcast host. */
@RunWith(RobolectricTestRunner.class)
public class Podcast37182Test {
	/**
	 * Row titles by which the helpers find rows. Track indexes: EP2 is 0, EP1 is 1, INTRO is 2 and
	 * LIVE is 3, as the awaitPlayer calls show.
	 */
	static final String EP1 = "Morning Tunes episode 1";
	static final String EP2 = "Morning Tunes episode 2";
	static final String INTRO = "Welcome to Morning Tunes";
	static final String LIVE = "Morning Tunes Live";
	private final Context app = RuntimeEnvironment.getApplication();
	private final ProxySelector proxies = ProxySelector.getDefault();
	/**
	 * Only the part after the last '.', so "...broadcast.PLAYLIST_LOADED" is kept as
	 * "PLAYLIST_LOADED".
	 */
	private final List<String> manager = new ArrayList<>();
	/**
	 * Every controller launch has built, in launch order, so tearDown can destroy them newest
	 * first.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			manager.add(action.substring(action.lastIndexOf('.') + 1));
		}
	};
	private Device device;

	@Before
	public void setUp() {
		device = Device.get();
		// The app's files outlive a test here: each test starts as the first start does.
		for (String file : new String[] {"audio_cache.dat", "Podcast37182_cache.dat", "Podcast37182_playlist.json"}) {
			// Each name gets a null cache entry and its file is deleted, so no cached state or
			// saved playlist carries over from an earlier test.
			AudioCacheService.putCache(file, null);
			app.deleteFile(file);
		}
		IntentFilter filter = new IntentFilter();
		// PLAYLIST_SAVED is not listened for, so manager never holds it even when the screen saves
		// the playlist.
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction("com.zenrivel.songslknew.Podcast37182.PlaylistManager.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	/** The screens and the player end with the test, so that the next test starts afresh. */
	@After
	public void tearDown() {
		ProxySelector.setDefault(proxies);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// Newest first; screens a test has already destroyed are skipped, since destroying them
		// again would not be a valid lifecycle step.
		for (int i = opened.size() - 1; i >= 0; i--) {
			if (!opened.get(i).get().isDestroyed()) {
				opened.get(i).pause().stop().destroy();
			}
		}
		app.stopService(new Intent(app, AudioService.class));
		app.stopService(new Intent(app, AudioCacheService.class));
		// Waits up to 10 s until no player, cache or playlist manager service is left running for
		// the next test to find.
		assertTrue(device.waitFor(() -> player() == null && device.service(AudioCacheService.class) == null
				&& device.service(Podcast37182_PlaylistManager.class) == null, 10000));
	}

	@Test
	public void firstStartExpandsTheFeedAndSavesItTheNextStartLoadsTheSave() {
		// No save exists yet, so the manager reports PLAYLIST_NOT_LOADED and then expands the
		// feed.
		Podcast37182 first = launch(Podcast37182.class, new Intent());
		waitForRows(first);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), manager);
		// The save is written after expanding and may land after the rows show, so it is waited
		// for.
		assertTrue(device.waitFor(() -> app.getFileStreamPath("Podcast37182_playlist.json").exists(), 5000));
		// The first screen ends before the second launch, as a restart would.
		opened.get(0).pause().stop().destroy();
		manager.clear();
		waitForRows(launch(Podcast37182.class, new Intent()));
		// The second start loads the save and does not expand again.
		assertEquals(Collections.singletonList("PLAYLIST_LOADED"), manager);
	}

	@Test
	public void refreshExpandsAgainWithTheSpinnerShown() {
		Podcast37182 list = open();
		// Taken before the refresh so that the same item can be checked while the refresh runs and
		// after it ends.
		MenuItem refresh = menu(list).findItem(R.id.refresh);
		manager.clear();
		menu(list).performIdentifierAction(R.id.refresh, 0);
		// The expanded action view is the spinner; it must collapse once PLAYLIST_EXPANDED
		// arrives.
		assertTrue(refresh.isActionViewExpanded());
		assertTrue(device.waitFor(() -> manager.contains("PLAYLIST_EXPANDED"), 10000));
		assertFalse(refresh.isActionViewExpanded());
	}

	@Test
	public void tappingARowOpensThatEpisode() throws Exception {
		Activity episode = openEpisode(open(), EP1);
		assertEquals(EP1, text(episode, R.id.title_text));
		// EP1 is at index 1 of the four tracks, so it shows as "2 of 4".
		assertEquals("2 of 4", text(episode, R.id.track_text));
		assertFalse(text(episode, R.id.date_text).isEmpty());
		assertEquals("Episode 1 of Morning Tunes: songs we knew, played again.", text(episode, R.id.description_text));
		assertEquals("0:04", text(episode, R.id.time_total));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void trackInfoOfAnAssetAnEpisodeAndTheLiveStream() {
		Podcast37182 list = open();
		trackInfo(list, INTRO, "Morning Tunes intro");
		assertEquals("Ada Lane", info(R.id.artist_text));
		assertEquals("2026", info(R.id.year_text));
		trackInfo(list, EP1, EP1);
		assertEquals("Morning Tunes", info(R.id.album_text));
		trackInfo(list, LIVE, "Morning Tunes Live\n\nLive from the podcast host");
		// Only the start is fixed; the listener count follows it.
		assertTrue(info(R.id.shoutcast_text).startsWith("Stream is online\nListeners: "));
		// The busy dialog shown with no track pending (as when it comes back after a restart) gives way to a toast.
		list.showDialog(3);
		awaitToast("Unable to get track info");
		// The busy dialog is dismissed when the toast is shown.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aFeedThatFailsLeavesAnEmptyListAndTheCodesOwnErrorText() {
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Every request goes through a proxy at localhost port 1, so the feed request
				// fails to connect and the manager broadcasts ERROR.
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 1)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		Podcast37182 list = launch(Podcast37182.class, new Intent());
		assertTrue(device.waitFor(() -> manager.contains("ERROR"), 10000));
		// The failure must not leave the refresh spinner running.
		assertFalse(menu(list).findItem(R.id.refresh).isActionViewExpanded());
		// With no playlist loaded, next shows the error_no_playlist text instead of moving.
		list.findViewById(R.id.next).performClick();
		assertEquals(list.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadAndDeleteFromTheListsContextMenuShowTheCacheStateInTheRow() {
		Podcast37182 list = open();
		// contextItem returns false when no item has the title, so this also checks that the row
		// offers download.
		assertTrue(contextItem(list, EP1, R.string.audio_context_menu_download));
		assertTrue(device.waitFor(() -> "Downloaded".equals(rowStatus(list, EP1)), 10000));
		assertTrue(contextItem(list, EP1, R.string.audio_context_menu_delete));
		assertTrue(device.waitFor(() -> "Downloaded file deleted".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// After the delete, the row offers download again.
		assertTrue(contextItem(list, EP1, R.string.audio_context_menu_download));
	}

	@Test
	public void episodeMenuDownloadShowsProgressCancelsDownloadsAndDeletes() throws Exception {
		Activity episode = openEpisode(open(), EP1);
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(10000);
			ProxySelector.setDefault(new ProxySelector() {
				@Override
				public List<Proxy> select(URI uri) {
					// Only the ep1.wav download is routed to server; the playlist and other
					// requests go direct.
					return Collections.singletonList(uri.getPath().endsWith("ep1.wav")
							? new Proxy(Proxy.Type.HTTP, server.getLocalSocketAddress()) : Proxy.NO_PROXY);
				}

				@Override
				public void connectFailed(URI uri, SocketAddress address, IOException e) {
				}
			});
			// accept blocks, so it runs on its own thread while waitFor keeps the screens running.
			FutureTask<Socket> accepted = new FutureTask<>(server::accept);
			new Thread(accepted).start();
			choose(episode, R.id.download);
			// Answered once the screen shows the download begun, so that its progress is shown last.
			assertTrue(device.waitFor(() -> accepted.isDone() && "Downloading".equals(text(episode, R.id.status_text)), 10000));
			try (Socket request = accepted.get()) {
				// The headers announce 32142 body bytes but only 8192 are sent and the socket
				// stays open, so the download is held in progress for the cancel below.
				request.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: 32142\r\n\r\n"
						+ new String(new char[8192])).getBytes());
				assertTrue(device.waitFor(() -> text(episode, R.id.status_text).startsWith("Downloading 8"), 10000));
				assertEquals(View.VISIBLE, episode.findViewById(R.id.download_progress).getVisibility());
				choose(episode, R.id.cancel_download);
				assertTrue(device.waitFor(() -> "Cancelled".equals(text(episode, R.id.status_text)), 10000));
			}
		}
		// The next download goes straight to the stub host and completes.
		ProxySelector.setDefault(proxies);
		// A second download started while the cancelled one is still winding down could get that
		// one's late broadcasts.
		awaitDownloaderIdle();
		choose(episode, R.id.download);
		assertTrue(device.waitFor(() -> "Downloaded".equals(text(episode, R.id.status_text)), 10000));
		choose(episode, R.id.delete);
		assertTrue(device.waitFor(() -> "Deleted".equals(text(episode, R.id.status_text)), 10000));
	}

	@Test
	public void listButtonsAndRowMenusPlayPauseStopRewindNextAndPrevious() {
		Podcast37182 list = open();
		// The first episode (EP2, index 0) is already streaming after open().
		assertTrue(device.waitFor(() -> "Streaming".equals(rowStatus(list, EP2)), 5000));
		click(list, R.id.pause);
		awaitPlayer(AudioService.PlayerState.Paused, 0);
		click(list, R.id.play);
		awaitPlayer(AudioService.PlayerState.Playing, 0);
		// next moves from index 0 to 1, and prev moves back to 0.
		click(list, R.id.next);
		awaitPlayer(AudioService.PlayerState.Playing, 1);
		click(list, R.id.prev);
		awaitPlayer(AudioService.PlayerState.Playing, 0);
		click(list, R.id.stop);
		awaitPlayer(AudioService.PlayerState.Stopped, 0);
		// Streaming EP1 from its row makes index 1 the current track.
		assertTrue(contextItem(list, EP1, R.string.audio_context_menu_stream));
		awaitPlayer(AudioService.PlayerState.Playing, 1);
		// Lets playback run for 1500 ms so there is a position above 0 for the rewind to reset.
		device.run(1500);
		assertTrue(contextItem(list, EP1, R.string.audio_context_menu_pause));
		awaitPlayer(AudioService.PlayerState.Paused, 1);
		assertTrue(player().getCurrentPosition() > 0);
		assertTrue(contextItem(list, EP1, R.string.audio_context_menu_rewind));
		assertTrue(device.waitFor(() -> player().getCurrentPosition() == 0, 5000));
		assertTrue(contextItem(list, EP1, R.string.audio_context_menu_stop));
		awaitPlayer(AudioService.PlayerState.Stopped, 1);
	}

	@Test
	public void episodeButtonsAndSeekBarWithStatusAndTimeFollowingThePlayer() throws Exception {
		Activity episode = openEpisode(open(), EP1);
		click(episode, R.id.play);
		awaitPlayer(AudioService.PlayerState.Playing, 1);
		assertTrue(device.waitFor(() -> "Streaming".equals(text(episode, R.id.status_text))
				&& episode.findViewById(R.id.pause).getVisibility() == View.VISIBLE, 5000));
		SeekBar seekBar = episode.findViewById(R.id.seekbar);
		// 4000 matches the 0:04 total time of EP1, as the bar's units match the positions.
		assertEquals(4000, seekBar.getMax());
		// After a second of playing, the time reads 0:01 and the bar is at 1000 or more.
		assertTrue(device.waitFor(() -> "0:01".equals(text(episode, R.id.time_current)) && seekBar.getProgress() >= 1000, 5000));
		click(episode, R.id.pause);
		awaitPlayer(AudioService.PlayerState.Paused, 1);
		assertEquals("Paused", text(episode, R.id.status_text));
		seekBar.setProgress(3000);
		// setProgress alone does not report a user change, so the listener is called with fromUser
		// true, as a drag does.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		// The time text follows the bar at once; the player's seek to 3000 is waited for below.
		assertEquals("0:03", text(episode, R.id.time_current));
		assertTrue(device.waitFor(() -> player().getCurrentPosition() == 3000, 5000));
		choose(episode, R.id.stop);
		awaitPlayer(AudioService.PlayerState.Stopped, 1);
		assertTrue(device.waitFor(() -> "0:00".equals(text(episode, R.id.time_current)), 5000));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void inDownloadModePlayDownloadsFirstThenPlaysTheDownloadedFile() throws Exception {
		// commit writes the preference synchronously, before the screen reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		Activity episode = openEpisode(open(), EP1);
		click(episode, R.id.play);
		awaitPlayer(AudioService.PlayerState.Playing, 1);
		// In DOWNLOAD mode the player plays the cached file instead of streaming.
		assertTrue(player().isPlayingCachedFile());
		assertTrue(device.waitFor(() -> "Playing".equals(text(episode, R.id.status_text)), 5000));
	}

	@Test
	public void anAssetTrackTheLiveStreamAndDownloadAndPlayFromTheRowPlay() throws Exception {
		Podcast37182 list = open();
		click(openEpisode(list, INTRO), R.id.play);
		// INTRO is index 2 and LIVE below is index 3.
		awaitPlayer(AudioService.PlayerState.Playing, 2);
		Activity live = openEpisode(list, LIVE);
		click(live, R.id.play);
		awaitPlayer(AudioService.PlayerState.Playing, 3);
		assertTrue(device.waitFor(() -> "Streaming".equals(text(live, R.id.status_text)), 5000));
		// Download-and-play from the row ends with EP1 (index 1) playing from the cache.
		assertTrue(contextItem(list, EP1, R.string.audio_context_menu_download_and_play));
		awaitPlayer(AudioService.PlayerState.Playing, 1);
		assertTrue(player().isPlayingCachedFile());
	}

	@Test
	public void optionsMenuShuffleRepeatGoToCurrentStopAndPreferences() throws Exception {
		Podcast37182 list = open();
		choose(list, R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		choose(list, R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
		choose(list, R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
		choose(list, R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, player().getPlaylist().repeatMode);
		// The shuffle and repeat buttons step the playlist's modes on.
		click(list, R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		click(list, R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		click(list, R.id.indicator_repeat);
		// Two steps from OFF land on ALL_TRACKS.
		click(list, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
		choose(list, R.id.repeat_mode_single);
		// Index 0 is playing with single repeat; moving the device clock 6000 ms past the
		// episode's end makes it restart.
		device.advance(6000);
		// The episode ended and plays again.
		awaitPlayer(AudioService.PlayerState.Playing, 0);
		choose(list, R.id.goto_current_track);
		// The screen started for the current track shows EP2, the track at index 0.
		assertEquals(EP2, text(openStarted(list), R.id.title_text));
		choose(list, R.id.stop);
		awaitPlayer(AudioService.PlayerState.Stopped, 0);
		choose(list, R.id.preferences);
		// Only the started intent is checked; the preferences screen is not opened.
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shareSendsTheEpisodesTitleAndLink() throws Exception {
		Podcast37182 list = open();
		assertTrue(contextItem(list, EP1, R.string.audio_context_menu_share));
		Intent share = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Listening to " + EP1 + " (Ada Lane, Morning Tunes, "));
		// The text ends with the episode's URL after the closing parenthesis.
		assertTrue(text, text.endsWith(") http://localhost:8717/audio/podcast37182_ep1.wav"));
	}

	@Test
	public void soundsAskForSettingsThenStorageAccessAndAreSet() {
		Podcast37182 list = open();
		// With write settings denied, setting a ringtone first shows a dialog asking for the
		// settings screen.
		writeSettings(AppOpsManager.MODE_ERRORED);
		assertTrue(contextItem(list, INTRO, R.string.audio_context_menu_ringtone));
		device.pump();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.pump();
		Intent settings = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		// Settings are allowed before the result returns, so the screen moves on to ask for
		// storage access.
		shadowOf(list).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(list).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Delivering the granted result is what lets the ringtone be set.
		list.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		awaitToast(INTRO + " is now the ringtone");
		assertTrue(contextItem(list, EP1, R.string.audio_context_menu_notification));
		awaitToast(EP1 + " is now the notification sound");
		assertTrue(contextItem(list, EP1, R.string.audio_context_menu_alarm));
		awaitToast(EP1 + " is now the alarm sound");
		assertTrue(contextItem(list, LIVE, R.string.audio_context_menu_alarm));
		// A live stream has no file to set, so the alarm item only shows a toast.
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	// Helpers: the screen as the user sees and uses it.

	void awaitToast(String text) {
		// Fails with the expected text as its message if the latest toast does not show it within
		// 10 s.
		assertTrue(text, device.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	void writeSettings(int mode) {
		// Sets the write-settings app op for this app's uid and package, which is how the screen
		// finds whether it may write settings.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), mode);
	}

	AudioService player() {
		return device.service(AudioService.class);
	}

	void awaitPlayer(AudioService.PlayerState state, int track) {
		// player() is null until AudioService runs, so it is checked first; the message names the
		// state and track waited for.
		assertTrue(state + " " + track, device.waitFor(() -> player() != null && player().getPlayerState() == state
				&& player().currentTrackIndex == track, 10000));
	}

	/** Waits until the downloader has let go of a cancelled download: its last broadcasts are then in. */
	void awaitDownloaderIdle() {
		// IntentService names its worker thread "IntentService[" + name + "]", so no such thread
		// means no download is still running.
		assertTrue(device.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> "IntentService[FileDownloader]".equals(t.getName())), 10000));
		// Delivers whatever the finished download posted last.
		device.pump();
	}

	void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Pumps the device after the click so the screen's reaction runs before the next step.
		device.pump();
	}

	/** Picks a visible item of the screen's options menu. */
	void choose(Activity activity, int id) {
		// Menu items are shown or hidden as the state changes, so the item is waited for until
		// visible.
		assertTrue(device.waitFor(() -> menu(activity).findItem(id).isVisible(), 10000));
		menu(activity).performIdentifierAction(id, 0);
	}

	String rowStatus(Activity list, String title) {
		// The status text is a sibling of the title view, found through the title's parent.
		return ((TextView) ((View) row(list, title).getParent()).findViewById(R.id.status_text)).getText().toString();
	}

	/** A row's Track info, after closing the dialog of the last one. */
	private void trackInfo(Podcast37182 list, String row, String title) {
		// An AlertDialog left from the previous call is closed first, so the wait below sees the
		// new one.
		if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		assertTrue(contextItem(list, row, R.string.track_info_dialog_title));
		// Waits until the latest dialog is an AlertDialog whose title shows the expected text.
		assertTrue(title, device.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& title.equals(info(R.id.title_text)), 10000));
	}

	private static String info(int id) {
		// Reads a text view of the latest dialog.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	/** The list, once it shows its rows and has begun to play its first episode, as a fresh start does. */
	Podcast37182 open() {
		Podcast37182 list = launch(Podcast37182.class, new Intent());
		waitForRows(list);
		// Waits for track 0 to be playing, as the screen starts playing on a fresh start.
		awaitPlayer(AudioService.PlayerState.Playing, 0);
		return list;
	}

	private void waitForRows(Activity list) {
		RecyclerView rows = list.findViewById(R.id.recycler);
		// Waits up to 30 s for all 4 tracks in the adapter and at least one row laid out.
		assertTrue("no rows", device.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 4
				&& rows.getChildCount() > 0, 30000));
	}

	<T extends Activity> T launch(Class<T> type, Intent intent) {
		// setup takes the screen through create, start and resume, so it is visible as after a
		// user launch.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		opened.add(controller);
		device.pump();
		return controller.get();
	}

	/** Opens the screen that an activity started last, as the device does. */
	Activity openStarted(Activity from) throws ClassNotFoundException {
		// getNextStartedActivity consumes the intent, so each started screen is opened once only.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	Activity openEpisode(Podcast37182 list, String title) throws ClassNotFoundException {
		tap(list, title);
		Activity episode = openStarted(list);
		assertTrue(episode instanceof Podcast37182_Episode);
		return episode;
	}

	void tap(Activity activity, String text) {
		View view = row(activity, text);
		// Climbs from the title text to its nearest clickable ancestor, the row.
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	/** Picks an item of a row's context menu, as a long press does. */
	boolean contextItem(Activity activity, String row, int title) {
		View view = row(activity, row);
		while (!view.isLongClickable()) {
			view = (View) view.getParent();
		}
		return contextItem(activity, view, title);
	}

	static boolean contextItem(Activity activity, View view, int title) {
		// Builds the context menu as a long press does, then selects the item whose title matches;
		// returns false if there is none.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		view.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (activity.getString(title).contentEquals(menu.getItem(i).getTitle())) {
				return activity.onContextItemSelected(menu.getItem(i));
			}
		}
		return false;
	}

	/** The view showing the text, in a row scrolled into sight when the list has it. */
	View row(Activity activity, String text) {
		RecyclerView rows = activity.findViewById(R.id.recycler);
		// Scrolls each row with a matching title into sight and pumps, so the row's view exists
		// before the search; a screen without the list skips this.
		for (int i = 0; rows != null && i < rows.getAdapter().getItemCount(); i++) {
			if (text.equals(((PlaylistAdapter) rows.getAdapter()).getItem(i).title)) {
				rows.scrollToPosition(i);
				device.pump();
			}
		}
		// Searches the whole window, so text outside the list is found too.
		return find(activity.getWindow().getDecorView(), text);
	}

	static Menu menu(Activity activity) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static View find(View view, String text) {
		// Depth first; returns the first view whose text matches, or null if none does.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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
