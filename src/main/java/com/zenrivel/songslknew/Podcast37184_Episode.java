/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, seek, rewind,
 * stop, download, cancel, delete and share it through buttons, a long-press context menu and the
 * options menu. onStart binds an audio playback service and an audio cache service and registers
 * three local broadcast receivers; onStop saves the cache, unbinds both services and unregisters
 * the receivers. The fields playlist, trackIndex, audioService and cacheService are shared by
 * nearly every method, and most paths check the services for null because the bindings connect
 * asynchronously and are dropped in onStop. loadTrack fills the views for one track. The service
 * connections, syncWithService, updateSeekBar and the receivers then keep the buttons, seek bar,
 * status text and menu items in step with playback and cache state.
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

public class Podcast37184_Episode extends AndromoActivity {
	/**
	 * Static switch read by onPrepareOptionsMenu and onCreateContextMenu; when false, the
	 * download, cancel and delete options stay hidden and the download context items are never
	 * added.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * One checker shared by every instance; isParentReachable asks it about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means the podcast theme id has not been looked up yet; onCreate resolves it once by theme
	 * name.
	 */
	int podcastId = -1;
	/**
	 * The two *BindRequested flags stop onStart from binding a second time while a bind is
	 * pending; the *Bound flags become true only in onServiceConnected, and onStop resets both
	 * pairs after unbinding.
	 */
	private boolean cacheBindRequested;
	private LocalBroadcastManager broadcastManager;
	private int toolbarSwatch;
	/**
	 * Default tint for icons and texts; applyTintColor replaces it with the toolbar theme's text
	 * color or with a color passed in from onToolbarSwatchReady.
	 */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Playlist whose item at trackIndex is displayed. It comes from
	 * Podcast37184_PlaylistManager.getLastPlaylist or, in audioConnection, is replaced by the
	 * service's own playlist instance.
	 */
	private Playlist playlist;
	private boolean cacheServiceBound;
	private boolean audioBindRequested;
	private boolean audioServiceBound;
	/**
	 * Index of the displayed item, -1 when none is loaded. Only loadTrack assigns it, and only
	 * after the playlist yields an item for the index; onSaveInstanceState stores it under
	 * "Track".
	 */
	private int trackIndex = -1;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Left false, so onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean showShareAction = false;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * References captured in onCreateOptionsMenu; they stay null until the options menu exists, so
	 * every update method checks them before use.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Starts as STREAM and is overwritten in onStart with the user's default play mode;
	 * playListener and context item 15 pass it to playEpisode.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Main-thread handler used to restore the status text 4.5 seconds after a deleted-file
	 * message.
	 */
	private final Handler handler = new Handler();
	/**
	 * View references filled lazily by findViewById in their helpers; onStop clears seekBar and
	 * statusText so they are looked up again after a restart.
	 */
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Visibility that the blinker's next run applies to the current-time text; each run flips it,
	 * so successive runs alternate visible and invisible.
	 */
	private boolean blinkVisible;
	/**
	 * The wrapped runnable only toggles the current-time text; BlinkRunnable does the scheduling,
	 * started for the Paused state and stopped for Playing, Stopped and Preparing.
	 */
	private BlinkRunnable blinker = new BlinkRunnable(new Runnable() {
        @Override
        public void run() {
		    if (currentTimeText != null) {
			    if (blinkVisible) {
				    currentTimeText.setVisibility(View.VISIBLE);
			    } else {
				    currentTimeText.setVisibility(View.INVISIBLE);
			    }

			    blinkVisible = !blinkVisible;
		    }
        }
    });

