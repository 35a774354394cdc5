/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel, delete and share it. In onStart the activity binds to AudioService for
 * playback and to AudioCacheService for cached files and saved positions, and registers three
 * local broadcast receivers; onStop releases all of them. Broadcasts from the audio service, the
 * file downloader and the cache then drive the play/pause buttons, seek bar, status text, download
 * progress bar and menu items. They are filtered so that only events for the shown track
 * (currentTrackIndex) change the screen. loadTrack is where the shown track changes and every view
 * is refilled from the playlist item and its cache state.
 */
package com.zenrivel.songslknew;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Every playback request it sends carries player type 2, and STATE_CHANGED broadcasts with any
 * other player type are handled as stale.
 */
public class Podcast37185_Episode extends AndromoActivity {

	/**
	 * Static and always true here, so it only gates the download entries in onPrepareOptionsMenu
	 * and the context menu.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Shared by every instance of the activity; isParentReachable asks it whether a parent screen
	 * for the "material" key can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means the theme has not been looked up yet; onCreate resolves it once and keeps it for
	 * later calls.
	 */
	int themeId = -1;

	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private Playlist playlist;

	/**
	 * Index into playlist of the episode on screen, or -1 before any track has loaded. It is saved
	 * under "Track" by onSaveInstanceState and compared against the service's index to decide
	 * whether events belong to this screen.
	 */
	private int currentTrackIndex = -1;
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Each service has a pair of flags: "requested" is set before bindService and
	 * "connected"/"bound" once the callback arrives. The pair stops onStart from binding twice
	 * while a bind is still pending, and onStop clears both.
	 */
	private boolean audioBindRequested;
	private boolean audioServiceConnected;
	private boolean cacheBindRequested;
	private boolean cacheServiceBound;
	private boolean showShare = false;
	
	/**
	 * STREAM until onStart reads the user's default from PodcastPreferences; the play button and
	 * the "play" context entry use it, while the "stream" entry always passes STREAM.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	private LocalBroadcastManager broadcastManager;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Runs the delayed status restore that follows a DELETED broadcast.
	 */
	private final Handler handler = new Handler();

	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private ProgressBar downloadProgress;

	private int toolbarColor;
	/**
	 * Opaque-ish white fallback for control icons and texts until applyTint resolves a theme or
	 * swatch colour.
	 */
	private int toolbarTint = 0xDFFFFFFF;

