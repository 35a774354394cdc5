/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, caching and ringtone
 * setting for it. The playlist is either built from resource arrays in onCreate or loaded and
 * expanded by Podcast37186_PlaylistManager, whose broadcasts install the manager's current
 * playlist, hand it to AudioService and rebind the adapter. onStart binds AudioService and
 * AudioCacheService and registers four local receivers, and onStop undoes all of it, so the
 * service fields may be null whenever a callback runs. Long-press menu choices become service
 * intents, cache calls or a permission chain, and track info runs from a busy dialog through a
 * load task to showTrackInfo.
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

import java.io.IOException;
import java.io.InputStream;

/**
 * The adapter is built in setupAdapter with this activity passed as its item click listener and
 * its context menu listener, so row taps arrive in onItemClick and long presses in
 * onCreateContextMenu, while the play, pause, stop, prev, next, shuffle and repeat buttons arrive
 * in onClick.
 */
public class Podcast37186 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialogs: showDialog(TRACK_BUSY_DIALOG) makes onPrepareDialog start the
     * info load, and the load's listener later calls showTrackInfo, which removes the busy dialog
     * and shows TRACK_INFO_DIALOG.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_BUSY_DIALOG = 3;

    /**
     * Each context menu entry is added with one of these constants as its group id and the list
     * position as its item id, so onContextItemSelected switches on the group id and reads the
     * position back from the item id.
     */
    private static final int AUDIO_CONTEXT_MENU_RINGTONE = 1;
    private static final int AUDIO_CONTEXT_MENU_NOTIFICATION = 2;
    private static final int AUDIO_CONTEXT_MENU_ALARM = 3;
    private static final int AUDIO_CONTEXT_MENU_SHARE = 4;
    private static final int AUDIO_CONTEXT_MENU_TRACK_INFO = 6;
    private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int AUDIO_CONTEXT_MENU_DOWNLOAD = 12;
    private static final int AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int AUDIO_CONTEXT_MENU_STREAM = 14;
    private static final int AUDIO_CONTEXT_MENU_PLAY = 15;
    private static final int AUDIO_CONTEXT_MENU_PAUSE = 16;
    private static final int AUDIO_CONTEXT_MENU_STOP = 17;
    private static final int AUDIO_CONTEXT_MENU_REWIND = 18;
    private static final int AUDIO_CONTEXT_MENU_DELETE = 19;

    // permission request codes used when setting a track as ringtone, notification or alarm
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen; it is kept apart from the permission
     * codes 1 to 3 so onActivityResult can tell this result from the others.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day; requestLoad passes it as the largest age of a
     * saved playlist that may be reused, while onCreate passes 0 instead to force a fresh load.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Written into audioService.playerType and into play intents, so every command this screen
     * sends marks the service as playing a playlist.
     */
    static final int PLAYER_TYPE_PLAYLIST = 2;

    /**
     * Shared by all instances; when false, the download and download-and-play entries are left out
     * of the context menu for remote, uncached items.
     */
    private static boolean showDownloadOptions = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet resolved; onCreate fills it from ResourceHelper, and the share actions use
     * it to name the theme when no track text is available.
     */
    int themeId = -1;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Created with no looper argument while the activity is constructed, so it is bound to the
     * main thread and the runnables posted in showTrackInfo and onPrepareDialog touch views on
     * that thread.
     */
    private final Handler handler = new Handler();
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel clears it; it is saved
     * in the instance state, and a restored true forces onCreate to reload the remote playlist
     * with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
     * onServiceConnected and setupAdapter first sees both a playlist and a service plays it and
     * resets it to -1, so it is used at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, index 0 is played by the same paths that handle autoPlayTrack, which take
     * autoPlayTrack first; every such path clears this flag.
     */
    private boolean playFirstPending;

    private Playlist playlist;

    /**
     * The ringtone request code and track position held while a permission dialog, the
     * write-settings screen or a permission request is pending; -1 means nothing pending, and each
     * result or cancel path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Created once and reused by setRepeatMode, so quick taps on the repeat indicator replace the
     * text of one toast.
     */
    private Toast toast = null;
    private int swatchColor = -536870913;
    private int darkSwatchColor = -536870913;
    /**
     * Holds the vibrant light swatch from onToolbarSwatchReady; a value of -1 is not stored.
     */
    private int toolbarSwatch;
    /**
     * Rotation of the default display recorded in onCreate; -1 until then or when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Set when the system asks for a non-configuration instance during a configuration change, and
     * cleared again in every onPause.
     */
    private boolean retainingInstance;

    /**
     *  Audio service
     */
    private AudioService audioService;
    /**
     * audioServiceBound is set by the connection callback; audioServiceBinding is set before
     * bindService so a second onStart does not bind again while the first bind is pending; onStop
     * clears both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    /**
     *  Cache
     */
    private CacheIndex cacheIndex;
    /**
     * Same bound and binding pair as the audio service, plus the cache scan task; onStop cancels
     * the task and nulls audioCacheService, so background code must snapshot the field first.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    private CacheStatusTask cacheStatusTask;

    /**
     *  Broadcast Receivers
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is non-null only between onStart and onStop; the null checks in onStart keep a
     * receiver from being registered twice.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     *  Local Broadcast Manager
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     *  Load and expand playlist
     */
    private boolean playlistIsExpandable;
    /**
     * refreshItem is the refresh action, present only when needRefreshAction keeps it in the menu;
     * startProgressWhenActionReady remembers a progress start requested before the menu existed,
     * and onCreateOptionsMenu replays it.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenActionReady;
    /**
     * True only for expandable (remote) playlists; it decides whether onCreateOptionsMenu keeps
     * the refresh item, and it survives recreation through the saved state.
     */
    private boolean needRefreshAction;

    /**
     *  Context menu options
     */
    private boolean ringtoneEnabled = true;
    /**
     * Each flag gates one context menu entry and is checked again in onContextItemSelected before
     * acting; showShareAction instead decides whether the toolbar share item is kept.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = false;

    /**
     *  Player views
     */
    private SeekBar seekBar;
    /**
     * The views are looked up lazily by setStatusText, setCurrentTimeText and the receivers, and
     * onStop nulls trackTitleView and seekBar so the next use finds them again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private String statusText;
    /**
     * Flipped by timeBlinker on each run to alternate the current time view between shown and
     * hidden.
     */
    private boolean timeVisible = false;

    /**
     *  Track info
     */
    private View trackInfoView;
    /**
     * Fields of the track info dialog, kept as activity state and saved in onSaveInstanceState, so
     * a recreated activity can show the same text and scroll offset without reloading.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being loaded; non-null means a load is pending, and onCreate treats a
     * restored non-null value as the dialog showing.
     */
    AudioItem trackInfoItem;
    /**
     * The running info load, cancelled from the busy dialog's cancel listener and from onDestroy;
     * showTrackInfo clears it once a result arrives.
     */
    LoadTask loadTask;
    /**
     * A uri that isNewHtml refuses; it is saved under the key "LastBad7Html", and volatile makes a
     * write from any thread visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Adopts or feeds the bound AudioService and then performs any pending auto play; the binding
     * is made in onStart and in playTrack and released in onStop.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceReference yields the running AudioService.
            // If the service already holds a non-empty playlist that matches this one, the
            // service's instance is adopted, so the list and the player share one current index
            // and player state. Otherwise this activity's playlist is handed to the service.
            // Nothing here runs while the playlist is still null, as it is while a remote playlist
            // loads; setupAdapter handles the pending auto play once PlaylistManagerReceiver
            // delivers the playlist.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            isProgressShown();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setActive(isAutoPlay());
                        isAutoPlay();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setActive(isAutoPlay());
                }
                // The cache scan runs after the service has the playlist, so the current item's
                // PLAYING, STREAMING or PAUSED state is taken from the service just adopted.
                isAutoPlay();
                startCacheStatusTask();
                // autoPlayTrack wins over playFirstPending, and both are cleared, so a later
                // reconnect does not restart the track; playTrack also re-sends the playlist to
                // the service.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Selects "audio_cache.dat" and requests a merge of "Podcast37186_cache.dat"; onStart
            // repeats both calls when it finds the service already bound, and a LOADED broadcast
            // naming either file starts a new status scan.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestMerge("Podcast37186_cache.dat");
            isAutoPlay();
            // The service is marked active only when it already holds this screen's playlist, so a
            // service playing another list is left alone.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // The bound service is handed to the adapter as its cache index so rows can show
            // download state; the disconnect callback and onStop detach it again.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheIndex(audioCacheService);
            }
            startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // After a disconnect cacheIndex and the adapter's cache index are cleared, so rows
            // stop reading a service that is gone.
            cacheBound = false;
            cacheIndex = null;
            isAutoPlay();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheIndex(null);
            }
        }
    };

    // toggles the visibility of the current time text
    private BlinkRunnable timeBlinker = new BlinkRunnable(new Runnable() {
        @Override
        public final void run() {
            // The view is set to the state held by timeVisible before the flag flips: starting
            // from false the first run hides the time, the second shows it, and so on.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Pulls the service's current position into the seek bar and time text and reposts itself
     * every 1000 ms only while the service is playing, so the loop ends once playback stops.
     */
    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 shows "0:00"; any other position is formatted by
                    // TimeFormatter.formatMillis, for example 65000 as the time one minute five
                    // seconds in.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast37186.this.updateProgressRunnable, 1000L);
                    }
                    return;
                }
                isProgressShown();
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens are named by the string array activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37186_activity_title);
    }

    @Override
    protected void setContentView() {
        // Every lookup by id in this class, such as recycler, track_title and time_current, is
        // made against the audio_main layout set here.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // intentionally does nothing
    @Override
    protected void onUserLeaveHint() {
    }

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Collects whether the info dialog was showing or loading at save time; together with
        // showingTrackInfo it decides whether the playlist load below is forced.
        boolean stateShowingTrackInfo = false;
        super.onCreate(savedInstanceState);

        // install receivers for broadcasts from the service.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast37186_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that item changes do not alter its own size, so
        // adapter updates skip a full relayout of the list container.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // restore theme ID (must do before playing audio)
        if (themeId == -1) {
            // Resolved only while still -1.
            themeId = ResourceHelper.getThemeId(this);
        }

        // restore state of application
        if (savedInstanceState != null) {
            // restore state specific to this activity
            stateShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = stateShowingTrackInfo;
            // The keys read here must match those written in onSaveInstanceState; a mismatch would
            // silently restore null.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the info load was cut short by recreation, so it counts
            // as showing and forces the playlist reload.
            if (trackInfoItem != null) {
                stateShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Re-applies the saved status message to the track_title view.
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // While the manager is loading or expanding, its broadcast will deliver the playlist
        // later, so no new request is made here.
        if (!Podcast37186_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track types and track files arrays; when true the playlist comes
            // from the manager, otherwise it is built right here.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast37186_track_types, R.array.Podcast37186_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                boolean forceReload = false;
                if (showingTrackInfo || stateShowingTrackInfo) {
                    forceReload = true;
                }
                // request load if latest playlist not already loaded.
                requestLoad(forceReload ? 0 : PLAYLIST_MAX_AGE_MILLISECS);
            }
            else {
                // build the simple playlist
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The folder is later prefixed to asset uris in onPrepareDialog and passed to
                // SetRingtoneService, so it must match where the tracks are stored.
                playlistExpander.folder = "Podcast37186/podcast_playlist_5";
                playlistExpander = playlistExpander.addTracks(this, R.array.Podcast37186_track_files, R.array.Podcast37186_track_titles, R.array.Podcast37186_track_descriptions, R.array.Podcast37186_track_types);
                playlistExpander.advanceMode = Playlist.AdvanceMode.MANUAL;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The id is placed into play intents by buildPlayIntent under PLAYLIST_ID.
                playlistExpander.id = "com.zenrivel.songslknew.Podcast37186_Episode";
                playlist = playlistExpander.build();
                // The local playlist is ready at once, so the adapter is set now; the service may
                // still be unbound, in which case onServiceConnected performs the auto play.
                setupAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                // On a fresh start the flags are recomputed; a restored instance keeps the values
                // read from the saved state.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast37186_track_types, R.array.Podcast37186_track_files);
            }
            if (Podcast37186_PlaylistManager.isExpanding(this)) {
                // While expanding, the refresh spinner is requested; if the menu does not exist
                // yet, startRefreshProgress defers it through startProgressWhenActionReady.
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load and show ads
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Returns "podcast_event", built by lower-casing "Podcast".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    // Called when the user starts the activity.  It is at this point that the activity is about to become visible.
    @Override
    public void onStart() {
        super.onStart();

        IntentFilter playlistManagerFilter;
        IntentFilter localFilter;

        // Read on each start, so a change made in PodcastPreferences applies on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // start the AudioService
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.zenrivel.songslknew.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // start the AudioCacheService
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            // The cache service is both started and bound; a started service keeps running after
            // onStop unbinds it, and BIND_IMPORTANT raises its priority while bound.
            Intent intent = new Intent("com.zenrivel.songslknew.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestMerge("Podcast37186_cache.dat");
        }

        // Local broadcasts stay inside this process; each filter lists every action its receiver
        // checks, and the DEFAULT category is added to each.
        if (audioCacheReceiver == null) {
            localFilter = new IntentFilter("com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADED");
            localFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.STATUS_CHANGE");
            localFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.ALREADY_IN_CACHE");
            localFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.DELETED");
            localFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.LOADED");
            localFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.CANCELLED");
            localFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, localFilter);
            }
        }

        if (audioServiceReceiver == null) {
            // Position, state, text, track change and error broadcasts from AudioService; the
            // receiver drops them all unless the service is playing this playlist.
            localFilter = new IntentFilter("com.zenrivel.songslknew.broadcast.STATE_CHANGED");
            localFilter.addAction("com.zenrivel.songslknew.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localFilter.addAction("com.zenrivel.songslknew.broadcast.POSITION_CHANGED");
            localFilter.addAction("com.zenrivel.songslknew.broadcast.TRACK_CHANGED");
            localFilter.addAction("com.zenrivel.songslknew.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, localFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            localFilter = new IntentFilter("com.zenrivel.songslknew.SetRingtoneService.RINGTONE_SET");
            localFilter.addAction("com.zenrivel.songslknew.SetRingtoneService.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, localFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Load, not-loaded, save, expand and error outcomes from the playlist manager, which
            // drive the playlist replacement in PlaylistManagerReceiver.
            playlistManagerFilter = new IntentFilter("com.zenrivel.songslknew.Podcast37186.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.zenrivel.songslknew.Podcast37186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.zenrivel.songslknew.Podcast37186.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.zenrivel.songslknew.Podcast37186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.zenrivel.songslknew.Podcast37186.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only remote playlists refresh on restart: an EXPANDED status re-runs the expansion, and
        // a SAVED status reloads the saved file when it is older than one day.
        if (playlistIsExpandable) {
            // AdHelper is reset before the expansion or load that follows.
            AdHelper.reset();

            PlaylistStatus status = Podcast37186_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // get the expanded playlist
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // get the saved playlist, but only if at least 1 day since last save
                requestLoad(PLAYLIST_MAX_AGE_MILLISECS);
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

    // Called when the system is about to start resuming a previous activity.
    @Override
    public void onPause() {
        super.onPause();

        // Stores the first fully visible row, the player state and the current track on every
        // pause.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    // Called when the activity is no longer visible to the user.
    @Override
    public void onStop() {
        super.onStop();

        // save playlist if it is remote
        if (playlistIsExpandable && !Podcast37186_PlaylistManager.isSavingOrExpanding(this)) {
            saveRemotePlaylist();
        }

        // cancel the task that updates the cache status.
        if (cacheStatusTask != null) {
            // cancel(true) may interrupt the background thread, and the scan loop also checks
            // isCancelled between items.
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // unbind from the AudioService
        if (audioServiceBound) {
            // Clearing both flags lets the next onStart bind again.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // detach the cache index from the adapter
        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
        if (adapter != null)
        {
            adapter.setCacheIndex(null);
        }

        // detach ourselves from the cache service and unbind from it.
        AudioCacheService.requestSaveIfChanged(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        // uninstall all broadcast receivers
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped and re-found later by the lazy lookups.
        trackTitleView = null;
        seekBar = null;

        // Stop refresh progress
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A pending info load is cancelled so its listener does not run against a destroyed
        // activity.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained across the configuration change; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a load is pending, which onCreate reads back as the dialog showing.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is up; otherwise no offset is
        // written and a restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * This is called after onStart() if the activity is being re-initialized from a previously
     * saved state given here in savedInstanceState.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState )
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Start service to expand the current remote playlist.
     */
    private void expandPlaylist() {
        // Publishes a playlist built with folder, modes and id but no tracks through the manager's
        // static slot, then starts the EXPAND action with the resource ids of the track arrays;
        // the filled list comes back by PLAYLIST_EXPANDED.
        Intent expanderIntent = new Intent("com.zenrivel.songslknew.Podcast37186.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast37186_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Podcast37186/podcast_playlist_5";
        playlistExpander.advanceMode = Playlist.AdvanceMode.MANUAL;

        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = "com.zenrivel.songslknew.Podcast37186_Episode";

        Podcast37186_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // pass playlist resources to the expander.
        expanderIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37186_track_files);
        expanderIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37186_track_titles);
        expanderIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37186_track_descriptions);
        expanderIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37186_track_types);

        expanderIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.FILENAME", "Podcast37186_playlist.json");
        // Asks for a save after expansion to "Podcast37186_playlist.json", the same file
        // requestLoad reads and saveRemotePlaylist writes.
        expanderIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);

        // show busy on actionbar for refresh.
        startRefreshProgress();
    }

    /**
     * Creates the adapter once and later swaps its playlist and cache index, then restores scroll
     * and performs any pending auto play.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Passes this activity three times, as context, item click listener and context menu
            // listener, plus the row layout for this screen.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast37186));
        }
        else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheIndex(audioCacheService);
                }
            }
        }

        // Scrolls to the row stored under "listIndex" by saveListPosition.
        restoreScrollPosition();

        //
        // Auto play requested track if it is provided
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist; a session
                // paused on this playlist is left alone, yet autoPlayTrack is still cleared, so
                // the request is dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            }
            else if (playFirstPending) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored. The playlist is published through the manager before the
        // episode screen opens. The intent is handed to ActivityLauncher for AdHelper.showInterstitial
        // rather than started here.
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast37186_Episode.class);
        // CLEAR_TOP reuses an episode screen already in the task instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast37186_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Moves the playlist's current index first, then reads the item from the adapter; without an
     * adapter, an item or a bound service, nothing is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        else {
            item = null;
        }
        if (item != null) {
            if (audioService != null) {
                // The service gets this playlist before the play intent, so the TRACK_INDEX extra
                // indexes this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_PLAYLIST;
                audioService.setActive(true);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zenrivel.songslknew.extra.TRACK_INDEX", position);
                if (audioCacheService != null) {
                    // A stored progress of 0 or more for the uri becomes SEEK_TO, resuming where
                    // playback stopped; a negative value means none is stored.
                    int resumePosition = audioCacheService.getProgress(item.uri);
                    if (resumePosition >= 0) {
                        intent.putExtra("com.zenrivel.songslknew.extra.SEEK_TO", resumePosition);
                    }
                }

                startService(intent);
                // Dropped so setStatusText looks the view up again.
                trackTitleView = null;
                // When not yet bound, the same play intent is used to bind.
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist and stores its enum name under
     * "REPEAT_MODE"; the toast appears only for non-empty text, so the menu callers, which pass
     * null, show none.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String repeating) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // set the repeat mode for the playlist, so it will be serialized by playlist manager.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // save repeat mode for next time
        SharedPreferences settings = getSharedPreferences("com.zenrivel.songslknew.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the method returns.
                editor.commit();
            }
        }

        if (repeating != null && repeating.length() > 0) {
            if (repeating != null && repeating.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(repeating);
                    toast.show();
                }
            }
        }
    }

    /**
     * Precedence is the playlist's mode, then the service's, then SEQUENTIAL; the local starts as
     * null, so the outer check always passes.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // Defaults to row 0 when nothing was saved.
            int position = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such
            // as an empty list, and that case stores 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            // save scroll position, player state and current track.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The player state is stored by enum name and the current track as its
                        // index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is pinned to the toolbar only when showShareAction is set; otherwise it
        // is removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for remote playlists, and a spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // check to see if expander is operating.
            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is visible only when the service holds this playlist and
        // the playlist has a current index other than -1.
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                currentTrackItem.setVisible((isPlayingPlaylist && currentTrack != -1));
            }
            else {
                currentTrackItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item left unhandled here falls through to the superclass.
        boolean handled = false;
        int itemId = item.getItemId();
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        switch (itemId) {
        case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            handled = true;
            break;

          case R.id.repeat_mode_off:
              // The repeat items need a playlist and pass null text, so they change the mode
              // without a toast.
              if (playlist != null) {
                  setRepeatMode(Playlist.RepeatMode.OFF, null);
                  handled = true;
              }
              break;

          case R.id.repeat_mode_all:
              if (playlist != null) {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                  handled = true;
              }
              break;

          case R.id.repeat_mode_single:
              if (playlist != null) {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                  handled = true;
              }
              break;

          case R.id.goto_current_track:
              if (playlist != null && audioService != null) {
                  boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                  int currentTrack = playlist.getCurrentIndex();
                  // Opens the episode screen at the current track directly, with no interstitial
                  // step as onItemClick uses; a toast reports the case with no current track.
                  if (isPlayingPlaylist && currentTrack != -1) {
                      Intent intent = new Intent(this, Podcast37186_Episode.class);
                      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                      intent.putExtra("TRACK_INDEX", currentTrack);
                      Podcast37186_PlaylistManager.setCurrentPlaylist(playlist);
                      startActivity(intent);
                      handled = true;
                  }
                  else {
                      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                      handled = true;
                  }
              }
              else {
                  Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                  handled = true;
              }
              break;

            case R.id.share:
            {
                // Text is built from the service's now-playing title and the current uri, then
                // from the playlist's current item, and last from the theme name.
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String audioTitle = audioService.getNowPlayingText();
                    // The no_track placeholder text is not shared as a title.
                    if (audioTitle != null && audioTitle.length() > 0 &&
                            !audioTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = getListeningToText(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0)
                {
                   listeningTo = getString(R.string.listening_to, ResourceHelper.getThemeName(this, themeId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);
                handled = true;
            }
            break;

          case R.id.shuffle_mode_off:
              // Only the playlist field changes; the service is not told here.
              shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
              if (playlist != null) {
                  playlist.shuffleMode = shuffleMode;
                  handled = true;
              }
              break;

          case R.id.shuffle_mode_on:
              shuffleMode = Playlist.ShuffleMode.SHUFFLE;
              if (playlist != null) {
                  playlist.shuffleMode = shuffleMode;
                  handled = true;
              }
              break;

          case R.id.refresh: {
              // The scroll position is saved before the expansion replaces the list.
              saveListPosition();
              expandPlaylist();
              getEventName();
              getActivityTitleForAnalytics();
              handled = true;
              break;
          }

          case R.id.stop:
              if (audioService != null) {
                  // handled is set even with no service, so the superclass never sees this item.
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
              }
              handled = true;
              break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private boolean isPlayingPlaylist() {
        boolean isPlayingPlaylist;
        // True only when both exist and the service holds the same playlist.
        if (audioService != null && playlist != null) {
            isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        else {
            isPlayingPlaylist = false;
        }
        return isPlayingPlaylist;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        boolean isPlaying = false;
        boolean isPlayingPlaylist;

        // Invalid positions get no menu at all; a null item gets the generic header title.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service only the ringtone, notification, alarm, track info and
            // share entries appear.
            if (audioCacheService != null) {
                // remote item without a cached file
                if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.hasFile(item.uri)) {
                    if (showDownloadOptions) {
                        boolean canDownload = false;
                        if (audioCacheService != null) {
                            CacheItem.State state = audioCacheService.getState(item.uri);
                            // Download is offered unless the item is QUEUED, DOWNLOADING,
                            // DOWNLOADED or PLAYING; download-and-play is also hidden while it is
                            // STREAMING.
                            canDownload = state != CacheItem.State.QUEUED && state != CacheItem.State.DOWNLOADING
                                    && state != CacheItem.State.DOWNLOADED && state != CacheItem.State.PLAYING;
                        }
                        if (canDownload) {
                            if (audioCacheService.getState(item.uri) != CacheItem.State.STREAMING) {
                                menu.add(AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(AUDIO_CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean isDownloading = audioCacheService != null
                            && audioCacheService.getState(item.uri) == CacheItem.State.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheItem.State state = audioCacheService.getState(item.uri);
                        // Stream is offered unless the item is STREAMING, DOWNLOADING, DOWNLOADED
                        // or PLAYING.
                        canStream = state != CacheItem.State.STREAMING && state != CacheItem.State.DOWNLOADING
                                && state != CacheItem.State.DOWNLOADED && state != CacheItem.State.PLAYING;
                    }
                    if (canStream) {
                        menu.add(AUDIO_CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }

                    isPlayingPlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    isPlaying = (isPlayingPlaylist && playlist.isCurrent(position));
                    // Pause needs the service actually playing this row; stop needs it playing or
                    // paused, and rewind then needs a position above 0.
                    if (isPlaying && audioService.isPlaying()) {
                        menu.add(AUDIO_CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(AUDIO_CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(AUDIO_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(AUDIO_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // Local or cached items rely on the playlist's own player state: for a current
                    // row in Paused the menu shows Play and Stop but not Pause.
                    isPlayingPlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    isPlaying = (isPlayingPlaylist && playlist.isCurrent(position));
                    AudioService.PlayerState playerState = playlist.playerState;
                    if (!isPlaying || playerState != AudioService.PlayerState.Playing) {
                        menu.add(AUDIO_CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlaying) {
                        if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing) {
                            menu.add(AUDIO_CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlayerState.Stopped) {
                            menu.add(AUDIO_CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(AUDIO_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(AUDIO_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when the cache holds a file for the uri.
                    if (item != null && audioCacheService.hasFile(item.uri)) {
                        menu.add(AUDIO_CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Options to set the track as ringtone, notification or alarm sound, and its track info
            if (ringtoneEnabled) {
                menu.add(AUDIO_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification);
            }
            if (alarmEnabled) {
                menu.add(AUDIO_CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm);
            }
            // Track info is added for every valid row, with no flag to gate it.
            menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.track_info_dialog_title);

            //
            // Option to share the current track
            //
            if (shareEnabled) {
                menu.add(AUDIO_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // This is invoked when an item in the context menu (long-press) is selected
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int position = menuItem.getItemId(); // item ID is really position in the song list (adapter)

        // -1 is not a row position here, so the superclass handles it.
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
        case AUDIO_CONTEXT_MENU_RINGTONE:
            if (ringtoneEnabled) {
                // Ringtone-type actions first need permission to write system settings, then the
                // storage permission, and only then call setTrackAs.
                if (canWriteSettings()) {
                    checkPermissionAndSetRingtone(REQUEST_SET_RINGTONE, position);
                }
                else {
                    requestWriteSettings(REQUEST_SET_RINGTONE, position);
                }
            }
            break;

        case AUDIO_CONTEXT_MENU_NOTIFICATION:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    checkPermissionAndSetRingtone(REQUEST_SET_NOTIFICATION, position);
                }
                else {
                    requestWriteSettings(REQUEST_SET_NOTIFICATION, position);
                }
            }
            break;

        case AUDIO_CONTEXT_MENU_ALARM:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    checkPermissionAndSetRingtone(REQUEST_SET_ALARM, position);
                }
                else {
                    requestWriteSettings(REQUEST_SET_ALARM, position);
                }
            }
            break;

        case AUDIO_CONTEXT_MENU_SHARE:
            Intent intent = null;
            if (shareEnabled) {
                // Missing playlist and missing item each get their own error toast; the share
                // chooser starts only with a built intent.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        String listeningTo = getListeningToText(item);

                        if (listeningTo.length() == 0) {
                            listeningTo = getString(R.string.listening_to, ResourceHelper.getThemeName(this, themeId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        case AUDIO_CONTEXT_MENU_TRACK_INFO:
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    // The item is stored before showing the busy dialog because onPrepareDialog
                    // reads it to start the load.
                    trackInfoItem = item;
                    showDialog(TRACK_BUSY_DIALOG);
                }
            }
            break;

        case AUDIO_CONTEXT_MENU_PLAY:
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        }

        case AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                // Live sources are not downloaded.
                if (item != null && item.isRemote() && !item.source.isLive()) {
                    // RequestCodes.next gives each pending intent its own request code, so two
                    // downloads do not resolve to the same PendingIntent.
                    int requestCode = RequestCodes.next();
                    PendingIntent autoplayIntent = buildPendingIntent(this, playlist, position, item.title, requestCode);
                    if (autoplayIntent != null) {
                        // A bound service is called directly; otherwise a DOWNLOAD intent carries
                        // the uri, the autoplay flag and the pending play intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, true, autoplayIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.zenrivel.songslknew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case AUDIO_CONTEXT_MENU_DOWNLOAD:
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null && item.isRemote() && !item.source.isLive()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(item.uri, false);
                    }
                    else {
                        Intent downloadIntent = new Intent("com.zenrivel.songslknew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;

        case AUDIO_CONTEXT_MENU_STREAM:
            // Streaming uses the same playTrack path as play.
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD:
            if (playlist != null && audioCacheService != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    audioCacheService.cancelDownload(item.uri);
                }
            }
            break;

        case AUDIO_CONTEXT_MENU_STOP:
            if (audioService != null && playlist != null) {
                boolean isPlayingPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean isPlaying = (isPlayingPlaylist && playlist.isCurrent(position));

                // Stop and pause act only on the row the service is currently playing from this
                // playlist.
                if (isPlaying) {
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;

        case AUDIO_CONTEXT_MENU_REWIND:
            if (audioService != null && playlist != null) {
                boolean isPlayingPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean isPlaying = (isPlayingPlaylist && playlist.isCurrent(position));

                // For the current row playback seeks to 0 and the saved progress is reset; for any
                // other row only the saved progress is reset, and the list then refreshes.
                if (isPlaying) {
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setActive(true);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                    }
                    handled = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(position), 0);
                    handled = true;
                }

                if (handled) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case AUDIO_CONTEXT_MENU_PAUSE:
            if (audioService != null && playlist != null) {
                boolean isPlayingPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean isPlaying = (isPlayingPlaylist && playlist.isCurrent(position));

                if (isPlaying) {
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;

        case AUDIO_CONTEXT_MENU_DELETE:
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    // Deletes through the bound service, or starts the cache service with a DELETE
                    // intent when unbound.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(item.uri);
                    }
                    else {
                        Intent deleteIntent = new Intent("com.zenrivel.songslknew.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuItem);
        }

        // Every handled group reports true, even when its checks led to no action.
        return true;
    }

    static PendingIntent buildPendingIntent(Context context, Playlist playlist, int position, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, position, title);
        // Flags 0 give a plain service PendingIntent for the play intent, under the caller's
        // request code.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * The play intent carries the track index, player type, playlist id, the manager's action
     * prefix, a non-empty title, and a nested PendingIntent that starts the manager's load of
     * "Podcast37186_playlist.json" under its own request code.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int position, String title) {
        Intent intent = new Intent("com.zenrivel.songslknew.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.zenrivel.songslknew.extra.TRACK_INDEX", position);
        intent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
        if (playlist != null) {
            intent.putExtra("com.zenrivel.songslknew.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.zenrivel.songslknew.extra.PLAYLIST_MANAGER_PREFIX", Podcast37186_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.zenrivel.songslknew.extra.TITLE", title);
        }
        Intent loadIntent = Podcast37186_PlaylistManager.createLoadIntent(context, "Podcast37186_playlist.json");
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.zenrivel.songslknew.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Brings cache entries for this playlist in line with storage and playback, and refreshes the
     * list only when something changed.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        public CacheStatusTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // onStop clears the service field, and a refresh replaces the playlist, on the main
            // thread while this may still run.
            AudioCacheService audioCacheService = Podcast37186.this.audioCacheService;
            Playlist playlist = Podcast37186.this.playlist;
            boolean changed = false;

            if (playlist != null && audioCacheService != null) {
                // Storage state is read once per run, not once per item.
                boolean storageReadable = StorageState.isExternalStorageReadable();
                boolean storageWritable = StorageState.isExternalStorageAvailable();

                if (audioService != null) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used as the
                    // comparison item.
                    AudioItem currentItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        String uri;
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            uri = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);

                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A pinned entry keeps its pin only while external storage is
                                // readable and its cached file exists; otherwise the pin is dropped.
                                if (cacheItem.pinned) {
                                    boolean keepPin = storageReadable && cachedFileExists(cacheItem.filePath);
                                    if (!keepPin) {
                                        audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    boolean keepPin = storageReadable && cachedFileExists(cacheItem.filePath);
                                    if (keepPin) {
                                        audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        audioCacheService.setState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.State state = cacheItem.state;
                                // A QUEUED entry is sent to download only when storage is writable, and only
                                // for remote, non-live items. A PLAYING or STREAMING entry that is
                                // not the service's current item in this playlist is reset to
                                // STOPPED, so only the current track can show as playing or
                                // streaming.
                                if (storageWritable && state == CacheItem.State.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                }
                                else if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) {
                                    if (!isPlayingPlaylist || !isCurrentItem) {
                                        audioCacheService.setState(uri, CacheItem.State.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change when stopped.
                            if (isPlayingPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(uri, CacheItem.State.STREAMING);
                                    }
                                    else {
                                        audioCacheService.setState(uri, CacheItem.State.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setState(uri, CacheItem.State.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        String uri;
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            uri = item.uri;

                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean keepPin = storageReadable && cachedFileExists(cacheItem.filePath);
                                    if (!keepPin) {
                                        audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    boolean keepPin = storageReadable && cachedFileExists(cacheItem.filePath);
                                    if (keepPin) {
                                        audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        audioCacheService.setState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is refreshed only for a finished, uncancelled scan that reported a change.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Null or empty paths count as missing; other paths are resolved through the cache service
     * before the file check.
     */
    private boolean cachedFileExists(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new java.io.File(audioCacheService.getFilePath(filePath)).exists();
    }

    private void startCacheStatusTask() {
        // An AsyncTask runs only once, so each scan needs a fresh instance.
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) {
            cacheStatusTask.execute();
        }
    }

    private void checkPermissionAndSetRingtone(int requestCode, int position) {
        // The pending pair is stored before the check because a granted result arrives later in
        // onRequestPermissionsResult, which has only the request code.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        int permissionStatus = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // In Android 6.0 and above, must be granted at runtime and not only in the manifest.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide an additional rationale to the user.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The positive button requests the permission with the stored
                                    // code; negative, cancel or any other button clears the
                                    // pending pair.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // request a permission.
                                        ActivityCompat.requestPermissions(Podcast37186.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // Request a permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // With the permission already held, the request code picks the RingtoneManager type
            // and the pending pair is cleared at once.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION:
                    setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM:
                    setTrackAs(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onSetListener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onSetListener)
                .setNegativeButton(android.R.string.cancel, onSetListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // needed to handle access to storage for set ringtone.

        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The position comes from pendingTrackIndex, stored before the request was
                    // made.
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings screen for this package; the
                                // outcome is read in onActivityResult under
                                // REQUEST_WRITE_SETTINGS.
                                Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                requestIntent.setData(Uri.parse("package:com.zenrivel.songslknew"));
                                startActivityForResult(requestIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // In Android 6.0 and above, WRITE_SETTINGS must be granted by the user.
            canWriteSettings = Settings.System.canWrite(this);
        }
        else {
            // Below Android 6.0 the manifest grant is enough.
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    void showTrackInfo(final AudioItem item, final DownloadResult downloadResult) {
        // The load is marked finished at once; the dialog work is posted to the main thread
        // handler.
        loadTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_BUSY_DIALOG);
                    // A null or empty result uses the item's own title and leaves the stream
                    // section empty.
                    if (downloadResult == null || downloadResult == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String newTitle;
                        String sep = System.getProperty("line.separator");
                        // A non-empty song title is appended after two separators, for example
                        // "Radio", a blank line, then "Song".
                        if (downloadResult.getSongTitle().length() > 0) {
                            newTitle = item.title + sep + sep + downloadResult.getSongTitle();
                        }
                        else {
                            newTitle = item.title;
                        }
                        trackInfoTitle = newTitle;

                        // Builds five stream lines, online or offline status, current and unique
                        // listeners, peak, max and bitrate, joined by the platform line separator.
                        trackInfoShoutcast = getString(downloadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                sep + getString(R.string.metadata_current_listeners,
                                downloadResult.currentListeners, downloadResult.uniqueListeners) +
                                sep + getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) +
                                sep + getString(R.string.metadata_max_listeners, downloadResult.maxListeners) +
                                sep + getString(R.string.metadata_bitrate, downloadResult.bitrate);
                    }
                    // Artist, album and year are set to "", so their sections stay hidden after a
                    // load.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String uri) {
        boolean match;
        // True for a non-null uri that differs from lastBadHtml; with lastBadHtml null any
        // non-null uri passes.
        if (uri != null && !uri.equals(lastBadHtml)) {
            match = true;
        }
        else {
            match = false;
        }
        return match;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case TRACK_INFO_DIALOG:
            // The inflated view is kept in trackInfoView, which onPrepareDialog fills and
            // onSaveInstanceState reads for its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear showingTrackInfo, so a later save does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;

        case TRACK_BUSY_DIALOG:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the busy dialog cancels the load and removes the managed dialog,
                    // so the next request builds a fresh one.
                    if (loadTask != null) {
                        loadTask.cancel(true);
                        loadTask = null;
                        trackInfoItem = null;
                        removeDialog(TRACK_BUSY_DIALOG);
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

        // Each section's heading, divider and text are shown only for non-empty text and set to
        // GONE otherwise; an empty title shows track_has_no_title.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    }
                    else {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }

                TextView artistText;
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                TextView albumText;
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                TextView yearText;
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                TextView shoutcastText;
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText;
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the scroll position of the description
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the view has been laid out
                            // with the new description.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == TRACK_BUSY_DIALOG) {
            // Preparing the busy dialog is what starts the load. A live item goes through
            // Downloader only when isNewHtml accepts its uri; any other item reads its stream info
            // from assets or from the URL. With no pending item the busy dialog is replaced by
            // an error toast.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // try and get the title of the playing song if it changed
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        Downloader downloader = new Downloader(new Podcast37186_TrackInfoListener(this, item));
                        loadTask = downloader;
                        downloader.execute(item.uri);
                    }
                    else {
                        // A live uri that isNewHtml refuses shows the plain info at once, with an
                        // empty result.
                        showTrackInfo(item, DownloadResult.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    TrackInfoHandler listener = new Podcast37186_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        loadTask = assetTask;
                        try {
                            String uri = item.uri;
                            // A non-empty playlist folder prefixes the asset path: folder
                            // "Podcast37186/podcast_playlist_5" and uri "ep1.mp3" open
                            // "Podcast37186/podcast_playlist_5/ep1.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            assetTask.execute(this.getAssets().openFd(uri));
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the load is abandoned, the busy
                            // dialog removed and the info dialog shows no tags.
                            e.printStackTrace();
                            loadTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Podcast37186_TrackInfoUpdateTask(this, item));
                            }
                        }
                    }
                    else {
                        // Non-asset, non-live items have their info read from the uri.
                        UrlInfoTask urlTask = new UrlInfoTask(listener);
                        loadTask = urlTask;
                        urlTask.execute(item.uri);
                    }
                }
            }
            else {
                if (handler != null) {
                    // No pending item means no load can start, so the error task is posted
                    // instead.
                    handler.post(new Podcast37186_TrackInfoErrorTask(this));
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // If the permission is now held and a request is still pending, the chain moves on
                // to the storage permission; otherwise the pending pair is cleared.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        checkPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        //
        // when running on WiFi only, getPhoneType() returns 0 for PHONE_TYPE_NONE
        //

        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setTrackAs(int position, int trackType) {
        // Checks run in order: mounted storage, a playlist, a valid item, not live, and telephony
        // for ringtones only; each failure shows its own toast.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(trackType)), Toast.LENGTH_LONG).show();
        }
        else {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(trackType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && trackType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // build intent to start service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, the playlist folder and the type are handed to
                        // SetRingtoneService, which reports back through the RINGTONE_SET and
                        // ERROR broadcasts.
                        intent.putExtra("com.zenrivel.songslknew.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zenrivel.songslknew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zenrivel.songslknew.SetRingtoneService.RINGTONE_TYPE", trackType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private String getTypeName(int trackType) {
        String typeName;
        switch (trackType) {
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        default:
            // Only the three RingtoneManager types reach this method from this class; any other
            // value throws.
            throw new IllegalArgumentException("Invalid type: " + trackType);
        }
        return typeName;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getListeningToText(AudioItem item) {
        String text = "";

        // With a title, the details go in brackets, for example "Ep 1 (Ann, Show, <date>) uri";
        // with no title the text is just the uri, or empty when that is empty too.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // got a title
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);
                if (hasArtist || hasAlbum || hasDate) {
                    // there is more than title to display
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasDate) {
                            title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum) {
                        title = title + album;
                        if (hasDate) {
                            title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate) {
                        title = title + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = title + ")";
                }
                // The title is non-empty here, so a space always separates it from the uri.
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to string, even when the text is empty.
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 with no playlist.
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.zenrivel.songslknew.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // When the service holds this playlist, prev and next go to the service; otherwise
                // only the local current index moves and the list redraws.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                      playlist.previous();

                      RecyclerView.Adapter adapter = recyclerView.getAdapter();
                      if (adapter != null) {
                          adapter.notifyDataSetChanged();
                      }
                  }
                  else {
                      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
            }
            else if (viewId == R.id.next) {
                if (isPlayingPlaylist()){
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                      playlist.advance(Playlist.AdvanceReason.MANUAL);
                      RecyclerView.Adapter adapter = recyclerView.getAdapter();
                      if (adapter != null) {
                          adapter.notifyDataSetChanged();
                      }
                  }
                  else {
                      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
            }
            else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String shuffleModeText;
                // Toggles between SEQUENTIAL and SHUFFLE; the toast shows only when a playlist
                // takes the new mode.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    shuffleModeText = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    shuffleModeText = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    Toast.makeText(this, shuffleModeText, Toast.LENGTH_SHORT).show();
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode nextMode;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF; with no playlist the mode counts
                // as OFF, so the next mode is ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        nextMode = Playlist.RepeatMode.ONE_TRACK;
                        final String repeatingCurrentSong = getString(R.string.repeating_current_song);
                        setRepeatMode(nextMode, repeatingCurrentSong);
                        break;

                    case ONE_TRACK:
                        nextMode = Playlist.RepeatMode.ALL_TRACKS;
                        final String repeatingAllSongs = getString(R.string.repeating_all_songs);
                        setRepeatMode(nextMode, repeatingAllSongs);
                        break;

                    case ALL_TRACKS:
                        nextMode = Playlist.RepeatMode.OFF;
                        final String repeatIsOff = getString(R.string.repeat_is_off);
                        setRepeatMode(nextMode, repeatIsOff);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void startRefreshProgress() {
        // A missing menu item defers the start to onCreateOptionsMenu through
        // startProgressWhenActionReady.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenActionReady = false;
        }
        else {
            startProgressWhenActionReady = true;
        }
    }

    private void stopRefreshProgress() {
        // stop animation
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    private void requestLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.zenrivel.songslknew.Podcast37186.PlaylistManager.action.LOAD", null, this, Podcast37186_PlaylistManager.class);
        intent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.FILENAME", "Podcast37186_playlist.json");
        // A max age of 0 asks for a fresh load; PLAYLIST_MAX_AGE_MILLISECS allows a saved copy up
        // to one day old.
        intent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void saveRemotePlaylist() {
        Intent intent = new Intent("com.zenrivel.songslknew.Podcast37186.PlaylistManager.action.SAVE", null, this, Podcast37186_PlaylistManager.class);
        intent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.FILENAME", "Podcast37186_playlist.json");
        // The manager reads the playlist from its static slot, so it is set before the SAVE action
        // starts.
        Podcast37186_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // hands the given playlist to the audio service, keeping its current track where possible
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureLoaded();
                // When the service's list is equal to ours nothing moves; a different playlist is
                // left untouched and the new one is not sent.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newIndex = currentPlaylist.getCurrentIndex();
                    // If the old index no longer points at the playing item, the item is looked up
                    // in the new list by item, then by uri; for example, found at 5 means the
                    // current index becomes 5.
                    if (newIndex == -1 || !AudioItem.isSameItem(currentPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The service's player state is copied so rows show the right state on the new
                // list.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
        }
    }

    /**
     * Always OFF, so a loaded or expanded playlist gets repeat OFF.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static boolean isProgressShown() {
        return false;
    }

    private static boolean isNowPlayingShown() {
        return false;
    }

    /**
     * Always true, so setActive(isAutoPlay()) marks the service active.
     */
    private static boolean isAutoPlay() {
        return true;
    }

    private static boolean isCoverArtShown() {
        return false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlay();
            String action = intent.getAction();
            // STATUS_CHANGE redraws the list; DELETED toasts only for a uri in this playlist;
            // ERROR toasts only non-empty messages.
            if ("com.zenrivel.songslknew.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.zenrivel.songslknew.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if ("com.zenrivel.songslknew.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast37186.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.zenrivel.songslknew.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zenrivel.songslknew.extra.FILENAME");
                // A LOADED broadcast for either cache file starts a new status scan and redraws
                // the list.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast37186_cache.dat"))) {
                    cacheStatusTask = new CacheStatusTask();
                    if (cacheStatusTask != null) {
                        cacheStatusTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.zenrivel.songslknew.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.zenrivel.songslknew.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.zenrivel.songslknew.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast37186.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this playlist.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.zenrivel.songslknew.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.zenrivel.songslknew.extra.STATE");
                intent.getIntExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zenrivel.songslknew.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position defaults to 0 and is shown in the seek bar and the time
                    // text.
                    int seekPosition = intent.getIntExtra("com.zenrivel.songslknew.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                }
                else {
                    isProgressShown();
                }
            }
            else if ("com.zenrivel.songslknew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingShown();
            }
            else if ("com.zenrivel.songslknew.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.zenrivel.songslknew.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.zenrivel.songslknew.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Service errors replace the status text.
                    setStatusText(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenrivel.songslknew.Podcast37186.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // copy shuffle and repeat states to the new playlist from the manager
                boolean isPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // getShuffleMode runs before the replacement, so the shuffle mode of the old
                // playlist carries over.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist originalPlaylist = Podcast37186_PlaylistManager.getCurrentPlaylist();
                if (originalPlaylist != null) {
                    playlist = originalPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    setupAdapter();
                    // A freshly loaded playlist is written back to the playlist file.
                    saveRemotePlaylist();

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                    isCoverArtShown();
                    isProgressShown();
                    isAutoPlay();
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.zenrivel.songslknew.Podcast37186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the list is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.zenrivel.songslknew.Podcast37186.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // copy shuffle and repeat states to the new playlist from the manager
                boolean isPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist originalPlaylist = Podcast37186_PlaylistManager.getCurrentPlaylist();
                if (originalPlaylist != null) {
                    playlist = originalPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    setupAdapter();

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                    isAutoPlay();
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops whether or not the manager had a playlist.
                stopRefreshProgress();
            }
            else if ("com.zenrivel.songslknew.Podcast37186.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.zenrivel.songslknew.Podcast37186.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("com.zenrivel.songslknew.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    // valueOf throws for a name outside PlaylistStatus; only ERROR_EXPANDING
                    // changes state, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenrivel.songslknew.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.zenrivel.songslknew.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantLightSwatchRgb, int darkMutedSwatchRgb) {
        // -1 is not stored.
        if (vibrantLightSwatchRgb != -1) {
            toolbarSwatch = vibrantLightSwatchRgb;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