	/**
	 * Refreshes the seek bar and current time once a second from the service position. It reposts
	 * itself only while the service is playing, so a pause or stop ends the loop; when the service
	 * is on another track it leaves the bar alone but still reposts.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
		    if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
			    // The service may be playing a different playlist or a different index of this
			    // one; only a match on both lets its position move this screen's seek bar.
			    boolean serviceOnCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
					    audioService.currentTrackIndex == trackIndex;

			    if (serviceOnCurrentTrack) {
				    int pos = audioService.getCurrentPosition();

				    // A position of 0 or less, such as before playback has advanced, is shown as 0
				    // and "0:00".
				    if (pos > 0) {
					    seekBar.setProgress(pos);

					    setCurrentTimeText(TimeFormatter.formatMillis(pos));
				    } else {
					    seekBar.setProgress(0);

					    setCurrentTimeText("0:00");
				    }
			    }

			    // Re-scheduling through the seek bar's own message queue with a 1000 ms delay
			    // gives the once-a-second cadence.
			    if ((audioService.isPlaying())) {
				    seekBar.postDelayed(progressUpdater, 1000);
			    }
		    }
        }
    };

	@Override
	protected boolean isParentReachable(){
		// Delegates to the shared checker with the "material" parent key.
		return parentChecker.isReachable(this, "material");
	
	}

	@Override
	public String[] getParentClassNamesArray(){
		// Class names of the possible parent activities, taken from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()	{
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics()	{
		return getString(R.string.Podcast37184_activity_title);
	}

	@Override
	protected void setContentView() {
		// The layout holds the ViewStub that onCreate inflates into the playback controls.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate must run first; it calls the setContentView override, so the views
		// looked up below exist.
		super.onCreate(savedInstanceState);

		// Local broadcasts from the audio, cache and download services are received through this
		// manager in onStart and released in onStop.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast37184_activity_title);

		// Inflate the business logic UI controls from an associated ViewStub resource.

		ViewStub musicControls = findViewById(R.id.music_controls);
		// The stub is replaced by the episode_controls layout; play, pause, buttons, seekbar and
		// the time texts are found only after this inflation.
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.episode_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			musicControls.setInflatedId(View.NO_ID);

			View inflated = musicControls.inflate();

			// If inflation yields no view, the stub is hidden so it takes no space.
			if (inflated == null)
				musicControls.setVisibility(View.GONE);
		}

		// Each button also gets a context menu, so a long press opens the menu built by
		// onCreateContextMenu while a tap plays or pauses.
		if (playButton == null) playButton = findViewById(R.id.play);

		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) pauseButton = findViewById(R.id.pause);

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Resolved once; loadTrack later reads the theme name for this id.
		if (podcastId == -1)
			podcastId = ResourceHelper.getThemeId(this, "com.zenrivel.songslknew.Podcast37184");

		// The saved index is restored here, but loadTrack runs only if a playlist is already set;
		// otherwise onStart fetches the playlist and loads this restored index because it prefers
		// this.trackIndex over the intent extra.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		// With a playlist but no track yet, the index comes from the TRACK_INDEX extra, -1 if
		// absent, and loadTrack ignores an index without an item.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();

			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast37184_PlaylistManager.getLastPlaylist();

				loadTrack(trackIndex);
			}
		}

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyTintColor to take the color from the toolbar theme.
		applyTintColor(-1);
	}

	private void applyTintColor(int appliedColor) {
		// -1 is the sentinel for "use the toolbar theme's text color"; as an int it equals
		// 0xFFFFFFFF, so passing opaque white also takes the theme path.
		if (appliedColor == -1) {
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

			// A theme id of 0 means the attribute did not resolve, and the previous tintColor is
			// kept.
			if (theme != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, theme));
			}
		} else {
			tintColor = appliedColor;
		}

		ImageView play = findViewById(R.id.play);

		if (play != null) {
			// SRC_IN keeps each icon's shape and replaces its color with the tint.
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = findViewById(R.id.pause);

		if (pause != null) {
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTime = findViewById(R.id.time_current);

		if (currentTime != null) {
			currentTime.setTextColor(tintColor);
		}

		TextView statusText = findViewById(R.id.status_text);

		if (statusText != null) {
			statusText.setTextColor(tintColor);
		}

		TextView totalTimeText = findViewById(R.id.time_total);

		if (totalTimeText != null) {
			totalTimeText.setTextColor(tintColor);
		}

		TextView trackText = findViewById(R.id.track_text);

		if (trackText != null) {
			trackText.setTextColor(tintColor);
		}

		TextView dateText = findViewById(R.id.date_text);

		if (dateText != null) {
			dateText.setTextColor(tintColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
		// -1 means no swatch was found; backgrounds are then left alone, but the text tint below
		// is still applied.
		if (swatchColor != -1) {
			toolbarSwatch = swatchColor;

			// Only colors LinearLayout instances here

			LinearLayout controls = findViewById(R.id.music_controls);

			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatch);
			}

			LinearLayout header = findViewById(R.id.episode_header);

			if (header != null) {
				header.setBackgroundColor(toolbarSwatch);
			}
		}

		// bodyTextColor of -1 again falls back to the toolbar theme's text color.
		applyTintColor(bodyTextColor);
	}

	@Override
	public void onStart() {
		// Order on each start: pick the playlist and track, read the play mode, bind both
		// services, register receivers, then sync the seek bar.
		super.onStart();

		if (playlist == null) {
			playlist = Podcast37184_PlaylistManager.getLastPlaylist();
		}

		if (playlist != null) {
			// A local variable shadows the field; an index already held in this.trackIndex,
			// restored or from an earlier start, wins over the intent extra.
			int trackIndex = -1;

			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
			} else {
				Intent intent = getIntent();

				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				}
			}

			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		// Re-read on every start so a change made on the preferences screen takes effect on
		// return.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, not started; BIND_AUTO_CREATE creates it if
		// needed. PLAYER_TYPE 2 is the player type this screen also sets in playEpisode and checks
		// in its receivers.
		if (!audioServiceBound && !audioBindRequested) {
			audioBindRequested = true;

			Intent startIntent = new Intent("com.zenrivel.songslknew.audio.action.START", null,
					getApplicationContext(), AudioService.class);

			startIntent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", 2);

			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound so it keeps running after onStop unbinds;
		// BIND_IMPORTANT raises its priority while bound.
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;

			Intent startIntent = new Intent("com.zenrivel.songslknew.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);

			startService(startIntent);

			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && cacheService != null) {
			cacheService.selectFile("audio_cache.dat");
			cacheService.requestMerge("Podcast37184_cache.dat");
		}

		// Each receiver is created and registered only if onStop has cleared it, so a restart
		// never registers a receiver twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zenrivel.songslknew.broadcast.STATE_CHANGED");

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
			IntentFilter filter = new IntentFilter("com.zenrivel.songslknew.FileDownloader.broadcast.DOWNLOADED");

			filter.addAction("com.zenrivel.songslknew.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.zenrivel.songslknew.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.zenrivel.songslknew.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();

			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADED");

			filter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.DELETED");
			filter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.ERROR");
			filter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.LOADED");
			filter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADING");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();

			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		// On a fresh start the service is usually not connected yet, so this only finds the seek
		// bar and sets its listener if possible; audioConnection calls updateSeekBar again once
		// the service arrives.
		updateSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// The new intent replaces the stored one so later getIntent calls in onStart read its
			// TRACK_INDEX.
			setIntent(intent);

			// The latest playlist is taken only if one exists, so a null result keeps the playlist
			// already shown.
			Playlist newPlaylist = Podcast37184_PlaylistManager.getLastPlaylist();

			if (newPlaylist != null)
				playlist = newPlaylist;

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			if (trackIndex != -1) {
				loadTrack(trackIndex);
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

		// Must run before cacheService is cleared below, since it is handed the bound instance.
		AudioCacheService.requestSaveIfChanged(this, cacheService);

		// Bound flags and request flags are reset together so the next onStart binds again.
		if (audioServiceBound) {
			unbindService(audioConnection);

			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);

			cacheServiceBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);

			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);

			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);

			audioCacheReceiver = null;
		}

		// Cleared so the lazy lookups in getSeekBar, updateSeekBar and setCacheStatusText find the
		// views again after a restart.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	
	}

	@Override
	public void onBackPressed() {
		// finish is called before the base handler, so the activity closes even if the base would
		// do otherwise.
		finish();

		super.onBackPressed();

	}

	@Override
	public void onDelayedAdLoad()	{
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves -1 when no track has been loaded; onCreate reads this key back.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These references let later code change visibility without rebuilding the menu;
		// onPrepareOptionsMenu sets their real state.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With showShareAction false this branch is skipped and the share item is removed.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				//noinspection ConstantConditions
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The base helper receives the inflater and menu together with true; its result is what
		// this method returns.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentPlaylistTrack = playlist.getCurrentIndex();

				// Go-to is offered only when the service plays this same playlist and its current
				// index is set and differs from the shown one; for example current 3 and
				// trackIndex 1 shows it, while current 1 hides it.
				gotoTrackItem.setVisible(samePlaylist &&
						currentPlaylistTrack != -1 && currentPlaylistTrack != trackIndex);
			}
			else {
				gotoTrackItem.setVisible(false);
			}
		}

		//noinspection ConstantConditions
		if (downloadsEnabled && cacheService != null && playlist != null) {
			// canDownloadThisTrack requires a remote item not yet cached. Download is shown when
			// the cache state is not QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; cancel when it is
			// QUEUED or DOWNLOADING; delete only when the track is not downloadable and the file
			// is cached.
			String filename = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownloadThisTrack = item != null && item.isRemote() && !cacheService.hasFile(filename);

			if (downloadItem != null) {
				downloadItem.setVisible(canDownloadThisTrack && isDownloadable(filename));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownloadThisTrack && isQueuedOrDownloading(filename));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(!canDownloadThisTrack && cacheService.hasFile(getCurrentUri()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Jumps the screen to the playlist's current index, which may be the track the service
			// is on, or explains with a toast why it cannot.
			case R.id.goto_current_track:
				if (playlist != null) {
					int index = playlist.getCurrentIndex();

					if (index != -1) {
						loadTrack(index);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				break;

			// Acts only when the service holds this playlist. The saved position is cleared for
			// the playlist's current item, while the seek bar is reset only when the service is on
			// the displayed track.
			case R.id.rewind:
				if (isServiceOnThisPlaylist()) {
					audioService.seekTo(0);

					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();

						if (currentItem != null) {
							cacheService.setProgress(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);

						setCurrentTimeText("0:00");
					}
				}

				break;

			// Stop is sent as a STOP action intent to the service rather than through the binder.
			case R.id.stop:
				if (isServiceOnThisPlaylist()) {
					Intent stopIntent = new Intent("com.zenrivel.songslknew.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);

					startService(stopIntent);
				}

				break;

			// When the cache service is bound the download is requested directly; otherwise a
			// DOWNLOAD intent with the URI and AUTOPLAY false starts the service to do it.
			case R.id.download:
				if (cacheService != null) {
					cacheService.download(getCurrentUri(), false);
				} else {
					Intent intent = new Intent("com.zenrivel.songslknew.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);

					intent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY", false);

					startService(intent);
				}
				break;

			// Cancelling needs a bound cache service; with none, the item does nothing.
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				break;

			// Same pattern as download: direct call when bound, otherwise a DELETE intent carrying
			// the URI.
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCached(getCurrentUri());
				} else {
					Intent intent = new Intent("com.zenrivel.songslknew.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);

					intent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", getCurrentUri());

					startService(intent);
				}
				break;

			// The share text is the title plus the non-empty artist, album and parsed date in
			// parentheses, then the URI. For example title "Ep 5", artist "A", no album and a
			// parsable date give "Ep 5 (A, <short date>) <uri>".
			case R.id.share:
				String shareText = "";
				String playlistTitle = getTitle().toString();

				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);

					if (track != null) {
						String trackTitle = track.title;
						String artist = track.artist;
						String album = track.album;
						String trackDate = track.date;
						boolean showBy = artist != null && artist.length() > 0;
						boolean showSource = album != null && album.length() > 0;
						boolean showDate = trackDate != null && trackDate.length() > 0;

						// A date string that cannot be parsed still opens the parentheses, so a
						// track with only such a date yields "Title () <uri>".
						if (showBy || showSource || showDate) {
							shareText = trackTitle + " (";

							if (showBy) {
								shareText += artist;

								if (showSource)
									shareText += ", " + album;

								if (showDate) {
									Date date = DateParser.parse(trackDate);

									if (date != null) {
										shareText += ", " + DateUtils.formatDateTime(Podcast37184_Episode.this,
												date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (showSource) {
								shareText += album;

								if (showDate) {
									Date date = DateParser.parse(trackDate);

									if (date != null) {
										shareText += ", " + DateUtils.formatDateTime(Podcast37184_Episode.this,
												date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (showDate) {
								Date date = DateParser.parse(trackDate);

								if (date != null) {
									shareText += DateUtils.formatDateTime(Podcast37184_Episode.this,
											date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							shareText += ")";
						} else {
							shareText = trackTitle;
						}

						shareText += " " + track.uri;
					}
				} else {
					// Without a playlist only the activity title is shared; with a playlist but no
					// item at trackIndex the text stays empty.
					shareText = playlistTitle;
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);

				shareIntent.setType("text/plain");
				// The assembled text is wrapped in the listening_to string resource before being
				// sent as plain text.
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.listening_to, shareText));

				startActivity(shareIntent);

				break;

			case R.id.preferences:
				// Opens the preferences screen; its play-mode choice is read back in the next
				// onStart.
				Intent intent = new Intent(this, PodcastPreferences.class);

				startActivity(intent);

				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Adds the item only if its id is not already in the menu, so an id the base class or another
	 * branch added appears once.
	 */
	private static void addContextItem(ContextMenu menu, int id, int titleId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, titleId);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownloadThisTrack = item != null && item.isRemote() && !cacheService.hasFile(getCurrentUri());

