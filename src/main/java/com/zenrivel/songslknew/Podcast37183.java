/*
 * Shows a podcast playlist in a list and drives playback, caching, track details and ringtone
 * setting for its episodes through three background services. The playlist is either built
 * directly from resource arrays or, when expandable, loaded or expanded by the playlist manager
 * service. The manager's result arrives as a local broadcast and is handed over through that
 * manager's static loaded-playlist slot. Services are bound in onStart and unbound in onStop, and
 * their connection callbacks pass the playlist to the audio service and start a cache sync pass.
 * Context menu entries carry the track index as item id and the action as group id.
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

/**
 * The activity is itself the list's item-click and context-menu callback and the player buttons'
 * click handler, so the adapter and the control views all call back into the methods below.
 */
public class Podcast37183 extends AndromoActivity
    implements PlaylistAdapter.ItemClickListener, View.OnClickListener,
    PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means no colour chosen yet. onCreate then fills it from the theme id, and the share text
     * falls back to that theme's name when nothing else is known.
     */
    int toolbarColor = -1;

    /**
     * The last status or error line shown in the track title view. It is kept here so
     * onSaveInstanceState can store it and onCreate can show it again after a restore.
     */
    private String statusText;

    /**
     * Bundle keys used by onSaveInstanceState to write state and by onCreate to read it back. A
     * value is only restored when both sides use the same constant.
     */
    private static final String BAD7HTML = "LastBad7Html";
    private static final String SHOWING_INFO = "ShowingTrackInfo";
    private static final String GETTING_INFO = "GettingTrackInfo";
    private static final String INFO_TITLE = "TrackInfoTitle";
    private static final String INFO_ALBUM = "TrackInfoAlbum";
    private static final String INFO_ARTIST = "TrackInfoArtist";
    private static final String INFO_YEAR = "TrackInfoYear";
    private static final String INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_MENU_ITEM = "NeedRefreshAction";
    private static final String PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * The ringtone request being carried across the write-settings screen and the permission
     * dialog. -1 in both means nothing is pending, and every exit of that flow, whether granted,
     * denied or cancelled, resets them to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Both are set in audioConnection. audioBound also gates unbinding in onStop, so unbindService
     * is only called after a connection arrived.
     */
    private AudioService audioService;
    private boolean audioBound;

    /**
     * Filled by cacheConnection and cleared in onStop. Several menu actions fall back to sending
     * intents to the cache service when this reference is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so every start registers it once and every stop removes
     * it.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every instance of this screen. When false, the context menu
     * offers no download entries for remote tracks.
     */
    private static boolean downloadEnabled = true;

    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Ids for the managed dialog API: showDialog builds a dialog once through onCreateDialog and
     * fills it through onPrepareDialog on every show.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Group ids of context menu entries, while each entry's item id is the track index. The
     * ringtone, notification and alarm values 1 to 3 are also used as permission request codes,
     * which onRequestPermissionsResult switches on.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DETAILS = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Contents of the track info dialog. They are filled by showTrackInfo, saved and restored
     * across recreation, and written into the dialog's views by onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The track whose details are being fetched and the task fetching them. A non-null pendingItem
     * found at restore marks a fetch that was still running when state was saved.
     */
    AudioItem pendingItem;
    LoadTask pendingTask;
    /**
     * Uri of a live source whose status fetch is skipped: when a live item's uri equals it,
     * details open with an empty result. Being volatile, a write from any thread is seen by the
     * others.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track list needs expanding by the playlist manager. In that case the
     * playlist is loaded, saved and refreshed through that service instead of being built here.
     */
    private boolean playlistExpandable;
    /**
     * Asks the connection and refreshAdapter to start the first track once; cleared whenever it is
     * acted on.
     */
    private boolean startFromFirst;
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * progressWhenReady records a spinner request made before the refresh menu item exists.
     * needRefreshAction decides whether the refresh item is kept in the menu at all.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be up; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheIndex cacheData;
    private CacheSyncTask cacheSyncTask;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarSwatch;
    /**
     * Replaced in every onStart by the default play mode from the podcast preferences.
     */
    private PlayMode streamMode = PlayMode.STREAM;
    /**
     * One toast reused by setRepeatMode, so quick repeated taps replace its text instead of
     * queuing a new toast each time.
     */
    private Toast toast = null;
    private int trackFlags = -536870913;
    private int playerFlags = -536870913;
    private View trackInfoView;

    /**
     * Which optional context menu entries are offered. shareOptionEnabled alone controls the share
     * action in the toolbar menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = false;

    /**
     * Next visibility to apply to the current time view; the blink runnable flips it on each run.
     */
    private boolean blinkVisible = false;

    /**
     * Set when a bind is issued and cleared on unbind in onStop, so repeated onStart calls before
     * the connection arrives do not bind a second time.
     */
    private boolean cacheBindRequested = false;
    private boolean audioBindRequested = false;

    /**
     * Created along with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();
    /**
     * Each run shows or hides the current time view in turn, as long as that view has been looked
     * up.
     */
    private BlinkRunnable blinkTimer = new BlinkRunnable(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Display rotation read at the end of onCreate, -1 until then or when no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. -1 means none, and it is reset
     * to -1 once acted on so playback starts only once.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37183_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same local broadcast manager registers and unregisters all four receivers in onStart
        // and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast37183_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the list skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (toolbarColor == -1) {
            toolbarColor = ResourceHelper.getThemeId(this);
        }

        // True when a details fetch was in progress at save time. Like showingTrackInfo, it makes
        // the playlist load below ask for a max age of zero instead of one day.
        boolean restoredShowingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_INFO);
            lastBadHtml = savedInstanceState.getString(BAD7HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_INFO);
            if (pendingItem != null) {
                restoredShowingInfo = true;
            }
            trackTitle = savedInstanceState.getString(INFO_TITLE);
            trackAlbum = savedInstanceState.getString(INFO_ALBUM);
            trackArtist = savedInstanceState.getString(INFO_ARTIST);
            trackYear = savedInstanceState.getString(INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Re-shows a saved status line at once in the freshly inflated track title view.
            if (statusText != null) {
                showStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_MENU_ITEM);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent may name a track to start as soon as the audio service
            // connects.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromFirst = false;
        // If the manager is already loading or expanding, no second request is sent; the broadcast
        // from the running one will deliver the playlist.
        if (Podcast37183_PlaylistManager.isLoadingOrExpanding(this)) {
            // Only a fresh start works out expandability here; after a restore the saved flags are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37183_track_types,
                    R.array.Podcast37183_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh spinner, or defers it until the menu is
            // built.
            if (Podcast37183_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37183_track_types,
                R.array.Podcast37183_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist is accepted up to one day old (DAY_IN_MILLIS, 86400000 ms), or
                // with a max age of zero when the details dialog was shown or being fetched.
                long ttl = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restoredShowingInfo) {
                    ttl = 0L;
                }
                loadPlaylist(ttl);
            } else {
                // A list that needs no expansion is built here in full from the resource arrays,
                // with manual advance and repeat off, and shown at once without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Podcast37183/podcast_playlist_1";
                Playlist.PlaylistExpander builder = expander.addTracks(this,
                    R.array.Podcast37183_track_files,
                    R.array.Podcast37183_track_titles,
                    R.array.Podcast37183_track_descriptions,
                    R.array.Podcast37183_track_types);
                builder.advanceMode = Playlist.AdvanceMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = "com.zenrivel.songslknew.Podcast37183_Episode";
                playlist = builder.build();
                refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Builds the analytics event name from the activity type: "Podcast" lowercased gives
     * "podcast_event".
     */
    private static String getEventName() {
        String typeStr = "Podcast".toLowerCase();
        return typeStr + "_event";
    }

    /**
     * Runs on every start: reads the play mode, binds both services unless already bound or
     * requested, and registers the broadcast receivers that onStop removes.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // BIND_AUTO_CREATE creates the audio service if it is not running; the flag check keeps
        // repeated starts from binding twice before the connection arrives.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent startIntent = new Intent("com.zenrivel.songslknew.audio.action.START", null, this,
                AudioService.class);
            startIntent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it; BIND_IMPORTANT raises its priority while this activity is bound.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent startIntent = new Intent("com.zenrivel.songslknew.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.requestMerge("Podcast37183_cache.dat");
            }
        }

        if (cacheReceiver == null) {
            // The cache receiver hears download, status, delete, load, cancel and error broadcasts
            // from the cache service.
            IntentFilter cacheFilter = new IntentFilter("com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        if (audioReceiver == null) {
            // The audio receiver hears playback state, now-playing text, position, track change
            // and error broadcasts.
            IntentFilter audioFilter = new IntentFilter("com.zenrivel.songslknew.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.zenrivel.songslknew.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.zenrivel.songslknew.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.zenrivel.songslknew.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.zenrivel.songslknew.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Results of setting a ringtone arrive as RINGTONE_SET or ERROR broadcasts.
            IntentFilter ringtoneFilter = new IntentFilter("com.zenrivel.songslknew.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zenrivel.songslknew.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The playlist manager reports load, save, expand and error outcomes for this screen's
            // playlist on these actions.
            IntentFilter plMgrFilter = new IntentFilter("com.zenrivel.songslknew.Podcast37183.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plMgrFilter.addAction("com.zenrivel.songslknew.Podcast37183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plMgrFilter.addAction("com.zenrivel.songslknew.Podcast37183.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plMgrFilter.addAction("com.zenrivel.songslknew.Podcast37183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plMgrFilter.addAction("com.zenrivel.songslknew.Podcast37183.PlaylistManager.broadcast.ERROR");
            plMgrFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, plMgrFilter);
            }
        }
    }

    /**
     * Coming back from a stop, an expandable playlist picks up whatever the manager finished
     * meanwhile: EXPANDED starts a new expansion and SAVED a load with a one-day max age; any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Podcast37183_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long ttl = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(ttl);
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

    /**
     * Saves the list scroll position and the playlist's player state and current index whenever
     * the screen loses focus.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Reloads the ad into the same container that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Teardown order matters: the playlist is saved and the sync task cancelled before the
     * services are unbound, and the adapter drops its cache reference before the cache service
     * goes.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skipped while the manager is saving or expanding, so a second save is not queued
            // behind one already running.
            if (!Podcast37183_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background pass, and its loop also checks isCancelled
            // between items.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing both flags lets the next onStart bind again.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // Detached first so the list stops reading the cache service that is about to be unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheIndex(null);
        }
        // Asks for the cache index to be saved if it changed; the reference passed may be null
        // when the cache service never connected.
        AudioCacheService.requestSaveIfChanged(this, audioCacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so both views are looked up again from the layout after a restart.
        trackTitleView = null;
        progressBar = null;

        hideRefreshProgress();
    }

    /**
     * Cancels any details fetch still running and drops the references to it, to its item and to
     * the audio service before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the info dialog state, the pending fetch item, the refresh flags and the status text
     * so onCreate can rebuild the same screen.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only an unfinished fetch stores an item; its presence is what onCreate reads as an
        // interrupted details request.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_INFO, pendingItem);
        }
        savedInstanceState.putString(BAD7HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_INFO, showingTrackInfo);

        // The scroll offset is read only while the info dialog is shown; otherwise the key is
        // absent and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewObject = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewObject != null) {
                trackInfoScrollY = scrollViewObject.getScrollY();
                savedInstanceState.putInt(INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(INFO_TITLE, trackTitle);
        savedInstanceState.putString(INFO_ALBUM, trackAlbum);
        savedInstanceState.putString(INFO_ARTIST, trackArtist);
        savedInstanceState.putString(INFO_YEAR, trackYear);
        savedInstanceState.putString(INFO_SHOUTCAST, trackShoutcast);
        savedInstanceState.putString(INFO_DESCRIPTION, trackDescription);
        savedInstanceState.putBoolean(PROGRESS_WHEN_READY, progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_MENU_ITEM, needRefreshAction);
        savedInstanceState.putBoolean(IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager service to expand the resource track list in the background. A
     * playlist built with this screen's folder, modes and episode activity, but without the
     * resource tracks added, is placed in the manager's loaded slot first. The manager is told to
     * save after expanding, and the result returns as PLAYLIST_EXPANDED, which replaces this
     * screen's playlist. The refresh spinner stays until that broadcast or an expansion error.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.zenrivel.songslknew.Podcast37183.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Podcast37183_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Podcast37183/podcast_playlist_1";
        expander.advanceMode = Playlist.AdvanceMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "com.zenrivel.songslknew.Podcast37183_Episode";
        Podcast37183_PlaylistManager.setLoadedPlaylist(expander.build());

        expandIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast37183_track_files);
        expandIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast37183_track_titles);
        expandIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast37183_track_descriptions);
        expandIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast37183_track_types);
        expandIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.FILENAME",
            "Podcast37183_playlist.json");
        expandIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Runs once the audio service is bound; the binder carries a reference to the service itself,
     * read through serviceReference.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;

            // The service keeps its own playlist: an empty one is replaced by this list, the same
            // playlist replaces this activity's copy so both share one current index and state,
            // and a different one is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;

                    audioService.playerType = 2;
                    audioService.setActive(true);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A new sync pass reconciles cache states with what the service now plays.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // A track from the launching intent wins over startFromFirst, and both are cleared
                // so the automatic start happens only once.
                int currentTrack = -1;
                if (autoPlayTrack >= 0) {
                    currentTrack = autoPlayTrack;
                    autoPlayTrack = -1;
                    startFromFirst = false;
                } else if (startFromFirst) {
                    currentTrack = 0;
                    startFromFirst = false;
                }

                if (currentTrack >= 0) {
                    playTrack(currentTrack);
                }
            }
            // Rebuilds the menu so the go-to-current-track item's visibility is worked out again
            // now that the service is known.
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared here; the service reference itself stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };

    /**
     * Runs once the cache service is bound: selects its files, re-activates playback of this list,
     * hands the service to the adapter and starts a sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected before the merge of this playlist's own cache file
            // is requested; onStart repeats the same two calls when already bound.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestMerge("Podcast37183_cache.dat");
            // Re-activates the audio service only when it is playing this same playlist.
            if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Rows can now show each track's cache state from the service.
                adapter.setCacheIndex(audioCacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        // Drops the cache references so the list stops reading cache state.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheData = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheIndex(null);
            }
        }
    };

    /**
     * Shows the current playlist, creating the adapter on first use and otherwise swapping its
     * playlist, then restores the saved scroll position and handles a pending automatic start.
     * That start fires only when the service is stopped, or paused on another playlist, so
     * playback already going is not interrupted; the request is cleared either way. Example:
     * autoPlayTrack 2 while the service plays another podcast is dropped without playing.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed in its roles as context and as the click and context-menu
            // listener it implements; the cache service may still be null here.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this,
                playlist, audioCacheService,
                R.layout.podcast_list_row_podcast37183));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // The cache reference is only replaced when present, so an adapter keeps the one
                // it has while the service is not yet bound.
                if (audioCacheService != null) {
                    adapter.setCacheIndex(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(
                    audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startFromFirst = false;
            } else if (startFromFirst) {
                boolean samePlaylist = playlist.isSamePlaylist(
                    audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                startFromFirst = false;
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row, ignoring negative positions. The playlist
     * travels through the manager's static slot rather than the intent, and CLEAR_TOP reuses an
     * episode screen already on the back stack. The launch is handed to the interstitial ad helper
     * as the action to run.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast37183_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast37183_PlaylistManager.setLoadedPlaylist(playlist);
        ActivityLauncher action = new ActivityLauncher(this, intent);
        AdHelper.showInterstitial(this, action);
    }

    /**
     * Builds an explicit PLAY intent for the audio service carrying what it needs to start a track
     * on its own: index, player type 2, playlist id, the manager's action prefix, an optional
     * title, and a pending intent that loads the saved playlist file. A fresh request code per
     * call keeps that pending intent from matching an earlier one and reusing its extras.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist,
                                           int index, String itemTitle) {
        Intent intent = new Intent("com.zenrivel.songslknew.audio.action.PLAY",
            null, context, AudioService.class);
        intent.putExtra("com.zenrivel.songslknew.extra.TRACK_INDEX", index);
        intent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.zenrivel.songslknew.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.zenrivel.songslknew.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast37183_PlaylistManager.getActionPrefix());
        if (itemTitle != null && !itemTitle.isEmpty()) {
            intent.putExtra("com.zenrivel.songslknew.extra.TITLE", itemTitle);
        }
        Intent loadIntent = Podcast37183_PlaylistManager.createLoadIntent(context,
            "Podcast37183_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context,
            RequestCodes.next(),
            loadIntent, 0);
        intent.putExtra("com.zenrivel.songslknew.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Starts a track by index through the audio service, marking it current in the playlist first.
     * Nothing is sent unless the adapter has an item at that index and the service is connected. A
     * saved cache position of zero or more is passed as the start point, so a partly heard episode
     * resumes; a negative value adds no seek.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                // Marks this screen's player type and activity on the service before the start
                // intent arrives.
                audioService.setActive(true);
                Intent startIntent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
                startIntent.putExtra("com.zenrivel.songslknew.extra.TRACK_INDEX",
                    index);

                if (audioCacheService != null) {
                    int seekTo = audioCacheService.getProgress(audioItem.uri);
                    if (seekTo >= 0) {
                        startIntent.putExtra("com.zenrivel.songslknew.extra.SEEK_TO", seekTo);
                    }
                }
                startService(startIntent);
                // Dropped so the status view is looked up again the next time text is shown.
                trackTitleView = null;
                // When the binding was lost, the same start intent is used to bind again.
                if (!audioBound) {
                    audioBindRequested = true;
                    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist and stores its name under REPEAT_MODE
     * in a preferences file named after the sound board activity. commit writes synchronously. A
     * non-empty message is shown in the reused toast, while null or empty, as the menu passes,
     * shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        String prefsName = "com.zenrivel.songslknew.SoundBoardActivity";
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Takes the playlist's shuffle mode, else the service's, else SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode != null) {
            return shuffleMode;
        } else if (playlist != null) {
            return playlist.shuffleMode;
        } else if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Reads the list index written by savePlaybackState, 0 when none was saved, and scrolls the
     * list there.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * Uses the first fully visible row, or 0 when no row is fully visible (NO_POSITION), and
     * writes the playlist's player state name and current index alongside it under this activity's
     * own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (scrollPosition == RecyclerView.NO_POSITION) {
            scrollPosition = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", scrollPosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Builds the toolbar menu, keeping the share action only when enabled and the refresh action
     * only when the playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Share is forced onto the toolbar with its icon when enabled and removed from the menu
        // otherwise.
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered so the spinner can be shown in it; a spinner requested
        // before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Shows the go-to-current-track item only when the service holds this same playlist and it has
     * a current track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                visible = isPlaying && currentTrack != -1;
            }
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar menu items; handled ones return true and the rest go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

        switch (item.getItemId()) {
            case R.id.share: {
                // Prefers what the service is playing. Example: now-playing text "Ep 3" and item
                // uri U give the listening_to string for "Ep 3", a space, then U. Without that,
                // the playlist's current item is used, and the theme name is the last fallback.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildListeningText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                        ResourceHelper.getThemeName(this, toolbarColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // Opens the episode screen for the track the service is on in this playlist, or shows
            // a no-current-track toast.
            case R.id.goto_current_track: {
                boolean showTrack = false;
                if (playlist != null && audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (isPlaying && currentTrack != -1) {
                        showTrack = true;

                        Intent intent = new Intent(this,
                            Podcast37183_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX",
                            currentTrack);
                        Podcast37183_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }
                if (!showTrack) {
                    Toast toast = Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG);
                    toast.show();
                    handled = true;
                }
                break;
            }
            // Repeat entries change nothing when there is no playlist, and then also report
            // unhandled.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Shuffle entries set only the playlist's mode.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                }
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
            // The scroll position is saved first so the refreshed list can return to it.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Stop goes to the service's stop action and counts as handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);

    }

    /**
     * True when the service is connected and holds this same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for one track; each entry's item id is the track index and its
     * group id the action. Remote tracks that are neither on the device nor cached get download,
     * cancel and stream entries from their cache state; other tracks get play and delete entries
     * from the playlist's player state. Those playback entries need the cache service; the
     * ringtone, notification, alarm, details and share entries do not.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                boolean samePlaylist;
                // Remote, not local, and not yet a cached file: the entries depend on the cache
                // state of its uri.
                if (audioItem != null && audioItem.isRemote() &&
                    !audioItem.isLocal() && !audioCacheService.hasFile(audioItem.uri)) {
                    if (downloadEnabled) {
                        CacheItem.State state = audioCacheService.getState(audioItem.uri);
                        // Download entries are hidden while the item is queued, downloading,
                        // downloaded or playing; download-and-play is also hidden while streaming.
                        boolean canDownload = state != CacheItem.State.QUEUED
                            && state != CacheItem.State.DOWNLOADING
                            && state != CacheItem.State.DOWNLOADED
                            && state != CacheItem.State.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getState(audioItem.uri)
                                != CacheItem.State.STREAMING) {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0,
                                    R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, index, 0,
                                R.string.audio_context_menu_download);
                        }
                    }
                    // Only a running download can be cancelled.
                    if (audioCacheService.getState(audioItem.uri)
                        == CacheItem.State.DOWNLOADING) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, 0,
                            R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.State streamState = audioCacheService.getState(audioItem.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = streamState != CacheItem.State.STREAMING
                        && streamState != CacheItem.State.DOWNLOADING
                        && streamState != CacheItem.State.DOWNLOADED
                        && streamState != CacheItem.State.PLAYING;
                    if (canStream) {
                        menu.add(MENU_GROUP_STREAM, index, 0,
                            R.string.audio_context_menu_stream);
                    }
                    // Transport entries apply only to the track the service is on in this same
                    // playlist.
                    samePlaylist = audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrent(index);
                    if (samePlaylist && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, index, 0,
                            R.string.audio_context_menu_pause);
                    }
                    // For the current track, stop is offered while playing or paused, and rewind
                    // once playback has moved past zero. Any other track gets rewind only when the
                    // cache holds a saved position above zero.
                    if (samePlaylist && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, index, 0,
                            R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, index, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int resumeTime = audioCacheService.getProgress(audioItem.uri);
                        if (resumeTime > 0) {
                            menu.add(MENU_GROUP_REWIND, index, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Local or cached tracks: play is offered unless this exact track is already
                    // playing per the playlist's player state, pause also covers preparing, and
                    // stop anything but stopped.
                    samePlaylist = audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrent(index);
                    AudioService.PlayerState playerState = playlist.playerState;
                    if (!samePlaylist || playerState != AudioService.PlayerState.Playing) {
                        menu.add(MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                    }
                    if (samePlaylist) {
                        if (playerState == AudioService.PlayerState.Playing ||
                            playerState == AudioService.PlayerState.Preparing) {
                            menu.add(MENU_GROUP_PAUSE, index, 0,
                                R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlayerState.Stopped) {
                            menu.add(MENU_GROUP_STOP, index, 0,
                                R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, index, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int resumeTime = audioCacheService.getProgress(audioItem.uri);
                        if (resumeTime > 0) {
                            menu.add(MENU_GROUP_REWIND, index, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete is offered only when a cached file exists for the uri.
                    if (audioItem != null && audioCacheService.hasFile(audioItem.uri)) {
                        menu.add(MENU_GROUP_DELETE, index, 0,
                            R.string.audio_context_menu_delete);
                    }
                }
            }

            if (ringtoneMenuEnabled) {
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm);
            }
            // Details is always added for a valid index; the other three sound entries and share
            // follow their enabled flags.
            menu.add(MENU_GROUP_DETAILS, index, 0, R.string.track_info_dialog_title);
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id with the item id as track index; an id of -1 or an unknown group
     * goes to the base class. Every known group reports handled even when its own checks stop it
     * from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Play, like stream below, goes through playTrack and so needs a connected audio
                // service.
                case MENU_GROUP_PLAY:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE:
                    // Pause, stop and rewind act only on the current track of this same playlist,
                    // marking the service active before the action is sent.
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = false;
                        samePlaylist = playlist.isSamePlaylist(
                            audioService.getPlaylist()) &&
                            playlist.isCurrent(index);
                        if (samePlaylist) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            startService(new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = false;
                        samePlaylist = playlist.isSamePlaylist(
                            audioService.getPlaylist()) &&
                            playlist.isCurrent(index);
                        if (samePlaylist) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            startService(new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass()));
                        }
                    }
                    break;
                // The current track is sought to 0 and its saved position reset; any other track
                // only has its saved position reset, which needs the cache service. The list is
                // redrawn so rows show the change.
                case MENU_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        boolean samePlaylist = false;
                        samePlaylist = playlist.isSamePlaylist(
                            audioService.getPlaylist()) &&
                            playlist.isCurrent(index);
                        if (samePlaylist) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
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
                // Stores the track and opens the progress dialog; onPrepareDialog then starts the
                // fetch for pendingItem.
                case MENU_GROUP_DETAILS:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            pendingItem = track;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                // Shares a text built from the track, with the theme name as fallback; a missing
                // track or playlist shows an error toast instead.
                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        String shareText;
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                shareText = buildListeningText(track);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                        ResourceHelper.getThemeName(this, toolbarColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast msg = Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG);
                                if (msg != null) {
                                    msg.show();
                                }
                            }
                        } else {
                            Toast msg = Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                            if (msg != null) {
                                msg.show();
                            }
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Setting a sound needs write-settings access first where the platform asks for
                // it, then storage permission; both steps carry the menu group as request type.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(MENU_GROUP_RINGTONE, index);
                        } else {
                            requestWriteSettingsThenSet(MENU_GROUP_RINGTONE, index);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(MENU_GROUP_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsThenSet(MENU_GROUP_NOTIFICATION, index);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(MENU_GROUP_ALARM, index);
                        } else {
                            requestWriteSettingsThenSet(MENU_GROUP_ALARM, index);
                        }
                    }
                    break;
                // Live sources are never downloaded. A play pending intent is created up front and
                // passed with the download request for autoplay, either by direct call on the
                // bound cache service or through a DOWNLOAD intent with autoplay extras.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem itemToDL = playlist.getItem(index);
                        if (itemToDL != null && itemToDL.isRemote() &&
                            !itemToDL.source.isLive()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent playPendingIntent = createPlayPendingIntent(this,
                                playlist, index, itemToDL.title, requestCode);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(itemToDL.uri, false, true,
                                        playPendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.zenrivel.songslknew.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", itemToDL.uri);
                                    cacheIntent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // A null pending intent reports that the audio service could not
                                // be started.
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download without autoplay, through the bound service or a DOWNLOAD intent
                // with AUTOPLAY false.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem itemToDL = playlist.getItem(index);
                        if (itemToDL != null && itemToDL.isRemote() &&
                            !itemToDL.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(itemToDL.uri, false);
                            } else {
                                Intent downloadIntent = new Intent("com.zenrivel.songslknew.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", itemToDL.uri);
                                downloadIntent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_STREAM:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem itemToDL = playlist.getItem(index);
                        if (itemToDL != null) {
                            audioCacheService.cancelDownload(itemToDL.uri);
                        }
                    }
                    break;
                // Deletes the cached file through the bound service or, without one, a DELETE
                // intent.
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem itemToDL = playlist.getItem(index);
                        if (itemToDL != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(itemToDL.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.zenrivel.songslknew.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", itemToDL.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Wraps the play intent in a service pending intent with the caller's request code and no
     * flags.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                                 int index, String itemTitle, int requestCode) {
        PendingIntent playPendingIntent = PendingIntent.getService(context,
            requestCode, createPlayIntent(context, playlist, index, itemTitle), 0);
        return playPendingIntent;
    }

    /**
     * Second step of setting a sound: sets it at once when storage write permission is held,
     * otherwise asks for it with the request type as request code so onRequestPermissionsResult
     * can finish the job. When the system says a rationale is due, a confirm dialog explains
     * first, and cancel or dismiss clears the pending request. On the immediate path the pending
     * fields are cleared right after use.
     */
    private void requestStorageAndSetRingtone(int requestType, int index) {
        pendingRequestType = requestType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both buttons share this listener, so the button id decides: OK
                            // requests the permission, anything else drops the pending request.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Podcast37183.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    };
                showConfirmDialog(msg, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            }
        } else {
            // Maps the menu group to its RingtoneManager type; any other value sets nothing but
            // still clears the pending request.
            switch (requestType) {
                case MENU_GROUP_RINGTONE:
                    setAsRingtoneOrAlert(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    setAsRingtoneOrAlert(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM:
                    setAsRingtoneOrAlert(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button id; dismissing with back
     * goes to the cancel listener.
     */
    private void showConfirmDialog(
        String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * A grant is judged on the first result only, and the track index saved before the request is
     * used. The pending fields are cleared whatever the outcome, also for codes passed on to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrAlert(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrAlert(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrAlert(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code that onActivityResult matches when the system write-settings screen returns.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * First step when this app may not change system settings: remembers the request and asks the
     * user to open the system write-settings page for this package. Returning from there lands in
     * onActivityResult, which checks again and continues with the storage step.
     */
    private void requestWriteSettingsThenSet(int requestType, int index) {
        pendingRequestType = requestType;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent writeSettingsIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri opens the settings page for this app rather than the
                            // general list.
                            writeSettingsIntent.setData(Uri.parse("package:com.zenrivel.songslknew"));
                            startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_REQUEST);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Before Android 6.0 (API 23) no runtime grant exists for writing settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Fills the info dialog fields from a finished fetch and shows the dialog. The work is posted
     * to the handler, so dialog changes run on the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // A non-empty status result adds the song title under the track title and
                    // builds listener statistics. Example: title "Episode 4" with song "Night Mix"
                    // becomes "Episode 4", two line separators, then "Night Mix"; an empty song
                    // keeps only the title.
                    if (result != null && result != DownloadResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackTitle = item.title + separator + separator + result.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // One line each for online or offline, current and unique listeners, peak,
                        // maximum, then bitrate, joined by the platform line separator.
                        trackShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            separator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    // Artist, album and year are blank here, so onPrepareDialog hides those rows;
                    // the description comes from the item and the scroll starts at the top.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatusHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; when lastBadHtml is null every
     * non-null uri counts as new.
     */
    private boolean isNewStatusHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Builds each managed dialog once; their contents are filled in onPrepareDialog, which runs on
     * every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onSaveInstanceState and onPrepareDialog can reach
                // its scroll view and text fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Either way of closing the dialog clears the flag, so a later save
                            // stores it as closed.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch and removes the dialog, so the
                // next request builds a fresh one; with no task running it is only dismissed.
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        }
                    });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the saved fields, or for the progress dialog starts fetching
     * details for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section, artist, album, year, status and description, shows its heading,
            // divider and text only when its value is non-empty, and hides all three with GONE
            // otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                View view;
                boolean visible;
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        textView.setText(trackTitle);
                    } else {
                        // An empty title shows a placeholder string instead of a blank line.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                visible = trackArtist != null && trackArtist.length() > 0;
                view = trackInfoView.findViewById(R.id.artist_heading);
                if (view != null) {
                    view.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
                view = trackInfoView.findViewById(R.id.artist_line);
                if (view != null) {
                    view.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (textView != null) {
                    if (visible) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        textView.setVisibility(View.GONE);
                    }
                }

                visible = trackAlbum != null && trackAlbum.length() > 0;
                view = trackInfoView.findViewById(R.id.album_heading);
                if (view != null) {
                    view.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
                view = trackInfoView.findViewById(R.id.album_line);
                if (view != null) {
                    view.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (textView != null) {
                    if (visible) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        textView.setVisibility(View.GONE);
                    }
                }

                visible = trackYear != null && trackYear.length() > 0;
                view = trackInfoView.findViewById(R.id.year_heading);
                if (view != null) {
                    view.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
                view = trackInfoView.findViewById(R.id.year_line);
                if (view != null) {
                    view.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (textView != null) {
                    if (visible) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        textView.setVisibility(View.GONE);
                    }
                }

                visible = trackShoutcast != null && trackShoutcast.length() > 0;
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                if (view != null) {
                    view.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
                view = trackInfoView.findViewById(R.id.shoutcast_line);
                if (view != null) {
                    view.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (textView != null) {
                    if (visible) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        textView.setVisibility(View.GONE);
                    }
                }

                visible = trackDescription != null && trackDescription.length() > 0;
                view = trackInfoView.findViewById(R.id.description_heading);
                if (view != null) {
                    view.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
                view = trackInfoView.findViewById(R.id.description_line);
                if (view != null) {
                    view.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (textView != null) {
                    if (visible) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the restored offset
                        // can be applied to measured content.
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } else {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Chooses how to fetch details: live sources query their status unless the uri is the
            // remembered one, assets read metadata from the packaged file, and anything else reads
            // it from its uri. Each path stores its task in pendingTask so cancelling the spinner
            // or onDestroy can stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isNewStatusHtml(item.uri)) {
                        pendingItem = item;
                        Downloader.DownloadListener statusListener = new Podcast37183_TrackInfoListener(this, item);
                        Downloader downloader = new Downloader(statusListener);
                        pendingTask = downloader;
                        downloader.execute(new String[]{item.uri});
                    } else {
                        // The remembered uri skips the query and opens details with an empty
                        // result.
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoHandler listener = new Podcast37183_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "Podcast37183/podcast_playlist_1" and uri "ep1.mp3" open
                            // "Podcast37183/podcast_playlist_1/ep1.mp3".
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException ex) {
                            // An asset that cannot be opened clears the pending fetch and posts
                            // the info update task for the item.
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Podcast37183_TrackInfoUpdateTask(this, item));
                            }
                        }
                    } else {
                        UrlInfoTask urlTask = new UrlInfoTask(listener);
                        pendingTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // The progress dialog was shown with no item, for example after a restore with
                // nothing pending. It is removed on the next loop pass, with an error toast.
                if (handler != null) {
                    handler.post(new Podcast37183_TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Returning from the write-settings screen: with access now granted and a request still
     * pending, the storage step runs; without access the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSetRingtone(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent external storage fails.
     */
    private static boolean isStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }
        return mounted;
    }

    /**
     * A missing telephony service counts as having a radio; otherwise any phone type but NONE
     * counts.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sends the track to the ringtone service after a chain of checks, each failing with its own
     * toast: storage mounted, a playlist, a valid index, a non-live source, and for the ringtone
     * type only, a phone radio. The service gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsRingtoneOrAlert(int index, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.source.isLive()) {
                        if (hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zenrivel.songslknew.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.zenrivel.songslknew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zenrivel.songslknew.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast msg = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                            if (msg != null) {
                                msg.show();
                            }
                        }
                    } else {
                        String message = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type));
                        Toast msg = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        if (msg != null) {
                            msg.show();
                        }
                    }
                } else {
                    Toast msg = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG);
                    if (msg != null) {
                        msg.show();
                    }
                }
            } else {
                Toast msg = Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG);
                if (msg != null) {
                    msg.show();
                }
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type));
            Toast msg = Toast.makeText(this, message, Toast.LENGTH_LONG);
            if (msg != null) {
                msg.show();
            }
        }
    }

    /**
     * Display name for a RingtoneManager type; any other type throws, so callers pass only the
     * three handled here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Builds share text: the title, then in parentheses whichever of album, artist and date exist,
     * joined by ", ", then a space and the uri, all wrapped in the listening_to string. Example:
     * title "Ep 5" with artist "Host" and no album or date gives "Ep 5 (Host)" plus a space and
     * the uri. A blank title uses the uri alone; a null item wraps an empty string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String listening = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String dateString = audioItem.date;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveDate = dateString != null && dateString.length() > 0;
                if (haveAlbum || haveArtist || haveDate) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveDate) {
                            // Dates are parsed and shown with an abbreviated month in the device's
                            // date format.
                            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
                            long millisecs = DateParser.parse(dateString).getTime();
                            String dateText = DateUtils.formatDateTime(this, millisecs, flags);
                            title += ", " + dateText;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveDate) {
                            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
                            long millisecs = DateParser.parse(dateString).getTime();
                            String dateText = DateUtils.formatDateTime(this, millisecs, flags);
                            title += ", " + dateText;
                        }
                    } else if (haveDate) {
                        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
                        long millisecs = DateParser.parse(dateString).getTime();
                        String dateText = DateUtils.formatDateTime(this, millisecs, flags);
                        title += dateText;
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                title += audioItem.uri;
                listening += title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    listening += audioItem.uri;
                }
            }
        }
        listening = getString(R.string.listening_to, listening);
        return listening;
    }

    /**
     * True only with the cache service bound, a non-empty name, and a file existing at the path
     * the service gives for it.
     */
    private boolean isCacheFilePresent(String audioFile) {
        return audioCacheService != null && audioFile != null && audioFile.length() > 0 &&
            new File(audioCacheService.getFilePath(audioFile)).exists();
    }

    // Brings a freshly loaded playlist in line with the one the audio service is playing.
    private void adoptPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service holds a different playlist object, the new one is adopted only
                // if it is the same playlist by identity; otherwise the method returns and the
                // service keeps what it has.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index while it still points at the item being played, or
                    // else looks that item up in the new list, first as an item and then by uri.
                    // Example: a reload that adds a new episode at the top moves the playing one
                    // from 3 to 4, which indexOf finds.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 ||
                        !AudioItem.isSameItem(servicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrack = newPlaylist.indexOf(audioItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index not found (-1) leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The service's player state is copied so rows show the live state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // With no playlist in the service, the new one is handed over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Handles the player control buttons by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent startIntent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    // Play starts at the playlist's current index, or 0 without a playlist.
                    int current = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.zenrivel.songslknew.extra.TRACK_INDEX", current);
                    startIntent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", 2);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to it; otherwise
                // only the local current index moves and the list is redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    if (audioService != null) {
                        startService(new Intent(
                            audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                    }
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast msg = Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                    if (msg != null) {
                        msg.show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    if (audioService != null) {
                        startService(new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass()));
                    }
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast msg = Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                    if (msg != null) {
                        msg.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Flips between SEQUENTIAL and SHUFFLE from the current mode; the toast shows only
                // when there is a playlist to change.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String shuffleModeText = "";
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    shuffleModeText = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    shuffleModeText = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    Toast.makeText(this, shuffleModeText, Toast.LENGTH_SHORT).show();
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each; with no
                // playlist it starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode,
                            getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode,
                            getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode,
                            getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as a spinner, or when the menu is not built yet sets
     * progressWhenReady so onCreateOptionsMenu shows it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and cancels any deferred request either way.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved playlist file no older than the given age; the outcome
     * arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long ttlMilliSecs) {
        Intent loadIntent = new Intent("com.zenrivel.songslknew.Podcast37183.PlaylistManager.action.LOAD",
            null, this, Podcast37183_PlaylistManager.class);
        loadIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.FILENAME", "Podcast37183_playlist.json");
        loadIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.MAX_AGE_MILLISECS", ttlMilliSecs);
        startService(loadIntent);
    }

    /**
     * Places the current playlist in the manager's static slot before starting the SAVE request
     * for the playlist file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.zenrivel.songslknew.Podcast37183.PlaylistManager.action.SAVE",
            null, this, Podcast37183_PlaylistManager.class);
        saveIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.FILENAME", "Podcast37183_playlist.json");
        Podcast37183_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Remembers the text for saving and looks the title view up lazily, since onStop and playTrack
     * drop the reference.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no swatch colour was found, so the previous value is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int toolbarTextColor) {
        if (titleTextColor != -1) {
            toolbarSwatch = titleTextColor;
        }
    }

    /**
     * Looks the time view up on first use and keeps it for the blink runnable.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Receives the ringtone service's result broadcasts; neither result changes this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenrivel.songslknew.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.zenrivel.songslknew.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }
    }

    /**
     * Applies playlist manager results on the main thread, where local broadcasts are delivered.
     * Loaded and expanded playlists replace this screen's one, with repeat OFF and the current
     * shuffle mode kept, then go through adoptPlaylist and the adapter. Only a load triggers a
     * save, since the expansion was asked to save itself.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenrivel.songslknew.Podcast37183.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is swapped: true when the service is connected
                // and holds no playlist or this same one.
                boolean isAlreadyPlaying = true;
                if (audioService == null ||
                    (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isAlreadyPlaying = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast37183_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();

                    // In that case the new playlist is handed to the service again after adoption.
                    if (isAlreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.zenrivel.songslknew.Podcast37183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, or one older than the max age, leads to a fresh expansion.
                expandPlaylist();
            } else if ("com.zenrivel.songslknew.Podcast37183.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isAlreadyPlaying = true;
                if (audioService == null ||
                    (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isAlreadyPlaying = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast37183_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshAdapter();

                    if (isAlreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when no expanded playlist was available.
                hideRefreshProgress();
            } else if ("com.zenrivel.songslknew.Podcast37183.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.zenrivel.songslknew.Podcast37183.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant, and valueOf throws on any
                // other name; only an expansion error needs action here, hiding the spinner.
                String status = intent.getStringExtra("com.zenrivel.songslknew.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps rows in step with the cache service and reports deletions and errors.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change redraws every row.
            if ("com.zenrivel.songslknew.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.zenrivel.songslknew.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
                if (url != null && url.length() > 0 && playlist != null) {
                    playlist.indexOfUri(url);
                }
            } else if ("com.zenrivel.songslknew.AudioCache.broadcast.DELETED".equals(action)) {
                // A deletion is reported only when the uri belongs to this playlist.
                String url = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    int index = -1;
                    if (playlist != null) {
                        index = playlist.indexOfUri(url);
                    }
                    if (index != -1) {
                        Toast msg = Toast.makeText(Podcast37183.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG);
                        if (msg != null) {
                            msg.show();
                        }
                    }
                }
            } else if ("com.zenrivel.songslknew.AudioCache.broadcast.LOADED".equals(action)) {
                // Either cache file finishing loading starts a new sync pass and redraws the rows.
                String filename = intent.getStringExtra("com.zenrivel.songslknew.extra.FILENAME");
                if (filename != null &&
                    (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast37183_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.zenrivel.songslknew.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.zenrivel.songslknew.AudioCache.broadcast.ERROR".equals(action)) {
                // Errors are shown only when the broadcast carries a non-empty message.
                String errorMsg = intent.getStringExtra("com.zenrivel.songslknew.extra.ERROR_MESSAGE");
                if (errorMsg != null && errorMsg.length() > 0) {
                    Toast msg = Toast.makeText(Podcast37183.this,
                        errorMsg,
                        Toast.LENGTH_LONG);
                    if (msg != null) {
                        msg.show();
                    }
                }
            }
        }
    }

    /**
     * Reconciles every cached entry of this playlist with the files on storage and, when the audio
     * service is connected, with what it is playing. It returns whether any entry changed, and
     * onPostExecute then redraws the list unless cancelled. Each loop checks isCancelled between
     * items so onStop can end it early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // onStop clears the field on the main thread while this may still run.
            AudioCacheService audioCacheService = Podcast37183.this.audioCacheService;
            AudioItem currentItem;
            boolean update = false;

            if (playlist != null && audioCacheService != null) {
                // Readable storage gates the file checks; available storage gates starting queued
                // downloads.
                boolean wifi = StorageState.isExternalStorageReadable();
                boolean mobile = StorageState.isExternalStorageAvailable();

                if (audioService != null) {
                    // When another playlist is playing, an empty item is compared instead, so no
                    // row counts as current.
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingThisPlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameItem(currentItem);
                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A pinned entry gets setFlag(false) when storage is unreadable or
                                // its file is gone; a downloaded entry not pinned gets
                                // setFlag(true) when its file exists, or else its state drops to
                                // NONE.
                                if (cacheItem.pinned) {
                                    if (!wifi || !isCacheFilePresent(cacheItem.filePath)) {
                                        audioCacheService.setFlag(uri, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (wifi && isCacheFilePresent(cacheItem.filePath)) {
                                        audioCacheService.setFlag(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.State.NONE);
                                    }
                                    update = true;
                                }

                                CacheItem.State state = cacheItem.state;
                                // Queued remote, non-live items are asked to download now that
                                // storage is available.
                                if (mobile && state == CacheItem.State.QUEUED) {
                                    if (audioItem.isRemote() &&
                                        !audioItem.source.isLive()) {
                                        audioCacheService.download(audioItem.uri, false);
                                    }
                                } else if (state == CacheItem.State.PLAYING ||
                                    state == CacheItem.State.STREAMING) {
                                    if (!isPlayingThisPlaylist ||
                                        !isCurrentItem) {
                                        audioCacheService.setState(uri, CacheItem.State.STOPPED);
                                        update = true;
                                    }
                                }
                            }
                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused; in any other state the
                            // row is left as it is.
                            if (isPlayingThisPlaylist) {
                                if (isCurrentItem) {
                                    CacheItem.State state = CacheItem.State.NONE;
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            state = CacheItem.State.STREAMING;
                                        } else {
                                            state = CacheItem.State.PLAYING;
                                        }
                                    } else if (audioService.isPaused()) {
                                        state = CacheItem.State.PAUSED;
                                    } else {
                                        continue;
                                    }
                                    audioCacheService.setState(uri, state);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run, with the same rules as
                    // above.
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean cacheFilePresent;
                                    cacheFilePresent = wifi && isCacheFilePresent(cacheItem.filePath);
                                    if (!cacheFilePresent) {
                                        audioCacheService.setFlag(uri, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (wifi && isCacheFilePresent(cacheItem.filePath)) {
                                        audioCacheService.setFlag(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.State.NONE);
                                    }
                                    update = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return update;
        }

        @Override
        protected void onPostExecute(Boolean update) {
            // A cancelled pass or one with no changes leaves the list as it is.
            if (!isCancelled() && update) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.zenrivel.songslknew.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.zenrivel.songslknew.extra.STATE");
                intent.getIntExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", 0);
                // A state change redraws every row so the playing marker moves.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zenrivel.songslknew.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while a progress bar is set, moving it and the time
                // text together.
                int position = 0;
                if (progressBar != null) {
                    position = intent.getIntExtra("com.zenrivel.songslknew.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            } else if ("com.zenrivel.songslknew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                ;
            } else if ("com.zenrivel.songslknew.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            } else if ("com.zenrivel.songslknew.broadcast.ERROR".equals(action)) {
                // Playback errors are shown in the track title view and kept for state saving.
                String errorMessage = intent.getStringExtra("com.zenrivel.songslknew.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Shows the service's position on the progress bar and time text, and reschedules itself every
     * 1000 ms while playing. A position of -1 shows "0:00". It stops once playback stops or the
     * bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position = 0;
            if (audioService != null) {
                if (progressBar != null) {
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }

                }
            }
        }
    };
}
