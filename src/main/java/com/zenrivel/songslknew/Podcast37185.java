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

import com.zenrivel.songslknew.AudioService.PlayerState;
import com.zenrivel.songslknew.Playlist.AdvanceMode;
import com.zenrivel.songslknew.Playlist.AdvanceReason;
import com.zenrivel.songslknew.Playlist.PlaylistExpander;
import com.zenrivel.songslknew.Playlist.RepeatMode;
import com.zenrivel.songslknew.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own transport buttons and as the item-click and context-menu
 * listener of the PlaylistAdapter, passing itself to the adapter when updateAdapter first creates
 * it.
 */
public class Podcast37185 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Static, so every instance shares it; onCreateContextMenu offers the "download" and "download
     * and play" entries only while it is true.
     */
    private static boolean allowDownloadActions = true;
    /**
     * A single checker shared by all instances; isParentReachable delegates to it.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    
    /**
     * True from onServiceConnected until onStop unbinds; onStop calls unbindService only while it
     * is true.
     */
    private boolean audioServiceBound = false;
    /**
     * Set when a bind is requested, so a second onStart cannot request another bind before the
     * connection arrives; onStop clears it together with audioServiceBound.
     */
    private boolean audioServiceStarting = false;
    /**
     * Same role as audioServiceBound, for the cache service connection.
     */
    private boolean cacheServiceBound;
    /**
     * Set once onStart has started and bound the cache service, and cleared in onStop, so each
     * start/stop cycle binds at most once.
     */
    private boolean cacheServiceStarting;
    /**
     * Together with the next two flags, decides whether the ringtone, notification and alarm
     * entries are added to the context menu; onContextItemSelected checks the same flag again
     * before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    /**
     * Gates the per-track share entry (group 4) in the context menu and its handling.
     */
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareMenuVisible = false;
    /**
     * Last text written to the track title view; saved in the instance state and shown again by
     * onCreate after recreation.
     */
    private String statusText;
    /**
     * Flipped on every run of blinkController, so the current-time view alternates between visible
     * and invisible.
     */
    private boolean blinkVisible = false;


    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy; onServiceDisconnected
     * clears only the bound flag and leaves this reference set.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheIndex cacheAdapterSource;

    /**
     * Connection for the playback service; on connect it decides which playlist instance the
     * activity and the service share, starts cache reconciliation and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds the service through a reference whose get() may return null, which
            // the check below guards against.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null)
            {
                Playlist loadedPlaylist = audioService.getPlaylist();
                // A service that already holds a non-empty playlist with the same identity wins:
                // the activity adopts the service's instance, so both see one current index and
                // player state. If the service holds a different non-empty playlist, neither side
                // is changed and the service keeps playing its own.
                if (loadedPlaylist != null && loadedPlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(loadedPlaylist))
                    {
                        playlist = loadedPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        // The adapter is switched to the service's instance as well, so the rows
                        // show the state of the service's playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                }
                else
                {
                    // An empty or missing service playlist is replaced by the activity's playlist,
                    // so the service can play it immediately.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                
                // Cache states are reconciled again now that the player state is known; the cache
                // connection starts the same task, and onStop cancels only the task the field
                // holds last.
                loadTask = new CacheStatusTask();
                if (loadTask != null)
                {
                    loadTask.execute();
                }
                
                // A track requested through the launching intent takes precedence over starting
                // from the top; here it plays whatever the service is doing, unlike updateAdapter.
                // Both requests are cleared so a later reconnect does not replay them.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                }
                else if (startFromBeginning)
                {
                    playTrack(0);
                    startFromBeginning = false;
                }
            }
            
            // Rebuilds the menu so onPrepareOptionsMenu can show "go to current track" now that
            // audioService exists.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the next onStart binds again because both bound and
            // starting flags are checked.
            audioServiceBound = false;
        }
    };

    /**
     * Connection for the cache service; on connect it selects the cache files, hands the service
     * to the adapter and reconciles entry states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is selected first and the activity's own cache file is then
            // requested for merge; onStart repeats the same two calls when the service is still
            // bound.
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestMerge("Podcast37185_cache.dat");

            // The playback service is activated here only when it is playing this activity's
            // playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setActive(true);
            }
            
            // The adapter takes the cache service as its CacheIndex; a null adapter means the
            // playlist has not arrived yet, and updateAdapter passes the service when it creates
            // the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheIndex(cacheService);
            }
            
            // Runs the reconciliation so pinned flags and stale PLAYING or STREAMING states match
            // the files on storage and the player.
            loadTask = new CacheStatusTask();
            if (loadTask != null)
            {
                loadTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // On disconnect the adapter's cache index is set to null, so rows stop reading from
            // the lost service.
            cacheServiceBound = false;
            cacheAdapterSource = null;
            
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheIndex(null);
            }
        }
    };

    
    /**
     * The four receivers are created and registered in onStart only when null, and unregistered
     * and nulled in onStop, so registrations pair up across start/stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means "not read yet"; onCreate fills it from ResourceHelper, and the share fallbacks use
     * it for the theme name.
     */
    int themeId = -1;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index requested through the "AutoPlayTrack" extra, or -1 for none; the connection
     * callback or updateAdapter consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start at track 0; onCreate sets it to false and every consumer resets it to
     * false.
     */
    private boolean startFromBeginning;
    /**
     * Set when expandRefreshAction runs before the refresh menu item exists; onCreateOptionsMenu
     * then expands the item. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists, saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Read from PodcastPreferences on every onStart, so a preference change applies on return.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * One Toast reused by setRepeatMode, so quick repeated taps update a single toast's text
     * instead of queueing several.
     */
    private Toast toast = null;

    /**
     * True while the track info dialog is showing; saved in the instance state and cleared by
     * either the OK button or a cancel.
     */
    boolean showingTrackInfo;
    /**
     * View inflated for dialog 2; refreshTrackInfoViews fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text; saved with the instance state and re-applied by
     * refreshTrackInfoViews after layout.
     */
    int trackInfoScrollY;

    /**
     * Refresh item found in onCreateOptionsMenu, or null when the menu dropped it;
     * expandRefreshAction and collapseRefreshAction act on it.
     */
    private MenuItem refreshMenuItem;

    /**
     * The six track info strings fill the sections of dialog 2 and are saved and restored with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; set before showDialog(3), cleared when the result arrives,
     * the fetch fails or the progress dialog is cancelled, and saved as a parcelable.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch (Downloader, AssetInfoTask or UrlInfoTask), cancelled when the
     * progress dialog is cancelled and in onDestroy.
     */
    LoadTask metadataTask;
    /**
     * Uri of the live stream whose metadata fetch last failed. isNewUri compares against it, and
     * it survives recreation through the saved state.
     */
    volatile String lastFailedUri;


    /**
     * Most recent cache reconciliation task; each start replaces the reference.
     */
    private CacheStatusTask loadTask;
    /**
     * Result of Playlist.isExpandable on the track type and file arrays; it decides whether the
     * playlist goes through the playlist manager and whether onStop saves it.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * Every receiver here is registered with this manager, so only broadcasts sent through
     * LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker, passing this activity and the fixed key.
        return parentChecker.isReachable(this, "material");
    }

    
    @Override
    public String[] getParentClassNamesArray()
    {
        // The names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Uses the same title string as the toolbar.
        return getString(R.string.Podcast37185_activity_title);
    }

    
    @Override
    protected void setContentView()
    {
        // Inflates audio_main, which must contain the recycler, ad layout and track title views
        // looked up elsewhere.
        setContentView(R.layout.audio_main);
    }

    
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        // Must run before onStart, which registers every receiver through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast37185_activity_title);
        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The rows do not change the RecyclerView's size, which lets it skip full layout passes
        // when the adapter reports changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this); 
        recyclerView.setLayoutManager(layoutManager);

        // Read only while it still holds the -1 default.
        if (themeId == -1)
        {
            themeId = ResourceHelper.getThemeId(this);
        }

        // True when the track info dialog was showing or still loading at save time
        boolean rotated = false;

        if (savedState != null)
        {
            // The saved keys here must match the ones onSaveInstanceState writes.
            rotated = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = rotated;
            lastFailedUri = savedState.getString("LastBad7Html");
            // A saved pending item means an info fetch was interrupted by recreation; counting it
            // as rotated makes the playlist load below pass a max age of 0 instead of one day.
            pendingTrackItem = savedState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                rotated = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            // Text saved from a previous instance goes back into the track title view.
            if (statusText != null)
            {
                showStatusText(statusText);
            }

            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, so no track starts automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        startFromBeginning = false;

        
        // When the manager is already loading or expanding, no second request is sent; the result
        // arrives through PlaylistManagerReceiver. Expandability and the refresh flag are
        // recomputed only on a fresh start, since after recreation they come from the saved state.
        if (Podcast37185_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37185_track_types, R.array.Podcast37185_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            // An expansion in progress keeps the refresh spinner going; if the menu is not built
            // yet, the request is deferred through startProgressWhenReady.
            if (Podcast37185_PlaylistManager.isExpanding(this))
            {
                expandRefreshAction();
            }
        }
        else
        {
            // Not busy: an expandable playlist is loaded from its saved JSON. The max age is 24 ×
            // 60 × 60 × 1000 = 86,400,000 ms, or 0 when the track info dialog was showing or
            // loading.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37185_track_types, R.array.Podcast37185_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long playMaxAgeMillis = ((!showingTrackInfo && !rotated) ? (24L * 60L * 60L * 1000L) : 0L);
                loadPlaylist(playMaxAgeMillis);
            }
            else
            {
                // A non-expandable playlist is built at once from the resource arrays.
                // audioService and playlist are still null in a new instance, so getShuffleMode
                // returns SEQUENTIAL here.
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.folder = "Podcast37185/podcast_playlist_4";
                builder = builder.addTracks(this, R.array.Podcast37185_track_files, R.array.Podcast37185_track_titles, R.array.Podcast37185_track_descriptions, R.array.Podcast37185_track_types);
                builder.advanceMode = AdvanceMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = RepeatMode.OFF;
                // Same id and folder as expandPlaylist uses, so playlists built either way carry
                // identical settings.
                builder.id = "com.zenrivel.songslknew.Podcast37185_Episode";
                playlist = builder.build();
                // The adapter gets the playlist immediately; the service connection later decides
                // whether the service adopts it.
                updateAdapter();
            }
        }
        
        // Volume keys now control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Stores the current display rotation in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
    }
    
    
    private static String getEventPrefix()
    {
        // Returns "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    
    @Override
    public void onStart()
    {
        super.onStart();
        // Play mode is re-read each time the activity becomes visible.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        
        // The audio service is bound, not started; BIND_AUTO_CREATE creates it if needed, and the
        // player type extra travels with the bind intent.
        if (!audioServiceBound && !audioServiceStarting)
        {
            audioServiceStarting = true;
            Intent intent = new Intent("com.zenrivel.songslknew.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it; BIND_IMPORTANT raises the priority of the bound service.
        if (!cacheServiceBound && !cacheServiceStarting)
        {
            cacheServiceStarting = true;
            Intent intent = new Intent("com.zenrivel.songslknew.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null)
        {
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestMerge("Podcast37185_cache.dat");
        }
        
        // Cache broadcasts: downloads finished or already present, status changes, deletions,
        // cache file loads, cancellations and errors.
        if (audioCacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.DELETED");
            filter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.LOADED");
            filter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        // Playback broadcasts; the receiver acts on STATE_CHANGED, POSITION_CHANGED and ERROR, and
        // only while the service plays this activity's playlist.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zenrivel.songslknew.broadcast.STATE_CHANGED");
            filter.addAction("com.zenrivel.songslknew.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenrivel.songslknew.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenrivel.songslknew.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenrivel.songslknew.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        // Results of SetRingtoneService, which setAsRingtone starts.
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zenrivel.songslknew.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenrivel.songslknew.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Results of the playlist manager's load, save and expand requests for this activity's
        // playlist.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zenrivel.songslknew.Podcast37185.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenrivel.songslknew.Podcast37185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenrivel.songslknew.Podcast37185.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenrivel.songslknew.Podcast37185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenrivel.songslknew.Podcast37185.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }
    
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on return. EXPANDED triggers a new expansion,
        // SAVED reloads the saved copy with a one-day max age, and any other status leaves the
        // playlist as it is.
        if (playlistExpandable)
        {
            AdHelper.reset();
            
            PlaylistStatus status = Podcast37185_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long playMaxAgeMillis = 24L * 60L * 60L * 1000L;
                loadPlaylist(playMaxAgeMillis);
            }
        }
    }

    
    @Override
    public void onResume()
    {
        super.onResume();
    }

    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    
    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position, player state and current track are written before the activity may
        // be killed, so restoreListPosition can return to the same row.
        saveListPosition();
        retainingInstance = false;
    }
    
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the ad again into the same container used in onCreate.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    
    @Override
    public void onStop()
    {
        super.onStop();
        
        // The playlist is saved unless the manager is already saving or expanding, in which case
        // it writes the file itself.
        if (playlistExpandable && !Podcast37185_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        
        // The reconciliation task is cancelled before the services it reads are unbound.
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
        
        if (audioServiceBound)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }
        
        // The adapter drops the cache index before the cache service is unbound, so rows never
        // read from a service that is going away.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheIndex(null);
        }
        // The save request runs while cacheService still holds the bound service; the field is
        // nulled a few lines below.
        AudioCacheService.requestSaveIfChanged(this, cacheService);
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarting = false;
            cacheService = null;
        }
        
        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Clearing the cached views makes the next lookup find them again with findViewById.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so an expansion request is not carried into the next
        // start.
        collapseRefreshAction();
    }

    
    @Override
    public void onDestroy()
    {
        // Cancels a running info fetch so its callback does not run against a destroyed activity.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // Written only when a fetch is pending, so onCreate reads null otherwise and does not
        // restart it.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedUri);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the dialog's scroll view only while the dialog shows;
        // otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }
    
    
    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        // All saved values are read in onCreate, so nothing more happens here.
        super.onRestoreInstanceState(savedState);
    }

    
    /**
     * Asks the playlist manager to build the playlist. A track-less template with the same folder,
     * modes and id goes into the shared slot, and the intent names the resource arrays, the JSON
     * file and a save-after-expanding request. PlaylistManagerReceiver picks up the result from
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.zenrivel.songslknew.Podcast37185.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast37185_PlaylistManager.class);
        
        PlaylistExpander builder = new PlaylistExpander(this);
        builder.folder = "Podcast37185/podcast_playlist_4";
        builder.advanceMode = AdvanceMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.id = "com.zenrivel.songslknew.Podcast37185_Episode";
        // The template is placed in the shared slot before the intent is sent.
        Podcast37185_PlaylistManager.setSharedPlaylist(builder.build());
        
        intent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37185_track_files);
        intent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37185_track_titles);
        intent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37185_track_descriptions);
        intent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37185_track_types);
        intent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.FILENAME", "Podcast37185_playlist.json");
        // Requests a save after expanding; this is why the PLAYLIST_EXPANDED branch of the
        // receiver, unlike PLAYLIST_LOADED, does not call savePlaylist.
        intent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
                
        // Shows the refresh progress now, or as soon as the menu exists.
        expandRefreshAction();
    }
        

    
    /**
     * Creates the adapter the first time and later swaps in the current playlist. It then restores
     * the scroll position and serves any pending auto-play or start-from-top request.
     */
    private void updateAdapter()
    {
        // Does nothing before onCreate has found the recycler view.
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            // cacheService may still be null here; the cache connection passes it in later with
            // setCacheIndex.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast37185));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                // A null cache service is not passed on, so the adapter keeps whatever cache index
                // it already had.
                if (cacheService != null)
                {
                    adapter.setCacheIndex(cacheService);
                }
            }
        }
        
        // The scroll is restored after the data is set, so the saved row index exists in the list.
        restoreListPosition();
        
        if (playlist != null)
        {
            if (audioService != null)
            {
                // Auto-play starts only while the service is idle, or is paused on another
                // playlist. In either case the request is consumed.
                if (autoPlayTrack >= 0)
                {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Example: if the service is paused on this same playlist, the condition is
                    // false and the paused track stays as it is, although the request is still
                    // cleared.
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                }
                else
                {
                    // The start-from-top request follows the same rule, with track 0 in place of
                    // the requested track.
                    if (startFromBeginning)
                    {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                        {
                            playTrack(0);
                        }
                        startFromBeginning = false;
                    }
                }
            }
        }
    }
    
    
    /**
     * Opens the episode screen for the tapped row. The playlist goes through the shared slot,
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing episode activity in the task, and the launch
     * waits for the interstitial helper.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }
        
        Intent intent = new Intent(this, Podcast37185_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast37185_PlaylistManager.setSharedPlaylist(playlist);
        AdHelper.showInterstitial(this, new ActivityLauncher(this, intent));
    }
    
    
    /**
     * Moves the playlist's current index, hands the playlist to the service and sends a PLAY
     * intent with the track index and the resume position stored in the cache. It also binds when
     * the service is not bound yet.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The row item comes from the adapter; without an adapter or service nothing is sent,
        // although the current index has already moved.
        AudioItem nowPlayingItem = (adapter != null ? adapter.getItem(index) : null);
        if (nowPlayingItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zenrivel.songslknew.extra.TRACK_INDEX", index);
            int lastSeekPosition = 0;
            if (cacheService != null)
            {
                // A negative stored progress sends no seek extra, while 0 or more does; for
                // example a stored 90000 is sent as SEEK_TO 90000.
                lastSeekPosition = cacheService.getProgress(nowPlayingItem.uri);
                if (lastSeekPosition >= 0)
                {
                    intent.putExtra("com.zenrivel.songslknew.extra.SEEK_TO", lastSeekPosition);
                }
            }
            
            startService(intent);
            // The title view is looked up again on its next use.
            trackTitleView = null;
            
            // A play request that comes before the connection also binds with the same intent, and
            // the starting flag stops onStart from binding twice.
            if (!audioServiceBound)
            {
                audioServiceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    
    /**
     * Applies the repeat mode to the service and the playlist and stores its name under
     * REPEAT_MODE in the named preferences file. A toast appears only for a non-empty message, so
     * the options-menu calls, which pass null, stay silent.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        
        SharedPreferences prefs = getSharedPreferences("com.zenrivel.songslknew.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the value is on disk before the toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }
    
    
    /**
     * Priority: the playlist's mode, then the service's, then SEQUENTIAL when neither exists yet.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    
    private void restoreListPosition()
    {
        // The preferences are private to this activity; without a saved value the list scrolls to
        // row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    /**
     * Stores the first fully visible row, together with the playlist's player state name and
     * current track, in this activity's preferences.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, such as an empty list or a single row
            // taller than the screen, and is stored as 0.
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // The share and refresh items are removed below when they do not apply.
        inflater.inflate(com.zenrivel.songslknew.R.menu.podcast_list_options_menu, menu);
        
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // The share item is pinned to the toolbar with a share icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item is kept only for expandable playlists; a progress request made before
        // the menu existed is carried out now that the item can be found.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                expandRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // "Go to current track" is shown only while the service plays this playlist and that
        // playlist has a current index.
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int nowPlayingIndex = playlist.getCurrentIndex();
                currentTrackItem.setVisible(isSamePlaylist && nowPlayingIndex != -1);
            }
            else
            {
                currentTrackItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items not handled here go to the superclass through the final return.
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
            {
                // The menu sets shuffle only on the activity's playlist and does not tell the
                // service, unlike the repeat entries, which go through setRepeatMode.
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                if (playlist != null)
                {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                if (playlist != null)
                {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    // A null message keeps setRepeatMode from showing a toast; the mode is still
                    // stored in preferences.
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track:
            {
                // The episode screen opens directly with startActivity, without the interstitial
                // that onItemClick goes through; in every other case a "no current track" toast
                // appears.
                if (playlist != null && audioService != null)
                {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int nowPlayingIndex = playlist.getCurrentIndex();
                    if (isSamePlaylist && nowPlayingIndex != -1)
                    {
                        Intent intent = new Intent(this, Podcast37185_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", nowPlayingIndex);
                        Podcast37185_PlaylistManager.setSharedPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        handled = true;
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    // With no service the item still counts as handled and nothing happens.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.preferences:
            {
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved first, because the expanded playlist reaches
                // updateAdapter, which restores the position from preferences.
                saveListPosition();
                expandPlaylist();
                String eventPrefix = getEventPrefix();
                String activityName = getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.share:
            {
                // Share text priority: the service's now-playing text plus its item's uri, then
                // the playlist's current item through buildShareText, then the theme name.
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // Skips an empty now-playing text and the no_track text; the item's uri is
                    // still appended, preceded by a space when text came before it.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null)
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += nowPlayingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, ResourceHelper.getThemeName(this, themeId));
                }
                
                // Sent as plain text through ACTION_SEND.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    
    private boolean isPlaylistActive()
    {
        // True only while the service holds a playlist with the same identity as the activity's
        // playlist.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    
    /**
     * Builds the long-press menu for one row. The group id encodes the action: 1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info, 11 download and play, 12 download, 13 cancel
     * download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19 delete.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        // Invalid indexes get no entries, and the header falls back to a generic title when the
        // slot holds no item.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // Play, download and delete entries need the cache service; without it the menu shows
            // only the share, ringtone and info entries.
            if (cacheService != null)
            {
                // True only when the service plays this playlist and this row is its current item.
                boolean nowPlaying = ((audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrent(index));
                
                // First branch: the item can play without downloading, because it is not remote,
                // is local or is already cached.
                if (item == null || !item.isRemote() || item.isLocal() || cacheService.hasFile(item.uri))
                {
                    PlayerState playerState = playlist.playerState;

                    // Play is offered unless this row is the one currently playing.
                    if (!nowPlaying || playerState != PlayerState.Playing)
                    {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }

                    if (nowPlaying)
                    {
                        // Pause is offered for the current row while it plays or prepares, and
                        // stop unless the player is stopped.
                        if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing)
                        {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != PlayerState.Stopped)
                        {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }

                        // Rewind is offered for the current row once playback has moved past 0,
                        // and for other rows once the cache holds progress for them.
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                        {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when a cached file exists for the item.
                    if (item != null && cacheService.hasFile(item.uri))
                    {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
                else
                {
                    if (allowDownloadActions)
                    {
                        // Example: a NONE or STOPPED entry gets both download entries, while a
                        // STREAMING entry gets "download" but not "download and play". QUEUED,
                        // DOWNLOADING, DOWNLOADED and PLAYING get neither.
                        CacheItem.State downloadState = (cacheService != null ? cacheService.getState(item.uri) : null);
                        boolean canDownload = (cacheService != null
                                && ((downloadState != CacheItem.State.QUEUED)
                                && (downloadState != CacheItem.State.DOWNLOADING)
                                && (downloadState != CacheItem.State.DOWNLOADED)
                                && (downloadState != CacheItem.State.PLAYING)));
                        if (canDownload)
                        {
                            if (!(cacheService.getState(item.uri) == CacheItem.State.STREAMING))
                            {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is offered only while the entry is DOWNLOADING.
                    boolean isDownloading = (cacheService != null && cacheService.getState(item.uri) == CacheItem.State.DOWNLOADING);
                    if (isDownloading)
                    {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // Stream is offered for every state except STREAMING, DOWNLOADING, DOWNLOADED
                    // and PLAYING, so a QUEUED entry can still be streamed.
                    CacheItem.State streamState = (cacheService != null ? cacheService.getState(item.uri) : null);
                    boolean canStream = (cacheService != null
                            && ((streamState != CacheItem.State.STREAMING)
                            && (streamState != CacheItem.State.DOWNLOADING)
                            && (streamState != CacheItem.State.DOWNLOADED)
                            && (streamState != CacheItem.State.PLAYING)));
                    if (canStream)
                    {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    
                    // For remote rows, pause, stop and rewind depend on the service's own playing
                    // and paused checks rather than on the playlist's stored player state used in
                    // the first branch.
                    if (nowPlaying)
                    {
                        if (audioService.isPlaying())
                        {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                    }

                    if (nowPlaying && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                        {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }
            // These entries depend only on the flags, and track info (group 6) is added for every
            // valid row.
            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            if (ringtoneAllowed)
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification);
            }
            if (alarmAllowed)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm);
            }
            menu.add(6, index, 0, R.string.track_info_dialog_title);
        }
    }
    
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        // The item id carries the list position, because onCreateContextMenu adds each entry as
        // menu.add(group, index, …). The group carries the action.
        int position = item.getItemId();
        // A -1 id is handed to the superclass.
        if (position != -1)
        {
            int group = item.getGroupId();
            // Group 6 (track info) is handled in the else branch at the end; every other group
            // goes through the switch.
            if (group != 6)
            {
                switch (group)
                {
                    case 1:
                    {
                        // The ringtone, notification and alarm actions need write-settings access
                        // first: with it, requestFileAction checks storage permission; without it,
                        // the user is sent to the system settings screen and onActivityResult
                        // continues the action.
                        if (ringtoneAllowed)
                        {
                            if (canWriteSettings())
                            {
                                requestFileAction(1, position);
                            }
                            else
                            {
                                requestSettingsPermission(1, position);
                            }
                        }
                        break;
                    }
                    case 2:
                    {
                        if (notificationAllowed)
                        {
                            if (canWriteSettings())
                            {
                                requestFileAction(2, position);
                            }
                            else
                            {
                                requestSettingsPermission(2, position);
                            }
                        }
                        break;
                    }
                    case 3:
                    {
                        if (alarmAllowed)
                        {
                            if (canWriteSettings())
                            {
                                requestFileAction(3, position);
                            }
                            else
                            {
                                requestSettingsPermission(3, position);
                            }
                        }
                        break;
                    }
                    case 4:
                    {
                        // Shares the long-pressed row; an empty text falls back to the theme name,
                        // and a missing item or playlist shows an error toast and sends nothing.
                        if (shareEnabled)
                        {
                            Intent intent = null;
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null)
                                {
                                    String shareText = buildShareText(audioItem);
                                    if (shareText.length() == 0)
                                    {
                                        shareText = getString(R.string.listening_to, ResourceHelper.getThemeName(this, themeId));
                                    }
                                    intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null)
                            {
                                startActivity(intent);
                            }
                        }
                        break;
                    }
                    default:
                    {
                        switch (group)
                        {
                            // Download and play: only remote, non-live items qualify. A fresh
                            // request code keeps this PendingIntent apart from the ones created
                            // for other items.
                            case 11:
                            {
                                if (playlist != null)
                                {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null)
                                    {
                                        if (audioItem.isRemote() && !audioItem.source.isLive())
                                        {
                                            int requestCode = RequestCodes.next();
                                            PendingIntent playIntent = buildPendingPlayIntent(this, playlist, position, audioItem.title, requestCode);
                                            if (playIntent != null)
                                            {
                                                // A bound cache service downloads directly;
                                                // otherwise the same request goes to the service as
                                                // a DOWNLOAD intent carrying the autoplay
                                                // PendingIntent.
                                                if (cacheService != null)
                                                {
                                                    cacheService.download(audioItem.uri, false, true, playIntent);
                                                }
                                                else
                                                {
                                                    Intent intent = new Intent("com.zenrivel.songslknew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                    intent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", audioItem.uri);
                                                    intent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY", true);
                                                    intent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY_INTENT", playIntent);
                                                    startService(intent);
                                                }
                                                String eventPrefix = getEventPrefix();
                                                String activityName = getActivityTitleForAnalytics();
                                            }
                                            else
                                            {
                                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            // Plain download, with autoplay off, for remote non-live items; as in
                            // case 11, the intent route is used when the service is not bound.
                            case 12:
                            {
                                if (playlist != null)
                                {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null)
                                    {
                                        if (audioItem.isRemote() && !audioItem.source.isLive())
                                        {
                                            if (cacheService != null)
                                            {
                                                cacheService.download(audioItem.uri, false);
                                            }
                                            else
                                            {
                                                Intent intent = new Intent("com.zenrivel.songslknew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                intent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", audioItem.uri);
                                                intent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY", false);
                                                startService(intent);
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            // Cancel download works only through a bound cache service.
                            case 13:
                            {
                                if (playlist != null)
                                {
                                    if (cacheService != null)
                                    {
                                        AudioItem audioItem = playlist.getItem(position);
                                        if (audioItem != null)
                                        {
                                            cacheService.cancelDownload(audioItem.uri);
                                        }
                                    }
                                }
                                break;
                            }
                            // Stream (14) and play (15) both go through playTrack, so both resume
                            // from the stored cache progress.
                            case 14:
                            {
                                {
                                    playTrack(position);
                                    String eventPrefix = getEventPrefix();
                                    String activityName = getActivityTitleForAnalytics();
                                }
                                break;
                            }
                            case 15:
                            {
                                {
                                    playTrack(position);
                                    String eventPrefix = getEventPrefix();
                                    String activityName = getActivityTitleForAnalytics();
                                }
                                break;
                            }
                            // Pause and stop act only on the row that is current in the service's
                            // playlist and reactivate the service before sending the action.
                            case 16:
                            {
                                if (audioService != null && playlist != null)
                                {
                                    boolean isCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position));
                                    if (isCurrentPlaylist)
                                    {
                                        audioService.playerType = 2;
                                        audioService.setActive(true);
                                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    }
                                }
                                break;
                            }
                            case 17:
                            {
                                if (audioService != null && playlist != null)
                                {
                                    boolean isCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position));
                                    if (isCurrentPlaylist)
                                    {
                                        audioService.playerType = 2;
                                        audioService.setActive(true);
                                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    }
                                }
                                break;
                            }
                            // Rewind: for the current row the service seeks to 0 and the stored
                            // progress is reset; for any other row only the stored progress is
                            // reset. Either way the rows are redrawn so the change shows.
                            case 18:
                            {
                                if (audioService != null && playlist != null)
                                {
                                    boolean updateAdapter = false;
                                    boolean isCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position));
                                    if (isCurrentPlaylist)
                                    {
                                        audioService.playerType = 2;
                                        audioService.setActive(true);
                                        audioService.seekTo(0);
                                        updateAdapter = true;
                                        if (cacheService != null)
                                        {
                                            String uri = playlist.getUri(position);
                                            cacheService.setProgress(uri, 0);
                                        }
                                    }
                                    else if (cacheService != null)
                                    {
                                        String uri = playlist.getUri(position);
                                        cacheService.setProgress(uri, 0);
                                        updateAdapter = true;
                                    }
                                    if (updateAdapter)
                                    {
                                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                                        if (recyclerAdapter != null)
                                        {
                                            recyclerAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            }
                            // Delete goes through the bound service, or through a DELETE intent
                            // when it is not bound.
                            case 19:
                            {
                                if (playlist != null)
                                {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null)
                                    {
                                        if (cacheService != null)
                                        {
                                            cacheService.deleteCached(audioItem.uri);
                                        }
                                        else
                                        {
                                            Intent intent = new Intent("com.zenrivel.songslknew.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", audioItem.uri);
                                            startService(intent);
                                        }
                                    }
                                }
                                break;
                            }
                            default:
                            {
                                // Unknown groups go to the superclass, and its answer becomes the
                                // return value.
                                handled = super.onContextItemSelected(item);
                            }
                        }
                        break;
                    }
                }
            }
            else
            {
                // Track info: the item is remembered and the progress dialog opened;
                // onPrepareDialog(3) starts the matching fetch.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    
    
    /**
     * Wraps the play intent in a service PendingIntent; callers pass distinct request codes so
     * separate items do not share one PendingIntent.
     */
    static PendingIntent buildPendingPlayIntent(Context context, Playlist playlist, int index, String title, int requestCode)
    {
        Intent playIntent = Podcast37185.buildPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }
    
    
    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type, playlist id,
     * the manager's action prefix, the title when non-empty, and a PendingIntent that reloads the
     * playlist JSON.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title)
    {
        Intent intent = new Intent("com.zenrivel.songslknew.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.zenrivel.songslknew.extra.TRACK_INDEX", index);
        intent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", 2);
        if (playlist != null)
        {
            intent.putExtra("com.zenrivel.songslknew.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.zenrivel.songslknew.extra.PLAYLIST_MANAGER_PREFIX", Podcast37185_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
        {
            intent.putExtra("com.zenrivel.songslknew.extra.TITLE", title);
        }
        Intent loadIntent = Podcast37185_PlaylistManager.createLoadIntent(context, "Podcast37185_playlist.json");
        // The load PendingIntent gets its own request code, separate from the one used for the
        // play PendingIntent.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.zenrivel.songslknew.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        
        return intent;
    }
    
    /**
     * Action code (1 ringtone, 2 notification, 3 alarm) and list position waiting on a permission
     * answer; -1 means nothing is pending. They carry the request across the permission dialog,
     * the settings screen and the permission callback.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Records the pending action, then either asks for storage permission, in which case
     * onRequestPermissionsResult finishes it, or carries it out at once and clears the pending
     * values.
     */
    private void requestFileAction(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;
        
        boolean requestedPermission = false;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            requestedPermission = true;
            // The rationale dialog appears first only when the system reports that one should be
            // shown; otherwise the permission request goes out at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The request code is the pending action code, so
                                        // onRequestPermissionsResult can map it back to a ringtone
                                        // type.
                                        ActivityCompat.requestPermissions(Podcast37185.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        // Declining clears the pending request, so nothing acts on
                                        // it later.
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            }
            else
            {
                // The action code doubles as the permission request code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        if (!requestedPermission)
        {
            // Request codes 1, 2, 3 map to ringtone types 1, 2, 4
            switch (requestCode)
            {
                case 1:
                {
                    setAsRingtone(position, 1);
                    break;
                }
                case 2:
                {
                    setAsRingtone(position, 2);
                    break;
                }
                case 3:
                {
                    setAsRingtone(position, 4);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }
    
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons; its switch on the button id tells OK and cancel apart.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // A grant for codes 1, 2 or 3 sets the stored position as ringtone type 1, 2 or 4; a
        // denial does nothing. The pending values are cleared in every case, including codes
        // passed to the superclass.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestArg, 1);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestArg, 2);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestArg, 4);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }
    
    private void requestSettingsPermission(final int requestCode, final int position)
    {
        // The action is kept until the settings screen returns to onActivityResult with request
        // code 50.
        pendingRequestCode = requestCode;
        pendingRequestArg = position;
        
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Opens the system screen where the user grants write-settings
                                // access to this package.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zenrivel.songslknew"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        // Before API 23 the check is skipped and writing settings counts as allowed.
        if (Build.VERSION.SDK_INT >= 23)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    
    /**
     * Receives a fetch result for an item, clears the task references and, on the main thread,
     * closes the progress dialog, turns the result into the title and stream texts and opens the
     * track info dialog.
     */
    void loadTrackInfo(final AudioItem item, final DownloadResult result)
    {
        metadataTask = null;
        pendingTrackItem = null;
        
        if (handler == null)
        {
            return;
        }
        
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(3);
                
                // A null result, or the object DownloadResult.empty() returns (compared by
                // reference), gives the plain item title and an empty stream text, which hides
                // that section.
                if (result == null || result == DownloadResult.empty())
                {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                else
                {
                    String sep = System.getProperty("line.separator");
                    // Example: item title "Live" and song title "Song" produce "Live", a blank
                    // line, then "Song".
                    if (result.getSongTitle().length() > 0)
                    {
                        trackInfoTitle = item.title + sep + sep + result.getSongTitle();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    
                    StringBuilder shoutcastInfo = new StringBuilder();
                    // Five lines: online or offline (any non-zero online value counts as online),
                    // current and unique listeners, peak, maximum and bitrate, with no separator
                    // after the last line.
                    shoutcastInfo.append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(sep);
                    shoutcastInfo.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(sep);
                    shoutcastInfo.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(sep);
                    shoutcastInfo.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(sep);
                    shoutcastInfo.append(getString(R.string.metadata_bitrate, result.bitrate));
                    trackInfoShoutcast = shoutcastInfo.toString();
                }
                // Artist, album and year are set to empty strings, so refreshTrackInfoViews hides
                // those sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                refreshTrackInfoViews();

                // The dialog is created on first use, and onPrepareDialog fills it again each time
                // it is shown.
                showDialog(2);

                isNewUri(item.uri);
            }
        });
    }
    
    private boolean isNewUri(String uri)
    {
        // Null never counts as new. Repeating the uri stored in lastFailedUri skips a second
        // download.
        return (uri != null && !uri.equals(lastFailedUri));
    }

    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Id 2 is the track info dialog and id 3 the indeterminate "getting track info" progress
        // dialog; other ids go to the superclass.
        Dialog dialog = null;
        switch (id)
        {
            case 2: 
            {
                // The inflated view is kept in trackInfoView, where refreshTrackInfoViews fills it
                // and onSaveInstanceState reads its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: 
            {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running fetch and forgets the item; with no fetch
                        // running, the cancel just closes the dialog.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                    
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    
    /**
     * Puts the track info values into the views of the track info dialog, once it has them.
     */
    void refreshTrackInfoViews()
    {
        // Title falls back to track_has_no_title. Each other section (artist, album, year, stream,
        // description) shows its heading, divider and text only when its string is non-empty;
        // otherwise all three are set to GONE.
        if (trackInfoView != null)
        {
            TextView tv = null;
            
            tv = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (tv != null)
            {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                {
                    tv.setText(trackInfoTitle);
                }
                else
                {
                    tv.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeadingView != null)
                {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null)
                {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeadingView != null)
                {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null)
                {
                    artistLineView.setVisibility(View.GONE);
                }
                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }
            
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeadingView != null)
                {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null)
                {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeadingView != null)
                {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null)
                {
                    albumLineView.setVisibility(View.GONE);
                }
                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }
            
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeadingView != null)
                {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null)
                {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeadingView != null)
                {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null)
                {
                    yearLineView.setVisibility(View.GONE);
                }
                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }
            
            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeadingView != null)
                {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null)
                {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeadingView != null)
                {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null)
                {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }
            
            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeadingView != null)
                {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null)
                {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new description has been laid out;
                    // an earlier scrollTo would be limited by the old content height.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeadingView != null)
                {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null)
                {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Forgets the values of the track info shown last.
     */
    void clearTrackInfo()
    {
        // Each field goes back to null, which refreshTrackInfoViews treats like an empty string.
        trackInfoTitle = null;
        trackInfoShoutcast = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoDescription = null;
    }


    /**
     * A track info dialog filled anew opens at the top of its text.
     */
    void prepareTrackInfo()
    {
        // A scroll of 0 puts the description back at the top on the next refresh.
        trackInfoScrollY = 0;
    }


    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled only while showingTrackInfo is set.
        if (id == 2)
        {
            if (showingTrackInfo)
            {
                refreshTrackInfoViews();
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the fetch that matches the item's source: a live stream, a bundled
            // asset or a remote file. Without a pending item it posts the error task instead.
            if (pendingTrackItem != null)
            {
                final AudioItem item = pendingTrackItem;
                if (item.source.isLive())
                {
                    // A live uri equal to lastFailedUri is not fetched again; it gets the empty
                    // result at once.
                    if (isNewUri(item.uri))
                    {
                        pendingTrackItem = item;
                        Downloader downloader = new Downloader(new TrackInfoListener(this, item));
                        metadataTask = downloader;
                        downloader.execute(new String[] { item.uri });
                    }
                    else
                    {
                        loadTrackInfo(item, DownloadResult.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    if (item.isLocal())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        metadataTask = assetInfoTask;
                        try
                        {
                            // Example: folder "Podcast37185/podcast_playlist_4" and uri "ep1.mp3"
                            // open the asset "Podcast37185/podcast_playlist_4/ep1.mp3"; an empty
                            // or null folder opens the uri alone.
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetInfoTask.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException ex)
                        {
                            // If the asset cannot be opened, the task is dropped and the update
                            // task is posted for the item.
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new TrackInfoUpdateTask(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Other sources go to UrlInfoTask with the item's uri; the same callback
                        // reports the result.
                        UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
                        metadataTask = urlInfoTask;
                        urlInfoTask.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case 50:
            {
                // On return from the settings screen the stored action is retried;
                // requestFileAction then checks storage permission before acting. Without access
                // the pending request is dropped.
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingRequestArg != -1)
                    {
                        requestFileAction(pendingRequestCode, pendingRequestArg);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
                break;
            }
        }
        // The superclass also sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }



    private boolean hasTelephony()
    {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Checks storage, playlist, index and source, then hands the item, its folder and the ringtone
     * type to SetRingtoneService. Live streams are refused, and only type 1 needs telephony, so
     * notification and alarm work on devices without a phone radio.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    if (!item.source.isLive())
                    {
                        if (hasTelephony() || ringtoneType != 1)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zenrivel.songslknew.SetRingtoneService.AUDIO_ITEM", item);

                            intent.putExtra("com.zenrivel.songslknew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zenrivel.songslknew.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Maps type 1 to ringtone, 2 to notification and 4 to alarm; any other value throws, and the
     * callers here pass only these three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String ringtoneTypeName = "";
        switch (ringtoneType)
        {
            case 1:
            {
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            }
            case 4:
            {
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            }
            case 2:
            {
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return ringtoneTypeName;
    }
    
    private static boolean isExternalStorageMounted()
    {
        // True only for the MEDIA_MOUNTED state; read-only mounts count as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    
    /**
     * Formats "title (album, artist, date) uri" with only the parts that exist, uses the uri alone
     * when there is no title, and wraps the result in listening_to. Example: title "Ep", artist
     * "B", no album or date gives "Ep (B) " followed by the uri.
     */
    private String buildShareText(AudioItem item)
    {
        String shareText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveDate = (date != null && date.length() > 0);
                if (haveAlbum || haveArtist || haveDate)
                {
                    title += " (";
                    if (haveAlbum)
                    {
                        title += album;
                        if (haveArtist)
                        {
                            title += ", " + artist;
                        }
                        if (haveDate)
                        {
                            // The parsed date is shown as an abbreviated calendar date in the
                            // device locale.
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (haveArtist)
                    {
                        title += artist;
                        if (haveDate)
                        {
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (haveDate)
                    {
                        title += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // The title is non-empty here, so a space always separates it from the uri.
                if (title.length() > 0)
                {
                    title += " ";
                }
                title += item.uri;
                shareText = title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    shareText = item.uri;
                }
            }
        }
        // The listening_to wrapper is applied to every result, including an empty one.
        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int viewId = v.getId();
            if (viewId == R.id.play)
            {
                // Play hands the activity's playlist to the service and starts its current index,
                // or 0 without a playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zenrivel.songslknew.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    String eventPrefix = getEventPrefix();
                    String activityName = getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev)
            {
                // Previous and next go to the service when it plays this playlist; otherwise only
                // the activity's playlist moves and the rows are redrawn, without starting
                // playback.
                if (isPlaylistActive())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null)
                    {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlaylistActive())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null)
                    {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // shuffleOn names the new state: a SEQUENTIAL playlist becomes SHUFFLE with the
                // "on" message, and anything else becomes SEQUENTIAL with the "off" message.
                // Without a playlist nothing changes and no toast appears.
                boolean shuffleOn = (getShuffleMode() == ShuffleMode.SEQUENTIAL);
                int messageId = shuffleOn ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off;
                if (playlist != null)
                {
                    playlist.shuffleMode = shuffleOn ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
                    Toast.makeText(this, getString(messageId), Toast.LENGTH_SHORT).show();
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist counts as
                // OFF, so the first tap selects ONE_TRACK.
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }
    
    
    // Brings the cache entry states in line with the playlist and the player
    final class CacheStatusTask extends AsyncTask
    {
        
        public CacheStatusTask()
        {
        }
        
        /**
         * For each playlist item that has a cache entry, pinned flags and downloaded states are
         * checked against the files on storage. With the service present, it also starts queued
         * downloads, stops stale playing or streaming entries and marks the now-playing item. It
         * returns whether anything changed and stops early when cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // onStop clears the field on the main thread while this may still run.
            AudioCacheService cacheService = Podcast37185.this.cacheService;
            boolean changed = false;
            if (playlist != null && cacheService != null)
            {
                boolean storageReadable = StorageState.isExternalStorageReadable();
                boolean storageWritable = StorageState.isExternalStorageAvailable();
                if (audioService != null)
                {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, each row is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem nowPlayingItem = (isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int size = playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isNowPlaying = item.isSameItem(nowPlayingItem);
                            if (cacheService.isInCache(uri))
                            {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.pinned)
                                {
                                    // A file counts only when storage is readable, the path is
                                    // non-empty and the resolved file exists; for example,
                                    // unreadable storage clears every pinned flag it checks.
                                    boolean fileExists = (storageReadable && cacheService != null && (cacheItem.filePath != null && cacheItem.filePath.length() > 0) && new File(cacheService.getFilePath(cacheItem.filePath)).exists());
                                    if (!fileExists)
                                    {
                                        cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.State.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry is pinned when its file exists and reset
                                    // to NONE when it does not; both outcomes count as a change.
                                    boolean fileExists = (storageReadable && cacheService != null && (cacheItem.filePath != null && cacheItem.filePath.length() > 0) && new File(cacheService.getFilePath(cacheItem.filePath)).exists());
                                    if (fileExists)
                                    {
                                        cacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                // Queued entries are downloaded here only when external storage is
                                // writable and the item is downloadable and not live.
                                if (storageWritable && state == CacheItem.State.QUEUED)
                                {
                                    if (item.isRemote() && !item.source.isLive())
                                    {
                                        // Queued downloads start without autoplay, and they do not
                                        // mark the task as changed.
                                        cacheService.download(item.uri, false);
                                    }
                                }
                                else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) && (!isSamePlaylist || !isNowPlaying))
                                {
                                    cacheService.setState(uri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The now-playing row gets STREAMING, PLAYING or PAUSED from the
                            // service; a stopped service leaves the entry as it is.
                            if (isSamePlaylist && isNowPlaying)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheService.setState(uri, CacheItem.State.STREAMING);
                                    }
                                    else
                                    {
                                        cacheService.setState(uri, CacheItem.State.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setState(uri, CacheItem.State.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service only the file checks run; playing states are
                    // left untouched.
                    int size = playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (cacheService.isInCache(uri))
                            {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.pinned)
                                {
                                    boolean fileExists = (storageReadable && cacheService != null && (cacheItem.filePath != null && cacheItem.filePath.length() > 0) && new File(cacheService.getFilePath(cacheItem.filePath)).exists());
                                    if (!fileExists)
                                    {
                                        cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.State.DOWNLOADED)
                                {
                                    boolean fileExists = (storageReadable && cacheService != null && (cacheItem.filePath != null && cacheItem.filePath.length() > 0) && new File(cacheService.getFilePath(cacheItem.filePath)).exists());
                                    if (fileExists)
                                    {
                                        cacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setState(uri, CacheItem.State.NONE);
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
        protected final void onCancelled()
        {
        }
        
        
        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean result = (Boolean)obj;
            // Rows are redrawn only when the task was not cancelled and reported a change.
            if (!isCancelled() && result.booleanValue())
            {
                if (recyclerView != null)
                {
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null)
                    {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    
    
    private void expandRefreshAction()
    {
        // With the item available its action view is expanded; otherwise the request waits in
        // startProgressWhenReady until onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }
    
    private void collapseRefreshAction()
    {
        // Collapses the item if present and clears any deferred request either way.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    
    
    private void loadPlaylist(long maxAgeMillis)
    {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers an
        // expansion.
        Intent intent = new Intent("com.zenrivel.songslknew.Podcast37185.PlaylistManager.action.LOAD", null, this, Podcast37185_PlaylistManager.class);
        intent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.FILENAME", "Podcast37185_playlist.json");
        intent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    
    private void savePlaylist()
    {
        Intent intent = new Intent("com.zenrivel.songslknew.Podcast37185.PlaylistManager.action.SAVE", null, this, Podcast37185_PlaylistManager.class);
        intent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.FILENAME", "Podcast37185_playlist.json");
        // The current playlist goes into the shared slot before the SAVE request is sent.
        Podcast37185_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Views found lazily with findViewById and cached here; onStop and playTrack reset some of
     * them so they are looked up again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private int toolbarColor;

    
    private void showStatusText(String text)
    {
        // The text is stored before the view is touched, so it is saved even when the title view
        // cannot be found.
        statusText = text;
        
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }
    
    
    /**
     * Created with the activity on the main thread, so posted runnables such as loadTrackInfo's
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    
    /**
     * Each run flips the current-time view between VISIBLE and INVISIBLE; nothing happens before
     * that view has been found.
     */
    private BlinkRunnable blinkController = new BlinkRunnable(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    
    /**
     * Copies the service's position to the seek bar and time view, showing "0:00" when the
     * position is -1, and posts itself again after 1000 ms while playback continues and the seek
     * bar exists.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText(TimeFormatter.formatMillis(position));
                        }
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    
    @Override
    protected void onToolbarSwatchReady(int color, int colorAlpha)
    {
        // A color of -1 is ignored, so an earlier color stays.
        if (color != -1)
        {
            this.toolbarColor = color;
        }
    }



    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    
    @Override
    protected void onUserLeaveHint()
    {
    }

    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        
        public AudioServiceReceiver()
        {
        }
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about a playlist other than this activity's are ignored.
            if (!isPlaylistActive()) return;

            if ("com.zenrivel.songslknew.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.zenrivel.songslknew.extra.STATE");
                intent.getIntExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", 0);

                // A state change redraws every row so the play indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zenrivel.songslknew.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates reach the views only while a seek bar is set; the time view is
                // found on first use.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.zenrivel.songslknew.extra.SEEK_POSITION", 0);
                    
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                }
            }
            else if ("com.zenrivel.songslknew.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.zenrivel.songslknew.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    // Player errors replace the track title text and are saved with the instance
                    // state.
                    showStatusText(errorMessage);
                }
            }
        }
        
    }

    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.zenrivel.songslknew.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.zenrivel.songslknew.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            String savedFrom = null;
            // A status change redraws the rows.
            if ("com.zenrivel.songslknew.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.zenrivel.songslknew.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                savedFrom =  intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
                if (savedFrom != null && savedFrom.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(savedFrom);
                }
            }
            else if ("com.zenrivel.songslknew.AudioCache.broadcast.DELETED".equals(action))
            {
                savedFrom = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
                // The "file deleted" toast appears only for uris that belong to this playlist.
                if (savedFrom != null && savedFrom.length() > 0
                        && playlist != null && (playlist.indexOfUri(savedFrom) != -1))
                {
                    Toast.makeText(Podcast37185.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.zenrivel.songslknew.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.zenrivel.songslknew.extra.FILENAME");
                if (filename != null)
                {
                    // When either of the two cache files this activity uses finishes loading,
                    // entry states are reconciled again and the rows redrawn.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast37185_cache.dat"))
                    {
                        loadTask = new CacheStatusTask();
                        if (loadTask != null)
                        {
                            loadTask.execute();
                        }
                        
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.zenrivel.songslknew.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.zenrivel.songslknew.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    // Non-empty cache errors are shown as long toasts.
                    Toast.makeText(Podcast37185.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
        
    }
    
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zenrivel.songslknew.Podcast37185.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds one with the same identity as the activity's previous playlist.
                boolean playlistStartedFromService = false;
                if (audioService != null)
                {
                    playlistStartedFromService = (audioService.getPlaylist()  == null 
                            || audioService.getPlaylist().isSamePlaylist(playlist));
                }
                // Repeat resets to OFF, while shuffle carries over, because getShuffleMode still
                // reads the old playlist at this point.
                RepeatMode savedRepeatMode = RepeatMode.OFF;
                ShuffleMode savedShuffleMode = getShuffleMode();
                
                Playlist loadedPlaylist = Podcast37185_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    
                    if (audioService != null && loadedPlaylist != null)
                    {
                        // The service keeps its own playlist unless it plays this one
                        boolean attachToService = true;
                        // When the service holds a playlist with this identity but different
                        // content, its current track is carried into the loaded list. The
                        // service's index is used while it still points at the service's current
                        // item; otherwise that item is looked up by item, then by uri. Example:
                        // index -1 and the item found by uri at 5 makes 5 the loaded list's
                        // current index.
                        Playlist existingPlaylist = audioService.getPlaylist();
                        if (existingPlaylist != null)
                        {
                            Playlist.ensureLoaded();
                            if (!existingPlaylist.isEqualTo(playlist))
                            {
                                if (existingPlaylist.isSamePlaylist(loadedPlaylist))
                                {
                                    int existingIndex = existingPlaylist.getCurrentIndex();
                                    if (existingIndex == -1 || (!AudioItem.isSameItem(existingPlaylist.getItem(existingIndex), audioService.getCurrentItem())))
                                    {
                                        AudioItem newItem = audioService.getCurrentItem();
                                        if (newItem != null)
                                        {
                                            int newIndex = loadedPlaylist.indexOf(newItem);
                                            if (newIndex == -1)
                                            {
                                                newIndex = loadedPlaylist.indexOfUri(newItem.uri);
                                            }
                                            existingIndex = newIndex;
                                        }
                                        else
                                        {
                                            existingIndex = -1;
                                        }
                                    }
                                    if (loadedPlaylist.isValidIndex(existingIndex))
                                    {
                                        loadedPlaylist.setCurrentIndex(existingIndex);
                                    }
                                }
                                else
                                {
                                    // A playlist with another identity stays in the service, and
                                    // no player state is copied.
                                    attachToService = false;
                                }
                            }
                            
                            if (attachToService)
                            {
                                // The player state is copied so the new rows show what the service
                                // is doing.
                                loadedPlaylist.playerState = audioService.getPlayerState();
                            }
                        }
                        
                        if (attachToService)
                        {
                            audioService.setPlaylist(loadedPlaylist);
                            audioService.playerType = 2;
                        }
                    }

                    updateAdapter();

                    // The loaded playlist is written back at once; the expanded branch below
                    // relies on the save-after-expanding extra instead.
                    savePlaylist();
                    
                    // This second hand-over also runs when the branch above kept the service's
                    // playlist, as long as the service's playlist was null or matched the
                    // activity's previous one. audioService is non-null here, because the flag can
                    // only be true when it exists.
                    if (playlistStartedFromService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.zenrivel.songslknew.Podcast37185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved copy, so the playlist is built again through expansion.
                expandPlaylist();
            }
            else if ("com.zenrivel.songslknew.Podcast37185.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same reconciliation as for PLAYLIST_LOADED, applied to the freshly expanded
                // playlist.
                boolean playlistStartedFromService = false;
                if (audioService != null)
                {
                    playlistStartedFromService = (audioService.getPlaylist()  == null 
                            || audioService.getPlaylist().isSamePlaylist(playlist));
                }
                RepeatMode savedRepeatMode = RepeatMode.OFF;
                ShuffleMode savedShuffleMode = getShuffleMode();
                
                Playlist loadedPlaylist = Podcast37185_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    
                    if (audioService != null && loadedPlaylist != null)
                    {
                        // The service keeps its own playlist unless it plays this one
                        boolean attachToService = true;
                        Playlist existingPlaylist = audioService.getPlaylist();
                        if (existingPlaylist != null)
                        {
                            Playlist.ensureLoaded();
                            if (!existingPlaylist.isEqualTo(playlist))
                            {
                                if (existingPlaylist.isSamePlaylist(loadedPlaylist))
                                {
                                    int existingIndex = existingPlaylist.getCurrentIndex();
                                    if (existingIndex == -1 || (!AudioItem.isSameItem(existingPlaylist.getItem(existingIndex), audioService.getCurrentItem())))
                                    {
                                        AudioItem newItem = audioService.getCurrentItem();
                                        if (newItem != null)
                                        {
                                            int newIndex = loadedPlaylist.indexOf(newItem);
                                            if (newIndex == -1)
                                            {
                                                newIndex = loadedPlaylist.indexOfUri(newItem.uri);
                                            }
                                            existingIndex = newIndex;
                                        }
                                        else
                                        {
                                            existingIndex = -1;
                                        }
                                    }
                                    if (loadedPlaylist.isValidIndex(existingIndex))
                                    {
                                        loadedPlaylist.setCurrentIndex(existingIndex);
                                    }
                                }
                                else
                                {
                                    attachToService = false;
                                }
                            }
                            
                            if (attachToService)
                            {
                                loadedPlaylist.playerState = audioService.getPlayerState();
                            }
                        }
                        
                        if (attachToService)
                        {
                            audioService.setPlaylist(loadedPlaylist);
                            audioService.playerType = 2;
                        }
                    }

                    updateAdapter();

                    if (playlistStartedFromService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The refresh progress stops even when no playlist came back.
                collapseRefreshAction();
            }
            else if ("com.zenrivel.songslknew.Podcast37185.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.zenrivel.songslknew.Podcast37185.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.zenrivel.songslknew.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // Enum valueOf throws IllegalArgumentException for a status name outside
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            // Only a failed expansion changes the screen: the refresh progress is
                            // collapsed.
                            collapseRefreshAction();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

}
