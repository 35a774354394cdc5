/*
 * Drives the Podcast37183 list and episode screens under Robolectric as a user would, against the
 * stub host behind Device, checking feed loading, playback, downloads, track info, sharing and
 * system sounds. Each test opens screens through open(), which keeps their controllers so tearDown
 * can destroy them last-first and then restore the saved default ProxySelector. Helpers find rows
 * by title among the RecyclerView's laid-out children and fire context-menu entries by their
 * string resource. Checks of changed state are polled with device.waitFor, since the app's work
 * runs off the test thread. Network failure and slow downloads come from swapping the process-wide
 * ProxySelector, so any test that changes it relies on tearDown putting the original back.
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
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.Device;

/** Podcast37183's list screen as the user starts it, with the stub podcast host. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class Podcast37183Test {
	/**
	 * Title of the first episode's row; most tests find the row, and the player's current item, by
	 * this title.
	 */
	static final String EP1 = "Old Records episode 1";
	/**
	 * Captured when the test instance is built, before any test swaps the process-wide selector,
	 * so tearDown and the slow-download test can put the original back.
	 */
	private final ProxySelector proxies = ProxySelector.getDefault();
	/**
	 * Every controller opened through open(), in opening order; tearDown walks it backwards so a
	 * screen is closed before the screen that started it.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();
	Device device;

	@Before
	public void setUp() {
		device = Device.get();
		// Puts null under the shared audio cache's file name and under this podcast's own before
		// any screen opens, so a test does not begin with cache contents left by an earlier one.
		AudioCacheService.putCache("audio_cache.dat", null);
		AudioCacheService.putCache("Podcast37183_cache.dat", null);
	}

	/** Closes the screens, so that no receiver of theirs hears the next test. */
	@After
	public void tearDown() {
		// Restored first, so a test that failed midway while offline or while pointed at slowHost
		// does not leave the next test's HTTP redirected.
		ProxySelector.setDefault(proxies);
		for (int i = screens.size() - 1; i >= 0; i--) {
			// Each screen goes through the reverse of its lifecycle: pause, then stop, then
			// destroy.
			screens.get(i).pause().stop().destroy();
		}
	}

	@Test
	public void firstStartExpandsTheFeedAndSavesItTheNextLoadsTheSave() {
		Podcast37183 list = start();
		// The status only reads SAVED after the feed has been expanded and written out, so this
		// waits for that whole path, for at most 5 s.
		assertTrue(device.waitFor(() -> Podcast37183_PlaylistManager.readStatus(list) == PlaylistStatus.SAVED, 5000));
		// Episode 2 is the first row laid out, and the adapter holds four items in all.
		assertEquals("Old Records episode 2", text(list.recyclerView.getChildAt(0), R.id.title_text));
		assertEquals(4, list.recyclerView.getAdapter().getItemCount());
		// With every request sent to a port where nothing answers, the second start can only reach
		// the EP1 row that start() waits for by loading the saved playlist.
		offline();
		start();
	}

	@Test
	public void refreshExpandsAgainWithTheSpinnerMeanwhile() {
		Podcast37183 list = start();
		MenuItem refresh = menu(list).findItem(R.id.refresh);
		// The refresh item's action view is the spinner: it is expanded right after the click and
		// must collapse within 10 s, once the new expand has finished.
		shadowOf(list).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		assertTrue(device.waitFor(() -> !refresh.isActionViewExpanded(), 10000));
		assertEquals(PlaylistStatus.SAVED, Podcast37183_PlaylistManager.readStatus(list));
		assertNotNull(row(list, EP1));
	}

	@Test
	public void feedThatFailsShowsTheCodesErrorText() {
		// Cut off before the screen opens, and opened with open() rather than start(), because
		// start() would wait for a row that never comes.
		offline();
		Podcast37183 list = open(Podcast37183.class, new Intent());
		// The error status alone is not enough: the spinner must also have collapsed before the
		// empty list is checked.
		assertTrue(device.waitFor(() -> Podcast37183_PlaylistManager.readStatus(list) == PlaylistStatus.ERROR_EXPANDING
				&& !menu(list).findItem(R.id.refresh).isActionViewExpanded(), 10000));
		assertEquals(0, list.recyclerView.getChildCount());
		// With no playlist loaded, the next button only shows the error toast.
		list.findViewById(R.id.next).performClick();
		assertEquals(list.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingARowOpensItsEpisode() {
		Podcast37183_Episode episode = openEpisode(start(), EP1);
		assertEquals(EP1, text(episode, R.id.title_text));
		// EP1 is the second of the four tracks, and its total time shows 0:04.
		assertEquals("2 of 4", text(episode, R.id.track_text));
		assertEquals("0:04", text(episode, R.id.time_total));
		assertEquals("Episode 1 of Old Records: songs we knew, played again.", text(episode, R.id.description_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void downloadAndDeleteFromTheRowMenuShowTheCacheState() {
		Podcast37183 list = start();
		choose(list, EP1, R.string.audio_context_menu_download);
		String downloaded = list.getString(R.string.status_downloaded);
		// The row's status text changes only when the download's result reaches the screen, so it
		// is polled rather than read once.
		assertTrue(device.waitFor(() -> downloaded.equals(text(row(list, EP1), R.id.status_text)), 10000));
		choose(list, EP1, R.string.audio_context_menu_delete);
		// After the delete, the status line goes back to the empty string.
		assertTrue(device.waitFor(() -> "".equals(text(row(list, EP1), R.id.status_text)), 10000));
		assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfAnAssetAnEpisodeAndTheLiveStreamAndTheErrorToast() {
		Podcast37183 list = start();
		String asset = trackInfo(list, "Welcome to Old Records");
		assertTrue(asset, asset.contains("Welcome to Old Records"));
		String ep = trackInfo(list, EP1);
		assertTrue(ep, ep.contains(EP1));
		String live = trackInfo(list, "Old Records Live");
		assertTrue(live, live.contains("Live from the podcast host") && live.contains(list.getString(R.string.metadata_status_online)));
		// Dialog 3 is shown with no track waiting for info; the pump lets the screen answer with
		// the error toast instead.
		list.showDialog(3);
		device.pump();
		assertEquals(list.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void transportButtonsAndRowMenuDriveThePlayer() {
		Podcast37183 list = start();
		// With nothing playing yet, next starts the first row, episode 2.
		list.findViewById(R.id.next).performClick();
		AudioService player = playing(list, "Old Records episode 2", R.string.status_streaming);
		list.findViewById(R.id.pause).performClick();
		assertTrue(device.waitFor(() -> player.isPaused() && label(list, "Old Records episode 2", R.string.status_paused), 5000));
		list.findViewById(R.id.play).performClick();
		playing(list, "Old Records episode 2", R.string.status_streaming);
		list.findViewById(R.id.next).performClick();
		playing(list, EP1, R.string.status_streaming);
		// Lets EP1 play for 1.5 s so the rewind has a position to undo; afterwards the position
		// must be under 500 ms.
		device.run(1500);
		choose(list, EP1, R.string.audio_context_menu_rewind);
		device.pump();
		// The position is the failure message, so a failed check shows how far the rewind got.
		assertTrue("" + player.getCurrentPosition(), player.getCurrentPosition() < 500);
		// prev steps back from EP1 to episode 2.
		list.findViewById(R.id.prev).performClick();
		playing(list, "Old Records episode 2", R.string.status_streaming);
		choose(list, "Old Records episode 2", R.string.audio_context_menu_pause);
		assertTrue(device.waitFor(player::isPaused, 5000));
		choose(list, "Old Records episode 2", R.string.audio_context_menu_stop);
		assertTrue(device.waitFor(player::isStopped, 5000));
	}

	@Test
	public void assetTrackAndLiveStreamPlayFromTheRowMenu() {
		Podcast37183 list = start();
		choose(list, "Welcome to Old Records", R.string.audio_context_menu_play);
		AudioService player = playing(list, "Welcome to Old Records", R.string.status_playing);
		// The asset track is played, not streamed, while the live stream is streamed from the stub
		// host's live URL.
		assertFalse(player.isStreaming());
		choose(list, "Old Records Live", R.string.audio_context_menu_stream);
		playing(list, "Old Records Live", R.string.status_streaming);
		assertEquals("http://localhost:8717/live", player.getCurrentItem().uri);
	}

	@Test
	public void downloadAndPlayFromTheRowMenuPlaysTheDownloadedFile() {
		Podcast37183 list = start();
		choose(list, EP1, R.string.audio_context_menu_download_and_play);
		AudioService player = playing(list, EP1, R.string.status_playing);
		// Download and play waits for the file and then plays it from the cache.
		assertTrue(player.isPlayingCachedFile());
	}

	@Test
	public void optionsMenuModesCurrentTrackStopAndPreferences() {
		Podcast37183 list = start();
		// Before anything plays there is no current track, so this menu entry only toasts.
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		assertEquals(list.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		choose(list, EP1, R.string.audio_context_menu_stream);
		AudioService player = playing(list, EP1, R.string.status_streaming);
		shadowOf(list).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		shadowOf(list).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
		// Each pair holds a menu item id and the repeat mode it must set; the cast is needed
		// because the array holds Objects.
		for (Object[] mode : new Object[][] {{R.id.repeat_mode_single, Playlist.RepeatMode.ONE_TRACK},
				{R.id.repeat_mode_all, Playlist.RepeatMode.ALL_TRACKS}, {R.id.repeat_mode_off, Playlist.RepeatMode.OFF}}) {
			shadowOf(list).clickMenuItem((Integer) mode[0]);
			assertEquals(mode[1], player.getPlaylist().repeatMode);
		}
		// The shuffle and repeat buttons step the playlist's modes on.
		list.findViewById(R.id.indicator_shuffle).performClick();
		// From SEQUENTIAL one press gives SHUFFLE; the second press turns it back off and says so
		// in a toast.
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		list.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		// Starting from OFF, where the loop above left it, two presses end on ALL_TRACKS.
		list.findViewById(R.id.indicator_repeat).performClick();
		list.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		// EP1 is now current, so the menu entry starts the episode screen, which openStarted opens
		// for the check.
		assertEquals(EP1, text(openStarted(list), R.id.title_text));
		shadowOf(list).clickMenuItem(R.id.stop);
		assertTrue(device.waitFor(player::isStopped, 5000));
		shadowOf(list).clickMenuItem(R.id.preferences);
		// The preferences screen is only checked as a started intent; it is never opened.
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void episodeButtonsSeekBarAndMenuFollowThePlayer() {
		Podcast37183_Episode episode = openEpisode(start(), "Old Records episode 2");
		episode.findViewById(R.id.play).performClick();
		// A current time other than 0:00 proves the audio has advanced, not only that the status
		// line changed.
		assertTrue(device.waitFor(() -> status(episode, R.string.status_streaming) && !"0:00".equals(text(episode, R.id.time_current)), 5000));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		AudioService player = device.service(AudioService.class);
		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		// Calls the seek bar's listener directly with fromUser true, as a drag would, asking for
		// 3500 ms of the four-second track.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3500, true);
		device.pump();
		assertTrue(player.getCurrentPosition() >= 3500);
		episode.findViewById(R.id.pause).performClick();
		assertTrue(device.waitFor(() -> status(episode, R.string.status_paused), 5000));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
		shadowOf(episode).clickMenuItem(R.id.rewind);
		device.pump();
		// Rewind moves both the player and the seek bar back to 0.
		assertEquals(0, player.getCurrentPosition());
		assertEquals(0, seekBar.getProgress());
		shadowOf(episode).clickMenuItem(R.id.stop);
		assertTrue(device.waitFor(player::isStopped, 5000));
	}

	@Test
	public void inDownloadModePlayDownloadsFirstThenPlaysTheFile() {
		// commit() writes synchronously, so the mode is stored before the episode screen opens.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		Podcast37183_Episode episode = openEpisode(start(), EP1);
		episode.findViewById(R.id.play).performClick();
		// In download mode the status reaches status_playing rather than status_streaming, and the
		// player uses the cached file.
		assertTrue(device.waitFor(() -> status(episode, R.string.status_playing), 10000));
		assertTrue(device.service(AudioService.class).isPlayingCachedFile());
	}

	@Test
	public void downloadsShowProgressAndCancelFromBothScreensThenDownloadAndDelete() throws IOException {
		Podcast37183 list = start();
		// The list is started first; closing the socket at the end of this block stops slowHost's
		// accept loop.
		try (ServerSocket host = slowHost()) {
			choose(list, EP1, R.string.audio_context_menu_download);
			// 32 KB at 1 KB per 200 ms takes about 6.4 s, long enough to see the downloading label
			// and cancel it.
			assertTrue(device.waitFor(() -> label(list, EP1, R.string.status_downloading), 5000));
			choose(list, EP1, R.string.audio_context_menu_cancel_download);
			assertTrue(device.waitFor(() -> label(list, EP1, R.string.status_cancelled), 5000));
			// Waits for the cancelled download's worker thread to end, so its last broadcasts
			// cannot overwrite the states checked below.
			awaitDownloaderIdle();
			Podcast37183_Episode episode = openEpisode(list, EP1);
			menuItem(episode, R.id.download);
			// The status line names the total as the platform formats the Content-Length of 32768
			// bytes, while the part done may be any size.
			String total = Formatter.formatFileSize(episode, 32768);
			assertTrue(device.waitFor(() -> text(episode, R.id.status_text).matches("Downloading .+ of " + total)
					&& episode.findViewById(R.id.download_progress).getVisibility() == View.VISIBLE, 5000));
			menuItem(episode, R.id.cancel_download);
			assertTrue(device.waitFor(() -> status(episode, R.string.status_cancelled), 5000));
			// Puts back the saved selector, so the next download of the same file goes to the
			// normal host and can finish within 10 s.
			ProxySelector.setDefault(proxies);
			awaitDownloaderIdle();
			menuItem(episode, R.id.download);
			assertTrue(device.waitFor(() -> status(episode, R.string.status_downloaded), 10000));
			menuItem(episode, R.id.delete);
			assertTrue(device.waitFor(() -> status(episode, R.string.status_deleted), 5000));
			assertEquals(episode.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void shareAnEpisodeFromItsRow() {
		Podcast37183 list = start();
		choose(list, EP1, R.string.audio_context_menu_share);
		// The episode's audio URL on the stub host; the shared text must end with it after a
		// space.
		String link = "http://localhost:8717/audio/podcast37183_ep1.wav";
		Intent send = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains(EP1) && text.endsWith(" " + link));
	}

	@Test
	public void ringtoneAsksForSettingsThenStorageThenNotificationAndAlarmAreSetAtOnce() {
		Podcast37183 list = start();
		Application app = RuntimeEnvironment.getApplication();
		// Denies the write-settings app op first, so choosing ringtone takes the settings path: a
		// dialog, then the system settings screen.
		writeSettings(app, AppOpsManager.MODE_ERRORED);
		choose(list, EP1, R.string.audio_context_menu_ringtone);
		device.pump();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.pump();
		// The positive button starts the write-settings screen for a result, which the test then
		// hands back itself.
		Intent settings = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// Allowed before the result arrives, as the settings screen would leave it, so the screen
		// moves on to asking for storage.
		writeSettings(app, AppOpsManager.MODE_ALLOWED);
		shadowOf(list).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(list).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// The permission is granted in the shadow application as well as reported in the result.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		list.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertSoundSet(list, R.string.ringtone);
		// With both permissions held, notification and alarm are set with no further asking.
		choose(list, EP1, R.string.audio_context_menu_notification);
		assertSoundSet(list, R.string.notification_sound);
		choose(list, EP1, R.string.audio_context_menu_alarm);
		assertSoundSet(list, R.string.alarm_sound);
		// The live stream has no file to set, so the alarm choice ends in a toast that names the
		// sound type.
		choose(list, "Old Records Live", R.string.audio_context_menu_alarm);
		assertEquals(list.getString(R.string.unable_to_set_live_stream, list.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	private void assertSoundSet(Activity activity, int type) {
		// Expected toast: the sound_set format filled with EP1's title and the name of the sound
		// type, for example the ringtone string.
		String set = activity.getString(R.string.sound_set, EP1, activity.getString(type));
		assertTrue(device.waitFor(() -> set.equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	private static void writeSettings(Application app, int mode) {
		// Changes only the WRITE_SETTINGS op for this app's own uid and package in the shadow
		// AppOpsManager.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), mode);
	}

	/** The texts of the row's track info dialog. */
	private String trackInfo(Podcast37183 list, String row) {
		choose(list, row, R.string.track_info_dialog_title);
		// showingTrackInfo and the latest dialog are checked together, so a dialog left from an
		// earlier call cannot pass alone.
		assertTrue(device.waitFor(() -> list.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing(), 10000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		StringBuilder texts = new StringBuilder();
		// Collects every visible TextView under the dialog's window, buttons included, one per
		// line.
		texts(dialog.getWindow().getDecorView(), texts);
		// button1 is the dialog's positive button; pressing it closes the dialog, so the next call
		// waits for a new one.
		dialog.findViewById(android.R.id.button1).performClick();
		return texts.toString();
	}

	/** Waits until the player plays that row's track and the row shows the state. */
	AudioService playing(Podcast37183 list, String title, int state) {
		// The service is null until the app starts it, so that is checked before any call on it;
		// the title check ties the playing state to this row's track.
		assertTrue(device.waitFor(() -> device.service(AudioService.class) != null
				&& device.service(AudioService.class).isPlaying()
				&& title.equals(device.service(AudioService.class).getCurrentItem().title) && label(list, title, state), 10000));
		return device.service(AudioService.class);
	}

	static boolean status(Activity episode, int state) {
		// Compares the resource string with the screen's status line.
		return episode.getString(state).equals(text(episode, R.id.status_text));
	}

	static boolean label(Podcast37183 list, String title, int state) {
		// text() gives null for a missing row and equals(null) is false, so a row not yet laid out
		// reads as not in that state instead of throwing.
		return list.getString(state).equals(text(row(list, title), R.id.status_text));
	}

	Podcast37183 start() {
		Podcast37183 list = open(Podcast37183.class, new Intent());
		// Waits up to 10 s for the EP1 row, which appears only once a playlist has been loaded or
		// expanded and bound.
		assertTrue(device.waitFor(() -> row(list, EP1) != null, 10000));
		return list;
	}

	Podcast37183_Episode openEpisode(Podcast37183 list, String title) {
		// The click starts the episode screen through an intent, which openStarted picks up and
		// opens; the cast fails if another screen was started.
		row(list, title).performClick();
		return (Podcast37183_Episode) openStarted(list);
	}

	<T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() takes the screen through create, start, resume and being shown; the pump then
		// runs the work those steps posted.
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		device.pump();
		return screen.get();
	}

	/** Opens the screen that the activity started last. */
	Activity openStarted(Activity from) {
		// Takes the intent off the shadow's queue, so each started screen is opened once; the
		// screen class comes from the intent's component name.
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			// Turns a missing class into a test failure, so callers need no throws clause.
			throw new AssertionError(e);
		}
	}

	/** Sends the app's HTTP to a port where nothing answers. */
	void offline() {
		// Every URI ends with the empty path, so proxyTo sends all of the app's HTTP to port 1.
		proxyTo(new InetSocketAddress("localhost", 1), "");
	}

	/** Answers the app's requests for episode 1's audio with 32 KB, 1 KB every 200 ms. */
	ServerSocket slowHost() throws IOException {
		// Port 0 lets the system pick a free port; the backlog is 5 and only the loopback address
		// is bound.
		ServerSocket host = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		// Only URLs ending in episode 1's file come here; the feed and everything else go straight
		// on.
		proxyTo(host.getLocalSocketAddress(), "/podcast37183_ep1.wav");
		new Thread(() -> {
			// accept() throws once the socket is closed, and the loop then sees isClosed and ends.
			while (!host.isClosed()) {
				try {
					Socket request = host.accept();
					// Each connection gets its own thread, so a cancelled and a new download can
					// be answered at the same time.
					new Thread(() -> answerSlowly(request)).start();
				} catch (IOException closed) {
					// The test is over.
				}
			}
		}).start();
		return host;
	}

	private static void answerSlowly(Socket request) {
		try (OutputStream out = request.getOutputStream()) {
			// The request is never read; the header promises 32768 bytes, which the loop sends as
			// 32 zeroed blocks of 1024.
			out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: 32768\r\n\r\n".getBytes());
			for (int i = 0; i < 32; i++) {
				out.write(new byte[1024]);
				out.flush();
				// 32 sleeps of 200 ms stretch the body over about 6.4 s.
				Thread.sleep(200);
			}
		} catch (IOException | InterruptedException gone) {
			// The app hung up.
		}
	}

	/** Sends the requests for URLs ending in that path to the address, the others straight on. */
	private static void proxyTo(SocketAddress address, String path) {
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Decided per URI: a URI ending in the path goes to the HTTP proxy at the address,
				// any other gets NO_PROXY.
				return Collections.singletonList(uri.toString().endsWith(path)
						? new Proxy(Proxy.Type.HTTP, address) : Proxy.NO_PROXY);
			}

			// Failures are ignored here, so the app's own connection error is what the test sees.
			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	/** Waits until the downloader has let go of a cancelled download: its last broadcasts are then in. */
	void awaitDownloaderIdle() {
		// IntentService names its worker thread after the service in brackets; once no such thread
		// is alive the download has ended, and the pump delivers what it broadcast.
		assertTrue(device.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> "IntentService[FileDownloader]".equals(t.getName())), 10000));
		device.pump();
	}

	static View row(Podcast37183 list, String title) {
		// Only the children the RecyclerView has laid out are searched; null when none of them
		// shows the title.
		for (int i = 0; i < list.recyclerView.getChildCount(); i++) {
			View row = list.recyclerView.getChildAt(i);
			if (title.equals(text(row, R.id.title_text))) {
				return row;
			}
		}
		return null;
	}

	/** Long-press on a view, then the entry with this title. */
	static void choose(Activity activity, View view, int title) {
		// The empty menu is filled by createContextMenu as a long press would fill it, and the
		// chosen entry goes straight to the activity's handler.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		view.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// contentEquals compares the resource string with the item's CharSequence title by
			// content.
			if (activity.getString(title).contentEquals(menu.getItem(i).getTitle())) {
				activity.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		// No entry had that title; the failure names the missing text.
		throw new AssertionError("no " + activity.getString(title));
	}

	static void choose(Podcast37183 list, String row, int title) {
		choose(list, row(list, row), title);
	}

	/** Chooses an options menu entry the screen shows. */
	static void menuItem(Activity activity, int id) {
		// An item the user cannot see is not clicked: it is asserted visible first.
		assertTrue(menu(activity).findItem(id).isVisible());
		shadowOf(activity).clickMenuItem(id);
	}

	static android.view.Menu menu(Activity activity) {
		// The options menu is read from the screen's Toolbar.
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(View view, int id) {
		// A null row gives null rather than an exception, which label() relies on.
		return view == null ? null : ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			// Depth-first: a view's text comes before its children's, each followed by a newline.
			out.append(((TextView) view).getText()).append('\n');
		}
		// The instanceof test in the condition gives zero turns for views that are not ViewGroups.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