			// A remote, uncached track offers download choices, streaming and the pause and stop
			// controls; a cached or local track offers play, pause and stop instead.
			if (canDownloadThisTrack) {
				if (downloadsEnabled && isDownloadable(getCurrentUri())) {
					addContextItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addContextItem(menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentUri())) {
					addContextItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				String filename = getCurrentUri();
				// Streaming is offered only while the cache reports none of STREAMING,
				// DOWNLOADING, DOWNLOADED, PLAYING or PAUSED for this URI.
				CacheItem.State streamState = cacheService != null ? cacheService.getState(filename) : null;
				boolean canStreamThisTrack = cacheService != null &&
						streamState != CacheItem.State.STREAMING &&
						streamState != CacheItem.State.DOWNLOADING &&
						streamState != CacheItem.State.DOWNLOADED &&
						streamState != CacheItem.State.PLAYING &&
						streamState != CacheItem.State.PAUSED;

				if (canStreamThisTrack) {
					addContextItem(menu, 14, R.string.audio_context_menu_stream);
				}

				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addContextItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addContextItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else if (audioService != null) {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addContextItem(menu, 15, R.string.audio_context_menu_play);
				}

				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addContextItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addContextItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
				addContextItem(menu, 15, R.string.audio_context_menu_play);
			}

			// Rewind appears only once the seek bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addContextItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Delete appears whenever the cache holds the file, independent of the branch taken
			// above.
			if (cacheService.hasFile(getCurrentUri())) {
				addContextItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Download-and-play: the pending intent plays this track once the cache reports the
			// download complete.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						// A fresh request code from RequestCodes.next keeps this pending intent
						// distinct from earlier ones.
						int requestCode = RequestCodes.next();
						PendingIntent playFollowup = Podcast37184.createPlayPendingIntent(this, playlist,
								trackIndex, audioItem.title, requestCode);

						if (cacheService != null) {
							cacheService.download(getCurrentUri(), false, true, playFollowup);
						} else {
							Intent intent = new Intent("com.zenrivel.songslknew.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", getCurrentUri());
							intent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY", true);

							intent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY_INTENT", playFollowup);

							startService(intent);
						}

						getActivityTitleForAnalytics();
					}
				}
				break;