	/**
	 * Both listeners are kept as fields so setPlayPauseVisible can swap the same instances on
	 * buttonsView without allocating new ones.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast37185_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast37185_activity_title);

		// The controls layout is inflated into the stub at runtime, so every later lookup of play,
		// pause, seek bar or time views depends on this having run first.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// View.NO_ID lets the inflated root keep the id from its own layout instead of
			// taking the stub's id.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				// If inflation produced no view, the stub is hidden so it takes no space.
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are both registered for context menus, so a long press on either opens
		// the menu built in onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView != null)
			registerForContextMenu(buttonsView); 
		if (themeId == -1) {
			themeId = ResourceHelper.getThemeId(this,
					"com.zenrivel.songslknew.Podcast37185");
		}

		// The track index saved by onSaveInstanceState is read back here; the track is only loaded
		// if a playlist already exists, otherwise onStart loads it.
		if (savedInstanceState != null) {
			currentTrackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrackIndex != -1) {
				loadTrack(currentTrackIndex);
			}
		}

		if (playlist != null && currentTrackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast37185_PlaylistManager
						.getSharedPlaylist();

				loadTrack(requestedTrack);
			}
		}

		// Loads the banner into the content ad area; onDelayedAdLoad repeats this call.
		AdHelper.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// the volume keys (hardware buttons) should always control media
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// apply the default tint until the toolbar swatch is known
		applyTint(-1);
	}

	/**
	 * Colours the play/pause icons and all header texts with one tint. An argument of -1 means
	 * "use the text colour of the theme's toolbar_theme attribute"; any other value is used as is.
	 * Because opaque white is also -1 as an int, white cannot be passed as an explicit tint.
	 */
	private void applyTint(int tintColor) {
		if (tintColor == -1) {
			int theme = ThemeUtils.getAttributeResourceId(this,
					R.attr.toolbar_theme);
			// A theme id of 0 means the attribute was not found, so toolbarTint keeps whatever
			// value it already had.
			if (theme != 0) {
				Context themed = ThemeUtils.wrapTheme(this, theme);
				toolbarTint = ThemeUtils.getTextColor(themed);
			}
		} else {
			toolbarTint = tintColor;
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			// SRC_IN keeps each icon's shape and alpha and replaces only its colour.
			playView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(toolbarTint);
		}
		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(toolbarTint);
		}
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(toolbarTint);
		}
		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextView != null) {
			trackTextView.setTextColor(toolbarTint);
		}
		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(toolbarTint);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
		// -1 means no background swatch, so the background stays as it is but the tint is still
		// applied below.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
			if (container != null) {
				container.setBackgroundColor(toolbarColor);
			}
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}

		applyTint(tintColor);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The playlist is taken from Podcast37185_PlaylistManager, which the list screen fills
		// before opening this one.
		if (playlist == null) {
			// does a shared playlist exist for this class?
			playlist = Podcast37185_PlaylistManager
					.getSharedPlaylist();
		}

		if (playlist != null) {
			// A track already shown or restored wins over the intent's TRACK_INDEX, so rotating or
			// returning to the screen keeps the same episode.
			if (currentTrackIndex != -1) {
				loadTrack(currentTrackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int requestedTrack = intent
							.getIntExtra("TRACK_INDEX", -1);

					if (requestedTrack != -1) {
						loadTrack(requestedTrack);
					}
				}
			}
		}

		// The preference is re-read on every start, so a change made in PodcastPreferences applies
		// when the user comes back.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds without starting the service; BIND_AUTO_CREATE creates it if needed. Playback
		// requests later go through startAndBind, which also starts it with startService.
		if (!audioServiceConnected && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.zenrivel.songslknew.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", 2);
			this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, so it keeps running after this activity
		// unbinds. BIND_ADJUST_WITH_ACTIVITY ties its process priority to this activity's
		// visibility. When already bound, the cache file is reselected and merged again, in the
		// same order as in cacheConnection.
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.zenrivel.songslknew.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			this.bindService(intent, cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
		} else if (cacheServiceBound) {
			if (audioCacheService != null) {
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.requestMerge("Podcast37185_cache.dat");
			}
		}

		// Receivers are created only when their field is null; onStop unregisters them and clears
		// the fields, so each start/stop cycle registers each receiver exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.zenrivel.songslknew.broadcast.STATE_CHANGED");
			filter.addAction("com.zenrivel.songslknew.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zenrivel.songslknew.broadcast.POSITION_CHANGED");
			filter.addAction("com.zenrivel.songslknew.broadcast.TRACK_CHANGED");
			filter.addAction("com.zenrivel.songslknew.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.zenrivel.songslknew.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.zenrivel.songslknew.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.zenrivel.songslknew.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.zenrivel.songslknew.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();

			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.DELETED");
			filter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.ERROR");
			filter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.LOADED");
			filter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();

			if (audioCacheServiceReceiver != null) {
				broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// Before the audio service has connected this only looks up the seek bar; the full refresh
		// runs again from audioConnection once the service is available.
		refreshSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// The activity is reused for a new episode: setIntent makes later getIntent calls see the
		// new extras, and the old playlist is kept if the manager has none.
		if (intent != null) {
			setIntent(intent);

			Playlist newPlaylist = Podcast37185_PlaylistManager
					.getSharedPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);

			if (requestedTrack != -1) {
				loadTrack(requestedTrack);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves the cache state while the service reference is still held, because it is cleared
		// just below.
		AudioCacheService.requestSaveIfChanged(this, audioCacheService);

		// Only a completed connection is unbound. A bind that was requested but not yet connected
		// keeps its flags set, so the next onStart will not bind again.
		if (audioServiceConnected) {
			unbindService(audioConnection);
			audioServiceConnected = false;
			audioBindRequested = false;
		
			audioService = null;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
		
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// These two views are dropped so they are looked up afresh after the next start; the seek
		// bar also being null stops progressUpdater from rescheduling.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}

	@Override
	public void onBackPressed() {
		// finish() runs before the default back handling, so the activity is closed rather than
		// only moved behind another task.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Read back in onCreate under the same "Track" key.
		savedInstanceState.putInt("Track", currentTrackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu,
				menu);
	
		// The items are kept so updateGoToTrackButton and updateDownloadButtons can change them
		// outside the menu callbacks.
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// showShare is false here, so the share item is removed; when true it is forced onto the
		// action bar with its icon.
		if (showShare) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// "Go to current track" shows only when the service plays this playlist and the playlist's
		// current index differs from the shown one. Example: shown track 2 while index 5 is
		// playing gives visible; shown track 5 gives hidden.
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistActive = playlist.isSamePlaylist(audioService
						.getPlaylist());
				int nowPlayingIndex = playlist.getCurrentIndex();
				if (playlistActive && nowPlayingIndex != -1
						&& nowPlayingIndex != currentTrackIndex) {
					goToCurrentTrackItem.setVisible(true);
				} else {
					goToCurrentTrackItem.setVisible(false);
				}
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}

		// With downloads disabled, no cache service or no playlist, all three file actions are
		// hidden.
		if (!downloadEnabled || audioCacheService == null || playlist == null) {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}

			return super.onPrepareOptionsMenu(menu);
		}

		String fileName = getCurrentItemUrl();
		AudioItem item = playlist.getItem(currentTrackIndex);
		// visible means a remote item that is not yet in the cache. Download also needs
		// canDownload, cancel needs a queued or running download, and delete needs the file cached
		// with visible false, so download and delete are never shown together.
		boolean visible = item != null && item.isRemote()
				&& !audioCacheService.hasFile(fileName);

		if (downloadItem != null) {
			if (visible && canDownload(fileName)) {
				downloadItem.setVisible(true);
			} else {
				downloadItem.setVisible(false);
			}
		}
		if (cancelDownloadItem != null) {
			if (visible && isQueuedOrDownloading(fileName)) {
				cancelDownloadItem.setVisible(true);
			} else {
				cancelDownloadItem.setVisible(false);
			}
		}
		if (deleteItem != null) {
			if (!visible && audioCacheService.hasFile(getCurrentItemUrl())) {
				deleteItem.setVisible(true);
			} else {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		// Uses the bound cache service when it exists; otherwise the same request is sent as a
		// DOWNLOAD intent to start the service, with autoplay off.
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentItemUrl(), false);
			} else {
				Intent intent = new Intent(
						"com.zenrivel.songslknew.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra(
						"com.zenrivel.songslknew.extra.FROM_URI", getCurrentItemUrl());
				intent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		// Cancelling needs the bound service; without it the press does nothing.
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentItemUrl());
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCached(getCurrentItemUrl());
			} else {
				Intent intent = new Intent("com.zenrivel.songslknew.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra(
						"com.zenrivel.songslknew.extra.FROM_URI", getCurrentItemUrl());
				startService(intent);
			}
			return true;
		// Shows the playlist's current track; toasts explain when there is no current track or no
		// playlist.
		case R.id.goto_current_track:
			if (playlist != null) {

				int nowPlayingIndex = playlist
						.getCurrentIndex();

				if (nowPlayingIndex != -1) {
					loadTrack(nowPlayingIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		// Rewind acts only when the service plays this playlist. It seeks the service to 0, clears
		// the stored position of the playlist's current item, and resets the seek bar only if that
		// item is also the one on screen.
		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem playingItem = playlist.getCurrentItem();
		
					if (playingItem != null) {
						audioCacheService.setProgress(playingItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case R.id.share:
			// The shared text is built as "title (artist, album, date) uri", leaving out empty
			// parts. Example: title "Intro", artist "Ann", empty album, no date gives "Intro (Ann)
			// " followed by the uri. A date is added only when DateParser can parse it, and is
			// formatted as an abbreviated date.
			String description = "";
			// The activity title is the fallback link used only when there is no playlist.
			String link = getTitle().toString();
			String title;
			String artist;
			String album;
			String date;

			if (playlist != null) {
				AudioItem playingItem = playlist.getItem(currentTrackIndex);

				if (playingItem != null) {
					title = playingItem.title;
					artist = playingItem.artist;
					album = playingItem.album;
					date = playingItem.date;

					if ((artist != null && artist.length() > 0)
							|| (album != null && album.length() > 0)
							|| (date != null && date.length() > 0)) {
						title += " ("; //$NON-NLS-1$
						if (artist != null && artist.length() > 0) {
							title += artist;
							if (album != null && album.length() > 0) {
								title += ", "; //$NON-NLS-1$
								title += album;
							}
							if (date != null && date.length() > 0) {
								Date parsedDate = DateParser.parse(date);
								if (parsedDate != null) {
									title += ", "; //$NON-NLS-1$
									title += DateUtils
											.formatDateTime(
													this,
													parsedDate.getTime(),
													DateUtils.FORMAT_ABBREV_ALL
															| DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (album != null && album.length() > 0) {
							title += album;
							if (date != null && date.length() > 0) {
								Date parsedDate = DateParser
										.parse(date);
								if (parsedDate != null) {
									title += ", "; //$NON-NLS-1$
									title += DateUtils
											.formatDateTime(
													this,
													parsedDate.getTime(),
													DateUtils.FORMAT_ABBREV_ALL
															| DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (date != null && date.length() > 0) {
							Date parsedDate = DateParser.parse(date);
							if (parsedDate != null) {
								title += DateUtils.formatDateTime(this,
										parsedDate.getTime(),
										DateUtils.FORMAT_ABBREV_ALL
												| DateUtils.FORMAT_SHOW_DATE);
							}
						}
						title += ")"; //$NON-NLS-1$
					}

					title += " "; //$NON-NLS-1$
					title += playingItem.uri;

					description = title;
				}
				link = description;
			}

			// Sends plain text through the system chooser; the listening_to string wraps the link
			// built above.
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(
					R.string.listening_to,
					link));

			startActivity(shareIntent);

			return true;
		// Stop goes to the audio service as a STOP intent and only when it is playing this
		// playlist.
		case R.id.stop:
			if (isPlaylistActive()) {
				startService(new Intent("com.zenrivel.songslknew.audio.action.STOP", null,
						getApplicationContext(), AudioService.class));
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
    /**
     * Adds an item only if its id is not already in the menu, so repeated calls never create
     * duplicates. Ids 11 to 19 are the cases handled in onContextItemSelected.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, title);
        }
    }

	/**
	 * Without both the cache service and a playlist, the menu only gets its header title.
	 * Otherwise a remote uncached item offers download, cancel, stream, pause and stop; other
	 * items offer play, pause and stop when the audio service is bound, or only play when it is
	 * not; rewind and delete are added after that.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }
        
        menu.setHeaderTitle(R.string.audio_context_menu_title);
 
        if (audioCacheService != null && playlist != null) {
        	
        	AudioItem item = playlist.getItem(currentTrackIndex);
    		boolean visible = item != null && item.isRemote()
    				&& !audioCacheService.hasFile(getCurrentItemUrl());
    		
       	if (visible) {
        	if (downloadEnabled && canDownload(getCurrentItemUrl())) {
        		addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
        		addMenuItem(menu, 12, R.string.audio_context_menu_download); 
        	}
        	if (isQueuedOrDownloading(getCurrentItemUrl())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download); 
        	}
        	
        	boolean canStream = true;
			
    	  	String fileName = getCurrentItemUrl();
    	  	
			// Stream is offered only when the cache reports none of streaming, downloading,
			// downloaded, playing or paused for this file.
			CacheItem.State status = audioCacheService.getState(fileName);
				
			if (status == CacheItem.State.STREAMING ||
					status == CacheItem.State.DOWNLOADING || 
					status == CacheItem.State.DOWNLOADED ||
					status == CacheItem.State.PLAYING ||
					status == CacheItem.State.PAUSED) {
				canStream = false;
			} 
	       	
			if (canStream) {
	        	addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
	        	
				// isPlayingCurrentTrack returns false when audioService is null, so the isPlaying
				// call after && only runs with a bound service.
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					
			    }
		    	if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
		    		addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		    	}
        } else if (audioService != null) {
    			 if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
				     addMenuItem(menu, 15, R.string.audio_context_menu_play);
				 }
		    	if (isPlayingCurrentTrack() && audioService.isPlaying()) {
		    		addMenuItem(menu, 16, R.string.audio_context_menu_pause);			
			     }
		    	if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
		    		addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		    	}
        } else {
        	 if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
        		 addMenuItem(menu, 15, R.string.audio_context_menu_play);
        	 }
        }
		    	
		   	// Rewind appears only when the seek bar is past 0.
		   	if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				
			}
		   	
		   	if (audioCacheService.hasFile(getCurrentItemUrl())) {
		   		addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		   	}
        }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
	        
		// Download-and-play builds a PendingIntent that will play this track, with a fresh request
		// code so it does not replace an earlier one. The cache service fires it when the download
		// finishes; without a bound service the same data goes into a DOWNLOAD intent with
		// AUTOPLAY set.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(currentTrackIndex);
				if (audioItem != null) {
					int requestCode = RequestCodes
							.next();
					PendingIntent pendingIntent = Podcast37185
							.buildPendingPlayIntent(this,
									playlist, currentTrackIndex,
									audioItem.title, requestCode);

					if (audioCacheService != null) {
						audioCacheService.download(getCurrentItemUrl(),
								false, true, pendingIntent);
					} else {
						Intent intent = new Intent(
								"com.zenrivel.songslknew.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.zenrivel.songslknew.extra.FROM_URI",
									getCurrentItemUrl());
						intent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY",
								true);
						intent.putExtra(
								"com.zenrivel.songslknew.extra.AUTOPLAY_INTENT",
								pendingIntent);
						startService(intent);
					}
					getActivityTitleForAnalytics();
				}
			}
			break;

		case 12:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentItemUrl(), false);
			} else {
				Intent intent = new Intent(
						"com.zenrivel.songslknew.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra(
						"com.zenrivel.songslknew.extra.FROM_URI", getCurrentItemUrl());
				intent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
			
		case 13:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentItemUrl());
			}
			break;
			
		// Streams regardless of the stored play mode.
		case 14:
			startPlayback(PlayMode.STREAM);
			getActivityTitleForAnalytics();
			break;
			
		case 15:
			// Plays using the user's preferred mode, the same as the play button.
			startPlayback(playMode);
			getActivityTitleForAnalytics();
			break;

		case 16:
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			break;

		case 17:
			if (isPlaylistActive()) {
				startService(new Intent("com.zenrivel.songslknew.audio.action.STOP", null,
						getApplicationContext(), AudioService.class));
			}
			break;
			
		// Same rewind steps as the options-menu entry.
		case 18:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem playingItem = playlist.getCurrentItem();
		
					if (playingItem != null) {
						audioCacheService.setProgress(playingItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;
			
		case 19:
			if (audioCacheService != null) {
				audioCacheService.deleteCached(getCurrentItemUrl());
			} else {
				Intent intent = new Intent("com.zenrivel.songslknew.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra(
						"com.zenrivel.songslknew.extra.FROM_URI", getCurrentItemUrl());
				startService(intent);
			}
			break;
			
		default:
			return super.onContextItemSelected(item);
		}

		return handled;
	}
	
	
	/**
	 * Looks the seek bar up only when the field is empty; onStop clears the field so the view is
	 * found again after restart.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
	
	/**
	 * True when the audio service is bound and holds this activity's playlist, whichever track is
	 * playing.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null &&
				(playlist.isSamePlaylist(audioService.getPlaylist()) ));
	}
	
	/**
	 * Compares the playlist's own current index with the shown track; unlike isPlayingCurrentTrack
	 * it does not consult the service.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == currentTrackIndex);
	}
	
	/**
	 * Uses the service's currentTrackIndex field, so it is true only when the service plays this
	 * playlist at exactly the shown index.
	 */
	private boolean isPlayingCurrentTrack() {
		return 	(audioService != null && playlist != null && 
				(playlist.isSamePlaylist(audioService.getPlaylist())) &&
				audioService.currentTrackIndex == currentTrackIndex);

	}

	
	/**
	 * False without a cache service. Queued, downloading, downloaded and playing states block a
	 * new download; every other state, including NONE, PAUSED and STREAMING, allows one.
	 */
	private boolean canDownload(String fileName) {
		if (audioCacheService == null) {
			return false;
		}
		
		CacheItem.State status = audioCacheService.getState(fileName);
		
		if (status == CacheItem.State.QUEUED ||
			status == CacheItem.State.DOWNLOADING || 
			status == CacheItem.State.DOWNLOADED ||
			status == CacheItem.State.PLAYING) {
			return false;
		}
			
		return true;
	}
	
	/**
	 * Only DOWNLOADING counts; updateDownloadButtons uses this for the cancel item, while
	 * onPrepareOptionsMenu and the context menu use isQueuedOrDownloading.
	 */
	private boolean isDownloading(String fileName) {
		if (audioCacheService == null) {
			return false;
		}
		
		CacheItem.State status = audioCacheService.getState(fileName);
		
		if (status == CacheItem.State.DOWNLOADING) {
			return true;
		}
			
		return false;
	}

	private boolean isQueuedOrDownloading(String fileName) {
		if (audioCacheService == null) {
			return false;
		}
		
		CacheItem.State status = audioCacheService.getState(fileName);
		
		if (status == CacheItem.State.QUEUED ||
			status == CacheItem.State.DOWNLOADING) {
			return true;
		}
			
		return false;
	}
	
	/**
	 * Uses the same test as isPlayingCurrentTrack. The cache entry is marked PAUSED before the
	 * PAUSE intent goes out, so cache state and service agree once the service acts.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && 
				(playlist.isSamePlaylist(audioService.getPlaylist()))	&&
				(audioService.currentTrackIndex == currentTrackIndex)) {
			if (audioCacheService != null) {
				audioCacheService.setState(getCurrentItemUrl(), 
						CacheItem.State.PAUSED);
			}
    		startService(new Intent("com.zenrivel.songslknew.audio.action.PAUSE", null,
    				getApplicationContext(), AudioService.class));
		}
	}
	
	/**
	 * Returns the seek bar position in milliseconds, or 0 when the bar is missing, which makes
	 * playback start from the beginning.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}
	
	
	/**
	 * Decides how to play the shown track. Local files and assets play at once. For a remote item
	 * that is not a live stream: a cached file plays from the cache; otherwise STREAM mode streams
	 * it; otherwise the file is downloaded and the cache service starts playback when it finishes.
	 * A remote item with no cache service gets an error toast.
	 */
	private void startPlayback(PlayMode playMode) {
		if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
			// The service is given this playlist before the PLAY intent, so the TRACK_INDEX extra
			// refers to the right list.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(currentTrackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
					Intent intent = new Intent("com.zenrivel.songslknew.audio.action.PLAY", null,
		    		getApplicationContext(), AudioService.class);
					// Each PLAY intent carries track index, player type and start position in ms,
					// and the same position is stored in the cache so it survives a restart.
					intent.putExtra("com.zenrivel.songslknew.extra.TRACK_INDEX", currentTrackIndex);
					intent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekProgress();
					intent.putExtra("com.zenrivel.songslknew.extra.SEEK_TO", seekTo);
					if (audioCacheService != null)
						audioCacheService.setProgress(item.uri, seekTo);
					updateStatusText(CacheItem.State.PLAYING);
		    		startAndBind(intent);
		    		return;
				} else if (!item.isLiveStream() && item.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.hasFile(item.uri)) {
							Intent intent = new Intent("com.zenrivel.songslknew.audio.action.PLAY", null,
						    		getApplicationContext(), AudioService.class);
							intent.putExtra("com.zenrivel.songslknew.extra.TRACK_INDEX", currentTrackIndex);
							intent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekProgress();
							intent.putExtra("com.zenrivel.songslknew.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(item.uri, seekTo);
							// If the service is already streaming this very item, the status keeps
							// saying streaming instead of switching to playing.
							if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) &&  
									audioService.isStreaming()) {
								 updateStatusText(CacheItem.State.STREAMING);
							} else {
							    updateStatusText(CacheItem.State.PLAYING);
							}
				    		startAndBind(intent);
				    		return;
						} else if (playMode == PlayMode.STREAM) {
			    			Intent intent = new Intent("com.zenrivel.songslknew.audio.action.PLAY", null,
				    		getApplicationContext(), AudioService.class);
			    			intent.putExtra("com.zenrivel.songslknew.extra.TRACK_INDEX", currentTrackIndex);
				    		intent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", 2);
				    		int seekTo = getSeekProgress();
							intent.putExtra("com.zenrivel.songslknew.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(item.uri, seekTo);
							// The reverse case: if the service already plays this item from a
							// cached file, the status says playing rather than streaming.
							if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) &&  
									audioService.isPlayingCachedFile()) {
								 updateStatusText(CacheItem.State.PLAYING);
							} else {
							    updateStatusText(CacheItem.State.STREAMING);
							}
				    		startAndBind(intent);
				    		return;
			    		} else {
			    			if (canDownload(item.uri)) {
			        			String fileName = item.uri;
			        			
			        			if (fileName != null && fileName.length() > 0) {
			        				// Downloads need external storage; without it a toast explains
			        				// and nothing is queued.
			        				if (StorageState.isExternalStorageAvailable())
			        				{
			        					// The position is stored first so the autoplay after the
			        					// download resumes from where the seek bar was.
			        					audioCacheService.setProgress(item.uri, getSeekProgress());
			            			    // Autoplay once downloaded: the cache sends this play request when the file is in.
			            			    if (!audioCacheService.download(fileName, false, true, Podcast37185.buildPendingPlayIntent(this,
			            			    		playlist, currentTrackIndex, item.title, RequestCodes.next()))) {
			        		        			Toast.makeText(this, R.string.error_unable_to_start_download,
			        	    			    		Toast.LENGTH_LONG).show();
			            			    }
			            			      
			        				}
			        				else {
			        					Toast.makeText(this, R.string.error_external_storage_not_available,
		        			    		Toast.LENGTH_LONG).show();
			        				}
			              		}  
			    			}
			    		}
				} else {
					Toast.makeText(this, R.string.error_unable_to_access_cache,
	    			    	Toast.LENGTH_LONG).show();

				}
			}
		}
	}
	}
	
	/**
	 * Returns the shown item's uri, or an empty string when there is no playlist or no item;
	 * callers that compare uris check for length > 0 first, so the empty result never matches a
	 * broadcast.
	 */
	private String getCurrentItemUrl() {
		String result = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(currentTrackIndex);
			if (item != null) {
				result = item.uri;
			}
		}
		return result;
	}
	
	/**
	 * Null or empty names never match, even when no track is shown.
	 */
	private boolean isCurrentItem(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (fileName.equals(getCurrentItemUrl())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * STOPPED and READY clear the status line; every other state shows its label. The view is
	 * looked up again after onStop clears the field.
	 */
	private void updateStatusText(CacheItem.State status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.State.STOPPED || status == CacheItem.State.READY) {
				statusText.setText(""); //$NON-NLS-1$
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}
	
	/**
	 * NONE stands for "no cache service bound" as well as an unknown file.
	 */
	private CacheItem.State getCacheStatus(String fileName) {
		if (audioCacheService != null) {
			return audioCacheService.getState(fileName);
		}
		
	    return CacheItem.State.NONE;
	}
	
	private void setStatusText(String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}
	
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Changes nothing when the playlist is missing or has no item at trackIndex, so the previous
	 * track stays on screen. Otherwise it updates currentTrackIndex, fills title, position ("x of
	 * y"), date and description, then status, download progress, saved seek position, duration and
	 * the menu items, and finally syncs with the audio service. Example: index 2 in a list of 10
	 * passes 3 and 10 to x_of_y.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
                currentTrackIndex = trackIndex;

				String trackTitle = item.title;
				String artist = "";
				String date = "";
				final String description = item.description;

                // A parseable date is shown relative to now with abbreviations; an unparseable one
                // is shown as the raw text.
                if (item.date != null && item.date.length() > 0) {
                    Date parsedDate = DateParser
                            .parse(item.date);
                    Date now = new Date();
                    if (parsedDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(
                                parsedDate.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE
                                        | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackTitle);
                }

				TextView trackText = (TextView) findViewById(R.id.track_text); 
				if (currentTrackIndex != -1 && playlist != null) {
					String trackString = getString(R.string.x_of_y,
							currentTrackIndex + 1, playlist
									.size());
					if (trackText != null) {
						trackText.setText(trackString);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				TextView dateText = (TextView) findViewById(R.id.date_text); 
				if (date != null && date.length() > 0) {
					if (dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    if (description != null) {
                        descriptionText.setText(description);
                    } else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text); 
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Download progress stays visible only while the cache reports DOWNLOADING, so
				// switching to another track hides a bar left over from a previous download.
				updateStatusFor(item.uri);
				CacheItem.State status = getCacheStatus(item.uri);
				if (status != CacheItem.State.DOWNLOADING) {
					hideDownloadProgress();
				}
                restoreSeekPosition(item.uri);

				// Duration is in seconds but the seek bar works in milliseconds. Example: 90 gives
				// a max of 90000. Zero or negative durations leave the old max and total text.
				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				updateGoToTrackButton();
				updateDownloadButtons();

				// Runs last, so the service's live state can override the cached status and
				// position set above.
				syncWithService();

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ResourceHelper.getThemeName(this, themeId)).append(")");

			} 
		}
		
	}

	/**
	 * The menu is invalidated only when the visibility actually changes, so repeated calls do not
	 * rebuild the menu.
	 */
	private void updateGoToTrackButton() {
		if (goToCurrentTrackItem != null) {
			boolean isVisible = goToCurrentTrackItem.isVisible();
			boolean shouldBeVisible;
			if (audioService != null && currentTrackIndex != -1
					&& isPlaylistActive() && !isCurrentTrack()) {
				shouldBeVisible = true;
			} else {
				shouldBeVisible = false;
			}
			if (isVisible != shouldBeVisible) {
				goToCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu to the stored items, except that
	 * cancel uses isDownloading. It collects every change and invalidates the menu once at the
	 * end, and only if something changed.
	 */
	private void updateDownloadButtons() {
		if (audioCacheService == null || playlist == null) {
			boolean needToInvalidate = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needToInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needToInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needToInvalidate = true;
			}
			
			if (needToInvalidate) {
				supportInvalidateOptionsMenu();
			}
			return;
		}
	
		boolean needToInvalidate = false;
		
		String fileName = getCurrentItemUrl();
		AudioItem item = playlist.getItem(currentTrackIndex);
		boolean visible = item != null && item.isRemote()
				&& !audioCacheService.hasFile(fileName);
		
		if (downloadItem != null) {
			boolean isVisible = downloadItem.isVisible();
			boolean shouldBeVisible;
			if (visible && canDownload(fileName)) {
				shouldBeVisible = true;
			} else {
				shouldBeVisible = false;
			}
			if (isVisible != shouldBeVisible) {
				downloadItem.setVisible(shouldBeVisible);
				needToInvalidate = true;
			}
		}
		if (cancelDownloadItem != null) {
			boolean isVisible = cancelDownloadItem.isVisible();
			boolean shouldBeVisible;
			if (visible && isDownloading(fileName)) {
				shouldBeVisible = true;
			} else {
				shouldBeVisible = false;
			}
			if (isVisible != shouldBeVisible) {
				cancelDownloadItem.setVisible(shouldBeVisible);
				needToInvalidate = true;
			}
		}
		if (deleteItem != null) {
			boolean isVisible = deleteItem.isVisible();
			if (isVisible != 
					(!visible && audioCacheService.hasFile(getCurrentItemUrl()))) {
				deleteItem.setVisible(
						!visible && 
						audioCacheService.hasFile(getCurrentItemUrl()));
				needToInvalidate = true;
			}
		}
		
		if (needToInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}
		
	/**
	 * The cache state overrides the suggested status unless it is NONE. Example: PLAYING is
	 * suggested but the cache says DOWNLOADED, so the downloaded label is shown.
	 */
	private CacheItem.State resolveStatus(String fileName, CacheItem.State status) {
		CacheItem.State result = status;
		CacheItem.State fileStatus;
		if (audioCacheService != null) {
			fileStatus = audioCacheService.getState(fileName);
		} else {
			fileStatus = CacheItem.State.NONE;
		}
		if (fileStatus != CacheItem.State.NONE) {
			result = fileStatus;
	}
		return result;
	}
	
	/**
	 * Updates the controls to match the audio service's playback state
	 */
	private void syncWithService() {
		// Mirrors the service's player state on screen: playing refreshes the seek bar and stops
		// blinking, paused makes the time blink, stopped rewinds the bar, and preparing shows
		// "buffering" only for a remote file that is not cached.
		if (audioService != null) {
			setPlayPauseVisible(audioService.isPlaying());
			AudioService.PlayerState playState = audioService
					.getPlayerState();
			if (playState == AudioService.PlayerState.Playing) {
				refreshSeekBar();
	            stopBlinking();
	            updateStatusText(resolveStatus(getCurrentItemUrl(), 
						CacheItem.State.PLAYING));
			} else if (playState == AudioService.PlayerState.Paused) {
				startBlinking();
				updateStatusText(CacheItem.State.PAUSED);
			} else if (playState == AudioService.PlayerState.Stopped) {
				resetSeekBar();
            	stopBlinking();
            	updateStatusText(resolveStatus(getCurrentItemUrl(), 
						CacheItem.State.STOPPED));
			} else if (playState == AudioService.PlayerState.Preparing) {                        
            	stopBlinking();
            	if (playlist != null) {
            	   AudioItem item = playlist.getItem(currentTrackIndex);
            	   if (item != null) {
            	       if (item.isRemote()) { 
            	           if (audioCacheService == null || 
            	        	   !audioCacheService.hasFile(item.uri)) {
            	               setStatusText(getString(R.string.buffering));
            	           }
            	       }
            	   }
            	}
			}
		}
	}
	
	/**
	 * Without a cache service the status line is left as it is.
	 */
	private void updateStatusFor(String fileName) {
	   if (audioCacheService != null) {
		   CacheItem.State status = audioCacheService.getState(fileName);
		   updateStatusText(status);
	   }
	}
	
	/**
	 * Positions are in milliseconds; 0 or less leaves the seek bar untouched rather than resetting
	 * it.
	 */
	private void restoreSeekPosition(String fileName) {
		if (audioCacheService != null) {
			int seekPosition = audioCacheService.getProgress(fileName);
            if (seekPosition > 0) {
                if (getSeekBar() != null) {
                	seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter
                            .formatMillis(seekPosition));
                }
            }
        }   
	}
	
	/**
	 * Used when playback stops or a broadcast is stale; the time text goes back to 0:00 even when
	 * no seek bar is found.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
    	if (seekBar != null) {
    		seekBar.setProgress(0);
    	}
    	setCurrentTimeText("0:00");
    }

	/**
	 * Always looks the seek bar up again. When the service is prepared and plays the shown track,
	 * max, position and total come from the service and progressUpdater starts while it plays;
	 * otherwise the cache's saved position is shown. The change listener is set again on each
	 * call.
	 */
	private void refreshSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean isPlayingThisPlaylist = playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isPlayingCurrentTrack = isPlayingThisPlaylist &&
					audioService.currentTrackIndex == currentTrackIndex;

			if (audioService.isPrepared() && isPlayingCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				int seekPos = audioService.getCurrentPosition();
				if (seekPos > 0) {
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter
							.formatMillis(seekPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int playerTotal = audioService.getDuration();
				if (playerTotal > 0) {
					setTotalTimeText(TimeFormatter
							.formatMillis(playerTotal));
				} else {
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Starts the once-per-second loop; progressUpdater posts itself again for as
					// long as the service keeps playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(currentTrackIndex);
				}
				if (audioCacheService != null && item != null) {
					int seekPosition = audioCacheService.getProgress(item.uri);
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter
								.formatMillis(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
                    // Only drags by the user act. The service seeks only if it plays this track,
                    // but the time text and the cache's stored position update in every case, so a
                    // drag on a stopped track sets where playback will later start.
                    if (fromUser && audioService != null) {
                    	boolean isPlayingThisPlaylist = playlist != null &&
    							playlist.isSamePlaylist(audioService.getPlaylist());
    					boolean isPlayingCurrentTrack = isPlayingThisPlaylist &&
    							audioService.currentTrackIndex == currentTrackIndex;
                        if (isPlayingCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter
                                .formatMillis(progress));
                    	if (audioCacheService != null) {
                    	   audioCacheService.setProgress(getCurrentItemUrl(), progress);
                    	}
                    }
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
		   	});
			// Pause shows only when the service plays and the playing track is the shown one.
			setPlayPauseVisible(audioService.isPlaying() && isPlayingCurrentTrack);
		}
	}

	/**
	 * Shows exactly one of play or pause, and points the larger buttons area at the matching
	 * listener, so a tap there pauses while playing and plays otherwise.
	 */
	private void setPlayPauseVisible(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseListener
					: playListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total); 
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current); 
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/**
	 * Stops rescheduling itself once the service is neither playing nor paused, or when onStop has
	 * cleared the seek bar. While paused it updates once and does not repost, because reposting
	 * needs isPlaying.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Only updates the bar when the playing track is the shown one, so a different
			// episode's progress never moves this screen's seek bar.
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() ||
					audioService.isPaused())) {
				boolean isPlayingThisPlaylist = playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isPlayingCurrentTrack = isPlayingThisPlaylist &&
					audioService.currentTrackIndex == currentTrackIndex;

				if (isPlayingCurrentTrack) {
					int seekPos = audioService.getCurrentPosition();
					if (seekPos > 0) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter
								.formatMillis(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
		    	if (audioService.isPlaying()) {
		    		seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};


	final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * startService keeps the service running after the activity unbinds. A bind is started only if
	 * none is connected; otherwise the seek bar is refreshed straight away, since the connection
	 * callback that would do it will not come again.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
	    if (!audioServiceConnected) {
	    	audioBindRequested = true;
		    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		   
	    } else {
	    	refreshSeekBar();
	    }

	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The time text is made visible again, because blinking may have stopped it in its invisible
	 * phase.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Phase of the blink: true means the next tick shows the time text, false means it hides it.
	 */
	private boolean blinkState;

	// toggles the current time text on and off while blinking
	private BlinkRunnable blinker = new BlinkRunnable(new Runnable() {
		
		// Each tick flips the time text between visible and invisible; BlinkRunnable decides when
		// ticks happen.
		@Override
		public void run() {
			if (currentTimeText != null) {
		   		if (blinkState) {
		   			currentTimeText.setVisibility(View.VISIBLE);
		   		} else {
		   			currentTimeText.setVisibility(View.INVISIBLE);
		   		}
		   		blinkState = !blinkState;
		   	}
		}
	});

	

	/**
	 * On connect: a null service reference leaves the connected flag false. If this activity has a
	 * playlist, the service's copy is adopted when it is the same list, and ours is handed over
	 * when the service is empty or not busy with another list. Without one, the service's playlist
	 * is taken only when its player type is 2 and it names this activity.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();

			if (audioService == null) {
				return;
			} 
			audioServiceConnected = true;

			refreshSeekBar();
			
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// existing playlist
						playlist = servicePlaylist;
					} else if (servicePlaylist.playerState != AudioService.PlayerState.Preparing &&
							   servicePlaylist.playerState != AudioService.PlayerState.Playing &&
							   servicePlaylist.playerState != AudioService.PlayerState.Paused) {
						// not busy playing something else
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					// the service is not playing anything yet
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();

				// A track paused before the screen opened starts blinking at once, because no
				// STATE_CHANGED broadcast will arrive until the state changes.
				if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex &&
						audioService.getPlayerState() == 
							AudioService.PlayerState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameItem(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
			
			// if there is no playlist for this activity, check if we can
				// retrieve it from the service
			} else {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String activityName = Podcast37185_Episode.this.getClass().getName();
						// Either an exact class name match or a containing name match is accepted.
						if (activityName.equals(servicePlaylist.activityClassName) ||
							activityName.contains(servicePlaylist.activityName)) {
							playlist = servicePlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceConnected = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
    			audioCacheService.selectFile("audio_cache.dat"); //$NON-NLS-1$
            	audioCacheService.requestMerge("Podcast37185_cache.dat");
            	
            	if (playlist != null) {
                	AudioItem item = playlist.getItem(currentTrackIndex);
                	if (item != null) {
                		updateStatusFor(item.uri);
                		boolean waitForSync = false;
                		// the service already reports the position of the track it is playing
                		if (audioService != null) {
	                		Playlist servicePlaylist = audioService.getPlaylist();
	                		waitForSync = (playlist.isSamePlaylist(servicePlaylist) &&
	                		    audioService.currentTrackIndex == currentTrackIndex);
                		}
                		if (!waitForSync) {
                		    restoreSeekPosition(item.uri);
                		}
            		}
                	
                	updateDownloadButtons();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        	cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
    * Broadcast Receiver that will propagate events from Audio Service
    */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles audio service events. STATE_CHANGED updates the controls only when it is for
            // player type 2 and for the item the playlist considers current, which must also be
            // the shown track; otherwise the controls are reset as stale.
            String action = intent.getAction();

            if ("com.zenrivel.songslknew.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("com.zenrivel.songslknew.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.zenrivel.songslknew.extra.PLAYER_TYPE", 0);
                AudioItem item = intent
                        .getParcelableExtra("com.zenrivel.songslknew.extra.CURRENT_ITEM");
                if (playerType != 2 || 
                		playlist == null || item == null || 
                		playlist.getCurrentIndex() != currentTrackIndex 
                		|| !item.isSameItem(playlist.getCurrentItem())) {
                	// stale broadcast
                	resetSeekBar();
                	setPlayPauseVisible(false);
                	stopBlinking();
                	return;
                }

                // The STATE extra must be the exact name of a PlayerState constant, because
                // Enum.valueOf throws on null or on any other string.
                AudioService.PlayerState state = AudioService.PlayerState
                        .valueOf(stateName);
                setPlayPauseVisible(state == AudioService.PlayerState.Playing);
                if (state == AudioService.PlayerState.Playing) {
                	refreshSeekBar();
                	stopBlinking();
                	updateStatusText(resolveStatus(getCurrentItemUrl(), 
        					CacheItem.State.PLAYING));
                } else if (state == AudioService.PlayerState.Paused) {
                	startBlinking();
                	updateStatusText(CacheItem.State.PAUSED);
                } else if (state == AudioService.PlayerState.Stopped) {
                	resetSeekBar();
                	stopBlinking();
                	updateStatusText(resolveStatus(getCurrentItemUrl(), 
        					CacheItem.State.STOPPED));
                } else if (state == AudioService.PlayerState.Preparing) {                        
                	stopBlinking();
                	if (playlist != null) {
                	   AudioItem shownItem = playlist.getItem(currentTrackIndex);
                	   if (shownItem != null) {     
                	       if (shownItem.isRemote()) { 
                	           if (audioCacheService == null || 
                	        	   !audioCacheService.hasFile(shownItem.uri)) {
                	               setStatusText(getString(R.string.buffering));
                	           }
                	       }
                	   }
                	}
                }

                // The go-to-track item is refreshed only when the new state is Playing.
                if (AudioService.PlayerState.valueOf(stateName) ==
            		AudioService.PlayerState.Playing) {
                	updateGoToTrackButton();
                }

            } else if ("com.zenrivel.songslknew.broadcast.POSITION_CHANGED".equals(action)) {
            	// Moves the seek bar and stores the position in the cache, but only for the shown
            	// item's uri.
            	String fileName = intent.getStringExtra("com.zenrivel.songslknew.extra.FILE");
            	if (isCurrentItem(fileName)) {
                    int seekPosition = intent.getIntExtra(
                            "com.zenrivel.songslknew.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                    	seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter
                                .formatMillis(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, seekPosition);
                    }
                }
            } else if ("com.zenrivel.songslknew.broadcast.NOW_PLAYING_TEXT_CHANGED".
            		equals(action)) {
            	// this screen shows no now-playing text
            } else if ("com.zenrivel.songslknew.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing extra gives -1, which is passed to loadTrack; that changes nothing
                // unless the playlist returns an item for it.
                int trackIndex = intent.getIntExtra(
                        "com.zenrivel.songslknew.extra.TRACK_INDEX", -1);
                if (trackIndex != currentTrackIndex) {
                    loadTrack(trackIndex);
                }
            } else if ("com.zenrivel.songslknew.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the service is bound.
                if (audioService != null) {
    				updateStatusText(CacheItem.State.ERROR);
                }
            }
        }
    }
    
    
    /**
     * Broadcast Receiver that receives file download events
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Process file download events
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Tracks download progress for the shown uri. With a known total it shows "x of y"
            // text and a progress bar in kilobytes, hidden once progress reaches max; with an
            // unknown total only bytes read are shown. Cancel and error hide the bar and refresh
            // the file actions.
            String action = intent.getAction();

            if ("com.zenrivel.songslknew.FileDownloader.broadcast.PROGRESS".equals(action)) {
            	String fileName = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
            	if (fileName != null && fileName.length() > 0 &&
            		fileName.equals(getCurrentItemUrl())) {
            	        
                   long bytesRead = intent.getLongExtra(
                         "com.zenrivel.songslknew.extra.PROGRESS_BYTES", 0);
                   long bytesTotal = intent.getLongExtra(
                         "com.zenrivel.songslknew.extra.TOTAL_BYTES", 0);

                   if (bytesTotal > 0) {
                	   setStatusText(
                           TimeFormatter.formatByteProgress(
                           context, bytesRead, bytesTotal,
                           context.getString(R.string.downloading_x_of_y_bytesize)));
                   
                	   // Kilobytes keep large byte counts inside int range for the ProgressBar.
                	   // Example: if toKilobytes gives 512 and 2048, the bar shows a quarter and
                	   // stays visible.
                	   int progress = TimeFormatter.toKilobytes(bytesRead);
                	   int max = TimeFormatter.toKilobytes(bytesTotal);
                   
                	   if (downloadProgress == null) {
                		   downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                	   }
                   
                
                	   if (downloadProgress != null) {
                		   downloadProgress.setMax(max);
                		   downloadProgress.setProgress(progress);
                		   downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                	   }
                   } else {
                      setStatusText(TimeFormatter.formatBytes(
                           context, bytesRead, context.getString(R.string.downloading_x_bytesize)));
                   }
                   updateDownloadButtons();
               }
            } else if ("com.zenrivel.songslknew.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	String fileName = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
            	if (fileName != null && fileName.length() > 0 &&
            		fileName.equals(getCurrentItemUrl())) { 
            		updateStatusText(CacheItem.State.CANCELLED);
    				hideDownloadProgress();
    				updateDownloadButtons();
            	}
            } else if ("com.zenrivel.songslknew.FileDownloader.broadcast.ERROR".equals(action)) {
            	String fileName = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
            	if (fileName != null && fileName.length() > 0 &&
            		fileName.equals(getCurrentItemUrl())) { 
            		String message = intent
                            .getStringExtra("com.zenrivel.songslknew.extra.ERROR_MESSAGE");

                    // A message from the downloader is shown as is; without one the generic error
                    // label is used.
                    if (message != null && message.length() > 0) {
                    	setStatusText(context.getString(
                            R.string.error_message, message));
                    } else {
                    	updateStatusText(CacheItem.State.ERROR);
                    }
    				hideDownloadProgress();
        		    updateDownloadButtons();
            	}
            } 
        }
    }
    
    
    /**
     * Broadcast Receiver that receives audio cache events
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Process audio cache events
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles cache events for the shown uri, and LOADED events for either of the two
            // cache files selected in cacheConnection.
            String action = intent.getAction();

            if ("com.zenrivel.songslknew.AudioCache.broadcast.LOADED".equals(action)) {
        		String filename = intent.getStringExtra("com.zenrivel.songslknew.extra.FILENAME");
        		if (filename != null && (filename.equals("audio_cache.dat") ||
        				filename.equals("Podcast37185_cache.dat"))) {
        			updateDownloadButtons();
        		}
            } else if ("com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        		String fileName = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
        		if (fileName != null && fileName.length() > 0 &&
        			fileName.equals(getCurrentItemUrl())) {
        		    updateDownloadButtons();
        		}	
            } else if ("com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            		"com.zenrivel.songslknew.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        		// Both a finished download and a file already in the cache mark the item
        		// DOWNLOADED. If the service is on this file, its current position is stored too,
        		// so playing from the cached file resumes at the same point.
        		String fileName = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
        		if (fileName != null && fileName.length() > 0 &&
        			fileName.equals(getCurrentItemUrl())) {
    				hideDownloadProgress();
    				updateDownloadButtons();
    				updateStatusText(CacheItem.State.DOWNLOADED);
    				if (audioCacheService != null &&
    					playlist != null) {
						// -1 stands for no audio service, or one on another file. In that case only
						// the state is updated and the stored position is kept.
						int seekPosition = -1;
						if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri)) {
							seekPosition = audioService.getCurrentPosition();
						}
						if (seekPosition != -1) {
	    					audioCacheService.setProgressAndState(fileName,
	    						seekPosition, CacheItem.State.DOWNLOADED);
						} else {
	    					audioCacheService.setState(fileName, 
			    				CacheItem.State.DOWNLOADED);
						}
    				}
        		}
        	} else if ("com.zenrivel.songslknew.AudioCache.broadcast.DELETED".equals(action)) {
        		// The "deleted" text stays on screen for 4.5 seconds, after which the status falls
        		// back to the service's playing or paused state, or to the cache state, and the
        		// file actions are refreshed.
        		String fileName = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
        		if (fileName != null && fileName.length() > 0 &&
            			fileName.equals(getCurrentItemUrl())) {
        			setStatusText(context.getString(R.string.status_deleted));
        			if (handler != null) {
        				handler.postDelayed(new Runnable() {
        					@Override
        					public void run() {
        						if (audioService != null) {
        							if (audioService.isPlaying()) {
        								updateStatusText(
										CacheItem.State.PLAYING);
        							} else if (audioService.isPaused()) {
        								updateStatusText(
			        						CacheItem.State.PAUSED);
        							} else if (audioCacheService != null) {
        								updateStatusText(
			        						audioCacheService.getState(getCurrentItemUrl()));
        							}
        						} else if (audioCacheService != null) {
									updateStatusText(
        								audioCacheService.getState(getCurrentItemUrl()));
        						}
        	       			    updateDownloadButtons();
        					}
                        }, 4500); 
        			}
        		    Toast.makeText(Podcast37185_Episode.this, 
        		    		context.getString(R.string.downloaded_file_deleted),
        		    		Toast.LENGTH_LONG).show(); 
        		}
        	} else if ("com.zenrivel.songslknew.AudioCache.broadcast.CANCELLED".equals(action)) {
        		String fileName = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
        		if (fileName != null && fileName.length() > 0 &&
        			fileName.equals(getCurrentItemUrl())) { 
        			updateStatusText(CacheItem.State.CANCELLED);
				updateDownloadButtons();
        		}
        	} else if ("com.zenrivel.songslknew.AudioCache.broadcast.ERROR".equals(action)) {
        		String fileName = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
        		if (fileName != null && fileName.length() > 0 &&
        				fileName.equals(getCurrentItemUrl())) {
        			String message = intent
                        .getStringExtra("com.zenrivel.songslknew.extra.ERROR_MESSAGE");

        			if (message != null && message.length() > 0) {
        				setStatusText(context.getString(
                            R.string.error_message, message));
        			} else {
        				updateStatusText(CacheItem.State.ERROR);
        			}
        			updateDownloadButtons();
        		}
            } else if ("com.zenrivel.songslknew.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        		// This action carries the uri in the FILE extra rather than FROM_URI.
        		String fileName = intent.getStringExtra(
        				"com.zenrivel.songslknew.extra.FILE");
        		if (fileName != null && fileName.length() > 0 &&
        			fileName.equals(getCurrentItemUrl())) {
        			String statusString = 
        				intent.getStringExtra("com.zenrivel.songslknew.extra.STATUS");
        			if (statusString != null) {
        		        // The STATUS extra must name a CacheItem.State constant exactly, or valueOf
        		        // throws.
        		        CacheItem.State status = 
        		        	CacheItem.State.valueOf(statusString);
        		        updateStatusText(status);
        		        updateDownloadButtons();	
        			}
        		}
            }
        }
    }

}
