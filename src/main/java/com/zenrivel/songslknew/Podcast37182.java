/*
 * Shows a podcast playlist in a RecyclerView and drives playback through a bound audio service and
 * downloads through a bound audio cache service. onCreate either builds the playlist directly from
 * resource arrays or, when the playlist is expandable, asks a playlist manager service to load a
 * saved copy; the manager answers by local broadcast, and PlaylistManagerReceiver swaps the new
 * playlist into the adapter and the player. onStart binds both services and registers four
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so each start is paired
 * with a stop. Context menu choices pass through permission checks to a ringtone service, or
 * become play, pause, download or cache intents, and the track info dialog fetches metadata on
 * background tasks before it is shown. CacheSyncTask reconciles cache entries with files on disk
 * and with the player's state whenever either service connects.
 */
package com.zenrivel.songslknew;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Podcast37182 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener {
	/**
	 * Keys in the activity's own preferences: the list index restores the scroll position, and the
	 * player state and current track are written by savePlaybackState.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, sent to the playlist manager as the maximum age of a
	 * saved playlist.
	 */
	private static final long UPDATE_CHECK_WINDOW_MILLISECS = 24 * 60 * 60 * 1000L;

	/**
	 * Delay in milliseconds between runs of progressUpdater while a track is playing.
	 */
	private static final int TIME_UPDATE_DELAY = 1000; // 1 second

	/**
	 * Ids of the managed dialogs; onCreateDialog builds them and onPrepareDialog fills them in
	 * before each showing.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu group IDs
	private static final int MENU_CATEGORY_SET_RINGTONE = 1;
	/**
	 * The group ID tells onContextItemSelected which action an item stands for, while the item ID
	 * holds the playlist position, so every group value here must stay distinct.
	 */
	private static final int MENU_CATEGORY_SET_NOTIFICATION = 2;
	private static final int MENU_CATEGORY_SET_ALARM = 3;
	private static final int MENU_CATEGORY_SHARE_ITEMS = 4;
	private static final int MENU_CATEGORY_TRACK_INFO_ITEMS = 6;
	private static final int MENU_CATEGORY_AUDIO_ITEMS = 11;
	private static final int MENU_CATEGORY_DOWNLOAD_ITEMS = 12;
	private static final int MENU_CATEGORY_STOP_DOWNLOAD_ITEMS = 13;
	private static final int MENU_CATEGORY_STREAM_ITEMS = 14;
	private static final int MENU_CATEGORY_PLAY = 15;
	private static final int MENU_CATEGORY_PAUSE = 16;
	private static final int MENU_CATEGORY_STOP = 17;
	private static final int MENU_CATEGORY_REWIND = 18;
	private static final int MENU_CATEGORY_DELETE_DOWNLOADED_ITEMS = 19;

	/**
	 * Request codes for runtime permission requests; the first three also serve as pendingGroup
	 * values and pick the RingtoneManager type in onRequestPermissionsResult.
	 */
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;
	/**
	 * Request code of the system write-settings screen, matched again in onActivityResult.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Cache files selected and merged in the cache service; a LOADED broadcast naming either of
	 * them starts a new CacheSyncTask.
	 */
	private static final String FILENAME_AUDIO_CACHE = "audio_cache.dat";
	/**
	 * File the playlist manager loads from and saves to; it is also put into the load intent
	 * carried by every play intent.
	 */
	private static final String FILENAME_PLAYLIST = "Podcast37182_playlist.json";
	private static final String FILENAME_PLAYLIST_CACHE = "Podcast37182_cache.dat";

	/**
	 * Bundle keys: onSaveInstanceState writes every one of them and onCreate reads them back after
	 * the activity is recreated.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Bundle keys for the refresh action, the deferred spinner, expandability, an in-progress info
	 * fetch and the status line.
	 */
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_PENDING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_STATUS_TEXT = "StatusText";
	/**
	 * Extra read by the episode activity to pick which track it opens.
	 */
	private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";

	/**
	 * Static, so shared by all instances of the activity; it gates the Download and
	 * Download-and-play context menu entries.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Last status line text; kept even when no view exists yet, so it can be saved in the bundle
	 * and shown again.
	 */
	private String statusText;
	/**
	 * Playlist shown in the list; null until it is built or loaded, and replaced by the service's
	 * own instance when the service is playing the same playlist.
	 */
	private Playlist playlist;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog; onSaveInstanceState reads
	 * its scroll position.
	 */
	private View trackInfoView;
	/**
	 * True while the track info dialog is open; cleared by the dialog's OK and cancel listeners.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched; it is saved as a Parcelable, and onPrepareDialog reads it
	 * to start the fetch.
	 */
	AudioItem pendingTrack;
	/**
	 * Background task of the running info fetch; cancelled in onDestroy or when the busy dialog is
	 * cancelled.
	 */
	LoadTask pendingTask;
	/**
	 * URI for which isNewHtml returns false, so a live stream with this URI gets empty info
	 * instead of a fetch; volatile makes writes visible across threads.
	 */
	volatile String lastBadHtml;
	private CacheIndex cacheSource;
	/**
	 * Running sync task; onStop cancels it, and every connection or LOADED broadcast replaces it
	 * with a new one.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * All four receivers register here, so they only get broadcasts sent through the local
	 * broadcast manager inside this process.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;


	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Theme id, looked up once while still -1; its name is the fallback text when sharing.
	 */
	int sourceId = -1;

	/**
	 * needRefreshAction keeps the refresh menu item; refreshPending records a spinner request made
	 * before that item existed, which onCreateOptionsMenu replays.
	 */
	private boolean needRefreshAction;
	private boolean refreshPending;
	private MenuItem refreshMenuItem;
	private boolean playlistExpandable;

	/**
	 * autoPlayOnStart starts track 0 once the service is ready; autoPlayTrack holds the
	 * AutoPlayTrack extra, with -1 meaning none. Both are cleared after the first try.
	 */
	private boolean autoPlayOnStart;
	private boolean configChanging;
	private int autoPlayTrack = -1;

	/**
	 * Sound type and list position remembered while a permission request waits for the user; -1 in
	 * both means nothing is pending.
	 */
	private int pendingGroup = -1;
	private int pendingItem = -1;
	/**
	 * A single Toast reused by setRepeatMode, so a new message replaces the text shown instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	private int toolbarColor;
	private int initialX = -536870913;
	private int initialY = -536870913;
	/**
	 * serviceBindRequested stops a second bindService call before onServiceConnected arrives;
	 * onStop resets both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	private AudioService audioService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	/**
	 * Read from the preferences on every onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * Switches for the ringtone, notification, alarm and share entries of the context menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOptionVisible = false;
	private int displayRotation = -1;

	// Updating of UI elements
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Toggled by blinker to switch the current-time view on and off.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so background callbacks post their dialog and
	 * view updates here to run on the UI thread.
	 */
	private final Handler handler = new Handler();
	// Helper for checking whether the parent activity is reachable
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static checker, with the key "material", whether the parent activity can
		// be reached.
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a resource array rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast37182_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		// Layout holding the recycler, the ad container and the track title view that
		// setStatusText fills.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Saved state is read before the playlist is set up, because an active track info dialog
		// changes the maximum age sent with the load request.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast37182_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Item changes never resize the RecyclerView itself, so it can skip a full relayout when
		// the adapter changes.
		recyclerView.setHasFixedSize(true);

		// Specify the layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (sourceId == -1) {
			sourceId = ResourceHelper.getThemeId(this);
		}

		// Set when the track info dialog was showing or being prepared
		boolean trackInfoActive = false;
		// On recreation the dialog fields come back; a saved pendingTrack also counts as active,
		// since a fetch was still running.
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			pendingTrack = savedInstanceState.getParcelable(STATE_PENDING_TRACK_INFO);
			if (pendingTrack != null) {
				trackInfoActive = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setStatusText(statusText);
			}
			// Restored so that onCreateOptionsMenu can show the spinner once the refresh item
			// exists.
			refreshPending = savedInstanceState.getBoolean(STATE_START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// The AutoPlayTrack extra defaults to -1, which means no track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A fresh launch has no bundle and no fromNotification extra, so autoPlayOnStart is true;
		// a rotation, which brings a bundle, or an open from the notification leaves it false and
		// nothing is started.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// Set up playlist
		if (!Podcast37182_PlaylistManager.isLoadingOrExpanding(this)) {
			// With the manager idle, Playlist.isExpandable decides from the types and files
			// arrays: expandable playlists are loaded through the manager, and the others are
			// built right here.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast37182_track_types,
					R.array.Podcast37182_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Try to load the saved playlist; it's reloaded if older than a day
				// unless the track info dialog is involved.
				long maxAge = UPDATE_CHECK_WINDOW_MILLISECS;
				// While the track info dialog is involved, a maximum age of 0 is sent instead of
				// one day.
				if (showingTrackInfo || trackInfoActive) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// Builds synchronously with manual advance and repeat off; in a new instance
				// playlist is null and the service is not yet bound, so getShuffleMode gives
				// SEQUENTIAL.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Podcast37182/podcast_playlist_2";
				Playlist.PlaylistExpander tracks = expander
						.addTracks(this,
								R.array.Podcast37182_track_files,
								R.array.Podcast37182_track_titles,
								R.array.Podcast37182_track_descriptions,
								R.array.Podcast37182_track_types);
				tracks.advanceMode = Playlist.AdvanceMode.MANUAL;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.activityClassName = "com.zenrivel.songslknew.Podcast37182_Episode";
				playlist = tracks.build();
				// audioService is still null here, so refreshAdapter only attaches the list;
				// autoplay waits for onServiceConnected.
				refreshAdapter();
			}
		} else {
			// While the manager is busy, the flags are recomputed only on a fresh start; on
			// recreation they came from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast37182_track_types,
						R.array.Podcast37182_track_files);
				needRefreshAction = playlistExpandable;
			}

			// No menu exists yet at this point, so showRefreshSpinner only sets refreshPending and
			// onCreateOptionsMenu shows the spinner later.
			if (Podcast37182_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Set volume buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Banner ad at bottom of activity
		LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdContainer);

		// The rotation is stored once at creation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	private static String buildEventName() {
		// Gives "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	public void onStart() {
		super.onStart();

		// The play mode is read again on every start, so changes made in the preferences screen
		// take effect on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// The audio service is bound, not started; the PLAYER_TYPE extra 2 is the same type this
		// class sets on the service everywhere else.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.zenrivel.songslknew.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", 2);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so it keeps running after onStop unbinds
		// it; if it is already bound, the file selection and merge done in the connection callback
		// are repeated.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.zenrivel.songslknew.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.selectFile(FILENAME_AUDIO_CACHE);
			cacheService.requestMerge(FILENAME_PLAYLIST_CACHE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and sets
		// it back to null, so each start registers each receiver once.
		if (cacheReceiver == null) {
			IntentFilter iFilter;
			iFilter = new IntentFilter("com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADED");
			iFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.STATUS_CHANGE");
			iFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.ALREADY_IN_CACHE");
			iFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.DELETED");
			iFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.LOADED");
			iFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.CANCELLED");
			iFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.ERROR");
			iFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, iFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter sFilter;
			sFilter = new IntentFilter("com.zenrivel.songslknew.broadcast.STATE_CHANGED");
			sFilter.addAction("com.zenrivel.songslknew.broadcast.NOW_PLAYING_TEXT_CHANGED");
			sFilter.addAction("com.zenrivel.songslknew.broadcast.POSITION_CHANGED");
			sFilter.addAction("com.zenrivel.songslknew.broadcast.TRACK_CHANGED");
			sFilter.addAction("com.zenrivel.songslknew.broadcast.ERROR");
			sFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, sFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter rFilter;
			rFilter = new IntentFilter("com.zenrivel.songslknew.SetRingtoneService.RINGTONE_SET");
			rFilter.addAction("com.zenrivel.songslknew.SetRingtoneService.ERROR");
			rFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, rFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter plFilter;
			plFilter = new IntentFilter("com.zenrivel.songslknew.Podcast37182.PlaylistManager.broadcast.PLAYLIST_LOADED");
			plFilter.addAction("com.zenrivel.songslknew.Podcast37182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			plFilter.addAction("com.zenrivel.songslknew.Podcast37182.PlaylistManager.broadcast.PLAYLIST_SAVED");
			plFilter.addAction("com.zenrivel.songslknew.Podcast37182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			plFilter.addAction("com.zenrivel.songslknew.Podcast37182.PlaylistManager.broadcast.ERROR");
			plFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, plFilter);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return from the stopped state, the manager's stored status decides: EXPANDED expands
		// the playlist again, SAVED loads it with a one-day maximum age, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus status = Podcast37182_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(UPDATE_CHECK_WINDOW_MILLISECS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position and playback state are written on every pause, so they survive even
		// if the process is killed after this point.
		savePlaybackState();

		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved first, but not while the manager is already saving or expanding.
		if (playlistExpandable && !Podcast37182_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// The adapter drops its cache index before the cache service is unbound and cacheService
		// is set to null.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheIndex(null);
		}

		// Called while cacheService still holds the bound service, before the unbind below clears
		// it.
		AudioCacheService.requestSaveIfChanged(this, cacheService);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped; setStatusText and the progress code look them up again when
		// needed.
		titleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	public void onDestroy() {
		// Cancels a running info fetch and drops the references to the track and the service
		// before the activity goes away.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears the flag again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		View scrollView;

		// Saved only when set, so the null check in onCreate can tell whether a fetch was in
		// progress.
		if (pendingTrack != null) {
			outState.putParcelable(STATE_PENDING_TRACK_INFO, pendingTrack);
		}
		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll position is read from the dialog only while it is showing; otherwise the last
		// stored value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS, refreshPending);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist() {
		// Builds a playlist carrying only the folder and modes, hands it over through
		// setLastPlaylist, and starts EXPAND with the resource arrays; the manager also saves the
		// result, and the answer comes back as PLAYLIST_EXPANDED or ERROR, both of which hide the
		// spinner.
		Intent intent = new Intent("com.zenrivel.songslknew.Podcast37182.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast37182_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Podcast37182/podcast_playlist_2";
		expander.advanceMode = Playlist.AdvanceMode.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityClassName = "com.zenrivel.songslknew.Podcast37182_Episode";
		Playlist newList = expander.build();

		Podcast37182_PlaylistManager.setLastPlaylist(newList);

		intent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37182_track_files);
		intent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37182_track_titles);
		intent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37182_track_descriptions);
		intent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37182_track_types);
		intent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		intent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshSpinner();
	}

	private void refreshAdapter() {
		// The first call creates the adapter; later calls swap in the playlist and, when one is
		// bound, the cache index.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					cacheService,
					R.layout.podcast_list_row_podcast37182));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				// With no cache service, the adapter keeps whatever index it had.
				if (cacheService != null) {
					adapter.setCacheIndex(cacheService);
				}
			}
		}

		restoreScrollPosition();

		// Autoplay needs both the playlist and the service, so before the service connects this
		// returns after the list is set up.
		if (playlist == null || audioService == null) {
			return;
		}
		boolean servicePlaylist;

		// && binds tighter than ||, so playback starts if the service is stopped, or paused on
		// another playlist. If autoPlayTrack is 3 and the service is paused on this playlist,
		// nothing plays, but the request is still cleared.
		if (autoPlayTrack >= 0) {
			servicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() ||
					audioService.isPaused() && !servicePlaylist) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayOnStart = false;
		} else if (autoPlayOnStart) {
			servicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() ||
					audioService.isPaused() && !servicePlaylist) {
				playTrack(0);
			}
			autoPlayOnStart = false;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Positions below 0 are ignored.
		if (position < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast37182_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(EXTRA_TRACK_INDEX, position);

		// The episode activity gets the playlist through the manager's static slot rather than in
		// the intent; CLEAR_TOP reuses an existing episode activity, and the launch runs after the
		// interstitial.
		Podcast37182_PlaylistManager.setLastPlaylist(playlist);

		// Start Podcast37182_Episode through the ad helper.
		AdHelper.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	private void playTrack(int which) {
		final AudioItem track;
		PlaylistAdapter adapter;
		if (playlist != null) {
			// The current index is set even when the track or the service turns out to be missing
			// below.
			playlist.setCurrentIndex(which);
		}
		adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			track = adapter.getItem(which);
		} else {
			track = null;
		}
		// Returns quietly when the adapter has no item at that index or the service is not
		// connected.
		if (track == null || audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = 2;
		audioService.setActive(true);

		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.zenrivel.songslknew.extra.TRACK_INDEX", which);
		if (cacheService != null) {
			// Resumes from the progress saved in the cache: a stored 125000 adds SEEK_TO 125000,
			// while a negative value adds no extra and playback starts from the beginning.
			int seekPosition = cacheService.getProgress(track.uri);
			if (seekPosition >= 0) {
				intent.putExtra("com.zenrivel.songslknew.extra.SEEK_TO", seekPosition);
			}
		}
		startService(intent);
		// Cleared so the next setStatusText looks the title view up again.
		titleView = null;

		// audioService can still be set after a disconnect, so the service is bound again with the
		// play intent when it is not bound.
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
		// The mode goes to the service and to the playlist, and is stored under REPEAT_MODE as the
		// enum name with a synchronous commit.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Save the repeat mode in SharedPreferences
		SharedPreferences prefs = getSharedPreferences("com.zenrivel.songslknew.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Show a message as a toast pop-up
		if (toastMsg != null && toastMsg.length() > 0) {
			if (toastMsg == null || toastMsg.length() <= 0) {
			} else {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastMsg);
					toast.show();
				}
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The playlist's mode comes first, then the service's, and SEQUENTIAL when neither exists.
		Playlist.ShuffleMode shuffle = null;

		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	private void restoreScrollPosition() {
		// Reads the index written by savePlaybackState, 0 if none, and scrolls the list there.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		int pos;
		if (prefs != null) {
			pos = prefs.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
	}

	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}

		// With no item fully visible, for example in an empty list, the result is NO_POSITION
		// (-1), which is stored as 0.
		int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (pos == RecyclerView.NO_POSITION) {
			pos = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Save current list index
				editor.putInt(KEY_LIST_INDEX, pos);

				// Save current playlist state
				if (playlist != null) {
					// The player state is stored by enum name beside the current index.
					editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
					editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		MenuItem share;

		// shareOptionVisible starts false in this class, so the share item is removed unless
		// something sets it.
		if (shareOptionVisible) {
			share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for expandable playlists; a spinner requested before the
		// menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;

		// Enable the "Go to currently playing track" menu item if it's us who are
		// playing a track.
		menuItem = menu.findItem(R.id.goto_current_track);
		// The "go to current track" item is shown only while the service plays this playlist and
		// it has a current index; supportInvalidateOptionsMenu, called after a service connects or
		// a playlist arrives, reruns this check.
		if (menuItem != null) {
			if (playlist == null || audioService == null) {
				menuItem.setVisible(false);
			} else {
				boolean servicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				menuItem.setVisible(servicePlaylist && currentTrack != -1);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		switch (item.getItemId()) {
		// Opens the episode activity with the current track, under the same condition that decides
		// the item's visibility.
		case R.id.goto_current_track:
			if (playlist == null || audioService == null) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			} else {
				boolean servicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (servicePlaylist && currentTrack != -1) {
					Intent intent = new Intent(this, Podcast37182_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra(EXTRA_TRACK_INDEX, currentTrack);

					Podcast37182_PlaylistManager.setLastPlaylist(playlist);

					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			consumed = true;
			break;

		case R.id.refresh :
			// The scroll position is stored before expanding, so restoreScrollPosition can return
			// to it once the new list arrives.
			savePlaybackState();

			// Expanding the playlist also handles saving it
			expandPlaylist();
			consumed = true;

			buildEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.preferences :
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			consumed = true;
			break;

		case R.id.share:
			String text = "";
			// The text is built in order: the service's now-playing title, unless it is empty or
			// the "no track" string, followed by its item's URI; else a description of the current
			// playlist track; else "listening to" with the theme name.
			if (audioService != null && audioService.hasTrack()) {
				// Entry which we are currently playing
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem aItem = audioService.getCurrentItem();
				if (aItem != null) {
					if (text.length() > 0) {
						text += " ";
					}
					text += aItem.uri;
				}
			} else if (playlist != null &&
					playlist.getCurrentIndex() != -1) {
				text = describeTrack(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				String sourceName = ResourceHelper.getThemeName(this, sourceId);
				text = getString(R.string.listening_to, sourceName);
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			consumed = true;
			break;

		case R.id.stop :
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction() , null, this, audioService.getClass()));
			}
			consumed = true;
			break;

		// Repeat and shuffle items count as handled only when a playlist exists; otherwise they
		// fall through to the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;

		case R.id.shuffle_mode_on: {
			if (playlist != null) {
				// Shuffle changes only the playlist field here, not the service.
				playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				consumed = true;
			}
			break;
		}

		case R.id.shuffle_mode_off: {
			if (playlist != null) {
				playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				consumed = true;
			}
			break;
		}

		default :
			consumed = false;
			break;
		}

		if (consumed) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private boolean isPlaybackOfThisPlaylist() {
		// True only when both exist and the service is playing this same playlist.
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// The menu is built only for a valid position; each entry's item ID is that position.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem aItem = playlist.getItem(position);
		if (aItem != null) {
			menu.setHeaderTitle(aItem.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Download, stream and player entries need a bound cache service; the first branch covers
		// remote tracks not yet cached, and the second covers local or cached ones.
		if (cacheService != null) {
			// Menu items for download and stream are only added if the track is remote
			// and not already cached.
			// The "Download and play" and "Download" items are only added if the
			// download feature is available.
			if (aItem != null && aItem.isRemote() && !aItem.isLocal() && !cacheService.hasFile(aItem.uri)) {
				if (downloadEnabled)
				{
					// Downloading is offered unless the track is queued, downloading, downloaded
					// or playing, and "download and play" is also hidden while streaming: a
					// STREAMING track gets only Download.
					CacheItem.State status = cacheService.getState(aItem.uri);
					boolean canDownload = status != CacheItem.State.QUEUED &&
							status != CacheItem.State.DOWNLOADING &&
							status != CacheItem.State.DOWNLOADED &&
							status != CacheItem.State.PLAYING;
					if (canDownload) {
						if (cacheService.getState(aItem.uri) != CacheItem.State.STREAMING) {
							menu.add(
									MENU_CATEGORY_AUDIO_ITEMS,  // GroupID
									position,                   // ItemID
									0,                          // Order
									R.string.audio_context_menu_download_and_play);
						}
						menu.add(
								MENU_CATEGORY_DOWNLOAD_ITEMS,   // GroupID
								position,                       // ItemID
								0,                              // Order
								R.string.audio_context_menu_download);
					}
				}

				boolean isDownloading = cacheService.getState(aItem.uri) == CacheItem.State.DOWNLOADING;
				if (isDownloading) {
					menu.add(
							MENU_CATEGORY_STOP_DOWNLOAD_ITEMS,  // GroupID
							position,                           // ItemID
							0,                                  // Order
							R.string.audio_context_menu_cancel_download);
				}

				// Streaming is offered unless the track is already streaming, downloading,
				// downloaded or playing.
				CacheItem.State dlStatus = cacheService.getState(aItem.uri);
				boolean canStream = dlStatus != CacheItem.State.STREAMING &&
						dlStatus != CacheItem.State.DOWNLOADING &&
						dlStatus != CacheItem.State.DOWNLOADED &&
						dlStatus != CacheItem.State.PLAYING;
				if (canStream) {
					menu.add(
							MENU_CATEGORY_STREAM_ITEMS,     // GroupID
							position,                       // ItemID
							0,                              // Order
							R.string.audio_context_menu_stream);
				}

				// The current track of the playlist in play gets Pause while playing, Stop while
				// playing or paused, and Rewind when its position is past 0; any other track gets
				// Rewind only when the cache has progress saved for it.
				boolean isCurrent = audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrent(position);
				if (isCurrent && audioService.isPlaying()) {
					menu.add(
							MENU_CATEGORY_PAUSE,            // GroupID
							position,                       // ItemID
							0,                              // Order
							R.string.audio_context_menu_pause);
				}
				if (isCurrent &&
						(audioService.isPlaying() || audioService.isPaused())) {
					menu.add(
							MENU_CATEGORY_STOP,             // GroupID
							position,                       // ItemID
							0,                              // Order
							R.string.audio_context_menu_stop);
					if (audioService != null &&
							audioService.getCurrentPosition() > 0) {
						menu.add(
								MENU_CATEGORY_REWIND,       // GroupID
								position,                   // ItemID
								0,                          // Order
								R.string.audio_context_menu_rewind);
					}
				} else if (cacheService.getProgress(aItem.uri) > 0) {
					menu.add(
							MENU_CATEGORY_REWIND,           // GroupID
							position,                       // ItemID
							0,                              // Order
							R.string.audio_context_menu_rewind);
				}
			} else {
				// For local or cached tracks, the player state comes from playlist.playerState
				// instead of querying the service; Play is offered unless this is the current
				// track in the Playing state.
				boolean isCurrent = audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrent(position);
				AudioService.PlayerState pState = playlist.playerState;
				if (!isCurrent || pState != AudioService.PlayerState.Playing) {
					menu.add(
							MENU_CATEGORY_PLAY,             // GroupID
							position,                       // ItemID
							0,                              // Order
							R.string.audio_context_menu_play);
				}
				if (isCurrent) {
					// Pause also covers Preparing, and Stop covers any state other than Stopped.
					if (pState == AudioService.PlayerState.Playing
							|| pState == AudioService.PlayerState.Preparing) {
						menu.add(
								MENU_CATEGORY_PAUSE,        // GroupID
								position,                   // ItemID
								0,                          // Order
								R.string.audio_context_menu_pause);
					}
					if (pState != AudioService.PlayerState.Stopped) {
						menu.add(
								MENU_CATEGORY_STOP,         // GroupID
								position,                   // ItemID
								0,                          // Order
								R.string.audio_context_menu_stop);
					}
					if (audioService != null &&
							audioService.getCurrentPosition() > 0) {
						menu.add(
								MENU_CATEGORY_REWIND,       // GroupID
								position,                   // ItemID
								0,                          // Order
								R.string.audio_context_menu_rewind);
					}
				} else
					if (cacheService.getProgress(aItem.uri) > 0) {
						menu.add(
								MENU_CATEGORY_REWIND,       // GroupID
								position,                   // ItemID
								0,                          // Order
								R.string.audio_context_menu_rewind);
					}

				// Delete is offered only when the cache holds a file for the track.
				if (aItem != null && cacheService.hasFile(aItem.uri)) {
					menu.add(
							MENU_CATEGORY_DELETE_DOWNLOADED_ITEMS,  // GroupID
							position,                               // ItemID
							0,                                      // Order
							R.string.audio_context_menu_delete);
				}
			}
		}

		// Options to set the track as ringtone, notification or alarm sound, and its track info
		if (ringtoneEnabled) {
			// These entries are added whether or not the cache service is bound; track info is
			// always offered.
			menu.add(MENU_CATEGORY_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(MENU_CATEGORY_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification);
		}
		if (alarmEnabled) {
			menu.add(MENU_CATEGORY_SET_ALARM, position, 0, R.string.audio_context_menu_alarm);
		}
		menu.add(MENU_CATEGORY_TRACK_INFO_ITEMS, position, 0, R.string.track_info_dialog_title);

		if (shareEnabled) {
			menu.add(
					MENU_CATEGORY_SHARE_ITEMS,  // GroupID
					position,                   // ItemID
					0,                          // Order
					R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id holds the playlist position set in onCreateContextMenu. An id of -1
		// belongs to other menus.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}

		AudioItem aItem;
		// The group ID set in onCreateContextMenu selects the action below.
		int category = menuItem.getGroupId();
		switch (category) {
		case MENU_CATEGORY_SET_RINGTONE:
			// Setting a sound needs write-settings access first, through the system screen if
			// missing, then storage permission; the chain runs requestSettingsPermission,
			// onActivityResult, ensureStoragePermission, onRequestPermissionsResult,
			// setAsRingtone.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					ensureStoragePermission(PERMISSIONS_REQUEST_SET_RINGTONE, position);
				} else {
					requestSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, position);
				}
			}
			break;

		case MENU_CATEGORY_SET_NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					ensureStoragePermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, position);
				} else {
					requestSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, position);
				}
			}
			break;

		case MENU_CATEGORY_SET_ALARM:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					ensureStoragePermission(PERMISSIONS_REQUEST_SET_ALARM, position);
				} else {
					requestSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM, position);
				}
			}
			break;

		case MENU_CATEGORY_SHARE_ITEMS:
			if (shareEnabled) {
				// Shares a description of the chosen track; if it comes back empty, the theme name
				// is used instead.
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					aItem = playlist.getItem(position);
					if (aItem != null) {
						String text = describeTrack(aItem);

						if (text.length() == 0) {
							String sourceName = ResourceHelper.getThemeName(this, sourceId);
							text = getString(R.string.listening_to, sourceName);
						}

						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						startActivity(shareIntent);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case MENU_CATEGORY_TRACK_INFO_ITEMS:
			if (playlist == null) {
				break;
			}

			// Only stores the track and shows the busy dialog; onPrepareDialog starts the actual
			// fetch.
			aItem = playlist.getItem(position);
			if (aItem != null) {
				pendingTrack = aItem;
				showDialog(DIALOG_GETTING_TRACK_INFO);
			}
			break;

		case MENU_CATEGORY_AUDIO_ITEMS:
			if (playlist == null) {
				break;
			}

			aItem = playlist.getItem(position);
			// Live streams and tracks that are not remote are skipped without a message.
			if (aItem != null && aItem.isRemote() && !aItem.source.isLive()) {
				// A fresh request code from RequestCodes.next() keeps this pending intent apart
				// from the ones made for other downloads.
				int notificationId = RequestCodes.next();
				PendingIntent intent = createPlayPendingIntent(
						this, playlist, position, aItem.title, notificationId);
				if (intent != null) {
					if (cacheService != null) {
						cacheService.download(aItem.uri, false, true, intent);
					} else {
						Intent cacheIntent = new Intent(
								"com.zenrivel.songslknew.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", aItem.uri);
						cacheIntent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY_INTENT", intent);

						startService(cacheIntent);
					}

					buildEventName();
					getActivityTitleForAnalytics();
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;

		case MENU_CATEGORY_DOWNLOAD_ITEMS:
			if (playlist == null) {
				break;
			}

			aItem = playlist.getItem(position);
			if (aItem != null && aItem.isRemote() && !aItem.source.isLive()) {
				if (cacheService != null) {
					cacheService.download(aItem.uri, false);
				} else {
					Intent cacheIntent = new Intent(
							"com.zenrivel.songslknew.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					cacheIntent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", aItem.uri);
					cacheIntent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY", false);

					startService(cacheIntent);
				}
			}
			break;

		case MENU_CATEGORY_STOP_DOWNLOAD_ITEMS:
			// Cancelling needs the bound service; no intent is sent in its place.
			if (playlist == null || cacheService == null) {
				break;
			}

			aItem = playlist.getItem(position);
			if (aItem != null) {
				cacheService.cancelDownload(aItem.uri);
			}
			break;

		case MENU_CATEGORY_STREAM_ITEMS:
			// Stream and Play both go through playTrack, which uses saved progress from the cache.
			playTrack(position);
			buildEventName();
			getActivityTitleForAnalytics();
			break;

		case MENU_CATEGORY_PLAY:
			playTrack(position);
			buildEventName();
			getActivityTitleForAnalytics();
			break;

		case MENU_CATEGORY_PAUSE:
			// The player is paused only when it is playing this playlist's track at this position.
			if (audioService == null || playlist == null ||
					!playlist.isSamePlaylist(audioService.getPlaylist()) ||
					!playlist.isCurrent(position)) {
				// Don't pause the player if this isn't the playlist being played.
				break;
			}
			audioService.playerType = 2;
			audioService.setActive(true);
			startService(new Intent(audioService.getPauseAction() , null, this, audioService.getClass()));
			break;

		case MENU_CATEGORY_STOP:
			// The player is stopped only when it is playing this playlist's track at this
			// position.
			if (audioService == null || playlist == null ||
					!playlist.isSamePlaylist(audioService.getPlaylist()) ||
					!playlist.isCurrent(position)) {
				// Don't stop the player if this isn't the playlist being played.
				break;
			}
			audioService.playerType = 2;
			audioService.setActive(true);
			startService(new Intent(audioService.getStopAction() , null, this, audioService.getClass()));
			break;

		case MENU_CATEGORY_REWIND:
			if (audioService != null && playlist != null) {
				boolean rewound = false;
				// The playing track is sought to 0 and its saved progress cleared; any other track
				// only has its saved progress cleared, which needs the cache service. The list is
				// redrawn when either happened.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrent(position)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
					}
					rewound = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(position), 0);
					rewound = true;
				}
				if (rewound) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case MENU_CATEGORY_DELETE_DOWNLOADED_ITEMS:
			if (playlist == null) {
				break;
			}

			aItem = playlist.getItem(position);
			if (aItem != null) {
				// Without a bound service, the deletion is sent as a DELETE intent.
				if (cacheService != null) {
					cacheService.deleteCached(aItem.uri);
				} else {
					Intent cacheIntent = new Intent(
							"com.zenrivel.songslknew.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					cacheIntent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", aItem.uri);

					startService(cacheIntent);
				}
			}
			break;

		default :
			return super.onContextItemSelected(menuItem);
		}

		// Every known group returns true, even when a null check skipped the action.
		return true;
	}

	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String description, int requestCode) {
		// Wraps the play intent for the service with flags 0; the caller's request code keeps
		// separate pending intents apart.
		Intent intent = createPlayIntent(context, playlist, index, description);

		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	private static Intent createPlayIntent(Context context, Playlist playlist, int index, String description) {
		// Static, so it needs only a Context: the PLAY intent carries the index, player type 2,
		// the playlist id when one is given, the manager prefix, an optional title, and a pending
		// load intent for the playlist file.
		Intent intent = new Intent("com.zenrivel.songslknew.audio.action.PLAY", null,
									context, AudioService.class);
		intent.putExtra("com.zenrivel.songslknew.extra.TRACK_INDEX", index);
		intent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.zenrivel.songslknew.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.zenrivel.songslknew.extra.PLAYLIST_MANAGER_PREFIX", Podcast37182_PlaylistManager.getActionPrefix());
		if (description != null && !description.isEmpty()) {
			intent.putExtra("com.zenrivel.songslknew.extra.TITLE", description);
		}

		Intent loadIntent = Podcast37182_PlaylistManager.createLoadIntent(context, FILENAME_PLAYLIST);
		// The load intent gets its own request code from RequestCodes.next().
		PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.zenrivel.songslknew.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

		return intent;
	}

	private void ensureStoragePermission(int requestType, int position) {
		// The type and position are recorded first, because the dialog and the permission result
		// pick them up later.
		pendingGroup = requestType;
		pendingItem = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			// After an earlier refusal the user sees an explanation first; otherwise the request
			// goes straight out with requestType as its code, and onRequestPermissionsResult maps
			// that code back to the sound type.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Setting the sound requires access to the storage device.
				// Explain this and wait for the user's answer.

				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(
					message,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dlg, int btnId) {
							switch (btnId) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingGroup still holds requestType here unless a cancel
								// cleared it.
								ActivityCompat.requestPermissions(Podcast37182.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingGroup);
								break;

							// Cancel, any other button, and a dismissed dialog all clear the
							// pending request.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingGroup = -1;
								pendingItem = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dlg) {
							pendingGroup = -1;
							pendingItem = -1;
						}
					}
				);
			} else {
				// No explanation needed, request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}

			// onRequestPermissionsResult() sets the sound once the user has responded.
		} else {
			// Permission was granted before.
			switch (requestType) {
			// Permission already granted: the sound is set at once and the pending fields are
			// cleared.
			case PERMISSIONS_REQUEST_SET_RINGTONE:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case PERMISSIONS_REQUEST_SET_NOTIFICATION:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case PERMISSIONS_REQUEST_SET_ALARM:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			pendingGroup = -1;
			pendingItem = -1;
		}
	}

	private void showPermissionDialog(
		String dlgMsg,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons; the button id tells them apart.
		AlertDialog.Builder builder =
			new AlertDialog.Builder(this);
		builder.setMessage(dlgMsg)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSIONS_REQUEST_SET_RINGTONE:
			// Check if the Permission was granted or denied
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case PERMISSIONS_REQUEST_SET_NOTIFICATION:
			// Check if the Permission was granted or denied
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case PERMISSIONS_REQUEST_SET_ALARM:
			// Check if the Permission was granted or denied
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingItem, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(
				requestCode, permissions, grantResults);
			break;
		}
		// The pending fields are cleared after every result, including codes passed to the
		// superclass.
		pendingGroup = -1;
		pendingItem = -1;
	}

	private void requestSettingsPermission(int requestType, int position) {
		// Records the request, then asks before opening the system screen; the answer comes back
		// in onActivityResult.
		pendingGroup = requestType;
		pendingItem = position;

		String message;
		message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(
			message,
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dlg, int btnId) {
					switch (btnId) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Points the write-settings screen at this app's own package.
						intent.setData(Uri.parse("package:com.zenrivel.songslknew"));
						startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingGroup = -1;
						pendingItem = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlg) {
					pendingGroup = -1;
					pendingItem = -1;
				}
			}
		);
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before API 23 the permission is granted at install time, so this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private void showTrackInfo(final AudioItem aItem, final DownloadResult res) {
		// The pending fields are cleared at once, because this can be called from the downloader's
		// thread; the dialog work is posted to the main thread.
		pendingTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					if (res != null && res != DownloadResult.empty()) {
						String line_sep = System.getProperty("line.separator");
						// With a song title, the dialog title is the item title, two line
						// separators, then the song title; otherwise just the item title.
						if (res.getSongTitle().length() > 0) {
							trackInfoTitle = aItem.title + line_sep + line_sep + res.getSongTitle();
						} else {
							trackInfoTitle = aItem.title;
						}
						// Any non-zero online value counts as online.
						String status = getString(res.online != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						String currently = getString(R.string.metadata_current_listeners, res.currentListeners, res.uniqueListeners);
						String peak = getString(R.string.metadata_peak_listeners, res.peakListeners);
						String maximum = getString(R.string.metadata_max_listeners, res.maxListeners);
						String rate = getString(R.string.metadata_bitrate, res.bitrate);

						// Five lines of stream info: status, current and unique listeners, peak,
						// maximum, and bitrate.
						trackInfoShoutcast = new StringBuilder()
							.append(status).append(line_sep)
							.append(currently).append(line_sep)
							.append(peak).append(line_sep)
							.append(maximum).append(line_sep)
							.append(rate)
							.toString();
					} else {
						trackInfoTitle = aItem.title;
						trackInfoShoutcast = "";
					}
					// Stream info has no artist, album or year, so those sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = aItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(aItem.uri);
				}
			});
		}
	}

	private boolean isNewHtml(String uri) {
		// A null lastBadHtml makes any non-null URI count as new; a null URI never does.
		return (uri != null && !uri.equals(lastBadHtml));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progress;
		DialogInterface.OnClickListener listener;
		DialogInterface.OnCancelListener cancelListener;

		switch(id) {
		// A new view is inflated each time the dialog is created; its contents are filled in by
		// onPrepareDialog.
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			listener = new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dlg, int btnId) {
					showingTrackInfo = false;
				}
			};
			cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlg) {
					showingTrackInfo = false;
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, listener)
					.setOnCancelListener(cancelListener)
					.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			// Indeterminate busy dialog; cancelling it cancels the running task and removes the
			// dialog, so the next showDialog creates a new one. With no task running, cancelling
			// does nothing more.
			progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlg) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView titleView;
		TextView artistView;
		TextView albumView;
		TextView yearView;
		TextView shoutcastView;
		TextView descriptionView;
		View artistHeading, albumHeading, yearHeading,
				shoutcastHeading, descriptionHeading;
		View artistLine, albumLine, yearLine, shoutcastLine, descriptionLine;

		switch(id) {
		case DIALOG_TRACK_INFO:
			// Nothing is filled in when the dialog is no longer meant to be open or has no view.
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}

			titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				// An empty or null title shows the "no title" string.
				if (trackInfoTitle != null &&
					trackInfoTitle.length() > 0) {
					titleView.setText(trackInfoTitle);
				} else {
					titleView.setText(getString(R.string.track_has_no_title));
				}
			}

			// Each of the five sections (artist, album, year, stream info, description) shows its
			// heading, divider line and text only when its value is non-empty, and otherwise sets
			// all three to GONE.
			artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			artistLine = trackInfoView.findViewById(R.id.artist_line);
			artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null &&
				trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistView != null) {
					artistView.setText(trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistView != null) {
					artistView.setVisibility(View.GONE);
				}
			}

			albumHeading = trackInfoView.findViewById(R.id.album_heading);
			albumLine = trackInfoView.findViewById(R.id.album_line);
			albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null &&
				trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumView != null) {
					albumView.setText(trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumView != null) {
					albumView.setVisibility(View.GONE);
				}
			}

			yearHeading = trackInfoView.findViewById(R.id.year_heading);
			yearLine = trackInfoView.findViewById(R.id.year_line);
			yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null &&
				trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearView != null) {
					yearView.setText(trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearView != null) {
					yearView.setVisibility(View.GONE);
				}
			}

			shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null &&
				trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastView != null) {
					shoutcastView.setText(trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastView != null) {
					shoutcastView.setVisibility(View.GONE);
				}
			}

			descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			descriptionLine = trackInfoView.findViewById(R.id.description_line);
			descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null &&
				trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionView != null) {
					descriptionView.setText(trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);

					final ScrollView scrollView =
							(ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after layout; before layout the view has
						// no content height to scroll into.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionView != null) {
					descriptionView.setVisibility(View.GONE);
				}
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:
			// With no pending track, no fetch is started: the busy dialog gives way to a toast.
			if (pendingTrack == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Podcast37182.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
			}

			final AudioItem aItem = pendingTrack;
			// Live streams fetch stream info unless the URI matches lastBadHtml, in which case
			// they go straight to empty info; other tracks read tag info from an asset or a URL.
			if (aItem.source.isLive()) {
				// Fetch the stream's metadata for live streams.
				if (isNewHtml(aItem.uri)) {
					pendingTrack = aItem;
					Downloader.DownloadListener listener = new Downloader.DownloadListener() {
						@Override
						public final void onResult(
								final DownloadResult res) {
							showTrackInfo(aItem, res);
						}
					};
					Downloader getInfo = new Downloader(listener);

					pendingTask = getInfo;
					getInfo.execute(new String[]{aItem.uri});
				} else {
					showTrackInfo(aItem, DownloadResult.empty());
				}
			} else {
				pendingTrack = aItem;
				TrackInfoHandler listener =
						new TrackInfoHandler() {
					@Override 
					public final void onTrackInfo(final TrackInfo info) {
						// Null info gives null fields: the title falls back to the item title, and
						// the other sections are hidden in onPrepareDialog.
						final String title = info != null ? info.title : null;
						final String album = info != null ? info.album : null;
						final String artist = info != null ? info.artist : null;
						final String year = info != null ? info.year : null;
						// Cleared at once, since this callback may run off the main thread; the
						// view work is posted to the handler.
						pendingTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									if (title != null && title.length() > 0) {
										trackInfoTitle = title;
									} else {
										trackInfoTitle = aItem.title;
									}
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = aItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
									setStatusText(aItem.uri);
								}
							});
						}
					}
				};

				if (aItem.isAsset()) {
					AssetInfoTask getInfo = new AssetInfoTask(listener);
					pendingTask = getInfo;

					try {
						String audioPath = aItem.uri;
						// Assets live under the playlist folder: with folder
						// "Podcast37182/podcast_playlist_2" and URI "ep1.mp3", the path is
						// "Podcast37182/podcast_playlist_2/ep1.mp3".
						String audioFolder = playlist != null ? playlist.folder : null;
						if (audioFolder != null && !"".equals(audioFolder)) {
							audioPath = audioFolder + "/" + audioPath;
						}
						// openFd throws IOException for a missing asset or one stored compressed;
						// the catch then shows the item's own title and description.
						AssetFileDescriptor afd = getAssets().openFd(audioPath);
						getInfo.execute(new AssetFileDescriptor[]{afd});
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingTrack = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									trackInfoTitle = aItem.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = aItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
									setStatusText(aItem.title);
								}
							});
						}
					}
				} else {
					// Any non-asset track is read from its URI.
					UrlInfoTask getInfo = new UrlInfoTask(listener);
					pendingTask = getInfo;
					getInfo.execute(new String[]{aItem.uri});
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case PERMISSIONS_REQUEST_WRITE_SETTINGS:
			// The decision rests on canWriteSettings rather than resultCode; with access granted,
			// a pending request goes on to the storage permission, and without it the request is
			// dropped.
			if (canWriteSettings()) {
				if (pendingGroup != -1 && pendingItem != -1) {
					ensureStoragePermission(pendingGroup, pendingItem);
				}
			} else {
				pendingGroup = -1;
				pendingItem = -1;
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private boolean isTelephonyAvailable() {
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// True when there is no TelephonyManager, or when it reports a phone type other than NONE.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setAsRingtone(int position, int ringtoneType) {
		// Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and
		// a phone for the ringtone type; each failure shows its own toast and stops.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem aItem;
		if (playlist.isValidIndex(position)) {
			aItem = playlist.getItem(position);
		} else {
			aItem = null;
		}
		if (aItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (aItem.source.isLive()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The item, its folder and the sound type go to the ringtone service, which answers
		// through SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.zenrivel.songslknew.SetRingtoneService.AUDIO_ITEM", aItem);
		intent.putExtra("com.zenrivel.songslknew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.zenrivel.songslknew.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	private String getSoundTypeName(int ringtoneType) {
		// Alarm is checked first, then ringtone and notification; any other type throws, for
		// example TYPE_ALL (7) gives "Invalid type: 7".
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		}
		return getString(R.string.alarm_sound);
	}

	private static boolean isExternalStorageMounted() {
		// True only while external storage is mounted read-write.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String describeTrack(AudioItem aItem) {
		// Builds "title (artist, album, date) uri", leaving out the missing parts: title "Ep 1"
		// with album "S2" and a date gives "Ep 1 (S2, <date>) <uri>". With no title, only the URI
		// is used. The result always goes through listening_to, even with empty text.
		String text = "";
		if (aItem != null) {
			String title = aItem.title;
			if (title != null && title.length() > 0) {
				String artist = aItem.artist;
				String album = aItem.album;
				String date = aItem.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				if (hasArtist || hasAlbum || hasDate) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasDate) {
							details = details + ", " + formatDate(date);
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasDate) {
							details = details + ", " + formatDate(date);
						}
					} else if (hasDate) {
						details = details + formatDate(date);
					}
					title = details + ")";
				}
				// The title is non-empty here, so a space always comes before the URI.
				text = (title.length() > 0 ? title + " " : title) + aItem.uri;
			} else {
				String uri = aItem.uri;
				if (uri != null && uri.length() > 0) {
					text = aItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	private String formatDate(String date) {
		// The date string is parsed by DateParser and shown as an abbreviated date without the
		// time.
		return DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		// Play hands this playlist to the service and starts at its current index, or at 0 when
		// there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.zenrivel.songslknew.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", 2);
				startService(intent);
				buildEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// While the service plays this playlist it moves to the previous track; otherwise only
			// the local playlist index moves and the list is redrawn.
			if (isPlaybackOfThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			// Same rule for Next: the service moves when it is playing this playlist, otherwise
			// the playlist advances by itself.
			if (isPlaybackOfThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// Toggles shuffle; with no playlist, getShuffleMode gives the service's mode or
			// SEQUENTIAL, but nothing changes.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				if (playlist != null) {
					playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
				}
				return;
			}
			if (playlist != null) {
				playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, with a toast for the new
			// mode; with no playlist the cycle starts from OFF.
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				return;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				return;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName unused,
				IBinder binder) {
			// The binder is cast to ServiceBinder, and the service comes from its
			// serviceReference.
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)serviceBinder.serviceReference.get();

			serviceBound = true;

			Playlist svcPlaylist;
			if (playlist != null && audioService != null) {
				svcPlaylist = audioService.getPlaylist();
				// An empty service gets this playlist; a service already playing the same playlist
				// keeps its instance, which this activity and its adapter then adopt, so both
				// share one object.
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					// The service has no playlist (eg. it was restarted), so hand it ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else if (playlist.isSamePlaylist(svcPlaylist)) {
					playlist = svcPlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(svcPlaylist);
					}
				}

				// A sync runs on every connection so the list reflects the live player state.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				// Unlike refreshAdapter, autoplay here starts without checking whether the service
				// is stopped or paused.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					playTrack(0);
					autoPlayOnStart = false;
				}
			}

			// The menu is rebuilt so the "go to current track" check sees the connected service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	final class CacheSyncTask
			extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected final Boolean doInBackground(Void... params) {
			// onStop clears the field on the main thread while this may still run.
			AudioCacheService cacheService = Podcast37182.this.cacheService;
			int index;
			int size;
			boolean changed = false;
			String fromUri;
			CacheItem cItem;
			AudioItem aItem;

			if (playlist == null || cacheService == null) {
				return changed;
			}

			boolean storageReadable = StorageState.isExternalStorageReadable();
			boolean storageAvailable = StorageState.isExternalStorageAvailable();

			if (audioService != null) {
				boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// When another playlist plays, current is AudioItem.empty(), and a false
				// isPlaylist keeps the current-track branch off.
				AudioItem current = isPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
				size = playlist.size();
				for (index = 0; index < size && !isCancelled(); index++) {
					aItem = playlist.getItem(index);
					if (aItem == null) {
						continue;
					}

					fromUri = aItem.uri;
					boolean currentTrack = aItem.isSameItem(current);

					if (cacheService.isInCache(fromUri)) {
						cItem = cacheService.getItem(fromUri);
						// A pinned entry whose file check fails, for example because storage is
						// unreadable or the file was deleted, is unpinned.
						if (cItem.pinned) {
							// Check that the cached file still exists.
							boolean validLocalFile = (
									storageReadable &&
									cacheService != null &&
									cItem.filePath != null &&
									cItem.filePath.length() > 0 &&
									new File(cacheService.getFilePath(cItem.filePath)).exists());

							if (!validLocalFile) {
								cacheService.setFlag(fromUri, false);
								changed = true;
							}
						} else if (cItem.state == CacheItem.State.DOWNLOADED) {
							// Check that the downloaded file still exists.
							boolean validLocalFile = (
									storageReadable &&
									cacheService != null &&
									cItem.filePath != null &&
									cItem.filePath.length() > 0 &&
									new File(cacheService.getFilePath(cItem.filePath)).exists());

							// A downloaded entry with a file is pinned; without one it goes back
							// to NONE, so its file is no longer counted. Both cases mark a change.
							if (validLocalFile) {
								cacheService.setFlag(fromUri, true);
							} else {
								cacheService.setState(fromUri, CacheItem.State.NONE);
							}
							changed = true;
						}

						CacheItem.State dlStatus = cItem.state;
						// Queued downloads are issued again while external storage is available. Live
						// streams and non-remote items are skipped.
						if (storageAvailable && dlStatus == CacheItem.State.QUEUED) {
							if (aItem.isRemote() && !aItem.source.isLive()) {
								cacheService.download(aItem.uri, false);
							}
						} else if ((dlStatus == CacheItem.State.PLAYING ||
								dlStatus == CacheItem.State.STREAMING) &&
								(!isPlaylist || !currentTrack)) {
							cacheService.setState(fromUri, CacheItem.State.STOPPED);
							changed = true;
						}
					}

					// The current track's state follows the player: STREAMING or PLAYING while it
					// plays, PAUSED while paused, and untouched otherwise.
					if (isPlaylist && currentTrack) {
						if (audioService.isPlaying()) {
							if (audioService.isStreaming()) {
								cacheService.setState(fromUri, CacheItem.State.STREAMING);
							} else {
								cacheService.setState(fromUri, CacheItem.State.PLAYING);
							}
							changed = true;
						} else if (audioService.isPaused()) {
							cacheService.setState(fromUri, CacheItem.State.PAUSED);
							changed = true;
						}
					}
				}
			} else {
				// Without the audio service only the file checks run; player states are left as
				// they are.
				size = playlist.size();
				for (index = 0; index < size && !isCancelled(); index++) {
					aItem = playlist.getItem(index);
					if (aItem == null) {
						continue;
					}

					fromUri = aItem.uri;

					if (cacheService.isInCache(fromUri)) {
						cItem = cacheService.getItem(fromUri);
						boolean validLocalFile;
						if (cItem.pinned) {
							// Check that the cached file still exists.
							validLocalFile = (
									storageReadable &&
									cacheService != null &&
									cItem.filePath != null &&
									cItem.filePath.length() > 0 &&
									new File(cacheService.getFilePath(cItem.filePath)).exists());

							if (!validLocalFile) {
								cacheService.setFlag(fromUri, false);
								changed = true;
							}
						} else if (cItem.state == CacheItem.State.DOWNLOADED) {
							// Check that the downloaded file still exists.
							validLocalFile = (
									storageReadable &&
									cacheService != null &&
									cItem.filePath != null &&
									cItem.filePath.length() > 0 &&
									new File(cacheService.getFilePath(cItem.filePath)).exists());

							if (validLocalFile) {
								cacheService.setFlag(fromUri, true);
							} else {
								cacheService.setState(fromUri, CacheItem.State.NONE);
							}
							changed = true;
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Boolean changed) {
			// The list is redrawn only when the task finished and changed something.
			if (isCancelled() || !changed) {
				return;
			}

			// Notify the adapter of the new values.
			if (recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName unused,
				IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			// The cache file is selected and the playlist cache merged before the adapter gets the
			// index and the sync starts.
			cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheBound = true;

			cacheService.selectFile(FILENAME_AUDIO_CACHE);
			cacheService.requestMerge(FILENAME_PLAYLIST_CACHE);
			// Reactivates the player when it is already playing this playlist.
			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}

			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheIndex(cacheService);
			}

			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// The adapter stops using the cache; cacheService keeps its last reference until
			// onStop.
			cacheBound = false;
			cacheSource = null;

			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheIndex(null);
			}
		}
	};

	/*
	 * Interaction with audio service
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		/**
		 * Every broadcast is ignored unless the service plays this playlist; a state change
		 * redraws the list, a position change moves the seek bar and time, and an error goes to
		 * the status line.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if (!isPlaybackOfThisPlaylist()) {
				return;
			}

			if ("com.zenrivel.songslknew.broadcast.STATE_CHANGED".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.zenrivel.songslknew.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek position is in milliseconds, and the time view is looked up lazily.
					int millis = intent.getIntExtra("com.zenrivel.songslknew.extra.SEEK_POSITION", 0);
					seekBar.setProgress(millis);
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatMillis(millis));
					}
				}
				return;
			}

			if ("com.zenrivel.songslknew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			}

			if ("com.zenrivel.songslknew.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			if ("com.zenrivel.songslknew.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.zenrivel.songslknew.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setStatusText(errorMsg);
				}
				return;
			}
		}
	}

	/*
	 * Interaction with AudioCacheService
	 */
	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// A status change redraws the list; a deleted file shows a toast only when its URI is
			// in this playlist; a loaded index file restarts the sync; a non-empty error message
			// shows as a toast.
			String action = intent.getAction();
			String fromUri;
			RecyclerView.Adapter adapter;

			if ("com.zenrivel.songslknew.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.zenrivel.songslknew.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				fromUri = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(fromUri);
					}
				}
				return;
			}

			if ("com.zenrivel.songslknew.AudioCache.broadcast.DELETED".equals(action)) {
				fromUri = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null &&
							playlist.indexOfUri(fromUri) != -1) {
						Toast.makeText(Podcast37182.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
								.show();
					}
				}
				return;
			}

			if ("com.zenrivel.songslknew.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.zenrivel.songslknew.extra.FILENAME");
				// Only loads of this activity's two cache files start a sync.
				if (filename != null &&
						(filename.equals(FILENAME_AUDIO_CACHE) ||
								filename.equals(FILENAME_PLAYLIST_CACHE))) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
					adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				return;
			}

			if ("com.zenrivel.songslknew.AudioCache.broadcast.CANCELLED".equals(action)) {
				return;
			}

			if ("com.zenrivel.songslknew.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.zenrivel.songslknew.extra.ERROR_MESSAGE");
				if (errorMsg != null && errorMsg.length() > 0) {
					Toast.makeText(Podcast37182.this, errorMsg, Toast.LENGTH_LONG)
							.show();
				}
				return;
			}
		}
	}

	/*
	 * Interaction with SetRingtoneService.
	 */
	public class SetRingtoneReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Both ringtone service results return without further work.
			String action = intent.getAction();

			if ("com.zenrivel.songslknew.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			} else if ("com.zenrivel.songslknew.SetRingtoneService.ERROR".equals(
					action)) {
				return;
			}
		}
	}

	/*
	 * Interaction with PlaylistManager
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Loaded and expanded playlists replace the current one; when no saved copy exists the
			// playlist is expanded; an expansion error hides the spinner.
			String action = intent.getAction();
			boolean wasPlaying;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;

			if ("com.zenrivel.songslknew.Podcast37182.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
					action)) {
				// Check whether the service has no playlist or is playing ours
				wasPlaying = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode = Playlist.RepeatMode.OFF;
				// Repeat is reset to OFF, and shuffle is read from the old playlist before it is
				// replaced.
				shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Podcast37182_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					refreshAdapter();
					// A loaded playlist is saved again; an expanded one is not, since the expand
					// request asked the manager to save it.
					savePlaylist();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				return;
			}

			if ("com.zenrivel.songslknew.Podcast37182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
					action)) {
				// No saved playlist, so expand it
				expandPlaylist();
				return;
			}

			if ("com.zenrivel.songslknew.Podcast37182.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
					action)) {
				// Check whether the service has no playlist or is playing ours
				wasPlaying = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Podcast37182_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					refreshAdapter();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				hideRefreshSpinner();
				return;
			}

			if ("com.zenrivel.songslknew.Podcast37182.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
					action)) {
				return;
			}

			if ("com.zenrivel.songslknew.Podcast37182.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.zenrivel.songslknew.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name with no matching
					// constant.
					PlaylistStatus code = PlaylistStatus.valueOf(status);
					switch (code) {
					case ERROR_LOADING:
						return;

					case ERROR_SAVING:
						return;

					// Only an expansion error hides the spinner; load and save errors return
					// quietly.
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;

					default :
						break;
					}
				}
				return;
			}
		}
	}

	// Hands a newly loaded playlist to the service, keeping the current track
	// if the service is playing the same playlist.
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Both callers assign the field before calling, so playlist and newPlaylist are the same
		// object here; a service playing an unrelated playlist is left alone.
		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.ensureLoaded();
			if (!servicePlaylist.isEqualTo(playlist)) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				// The service's index is kept when its item matches the playing item; otherwise
				// the new list is searched by item, then by URI. Index 4 pointing at another item,
				// with the playing track now at 6, gives 6.
				int trackIndex = servicePlaylist.getCurrentIndex();
				if (trackIndex == -1 ||
						!AudioItem.isSameItem(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null) {
						trackIndex = newPlaylist.indexOf(currentTrack);
						if (trackIndex == -1) {
							trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
						}
					} else {
						trackIndex = -1;
					}
				}
				if (newPlaylist.isValidIndex(trackIndex)) {
					newPlaylist.setCurrentIndex(trackIndex);
				}
			}
			// The new playlist takes the service's player state, so the context menu can read it.
			newPlaylist.playerState = audioService.getPlayerState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 2;
	}

	private void showRefreshSpinner() {
		// With the refresh item present, its action view expands now; otherwise the request waits
		// in refreshPending.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	private void loadPlaylist(long maxAge) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
		// expandPlaylist.
		Intent intent = new Intent("com.zenrivel.songslknew.Podcast37182.PlaylistManager.action.LOAD", null, this, Podcast37182_PlaylistManager.class);

		intent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		intent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	private void savePlaylist() {
		// The playlist is handed over through setLastPlaylist before the SAVE request starts, not
		// inside the intent.
		Intent intent = new Intent("com.zenrivel.songslknew.Podcast37182.PlaylistManager.action.SAVE", null, this, Podcast37182_PlaylistManager.class);

		intent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		Podcast37182_PlaylistManager.setLastPlaylist(playlist);

		startService(intent);
	}

	private BlinkRunnable blinker = new BlinkRunnable(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the current-time view between visible and invisible; the flag flips
			// only while the view exists.
			if (currentTimeView != null) {
				// Change visibility of the currently playing time.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				// Reverse the visibility for the next time we get a blink.
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Stops without reposting when the service or the seek bar is gone.
			if (audioService == null) {
				// We don't have a connection to the service
				return;
			}

			if (seekBar == null) {
				return;
			}

			// -1 means no position: the bar gets -1 and the time shows "0:00".
			int millis = audioService.getCurrentPosition();
			if (millis != -1) {
				seekBar.setProgress(millis);
				if (currentTimeView == null) {
					currentTimeView = (TextView)findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText(TimeFormatter.formatMillis(millis));
				}
			} else {
				seekBar.setProgress(millis);
				if (currentTimeView == null) {
					currentTimeView = (TextView)findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText("0:00");
				}
			}

			// Has the user stopped the stream?
			if (!audioService.isPlaying()) {
				return;
			}

			// Check again in 1 second
			seekBar.postDelayed(progressUpdater, TIME_UPDATE_DELAY);
		}
	};

	private void setStatusText(String statusText) {
		// The text is stored even without a view, so onSaveInstanceState keeps it and onCreate
		// shows it again.
		this.statusText = statusText;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(statusText);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int toolbarSwatchColor) {
		// -1 means no color, which keeps the previous toolbar color.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
		}
	}
}