			// Download only; the same direct-call-or-intent pattern as the options menu, with
			// AUTOPLAY false.
			case 12:
				if (cacheService != null) {
					cacheService.download(getCurrentUri(), false);
				} else {
					Intent intent = new Intent("com.zenrivel.songslknew.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);

					intent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY", false);

					startService(intent);
				}
				break;

			case 13:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				break;

			case 14:
				// Forces streaming regardless of the preferred play mode.
				playEpisode(PlayMode.STREAM);

				getActivityTitleForAnalytics();

				break;

			case 15:
				// Uses the play mode read from preferences, as a tap on the play button does.
				playEpisode(playMode);

				getActivityTitleForAnalytics();

				break;

			case 16:
				// Pause is sent only when the service is on the displayed track.
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}

				break;

			case 17:
				if (isServiceOnThisPlaylist()) {
					Intent stopIntent = new Intent("com.zenrivel.songslknew.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);

					startService(stopIntent);
				}

				break;

			case 18:
				// Rewind behaves exactly as the options-menu rewind.
				if (isServiceOnThisPlaylist()) {
					audioService.seekTo(0);

					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();

						if (currentItem != null) {
							cacheService.setProgress(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);

						setCurrentTimeText("0:00");
					}
				}

				break;

			case 19:
				// Delete behaves exactly as the options-menu delete.
				if (cacheService != null) {
					cacheService.deleteCached(getCurrentUri());
				} else {
					Intent intent = new Intent("com.zenrivel.songslknew.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);

					intent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", getCurrentUri());

					startService(intent);
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Looks the seek bar up only when the cached reference is null, so callers may use the seekBar
	 * field right after a non-null result.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);

		return seekBar;
	}

	private boolean isServiceOnThisPlaylist() {
		// True when the service holds the same playlist, whatever track it is on or whether it is
		// playing.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isCurrentTrack() {
		if (playlist != null) {
			// Compares with the playlist's own current index and does not consult the service.
			return playlist.getCurrentIndex() == trackIndex;
		}

		return false;
	}

	private boolean isPlayingCurrentTrack() {
		// True when the service's track index is the displayed one; it does not check that
		// playback is active, so callers pair it with isPlaying or isPaused.
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
			return audioService.currentTrackIndex == trackIndex;
		}

		return false;
	}

	/**
	 * False while the cache service is unbound. Any state other than QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING, for example PAUSED or STREAMING, counts as downloadable.
	 */
	private boolean isDownloadable(String filename) {
		if (cacheService != null) {
			CacheItem.State cacheState = cacheService.getState(filename);

			return cacheState != CacheItem.State.QUEUED &&
					cacheState != CacheItem.State.DOWNLOADING &&
					cacheState != CacheItem.State.DOWNLOADED &&
					cacheState != CacheItem.State.PLAYING;
		}

		return false;
	}

	private boolean isDownloadingFile(String filename) {
		if (cacheService == null)
			return false;

		// Only DOWNLOADING counts here; a QUEUED file returns false.
		CacheItem.State state = cacheService.getState(filename);

		return state == CacheItem.State.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String filename) {
		if (cacheService == null)
			return false;

		// Both waiting and active downloads count, which is what cancel needs in the menus.
		CacheItem.State state = cacheService.getState(filename);

		return state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING;
	}

	private void pausePlayback() {
		// Pausing is ignored when the service is on another track or playlist.
		boolean serviceOnCurrentTrack = audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

		if (serviceOnCurrentTrack) {
			// The cache entry is marked PAUSED first, then the PAUSE action is sent as a service
			// intent.
			if (cacheService != null) {
				cacheService.setState(getCurrentUri(), CacheItem.State.PAUSED);
			}

			Intent startIntent = new Intent("com.zenrivel.songslknew.audio.action.PAUSE",
					null, getApplicationContext(), AudioService.class);

			startService(startIntent);
		}
	}

	private int getSeekPosition() {
		int currentPosition = 0;

		// Returns the seek bar position in milliseconds, or 0 when no seek bar is found;
		// playEpisode uses it as the resume point.
		if (getSeekBar() != null)
			currentPosition = seekBar.getProgress();

		return currentPosition;
	}

