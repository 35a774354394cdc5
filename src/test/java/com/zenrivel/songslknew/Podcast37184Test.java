/*
 * Exercises the Podcast37184 list and episode screens under Robolectric, finding views by the text
 * they show as a user reads them, against the stub podcast host. open() registers a local
 * broadcast receiver for the playlist manager's events before launching the list, so managerEvents
 * records their order from the first one; close() destroys the screens last-first and unregisters
 * it. Screens open through launch(), which keeps each controller for close(), and screens the app
 * starts are opened from the intents the shadow activity recorded. Since the app works off the
 * test thread, every check of a changed state is polled through device.waitFor with a time limit.
 */
package com.zenrivel.songslknew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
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
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.Device;
import stubs.PodcastHost;

/** The list screen's jobs, done as the user does them once the app has started. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Podcast37184Test {
	/**
	 * Episode 1's audio URL on the stub host, not its title: the shared text must end with it, and
	 * the cache is asked about it.
	 */
	static final String EP1 = PodcastHost.BASE + "/audio/podcast37184_ep1.wav";
	/**
	 * Prefix of the playlist manager's broadcast actions; the receiver strips it and keeps names
	 * such as PLAYLIST_SAVED.
	 */
	static final String MANAGER = "com.zenrivel.songslknew.Podcast37184.PlaylistManager.broadcast.";
	final Context app = RuntimeEnvironment.getApplication();
	final Device device = Device.get();
	/**
	 * Event names in the order they arrived; the first-start test compares the whole list.
	 */
	final List<String> managerEvents = new ArrayList<>();
	final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every action in the filter was registered with the prefix, so the substring leaves
			// only the event name.
			managerEvents.add(intent.getAction().substring(MANAGER.length()));
		}
	};

	/** Opens a screen as the device does: created, started, resumed and shown. */
	<T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		// The controller is kept for close(); the pump runs the work the lifecycle steps posted
		// before the screen is returned.
		screens.add(screen);
		device.pump();
		return screen.get();
	}

	/** Opens the screen that this one started last. */
	Activity openStarted(Activity from) throws ClassNotFoundException {
		// Removes the intent from the shadow's queue, so each started screen is opened once; this
		// fails when nothing was started or the class is not an Activity.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Nothing of an earlier test's cache stays in memory (its services ended when this test got the device). */
	@Before
	public void setUp() {
		AudioCacheService.putCache("audio_cache.dat", null);
		AudioCacheService.putCache("Podcast37184_cache.dat", null);
	}

	/** Leaves the screens as the user does, last first, so that none of them hears the next test. */
	@After
	public void close() {
		for (int i = screens.size() - 1; i >= 0; i--) {
			// close() also runs in the middle of the first-start test and the controllers stay in
			// the list, so screens already destroyed are skipped when @After calls it again.
			if (!screens.get(i).get().isDestroyed()) {
				screens.get(i).pause().stop().destroy();
			}
		}
		// Gives the closed screens' remaining work 200 ms before the receiver is removed.
		device.run(200);
		// After this the receiver hears nothing, so a later open() in the same test registers it
		// again.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(managerReceiver);
	}

	/** Starts the list as the launcher does and waits for its four rows. */
	Podcast37184 open() {
		IntentFilter filter = new IntentFilter();
		// The five manager events the tests follow, each registered under the prefix.
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(MANAGER + name);
		}
		// An intent with categories matches only a filter that holds all of them, so this lets
		// broadcasts carrying CATEGORY_DEFAULT through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the launch, so the first event of the start is not missed.
		LocalBroadcastManager.getInstance(app).registerReceiver(managerReceiver, filter);
		Podcast37184 list = launch(Podcast37184.class, new Intent());
		// The live stream's title is the text awaited; open() returns once it shows in the list.
		assertTrue(device.waitFor(() -> find(list.getWindow().getDecorView(), "Folk Corner Live") != null, 10000));
		return list;
	}

	static int rows(Activity list) {
		RecyclerView.Adapter adapter = ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
		// Before the list has an adapter it counts as zero rows, as in the failed-feed test.
		return adapter == null ? 0 : adapter.getItemCount();
	}

	static View find(View view, String text) {
		// contentEquals compares the CharSequence a TextView holds by content; the search is
		// depth-first and returns the first match.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the view that shows the text, as a finger does: the nearest clickable view takes it. */
	static void tap(Activity screen, String text) {
		View view = find(screen.getWindow().getDecorView(), text);
		// The text usually sits in a TextView that is not clickable itself, so the click goes to
		// its nearest clickable ancestor.
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	static MenuItem menuItem(Activity screen, int id) {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	/** Chooses an item of a row's context menu (a long press on the row's title). */
	static void choose(Activity screen, String row, String item) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// The title's TextView builds the menu, and View.createContextMenu also hands it up to the
		// parents, so the row's own entries are added.
		find(screen.getWindow().getDecorView(), row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (item.contentEquals(menu.getItem(i).getTitle())) {
				screen.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("No " + item + " for " + row);
	}

	@Test
	public void firstStartExpandsTheFeedAndSavesIt_nextStartLoadsTheSave() {
		Podcast37184 list = open();
		assertNotNull(find(list.getWindow().getDecorView(), "Folk Corner episode 2"));
		assertNotNull(find(list.getWindow().getDecorView(), "Folk Corner Live"));
		assertTrue(device.waitFor(() -> managerEvents.contains("PLAYLIST_SAVED"), 5000));
		// Exact order of a first start: nothing saved to load, then the feed expanded, then saved.
		assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerEvents.toString());
		// Ends the first list and unregisters the receiver; the second open() then starts from the
		// save.
		close();
		managerEvents.clear();
		open();
		// The second start loads the save and does not expand the feed again.
		assertEquals("PLAYLIST_LOADED", managerEvents.get(0));
		assertFalse(managerEvents.contains("PLAYLIST_EXPANDED"));
	}

	@Test
	public void refreshExpandsAgainWithTheSpinnerShown() {
		Podcast37184 list = open();
		managerEvents.clear();
		((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		// The spinner is expanded at once and collapses only after the new expand has been
		// broadcast.
		assertTrue(menuItem(list, R.id.refresh).isActionViewExpanded());
		assertTrue(device.waitFor(() -> managerEvents.contains("PLAYLIST_EXPANDED"), 10000));
		assertFalse(menuItem(list, R.id.refresh).isActionViewExpanded());
		// The refreshed list still holds the four tracks.
		assertEquals(4, rows(list));
	}

	String status(Activity list, String row) {
		// The row's title and status TextViews share a parent, so the status is found from the
		// title's parent.
		ViewGroup parent = (ViewGroup) find(list.getWindow().getDecorView(), row).getParent();
		return ((TextView) parent.findViewById(R.id.status_text)).getText().toString();
	}

	@Test
	public void playsPausesRewindsAndStopsFromARowsMenu() {
		Podcast37184 list = open();
		choose(list, "Folk Corner episode 1", "Stream");
		AudioService player = device.service(AudioService.class);
		assertTrue(device.waitFor(() -> player.isPlaying() && player.isStreaming(), 10000));
		assertTrue(device.waitFor(() -> "Streaming".equals(status(list, "Folk Corner episode 1")), 5000));
		// 1.5 s of play, so the pause leaves the position above 1000 ms and the rewind has
		// something to undo.
		device.run(1500);
		choose(list, "Folk Corner episode 1", "Pause");
		assertTrue(device.waitFor(() -> "Paused".equals(status(list, "Folk Corner episode 1")), 5000));
		assertTrue(player.getCurrentPosition() > 1000);
		choose(list, "Folk Corner episode 1", "Rewind");
		assertTrue(device.waitFor(() -> player.getCurrentPosition() == 0, 2000));
		choose(list, "Welcome to Folk Corner", "Play");
		// The asset track sits at index 2 of the playlist; playing it moves the player there.
		assertTrue(device.waitFor(() -> player.isPlaying() && player.currentTrackIndex == 2, 10000));
		assertTrue(device.waitFor(() -> "Playing".equals(status(list, "Welcome to Folk Corner")), 5000));
		choose(list, "Welcome to Folk Corner", "Stop");
		assertTrue(device.waitFor(() -> player.isStopped(), 5000));
	}

	@Test
	public void buttonsPlayPauseStopAndStepThroughTheTracks() {
		Podcast37184 list = open();
		choose(list, "Welcome to Folk Corner", "Play");
		AudioService player = device.service(AudioService.class);
		assertTrue(device.waitFor(() -> player.isPlaying() && player.currentTrackIndex == 2, 10000));
		list.findViewById(R.id.next).performClick();
		// Next from index 2 reaches the live stream at index 3, whose row then shows Streaming.
		assertTrue(device.waitFor(() -> player.isPlaying() && player.currentTrackIndex == 3, 10000));
		assertTrue(device.waitFor(() -> "Streaming".equals(status(list, "Folk Corner Live")), 5000));
		list.findViewById(R.id.prev).performClick();
		// prev goes back to the asset at index 2, and play after pause resumes that same track.
		assertTrue(device.waitFor(() -> player.isPlaying() && player.currentTrackIndex == 2, 10000));
		list.findViewById(R.id.pause).performClick();
		assertTrue(device.waitFor(() -> player.isPaused(), 5000));
		list.findViewById(R.id.play).performClick();
		assertTrue(device.waitFor(() -> player.isPlaying() && player.currentTrackIndex == 2, 5000));
		list.findViewById(R.id.stop).performClick();
		assertTrue(device.waitFor(() -> player.isStopped(), 5000));
	}

	@Test
	public void optionsMenuSetsModesGoesToTheCurrentTrackStopsAndOpensPreferences() throws Exception {
		Podcast37184 list = open();
		choose(list, "Welcome to Folk Corner", "Play");
		AudioService player = device.service(AudioService.class);
		assertTrue(device.waitFor(() -> player.isPlaying(), 10000));
		Menu menu = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu();
		// performIdentifierAction hands the item to the activity as an options menu choice.
		menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		menu.performIdentifierAction(R.id.shuffle_mode_off, 0);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
		menu.performIdentifierAction(R.id.repeat_mode_single, 0);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
		menu.performIdentifierAction(R.id.repeat_mode_all, 0);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
		menu.performIdentifierAction(R.id.repeat_mode_off, 0);
		assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
		// The shuffle and repeat buttons step the playlist's modes on.
		list.findViewById(R.id.indicator_shuffle).performClick();
		// One press from SEQUENTIAL gives SHUFFLE; the next turns it off and toasts.
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		list.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		// From OFF, left by the menu above, two presses end on ALL_TRACKS.
		list.findViewById(R.id.indicator_repeat).performClick();
		list.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
		menu.performIdentifierAction(R.id.goto_current_track, 0);
		// The current track's screen opens showing the asset's title; the test goes back from it
		// before using the list's menu again.
		Activity episode = openStarted(list);
		assertNotNull(find(episode.getWindow().getDecorView(), "Welcome to Folk Corner"));
		episode.onBackPressed();
		menu.performIdentifierAction(R.id.stop, 0);
		assertTrue(device.waitFor(() -> player.isStopped(), 5000));
		menu.performIdentifierAction(R.id.preferences, 0);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Each call starts a fresh list, waits for it, and opens the episode screen started by tapping
	 * the title.
	 */
	Activity openEpisode(String title) throws Exception {
		Podcast37184 list = open();
		tap(list, title);
		return openStarted(list);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void episodeStreamsAnUncachedEpisodeWithStatusTimeAndSeekBarFollowing() throws Exception {
		Activity episode = openEpisode("Folk Corner episode 1");
		episode.findViewById(R.id.play).performClick();
		AudioService player = device.service(AudioService.class);
		// Episode 1 has not been downloaded in this test, so the player streams it.
		assertTrue(device.waitFor(() -> player.isPlaying() && player.isStreaming(), 10000));
		assertEquals("Streaming", text(episode, R.id.status_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
		SeekBar seekBar = episode.findViewById(R.id.seekbar);
		// After a second of play the bar and the current time agree: 1000 ms or more, and 0:01.
		assertTrue(device.waitFor(() -> seekBar.getProgress() >= 1000 && "0:01".equals(text(episode, R.id.time_current)), 5000));
		// The bar's maximum is the track length, 4000 ms within 100, matching the 0:04 total.
		assertEquals(4000, seekBar.getMax(), 100);
		// Calls the listener as a user drag would, with fromUser true, asking for 3000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		assertTrue(device.waitFor(() -> player.getCurrentPosition() >= 3000, 2000));
		episode.findViewById(R.id.pause).performClick();
		assertTrue(device.waitFor(() -> player.isPaused(), 5000));
		assertEquals("Paused", text(episode, R.id.status_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void episodeInDownloadModeDownloadsFirstThenPlaysTheFile() throws Exception {
		// Stored synchronously before the episode screen opens.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		Activity episode = openEpisode("Folk Corner episode 2");
		AudioService player = device.service(AudioService.class);
		episode.findViewById(R.id.play).performClick();
		// Episode 2 is index 0, and in download mode it plays from the downloaded file.
		assertTrue(device.waitFor(() -> player.isPlaying() && player.isPlayingCachedFile() && player.currentTrackIndex == 0, 10000));
		assertTrue(device.waitFor(() -> "Playing".equals(text(episode, R.id.status_text)), 5000));
	}

	@Test
	public void rowMenuDownloadsAndPlays_Downloads_AndDeletesADownload() {
		Podcast37184 list = open();
		choose(list, "Folk Corner episode 2", "Download and play");
		AudioService player = device.service(AudioService.class);
		assertTrue(device.waitFor(() -> player.isPlaying() && player.isPlayingCachedFile() && player.currentTrackIndex == 0, 10000));
		assertTrue(device.waitFor(() -> "Playing".equals(status(list, "Folk Corner episode 2")), 5000));
		// Downloading another episode leaves playback on index 0.
		choose(list, "Folk Corner episode 1", "Download");
		assertTrue(device.waitFor(() -> "Downloaded".equals(status(list, "Folk Corner episode 1")), 10000));
		assertEquals(0, player.currentTrackIndex);
		choose(list, "Folk Corner episode 1", "Delete download");
		assertTrue(device.waitFor(() -> "Downloaded file deleted".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// The delete removes episode 1's URL from the cache service and empties the row's status.
		assertFalse(device.service(AudioCacheService.class).hasFile(EP1));
		assertEquals("", status(list, "Folk Corner episode 1"));
	}

	void episodeMenu(Activity episode, int id) {
		// The episode's menu items change with the download state, so the item is awaited until
		// visible before it is chosen.
		assertTrue(device.waitFor(() -> menuItem(episode, id).isVisible(), 5000));
		((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
	}

	@Test
	public void episodeMenuDownloadsWithProgress_Cancels_AndDeletes() throws Exception {
		// The live stream is used to watch a download in progress and cancel it.
		Activity live = openEpisode("Folk Corner Live");
		episodeMenu(live, R.id.download);
		assertTrue(device.waitFor(() -> text(live, R.id.status_text).startsWith("Downloading "), 10000));
		episodeMenu(live, R.id.cancel_download);
		assertTrue(device.waitFor(() -> "Cancelled".equals(text(live, R.id.status_text)), 10000));
		// Back to the list before another episode is opened through a fresh list.
		live.onBackPressed();
		Activity episode = openEpisode("Folk Corner episode 1");
		episodeMenu(episode, R.id.download);
		assertTrue(device.waitFor(() -> "Downloaded".equals(text(episode, R.id.status_text)), 10000));
		episodeMenu(episode, R.id.delete);
		assertTrue(device.waitFor(() -> "Deleted".equals(text(episode, R.id.status_text)), 5000));
		assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesAnEpisodeWithItsTitleAndLink() {
		Podcast37184 list = open();
		choose(list, "Folk Corner episode 1", "Share");
		Intent share = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		// The shared text begins with the title and the track's details in brackets, and ends with
		// the URL after a space.
		assertTrue(text, text.startsWith("Listening to Folk Corner episode 1 (Cora Vidal, Folk Corner, "));
		assertTrue(text, text.endsWith(" " + EP1));
	}

	void writeSettings(int mode) {
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), mode);
	}

	/** The user allows changing system settings, then storage; after that the other two sounds need no asking. */
	@Test
	public void setsATrackAsRingtoneNotificationSoundAndAlarmThroughThePermissionRequests() {
		// The write-settings op is denied before the list opens, so the ringtone choice must go
		// through the dialog and the settings screen.
		writeSettings(AppOpsManager.MODE_ERRORED);
		Podcast37184 list = open();
		choose(list, "Welcome to Folk Corner", "Set as ringtone");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The settings screen is started for a result shortly after the button; peeking waits for
		// it without removing it.
		assertTrue(device.waitFor(() -> shadowOf(list).peekNextStartedActivityForResult() != null, 2000));
		ShadowActivity.IntentForResult settings = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// Allowed before the result is handed back, as the settings screen would leave it; the
		// screen then asks for storage.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(list).receiveResult(settings.intent, Activity.RESULT_OK, null);
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		assertArrayEquals(storage, shadowOf(list).getLastRequestedPermission().requestedPermissions);
		// Granting in the shadow application lets later checks see the permission held, and the
		// result tells the screen.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
		list.onRequestPermissionsResult(shadowOf(list).getLastRequestedPermission().requestCode, storage,
				new int[] {PackageManager.PERMISSION_GRANTED});
		// Each default sound URI is polled because it is set off the test thread.
		assertTrue(device.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null, 10000));
		// No further request: the notification and alarm sounds are set at once.
		choose(list, "Welcome to Folk Corner", "Set as notification sound");
		assertTrue(device.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null, 10000));
		choose(list, "Welcome to Folk Corner", "Set as alarm sound");
		assertTrue(device.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null, 10000));
		assertTrue(device.waitFor(() -> "Welcome to Folk Corner is now the alarm sound".equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	String trackInfo(Activity list, String row) {
		choose(list, row, "Track info");
		// The title check ties the dialog to this row, so one left from an earlier call does not
		// pass.
		assertTrue(device.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& text(ShadowDialog.getLatestDialog(), R.id.title_text).startsWith(row), 10000));
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		String shown = "";
		// The six fields in a fixed order; hidden fields add nothing, visible ones add their text
		// and a bar.
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
			TextView view = info.findViewById(id);
			shown += view.getVisibility() == View.VISIBLE ? view.getText() + "|" : "";
		}
		// Dismissed so the next call waits for a new dialog.
		ShadowDialog.getLatestDialog().dismiss();
		return shown;
	}

	@Test
	public void showsTrackInfoOfAnAssetAnEpisodeAndTheLiveStream_OrAnErrorToast() {
		Podcast37184 list = open();
		// An asset and an episode show all six fields.
		assertEquals("Welcome to Folk Corner|Cora Vidal|Folk Corner|2026|A short introduction.|", trackInfo(list, "Welcome to Folk Corner"));
		assertEquals("Folk Corner episode 1|Cora Vidal|Folk Corner|2026|Episode 1 of Folk Corner: songs we knew, played again.|",
				trackInfo(list, "Folk Corner episode 1"));
		String live = trackInfo(list, "Folk Corner Live");
		// The live stream's title field holds more lines after the title, so only the start is
		// compared, up to the listener count.
		assertTrue(live, live.startsWith("Folk Corner Live\n\nLive from the podcast host|Stream is online\nListeners: "));
		// The progress dialog with no track waiting for info, as when its fetch was lost.
		list.showDialog(3);
		assertTrue(device.waitFor(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	@Test
	public void aFeedThatFailsLeavesTheListEmptyWithItsOwnErrorText() {
		ProxySelector proxies = ProxySelector.getDefault();
		// Every URI goes to an HTTP proxy on a local port where the feed request fails; the
		// finally block puts the old selector back.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			// launch() rather than open(), which would wait for a row that never comes.
			Podcast37184 list = launch(Podcast37184.class, new Intent());
			assertTrue(device.waitFor(() -> PlaylistStatus.ERROR_EXPANDING == Podcast37184_PlaylistManager.readStatus(list), 10000));
			// 200 ms more after the status is written, then the list must still be empty with the
			// spinner gone.
			device.run(200);
			assertEquals(0, rows(list));
			assertFalse(menuItem(list, R.id.refresh).isActionViewExpanded());
			// With no playlist, next only toasts "No playlist".
			list.findViewById(R.id.next).performClick();
			assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
		} finally {
			ProxySelector.setDefault(proxies);
		}
	}

	@Test
	public void tappingARowOpensItsEpisode() throws Exception {
		Podcast37184 list = open();
		tap(list, "Folk Corner episode 1");
		Activity episode = openStarted(list);
		// The row tap started this podcast's episode screen, which shows the title, the
		// description, the 0:04 total and the place 2 of 4.
		assertTrue(episode instanceof Podcast37184_Episode);
		View screen = episode.getWindow().getDecorView();
		assertNotNull(find(screen, "Folk Corner episode 1"));
		assertNotNull(find(screen, "Episode 1 of Folk Corner: songs we knew, played again."));
		assertNotNull(find(screen, "0:04"));
		assertNotNull(find(screen, "2 of 4"));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
	}
}