	private void playEpisode(PlayMode playMode) {
		// Nothing happens without a playlist or with an index the playlist rejects.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The service may not be bound yet; then the PLAY intent below still starts it and
			// startPlayback binds afterwards.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem audioItem = playlist.getItem(trackIndex);

			if (audioItem != null) {
				// Asset and local-file items play directly. Remote non-live items follow the cache
				// rules below; a live stream or an item that is neither local nor remote reaches
				// no branch and nothing is started.
				boolean isInAppFilesFolder = audioItem.isAsset() || audioItem.isLocalFile();

				if (isInAppFilesFolder) {
					Intent startIntent = new Intent("com.zenrivel.songslknew.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);

					startIntent.putExtra("com.zenrivel.songslknew.extra.TRACK_INDEX", trackIndex);
					startIntent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", 2);

					// Playback resumes at the seek bar position, which is also stored in the cache
					// so later loads restore it.
					int currentPosition = getSeekPosition();

					startIntent.putExtra("com.zenrivel.songslknew.extra.SEEK_TO", currentPosition);

					if (cacheService != null)
						cacheService.setProgress(audioItem.uri, currentPosition);

					setCacheStatusText(CacheItem.State.PLAYING);

					startPlayback(startIntent);
				} else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
					if (cacheService != null) {
						// A cached file is played from the cache; the status reads STREAMING only
						// if the service is already streaming this same URI.
						if (cacheService.hasFile(audioItem.uri)) {
							Intent startIntent = new Intent("com.zenrivel.songslknew.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);

							startIntent.putExtra("com.zenrivel.songslknew.extra.TRACK_INDEX", trackIndex);
							startIntent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", 2);

							int currentPosition = getSeekPosition();

							startIntent.putExtra("com.zenrivel.songslknew.extra.SEEK_TO", currentPosition);

							cacheService.setProgress(audioItem.uri, currentPosition);

							boolean isCurrentlyStreaming = audioService != null &&
									isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();

							if (isCurrentlyStreaming) {
								setCacheStatusText(CacheItem.State.STREAMING);
							} else {
								setCacheStatusText(CacheItem.State.PLAYING);
							}

							startPlayback(startIntent);
						} else if (playMode == PlayMode.STREAM) {
							Intent startIntent = new Intent("com.zenrivel.songslknew.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);

							startIntent.putExtra("com.zenrivel.songslknew.extra.TRACK_INDEX", trackIndex);
							startIntent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", 2);

							int currentPosition = getSeekPosition();

							startIntent.putExtra("com.zenrivel.songslknew.extra.SEEK_TO", currentPosition);

							cacheService.setProgress(audioItem.uri, currentPosition);

							boolean isCurrentlyPlaying = audioService != null &&
									isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile();

							if (isCurrentlyPlaying) {
								setCacheStatusText(CacheItem.State.PLAYING);
							} else {
								setCacheStatusText(CacheItem.State.STREAMING);
							}

							startPlayback(startIntent);
						} else {
							if (isDownloadable(audioItem.uri)) {
								String uri = audioItem.uri;

								if (uri != null && uri.length() > 0) {
									if (StorageState.isExternalStorageAvailable()) {
										cacheService.setProgress(audioItem.uri, getSeekPosition());

										// Autoplay once downloaded: the cache sends this play request when the file is in.
										if (!cacheService.download(uri, false, true, Podcast37184.createPlayPendingIntent(this,
												playlist, trackIndex, audioItem.title, RequestCodes.next()))) {
											Toast.makeText(this, R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private String getCurrentUri() {
		// Returns "" when there is no playlist or no item at trackIndex; isCurrentFile and the
		// receivers reject empty names, so "" never matches a broadcast.
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				return item.uri;
			}
		}

		return "";
	}

	private boolean isCurrentFile(String filename) {
		// Null or empty names never match, so an unset current URI cannot be mistaken for a match.
		if (filename != null && filename.length() > 0) {
			return filename.equals(getCurrentUri());
		}

		return false;
	}

	private void setCacheStatusText(CacheItem.State cacheState) {
		//noinspection ConstantConditions
		if (statusText == null)
			statusText = findViewById(R.id.status_text);

		if (statusText != null) {
			// STOPPED and READY clear the status line; every other state shows its label.
			if (cacheState == CacheItem.State.STOPPED ||
					cacheState == CacheItem.State.READY) {
				statusText.setText("");
			} else {
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}

	private CacheItem.State getCacheState(String filename) {
		if (cacheService != null) {
			return cacheService.getState(filename);
		}

		// NONE while the cache service is unbound, so loadTrack then always hides the download
		// progress.
		return CacheItem.State.NONE;
	}

	private void setStatusText(String status) {
		//noinspection ConstantConditions
		if (statusText == null)
			statusText = findViewById(R.id.status_text);

		if (statusText != null) {
			statusText.setText(status);
		}
	}

	private void hideDownloadProgress() {
		//noinspection ConstantConditions
		if (downloadProgress == null)
			downloadProgress = findViewById(R.id.download_progress);

		if (downloadProgress != null) {
			// GONE removes the bar from layout, not just its drawing.
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void loadTrack(int trackIndex) {
		if (playlist != null) {
			// An index without an item, such as -1, leaves trackIndex and every view unchanged.
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				this.trackIndex = trackIndex;

				String title = item.title;
				String description = item.description;

				// Display the relative date
				String date = item.date != null && item.date.length() > 0 ? item.date : "";

				if (date.length() > 0) {
					// An unparsable date is shown as the raw string.
					Date parsedPubDate = DateParser.parse(date);
					Date now = new Date();

					if (parsedPubDate != null) {
						// Relative to now with minute resolution and abbreviated month and units,
						// so a recent episode reads like "5 min. ago".
						date = DateUtils.getRelativeTimeSpanString(parsedPubDate.getTime(),
								now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
				}

				String artist = "";

				TextView title_text = findViewById(R.id.title_text);

				if (title_text != null)
					title_text.setText(title);

				TextView trackText = findViewById(R.id.track_text);

				if (this.trackIndex != -1 && playlist != null) {
					// Shown one-based: index 0 in a 12-item playlist gives the x_of_y string with
					// 1 and 12.
					String trackPosition = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

					if (trackText != null) {
						trackText.setText(trackPosition);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null)
						trackText.setVisibility(View.GONE);
				}

				TextView dateText = findViewById(R.id.date_text);

				if (date != null && date.length() > 0) {
					if (dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (dateText != null)
						dateText.setVisibility(View.GONE);
				}

				TextView descriptionText = findViewById(R.id.description_text);

				if (descriptionText != null) {
					if (description != null) {
						descriptionText.setText(description);
					} else {
						descriptionText.setText(getString(R.string.no_description));
					}
				}

				TextView artist_heading = findViewById(R.id.artist_heading);
				View artist_line = findViewById(R.id.artist_line);
				TextView artist_text = findViewById(R.id.artist_text);

				if (artist.length() > 0) {
					if (artist_heading != null)
						artist_heading.setVisibility(View.VISIBLE);

					if (artist_line != null)
						artist_line.setVisibility(View.VISIBLE);

					if (artist_text != null) {
						artist_text.setText(artist);
						artist_text.setVisibility(View.VISIBLE);
					}
				} else {
					if (artist_heading != null)
						artist_heading.setVisibility(View.GONE);

					if (artist_line != null)
						artist_line.setVisibility(View.GONE);

					if (artist_text != null)
						artist_text.setVisibility(View.GONE);
				}

				// Status and saved position come from the cache and show nothing if it is not
				// bound yet; cacheConnection repeats both steps once it connects.
				refreshCacheStatus(item.uri);

				if (getCacheState(item.uri) != CacheItem.State.DOWNLOADING)
					hideDownloadProgress();

				restoreSavedProgress(item.uri);

				// The item duration is in seconds while the seek bar works in milliseconds, so
				// 1800 seconds gives a max of 1,800,000.
				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(item.duration));

					if (getSeekBar() != null)
						seekBar.setMax(item.duration * 1000);
				}

				// Menus and buttons are refreshed after the views so their checks see the new
				// trackIndex.
				updateGotoMenuItem();
				updateDownloadMenuItems();

				syncWithService();

				getActivityTitleForAnalytics();

				new StringBuilder("Podcast (")
						.append(ResourceHelper.getThemeName(this, podcastId))
						.append(")");
			}
		}
	}

	private void updateGotoMenuItem() {
		if (gotoTrackItem != null) {
			// Visibility changes and the menu invalidation happen only when the value differs,
			// which avoids rebuilding the menu on every track load.
			boolean isVisible = gotoTrackItem.isVisible();
			boolean isNotCurrentTrack = audioService != null &&
					trackIndex != -1 &&
					isServiceOnThisPlaylist() &&
					!isCurrentTrack();

			if (isVisible != isNotCurrentTrack) {
				gotoTrackItem.setVisible(isNotCurrentTrack);

				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateDownloadMenuItems() {
		// Set when any item changes, so the options menu is invalidated at most once per call.
		boolean menuItemUpdated = false;

		if (cacheService != null && playlist != null) {
			String filename = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownloadThisTrack = item != null && item.isRemote() && !cacheService.hasFile(filename);

			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				// The same rules as in onPrepareOptionsMenu, except cancel uses isDownloadingFile
				// and so hides for a merely queued file.
				boolean isDownloadable = canDownloadThisTrack && isDownloadable(filename);

				if (isVisible != isDownloadable) {
					downloadItem.setVisible(isDownloadable);

					menuItemUpdated = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean isCancellable = canDownloadThisTrack && isDownloadingFile(filename);

				if (isVisible != isCancellable) {
					cancelDownloadItem.setVisible(isCancellable);

					menuItemUpdated = true;
				}
			}

			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean isDeletable = !canDownloadThisTrack && cacheService.hasFile(getCurrentUri());

				if (isVisible != isDeletable) {
					deleteItem.setVisible(isDeletable);

					menuItemUpdated = true;
				}
			}
		} else {
			// Without a cache service or playlist all three items are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);

				menuItemUpdated = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);

				menuItemUpdated = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);

				menuItemUpdated = true;
			}
		}

		if (menuItemUpdated) {
			supportInvalidateOptionsMenu();
		}
	}

	private CacheItem.State getCacheStateOr(String filename, CacheItem.State def) {
		// Falls back to def when the cache is unbound or reports NONE; for example unbound with
		// def PLAYING gives PLAYING, while a DOWNLOADED entry gives DOWNLOADED.
		CacheItem.State result = def;

		if (cacheService != null) {
			result = cacheService.getState(filename);
		}

		if (result == CacheItem.State.NONE) {
			return def;
		}

		return result;
	}

	private void syncWithService() {
		if (audioService != null) {
			// Buttons follow the service's playing flag, then the player state chooses how the
			// seek bar, blinking and status line look.
			updateButtons(audioService.isPlaying());

			AudioService.PlayerState state = audioService.getPlayerState();

			if (state == AudioService.PlayerState.Playing) {
				updateSeekBar();
				stopBlinking();

				String filename = getCurrentUri();

				setCacheStatusText(getCacheStateOr(filename, CacheItem.State.PLAYING));
			} else if (state == AudioService.PlayerState.Paused) {
				startBlinking();

				setCacheStatusText(CacheItem.State.PAUSED);
			} else if (state == AudioService.PlayerState.Stopped) {
				resetSeekBar();
				stopBlinking();

				String filename = getCurrentUri();

				setCacheStatusText(getCacheStateOr(filename, CacheItem.State.STOPPED));
			} else if (state == AudioService.PlayerState.Preparing) {
				stopBlinking();

				// While preparing, "buffering" is shown only for a remote item whose file is not
				// yet in the cache.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null && audioItem.isRemote()) {
						if (!(cacheService != null && cacheService.hasFile(audioItem.uri))) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	private void refreshCacheStatus(String filename) {
		if (cacheService != null) {
			// Does nothing while the cache service is unbound.
			setCacheStatusText(cacheService.getState(filename));
		}
	}

	private void restoreSavedProgress(String filename) {
		if (cacheService != null) {
			int position = cacheService.getProgress(filename);

			// Only positive saved positions are applied, so a 0 or missing entry leaves the bar
			// where it is.
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);

					setCurrentTimeText(TimeFormatter.formatMillis(position));
				}
			}
		}
	}

	private void resetSeekBar() {
		//noinspection ConstantConditions
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);

		// Clears both the bar and the current time, even when the bar cannot be found.
		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	private void updateSeekBar() {
		// Looked up on every call instead of lazily, so a bar inflated after the last lookup is
		// picked up.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean serviceOnCurrentTrack = playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.currentTrackIndex == trackIndex;

			// With the service prepared on this track, duration and position come from the
			// service; otherwise the bar shows the position saved in the cache.
			if (audioService.isPrepared() && serviceOnCurrentTrack) {
				// Service durations are in milliseconds, matching the seconds-times-1000 max set
				// in loadTrack.
				seekBar.setMax(audioService.getDuration());

				int pos = audioService.getCurrentPosition();

				if (pos > 0) {
					seekBar.setProgress(pos);

					setCurrentTimeText(TimeFormatter.formatMillis(pos));
				} else {
					seekBar.setProgress(0);

					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();

				if (duration > 0) {
					setTotalTimeText(TimeFormatter.formatMillis(duration));
				} else {
					setTotalTimeText("0:00");
				}

				// Starts the once-a-second progressUpdater only while playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem audioItem = null;

				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}

				if (cacheService != null && audioItem != null) {
					int position = cacheService.getProgress(audioItem.uri);

					if (position > 0) {
						seekBar.setProgress(position);

						setCurrentTimeText(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);

						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// A new listener replaces the old one on each call. Only user drags act: the service
			// seeks only when it is on this track, and the position is saved in the cache either
			// way so a later play resumes there.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean serviceOnCurrentTrack = playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex;

						if (serviceOnCurrentTrack) {
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.formatMillis(progress));

						if (cacheService != null) {
							cacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}
			});

			// The play button shows unless the service is actively playing the displayed track.
			boolean isPlaying = audioService.isPlaying() && serviceOnCurrentTrack;

			updateButtons(isPlaying);
		}
	}

	private void updateButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible, and the container's click listener matches the
		// visible button.
		if (playButton == null)
			playButton = findViewById(R.id.play);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);

		//noinspection ConstantConditions
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
		}

		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	private void setTotalTimeText(String time) {
		if (totalTimeText == null)
			totalTimeText = findViewById(R.id.time_total);

		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeText == null)
			currentTimeText = findViewById(R.id.time_current);

		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	private void startPlayback(Intent startIntent) {
		// The service is started so it keeps playing after the activity unbinds; when not bound it
		// is bound here and audioConnection refreshes the UI, otherwise the seek bar is refreshed
		// at once.
		startService(startIntent);

		if (!audioServiceBound) {
			audioBindRequested = true;

			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	private void startBlinking() {
		// Blinks the current-time text to mark a paused track.
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Visibility is restored after stopping because the blinker may have left the text
		// invisible; with no text view yet there is nothing to restore.
		if (blinker != null && currentTimeText != null) {
			blinker.stop();

			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * When the audio service connects, the activity reconciles playlists: it keeps the service's
	 * own instance when both are the same, leaves a busy service alone, and otherwise hands the
	 * service this playlist. Without a playlist it takes the service's one if it belongs to this
	 * activity class.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;

			// serviceReference.get() may return null; in that case nothing is marked bound and no state
			// is read.
			audioService = (AudioService) serviceBinder.serviceReference.get();

			if (audioService == null) {
				return;
			}

			audioServiceBound = true;

			updateSeekBar();

			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Taking the service's instance keeps getCurrentIndex in step with what
						// the service is playing.
						playlist = servicePlaylist;
					} else if (servicePlaylist.playerState == AudioService.PlayerState.Preparing ||
							servicePlaylist.playerState == AudioService.PlayerState.Playing ||
							servicePlaylist.playerState == AudioService.PlayerState.Paused) {
						// Keep the service's active playlist
					} else { // Show the requested playlist
						// An idle service with a different playlist is given this one, with player
						// type 2 to match the other requests.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// The go-to and download items depend on the service, so the options menu is
				// rebuilt.
				supportInvalidateOptionsMenu();

				if (audioService != null) {
					boolean onCorrectTrack = playlist.getCurrentIndex() == trackIndex;
					boolean isPaused = audioService.getPlayerState() == AudioService.PlayerState.Paused;

					// Reconnecting to a track paused on this screen resumes the blink that shows
					// the paused state.
					if (onCorrectTrack && isPaused) {
						AudioItem audioItem = playlist.getCurrentItem();

						if (audioItem != null && audioItem.isSameItem(audioService.getCurrentItem())) {
							startBlinking();
						}
					}
				}
			} else {
				// Determine whether there is a current playlist and get it
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					// Only a type 2 playlist whose recorded class name equals, or activity name
					// appears in, this class's name is adopted, and its current track is loaded.
					if (audioService.getPlayerType() == 2) {
						if (getClass().getName().equals(servicePlaylist.activityClassName) ||
								getClass().getName().contains(servicePlaylist.activityName)) {
							playlist = servicePlaylist;

							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the reference so the null checks elsewhere skip service calls until a new
			// connection arrives.
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * When the cache service connects it selects the main cache file and merges the podcast's own
	 * file, then shows the track's cache status and menu state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;

			cacheService = (AudioCacheService) serviceBinder.serviceReference.get();

			cacheServiceBound = true;

			if (cacheService != null) {
				cacheService.selectFile("audio_cache.dat");
				cacheService.requestMerge("Podcast37184_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null) {
						refreshCacheStatus(item.uri);

						boolean isPlayingItem = false;

						if (audioService != null) {
							boolean serviceOnCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

							isPlayingItem = serviceOnCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
						}

						// The saved position is restored only when the service is not on this
						// track; otherwise updateSeekBar already shows the live position.
						if (!isPlayingItem) {
							restoreSavedProgress(item.uri);
						}
					}

					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	private View.OnClickListener pauseListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Pauses only if the service is on the displayed track.
			pausePlayback();
		}
	};

	private View.OnClickListener playListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Plays in the preferred mode read in onStart.
			playEpisode(playMode);

			getActivityTitleForAnalytics();
		}
	};

	/**
	 * Receives playback broadcasts from the audio service. STATE_CHANGED is applied only to the
	 * displayed track; POSITION_CHANGED moves the bar and saves progress for the current URI;
	 * TRACK_CHANGED loads the new index; ERROR shows the error status while bound.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zenrivel.songslknew.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.zenrivel.songslknew.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.zenrivel.songslknew.extra.PLAYER_TYPE", 0);
				AudioItem track = intent.getParcelableExtra("com.zenrivel.songslknew.extra.CURRENT_ITEM");
				// Relevant only for player type 2 when the playlist's current index is the
				// displayed one and the broadcast item is that same item; for example the service
				// on index 4 while index 2 is shown fails the test.
				boolean sameTrack = playerType == 2 &&
						playlist != null && track != null
						&& playlist.getCurrentIndex() == trackIndex && track.isSameItem(playlist.getCurrentItem());

				// Checks whether the highlighted track in the playlist is the one that we are being informed about
				if (sameTrack) {
					// STATE must be the exact name of a PlayerState constant; valueOf throws on
					// any other string, including null.
					AudioService.PlayerState playbackState = AudioService.PlayerState.valueOf(state);

					updateButtons(playbackState == AudioService.PlayerState.Playing);

					if (playbackState == AudioService.PlayerState.Playing) {
						updateSeekBar();
						stopBlinking();

						String filename = getCurrentUri();

						setCacheStatusText(getCacheStateOr(filename, CacheItem.State.PLAYING));
					}
					else if (playbackState == AudioService.PlayerState.Paused) {
						startBlinking();

						setCacheStatusText(CacheItem.State.PAUSED);
					}
					else if (playbackState == AudioService.PlayerState.Stopped) {
						resetSeekBar();
						stopBlinking();

						String filename = getCurrentUri();

						setCacheStatusText(getCacheStateOr(filename, CacheItem.State.STOPPED));
					}
					else if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Preparing) {
						stopBlinking();

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);

							if (audioItem != null && audioItem.isRemote()) {
								if (!(cacheService != null && cacheService.hasFile(audioItem.uri))) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}

					if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing) {
						updateGotoMenuItem();
					}
				} else {
					// A state change about any other track shows this one as idle: bar at 0, play
					// button visible, no blinking.
					resetSeekBar();
					updateButtons(false);
					stopBlinking();
				}
			} else if ("com.zenrivel.songslknew.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("com.zenrivel.songslknew.extra.FILE");

				// Positions for other files are ignored; a match updates the bar and saves the
				// position in milliseconds.
				if (isCurrentFile(filename)) {
					int seekposition = intent.getIntExtra("com.zenrivel.songslknew.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(seekposition);

						setCurrentTimeText(TimeFormatter.formatMillis(seekposition));
					}

					if (cacheService != null) {
						cacheService.setProgress(filename, seekposition);
					}
				}
			} else if ("com.zenrivel.songslknew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			} else if ("com.zenrivel.songslknew.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("com.zenrivel.songslknew.extra.TRACK_INDEX", -1);

				// loadTrack ignores -1, so a broadcast without an index changes nothing.
				if (index != trackIndex) {
					loadTrack(index);
				}
			} else if ("com.zenrivel.songslknew.broadcast.ERROR".equals(action)) {
				// Shown only while the audio service is bound.
				if (audioService != null) {
					setCacheStatusText(CacheItem.State.ERROR);
				}
			}
		}
	}

	/**
	 * Receives cache broadcasts and applies each only when its file or URI extra equals the
	 * current URI, except LOADED, which checks the two cache file names selected in
	 * cacheConnection.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean matchesCurrent;

			if ("com.zenrivel.songslknew.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.zenrivel.songslknew.extra.FILENAME");
				boolean cacheLoaded = filename != null &&
						(filename.equals("audio_cache.dat") ||
						filename.equals("Podcast37184_cache.dat"));

				if (cacheLoaded) {
					updateDownloadMenuItems();
				}
			} else if ("com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String filename = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");

				// DOWNLOADING only refreshes the menus, so download hides and cancel shows.
				matchesCurrent = filename != null && filename.length() > 0 && filename.equals(getCurrentUri());

				if (matchesCurrent) {
					updateDownloadMenuItems();
				}
			} else if ("com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.zenrivel.songslknew.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String filename = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");

				matchesCurrent = filename != null && filename.length() > 0 && filename.equals(getCurrentUri());

				if (matchesCurrent) {
					hideDownloadProgress();
					updateDownloadMenuItems();

					setCacheStatusText(CacheItem.State.DOWNLOADED);

					// The finished file is recorded as DOWNLOADED, together with the live playback
					// position when the service is playing this file.
					if (cacheService != null && playlist != null) {
						// -1 marks "no position of this file known". Then the state is set to
						// DOWNLOADED without a position.
						int position = -1;

						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
							position = audioService.getCurrentPosition();
						}

						if (position != -1) {
							cacheService.setProgressAndState(filename, position, CacheItem.State.DOWNLOADED);
						} else {
							cacheService.setState(filename, CacheItem.State.DOWNLOADED);
						}
					}
				}
			} else if ("com.zenrivel.songslknew.AudioCache.broadcast.DELETED".equals(action)) {
				String filename = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");

				matchesCurrent = filename != null && filename.length() > 0 && filename.equals(getCurrentUri());

				// The deleted message stays for 4500 ms; then the status reverts to playing,
				// paused or the cache state, and the menus are refreshed.
				if (matchesCurrent) {
					setStatusText(context.getString(R.string.status_deleted));

					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying())
										setCacheStatusText(CacheItem.State.PLAYING);
									else if (audioService.isPaused())
										setCacheStatusText(CacheItem.State.PAUSED);
									else if (cacheService != null) {
										setCacheStatusText(cacheService.getState(getCurrentUri()));
									}
								} else if (cacheService != null) {
									setCacheStatusText(cacheService.getState(getCurrentUri()));
								}

								updateDownloadMenuItems();
							}
						}, 4500);
					}

					Toast.makeText(Podcast37184_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.zenrivel.songslknew.AudioCache.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");

				matchesCurrent = filename != null && filename.length() > 0 && filename.equals(getCurrentUri());

				if (matchesCurrent) {
					setCacheStatusText(CacheItem.State.CANCELLED);

					updateDownloadMenuItems();
				}
			} else if ("com.zenrivel.songslknew.AudioCache.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");

				matchesCurrent = filename != null && filename.length() > 0 && filename.equals(getCurrentUri());

				if (matchesCurrent) {
					String message = intent.getStringExtra("com.zenrivel.songslknew.extra.ERROR_MESSAGE");

					if (message != null && message.length() > 0) {
						setStatusText(context.getString(R.string.error_message, message));
					} else {
						setCacheStatusText(CacheItem.State.ERROR);
					}

					updateDownloadMenuItems();
				}
			} else if ("com.zenrivel.songslknew.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = intent.getStringExtra("com.zenrivel.songslknew.extra.FILE");

				matchesCurrent = filename != null && filename.length() > 0 && filename.equals(getCurrentUri());

				if (matchesCurrent) {
					String statusStr = intent.getStringExtra("com.zenrivel.songslknew.extra.STATUS");

					// A missing STATUS extra leaves the status line unchanged.
					if (statusStr != null) {
						// STATUS must be the exact name of a CacheItem.State constant; valueOf throws
						// on any other string.
						CacheItem.State cacheState = CacheItem.State.valueOf(statusStr);

						setCacheStatusText(cacheState);

						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Receives file downloader broadcasts for the current URI and shows progress, cancellation or
	 * errors in the status line, the progress bar and the menus.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean matchesCurrent;

			if ("com.zenrivel.songslknew.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String filename = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");

				matchesCurrent = filename != null && filename.length() > 0 &&
						filename.equals(getCurrentUri());

				if (matchesCurrent) {
					long fileSize = intent.getLongExtra("com.zenrivel.songslknew.extra.PROGRESS_BYTES", 0);
					long totalSize = intent.getLongExtra("com.zenrivel.songslknew.extra.TOTAL_BYTES", 0);

					// A total of 0 means the size is unknown, so only the byte count is shown and
					// the bar is left as is.
					if (totalSize > 0) {
						String progressText = TimeFormatter.formatByteProgress(context, fileSize, totalSize, context.getString(R.string.downloading_x_of_y_bytesize));

						setStatusText(progressText);

						// ProgressBar takes ints, so both long byte counts go through toKilobytes
						// first.
						int downloadedSize = TimeFormatter.toKilobytes(fileSize);
						int totalSizeInt = TimeFormatter.toKilobytes(totalSize);

						//noinspection ConstantConditions
						if (downloadProgress == null)
							downloadProgress = findViewById(R.id.download_progress);

						if (downloadProgress != null) {
							downloadProgress.setMax(totalSizeInt);
							downloadProgress.setProgress(downloadedSize);
							// The bar is visible while downloaded is below total and hidden once
							// they are equal.
							downloadProgress.setVisibility(downloadedSize < totalSizeInt ? View.VISIBLE : View.GONE);
						}
					} else {
						String progressText = TimeFormatter.formatBytes(context, fileSize, context.getString(R.string.downloading_x_bytesize));

						setStatusText(progressText);
					}

					updateDownloadMenuItems();
				}
			} else if ("com.zenrivel.songslknew.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");

				matchesCurrent = filename != null && filename.length() > 0 &&
						filename.equals(getCurrentUri());

				if (matchesCurrent) {
					setCacheStatusText(CacheItem.State.CANCELLED);

					// A cancelled or failed download also hides the progress bar and refreshes the
					// menus so download can be offered again.
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			} else if ("com.zenrivel.songslknew.FileDownloader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");

				matchesCurrent = filename != null && filename.length() > 0 &&
						filename.equals(getCurrentUri());

				if (matchesCurrent) {
					String message = intent.getStringExtra("com.zenrivel.songslknew.extra.ERROR_MESSAGE");

					if (message != null && message.length() > 0) {
						setStatusText(context.getString(R.string.error_message, message));
					} else {
						setCacheStatusText(CacheItem.State.ERROR);
					}

					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}
}
