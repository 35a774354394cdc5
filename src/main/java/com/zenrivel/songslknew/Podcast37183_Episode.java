/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download, cancel,
 * rewind, share and delete it. The playlist comes from Podcast37183_PlaylistManager, and
 * trackIndex names the episode on screen. The audio service and the cache service are bound in
 * onStart and unbound in onStop. Three local broadcast receivers are registered and unregistered
 * in the same two callbacks. loadTrack redraws the page for a track, and the broadcasts from both
 * services keep the status text, seek bar, play/pause buttons and menu items in step with playback
 * and downloads.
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
 * Every UI update checks whether the audio service is playing this page's playlist at this page's
 * track index. Only then does the page mirror the service's position and state; otherwise it shows
 * the progress stored in the cache service.
 */
public class Podcast37183_Episode extends AndromoActivity {

    // Parent activity lookup
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    // Audio playback state
    private Playlist playlist;
    /**
     * Starts as STREAM and is replaced in each onStart by the stored preference. The play button
     * and the context menu's Play item pass it to playTrack.
     */
    private PlayMode playMode = PlayMode.STREAM;
    // Service bindings
    private AudioService audioService;
    // Service receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The three receiver fields stay null while unregistered. onStart creates and registers each
     * one only when it is null, and onStop unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Set only while the cache connection is live and cleared in onStop. The code calls the
     * service directly when this is set and falls back to startService intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    // Flags
    private static boolean cacheEnabled = true;
    /**
     * Read and flipped on each run of the blink runnable. When it is true, the current-time text
     * is made visible and the flag turns false, so the text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * bound means the connection callback has delivered a service. requested means bindService was
     * called and onStop has not reset it yet. onStart binds only when both are false, so the same
     * connection is never bound twice.
     */
    private boolean audioServiceBound;
    private boolean audioBindRequested;
    /**
     * Set to true on connect even when the service reference is null. onStop still unbinds in that
     * case.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    /**
     * -1 means no track is loaded. Only loadTrack changes it, and only when the playlist has an
     * item at the index. It is saved in the instance state under Fields.Track.
     */
    private int trackIndex = -1;
    /**
     * Resolved once in onCreate when still -1. The value is passed to ResourceHelper.getThemeName
     * when a track loads.
     */
    int podcastId = -1;
    private int toolbarColor;
    /**
     * The colour applied to the play/pause icons and the labels. applyThemeColor replaces this
     * starting value whenever the toolbar theme supplies a text colour or a swatch arrives.
     */
    private int tintColor = -536870913;
    /**
     * While false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareEnabled = false;
    // Handlers
    private final Handler handler = new Handler();
    // Views
    private SeekBar seekBar;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private LocalBroadcastManager broadcastManager;
    /**
     * The four menu fields stay null until onCreateOptionsMenu runs, so updateGotoTrackItem and
     * updateDownloadMenuItems do nothing before the menu exists.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Each listener instance is shared by its button and the whole controls area.
     * updatePlayPauseButtons swaps which one the controls area uses.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;
    /**
     * When the service connects, the connection settles which playlist this page and the service
     * share. An idle service is handed this page's playlist. A service already playing the same
     * podcast keeps its playlist, and this page adopts that copy. A service busy with another
     * podcast is left untouched.
     */
    final private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference. If get() yields null, the
            // page stays unbound and nothing else happens.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }

            // Marked bound before refreshPlaybackUi so the seek bar and buttons are drawn from the
            // service's current state.
            audioServiceBound = true;
            refreshPlaybackUi();

            if (playlist != null) {
                // Get the playlist that's already being
                // played by the audio service, if there is one
                Playlist svcPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist counts as idle. The page installs its own
                // playlist and player type 2, the value this activity writes and checks for its
                // own player.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // The service isn't playing anything right now,
                    // so hand it this playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // Adopting the service's instance means later calls to getCurrentIndex on this
                    // page read the index the service is advancing.
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        // The service is playing this podcast
                        // We'll keep the playlist we have
                        playlist = svcPlaylist;

                    } else if (svcPlaylist.playerState == AudioService.PlayerState.Preparing ||
                        svcPlaylist.playerState == AudioService.PlayerState.Playing ||
                        svcPlaylist.playerState == AudioService.PlayerState.Paused) {
                        // The playlist the audio service is playing
                        // is a different podcast/episode
                        // We won't change our playlist so that we don't
                        // take control of it from the audio service
                    } else {
                        // The audio service isn't playing right now
                        // Take our playlist and replace it
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // The menu is rebuilt because goto-current-track visibility depends on which
                // playlist the service now holds.
                supportInvalidateOptionsMenu();

                // The service is paused on the track that we're viewing
                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    // The blink stops only if the service's current item matches this playlist's
                    // current item. Otherwise a paused service on another episode would freeze
                    // this page's time text.
                    AudioItem playlistItem = playlist.getCurrentItem();
                    if (playlistItem != null && playlistItem.isSameItem(audioService.getCurrentItem()) ) {
                        stopBlink();
                    }
                }
            } else {
                // If we don't have a local podcast object, ask the audio service
                // what podcast/episode is playing, if any
                Playlist svcPlaylist = audioService.getPlaylist();
                // With no local playlist, the page can take over the service's playlist. That
                // happens only when the service runs player type 2 and the playlist was started
                // from this activity class. The class name must equal the stored class name or
                // contain the stored activity name.
                if (svcPlaylist != null && svcPlaylist.size() > 0) {
                    // There's something playing
                    if (audioService.getPlayerType() == 2) {
                        String title = Podcast37183_Episode.this.getClass().getName();
                        if (title.equals(svcPlaylist.activityClassName) ||
                                title.contains(svcPlaylist.activityName)) {
                            // This is the current podcast/episode
                            playlist = svcPlaylist;
                            // Loads whichever track the service is on, so the page opens on the
                            // playing episode.
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Only clears the references. The flag is set false here, so the next onStart will request
        // a new bind only once audioBindRequested has also been reset by onStop.
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }
    };
    /**
     * When the cache service connects, it loads the shared cache file and merges this podcast's
     * cache file into it. For the viewed track it shows the cache state, restores the saved seek
     * position and refreshes the download menu items.
     */
    final private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // The shared file is selected first and the podcast file is merged after it. The
                // LOADED broadcast for either name makes the download items refresh.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.requestMerge("Podcast37183_cache.dat");
                // Get seek position
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Set cache state
                        updateCacheState(item.uri);

                        // The saved position is restored only when the service is not on this
                        // exact track. Otherwise the live position drawn by refreshPlaybackUi
                        // would be overwritten with an older stored value.
                        boolean isCurrentItem = false;

                        if (audioService != null) {
                            // Check to see if the audio service has the same playlist and current track index as this activity
                            Playlist audioPlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(audioPlaylist) &&
                                    audioService.currentTrackIndex == trackIndex) {
                                isCurrentItem = true;
                            }
                        }

                        if (!isCurrentItem) {
                            // Restore seek position
                            restoreSeekProgress(item.uri);
                        }
                    }

                    // Runs even when the track has no item, so stale download/delete items are
                    // hidden.
                    updateDownloadMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
    /**
     * Polls the service once a second while it is playing and moves the seek bar for the viewed
     * track only. It reposts itself only while playing, so a pause ends the loop. onStop nulls
     * seekBar, which also ends the loop at the next run.
     */
    final private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                // Paused still updates once, so the bar shows where playback stopped.
                if (audioService.isPlaying() || audioService.isPaused()) {
                    // Only update the progress if we're viewing the
                    // current track
                    boolean isCurrentTrack;
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.currentTrackIndex == trackIndex) {
                        isCurrentTrack = true;
                    } else {
                        isCurrentTrack = false;
                    }

                    if (isCurrentTrack) {
                        int position = audioService.getCurrentPosition();
                        // A position of zero or less shows "0:00" instead of formatting the raw
                        // value.
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatMillis(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }

                    // The runnable is posted on the seek bar, so the delay runs on the UI thread
                    // that owns the bar.
                    if (audioService.isPlaying()) {
                        // Continue to update the progress while playback is active
                        // Delay for 1 second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns true only when the parent checker finds a reachable parent for the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        if (parentResolver.isReachable(this, "material")) {
            return true;
        }

        return false;
    }

    /**
     * Names of the activities that can act as this screen's parent, read from a string-array
     * resource.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37183_activity_title);
    }

    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Inflates the controls, wires the play, pause and controls-area listeners, resolves the
     * podcast id and restores trackIndex from saved state. The track itself is loaded in onStart,
     * once the playlist manager is consulted.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast37183_activity_title);

        // The stub may be absent from the layout, so every step is null-guarded. The play and
        // pause buttons looked up next live inside the inflated controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own ids, such as play, pause and
            // buttons.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            // A null inflation result hides the stub so an empty placeholder takes no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set onclick listeners
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Registering the buttons and controls area for a context menu gives a long press the full
        // set of download and playback choices from onCreateContextMenu.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Register for context menu
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            // Register for context menu
            registerForContextMenu(pauseButton);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }

        // Get the current podcast's resource ID
        if (podcastId == -1) {
            podcastId = ResourceHelper.getThemeId(this, "com.zenrivel.songslknew.Podcast37183");
        }

        // Restoring trackIndex here makes onStart reload the same episode after rotation or
        // process recreation, instead of the one in the launch intent.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt(Fields.Track);

            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // Runs only when a playlist is present and no track was restored. It then takes the
        // manager's playlist and the track index from the launch intent.
        if (playlist != null && trackIndex == -1) {
            Intent launchIntent = getIntent();
            if (launchIntent != null) {
                int playlistTrack = launchIntent.getIntExtra(Extra.TRACK_INDEX, -1);

                // Copy the loaded in playlist
                playlist = Podcast37183_PlaylistManager.getLoadedPlaylist();

                loadTrack(playlistTrack);
            }
        }

        // Load ads
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set the default volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyThemeColor to take the colour from the toolbar theme, because no swatch has
        // arrived yet.
        applyThemeColor(-1);
    }

    /**
     * Apply a tint to the play/pause icons and the label text.
     * @param swatchTitleColor the tint color, or -1 to resolve it from the toolbar theme
     */
    private void applyThemeColor(int swatchTitleColor) {
        // The -1 sentinel selects the theme path. Any other value is used as the tint colour as it
        // stands.
        if (swatchTitleColor == -1) {
            // Resolve from theme attr toolbar_theme
            final int toolbarThemeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // An attribute id of 0 means the theme has no toolbar_theme, and tintColor keeps its
            // previous value.
            if (toolbarThemeAttr != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarThemeAttr));
            }
        } else {
            tintColor = swatchTitleColor;
        }

        // Tint play/pause icons
        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        // The play and pause buttons are looked up as ImageView because only setColorFilter is
        // needed. SRC_IN keeps the icon's alpha shape and paints it fully in tintColor.
        if (playIcon != null) {
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Tint label text
        final TextView timeCurrentLabel = (TextView) findViewById(R.id.time_current);
        if (timeCurrentLabel != null) {
            timeCurrentLabel.setTextColor(tintColor);
        }
        final TextView statusLabel = (TextView) findViewById(R.id.status_text);
        if (statusLabel != null) {
            statusLabel.setTextColor(tintColor);
        }
        final TextView timeTotalLabel = (TextView) findViewById(R.id.time_total);
        if (timeTotalLabel != null) {
            timeTotalLabel.setTextColor(tintColor);
        }
        final TextView trackLabel = (TextView) findViewById(R.id.track_text);
        if (trackLabel != null) {
            trackLabel.setTextColor(tintColor);
        }
        final TextView dateLabel = (TextView) findViewById(R.id.date_text);
        if (dateLabel != null) {
            dateLabel.setTextColor(tintColor);
        }
    }

    /**
     * A swatch colour of -1 means none was extracted, and the backgrounds are left alone. The text
     * colour is always passed on, so a -1 there falls back to the toolbar theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchTitleColor, int swatchTextColor) {
        if (swatchTitleColor != -1) {
            toolbarColor = swatchTitleColor;
            final LinearLayout musicControlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlBar != null) {
                musicControlBar.setBackgroundColor(toolbarColor);
            }
            final LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(swatchTextColor);
    }

    /**
     * Loads the track, reads the play mode, binds both services, registers the receivers and
     * finally syncs the UI with whatever the audio service is doing. Each step is guarded by flags
     * or null checks, so repeated onStart calls after onStop repeat the work cleanly.
     */
    public void onStart() {
        super.onStart();

        // Allocate the playlist object if the playlist manager has one
        if (playlist == null) {
            // The manager holds the playlist that the episode list built. This page shares that
            // instance rather than creating its own.
            playlist = Podcast37183_PlaylistManager.getLoadedPlaylist();
        }

        // Load the track to update the user interface
        if (playlist != null) {
            // A restored or previous trackIndex wins over the intent's track. A missing intent
            // extra of -1 leaves the page blank.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent launchIntent = getIntent();
                if (launchIntent != null) {
                    int playlistTrack = launchIntent.getIntExtra(Extra.TRACK_INDEX, -1);
                    if (playlistTrack != -1) {
                        loadTrack(playlistTrack);
                    }
                }
            }
        }

        // Get the default play mode
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The bind intent carries player type 2, so the service can tell this player apart from
        // others that bind to it.
        if (!audioServiceBound && !audioBindRequested) {
            // Bind to the audio service
            audioBindRequested = true;
            Intent svcIntent = new Intent("com.zenrivel.songslknew.audio.action.START", null, getApplicationContext(), AudioService.class);
            svcIntent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", 2);
            bindService(svcIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound so it keeps running after onStop unbinds
        // it. That lets downloads outlive this screen.
        if (!cacheServiceBound && !cacheBindRequested) {
            // Start and bind to the service
            cacheBindRequested = true;
            Intent svcIntent = new Intent("com.zenrivel.songslknew.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(svcIntent);
            // BIND_IMPORTANT raises the bound service's priority to that of this foreground
            // activity.
            bindService(svcIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else {
            // The service is already running
            if (cacheServiceBound && audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.requestMerge("Podcast37183_cache.dat");
            }
        }

        // The audio receiver takes the state, now-playing text, position, track and error
        // broadcasts. Every receiver uses CATEGORY_DEFAULT and is registered on the local
        // broadcast manager.
        if (audioServiceReceiver == null) {
            IntentFilter bcFilter = new IntentFilter("com.zenrivel.songslknew.broadcast.STATE_CHANGED");
            bcFilter.addAction("com.zenrivel.songslknew.broadcast.NOW_PLAYING_TEXT_CHANGED");
            bcFilter.addAction("com.zenrivel.songslknew.broadcast.POSITION_CHANGED");
            bcFilter.addAction("com.zenrivel.songslknew.broadcast.TRACK_CHANGED");
            bcFilter.addAction("com.zenrivel.songslknew.broadcast.ERROR");
            bcFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, bcFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter fdFilter = new IntentFilter("com.zenrivel.songslknew.FileDownloader.broadcast.DOWNLOADED");
            fdFilter.addAction("com.zenrivel.songslknew.FileDownloader.broadcast.PROGRESS");
            fdFilter.addAction("com.zenrivel.songslknew.FileDownloader.broadcast.CANCELLED");
            fdFilter.addAction("com.zenrivel.songslknew.FileDownloader.broadcast.ERROR");
            fdFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, fdFilter);
            }
        }

        // Filter and register Cache service receiver
        if (audioCacheReceiver == null) {
            // Registers the eight cache-service actions. AudioCacheServiceReceiver matches each by
            // name and drops any broadcast whose file is not this page's current URI.
            IntentFilter 	ccFilter = new IntentFilter("com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADED");
            ccFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.STATUS_CHANGE");
            ccFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.ALREADY_IN_CACHE");
            ccFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.DELETED");
            ccFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.CANCELLED");
            ccFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.ERROR");
            ccFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.LOADED");
            ccFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADING");
            ccFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, ccFilter);
            }
        }

        // Sync up the user interface with the audio service
        refreshPlaybackUi();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Re-entry with a new intent switches the page to the manager's current playlist, if it has
     * one. It then loads the selected track, and a missing track extra keeps the current track.
     */
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Update the intent that this activity holds
            setIntent(intent);

            // The playlist manager has the shared, active playlist
            Playlist loadedPlaylist = Podcast37183_PlaylistManager.getLoadedPlaylist();
            // A null manager playlist keeps the one already held, so a track index from the intent
            // is looked up in that playlist.
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            }

            // Get the track that was selected
            int playlistTrack = intent.getIntExtra(Extra.TRACK_INDEX, -1);
            if (playlistTrack != -1) {
                // Load the new track from the playlist into the user interface
                loadTrack(playlistTrack);
            }
        }
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Everything that onStart bound or registered is released here, and the flags are reset so the
     * next onStart rebinds.
     */
    public void onStop() {
        super.onStop();
        // Called while audioCacheService is still set, before it is nulled below, so pending cache
        // changes can still be saved through the bound instance.
        AudioCacheService.requestSaveIfChanged(this, audioCacheService);
        if (audioServiceBound) {
            // Detach our existing connection
            unbindService(audioConnection);

            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            // Detach our existing connection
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
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Clearing these cached views makes the progress runnable stop at its next check, and
        // forces later lookups through findViewById.
        statusText = null;
        seekBar = null;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onBackPressed() {
        // Close the activity
        finish();
        super.onBackPressed();
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Only the track index survives recreation. The playlist is fetched again from the playlist
     * manager in onStart.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(Fields.Track, trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keeps the four dynamic items in fields so later code can toggle them without waiting for
     * onPrepareOptionsMenu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // Remove the share option if it's not enabled
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // With sharing off, the share item is removed from the menu altogether rather than
            // hidden.
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes goto, download, cancel and delete visibility from the current service state each
     * time the menu is prepared.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // Goto shows only when the service plays this playlist and its current index is
                // set and differs from the viewed track. Example: service on index 4, page on 2,
                // so goto is visible; page on 4, so it is hidden.
                gotoTrackItem.setVisible(isPlaylistActive && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download/delete items
        if (cacheEnabled && audioCacheService != null && playlist != null) {
            String filename = getCurrentUri();
            final AudioItem item = playlist.getItem(trackIndex);
            boolean isVisible = false;

            // isVisible here means the item is remote and not cached. Download and cancel need it;
            // delete needs its opposite.
            if (item != null && item.isRemote()) {
                if (!audioCacheService.hasFile(filename)) {
                    isVisible = true;
                }
            }

            if (downloadItem != null) {
                downloadItem.setVisible(isVisible && canDownload(filename));
            }
            if (cancelDownloadItem != null) {
                // Cancel shows for both queued and downloading files, so a download still waiting
                // in the queue can also be cancelled.
                cancelDownloadItem.setVisible(isVisible && isQueuedOrDownloading(filename));
            }
            if (deleteItem != null) {
                // Delete shows only when the file is in the cache. A local item, or a remote one
                // already cached, qualifies if hasFile is true.
                deleteItem.setVisible(!isVisible && audioCacheService.hasFile(getCurrentUri()));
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

    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Jumps the page to the playlist's current index. A toast explains when there is none
            // or when no playlist is loaded.
            case R.id.goto_current_track:
                // Go to the correct track in the podcast episode list
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            // With the cache bound, the download goes straight through the bound service.
            // Otherwise an explicit DOWNLOAD intent starts the service with the URI and AUTOPLAY
            // false, so the file is only fetched and not played.
            case R.id.download:
                // Download the episode sound file
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.zenrivel.songslknew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                // Cancel the download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            // Mirrors download: a direct call when bound, otherwise a DELETE intent carrying the
            // same URI extra.
            case R.id.delete:
                // Delete the episode from the file cache
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentUri());
                } else {
                    intent = new Intent("com.zenrivel.songslknew.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            case R.id.share:
                // Get the title of the Podcast episode
                String msg = "";
                // The activity title is used as the share text only when no playlist is loaded.
                String episodeTitle = getTitle().toString();

                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        msg = trackItem.title;
                        String episodeHost = trackItem.album;
                        String episodeGuest = trackItem.artist;
                        String episodeAirDate = trackItem.date;

                        boolean hasHost = (episodeHost != null && episodeHost.length() > 0);
                        boolean hasGuest = (episodeGuest != null && episodeGuest.length() > 0);
                        boolean hasAirDate = (episodeAirDate != null && episodeAirDate.length() > 0);

                        // The parenthesised part is added only if host, guest or date exists, and
                        // its pieces are comma-separated in that order. Example: title "Ep 5",
                        // host "A", guest "B" and a parsable date give "Ep 5 (A, B, formatted
                        // date) " followed by the URI.
                        if (hasHost || hasGuest || hasAirDate) {
                            msg += " (";
                            if (hasHost) {
                                msg += episodeHost;

                                // Write out the guest if one is available
                                if (hasGuest) {
                                    msg += ", " + episodeGuest;
                                }

                                // Write out the air date if it's available
                                if (hasAirDate) {
                                    // An unparsable date is left out and the other parts remain.
                                    Date date = DateParser.parse(episodeAirDate);
                                    if (date != null) {
                                        msg += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasGuest) {
                                msg += episodeGuest;

                                // Write out the air date if it's available
                                if (hasAirDate) {
                                    Date date = DateParser.parse(episodeAirDate);
                                    if (date != null) {
                                        msg += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAirDate) {
                                // Only the air date is available
                                Date date = DateParser.parse(episodeAirDate);
                                if (date != null) {
                                    msg += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            msg += ")";
                        }

                        msg += " ";
                        msg += trackItem.uri;
                    }
                    episodeTitle = msg;
                }

                // ACTION_SEND with text/plain lets the system offer any app that accepts plain
                // text. The text is wrapped in the listening_to string.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Send the title and the link to the Podcast episode
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, episodeTitle));
                startActivity(intent);
                return true;

            case R.id.preferences:
                // Go to the audio and download preferences page
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.rewind:
                // isPlaylistActive checks only the playlist, so this seeks the service's current
                // track, which need not be the one viewed. The stored progress is zeroed for that
                // same current item.
                if (isPlaylistActive()) {
                    // Seek back to the start
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            audioCacheService.setProgress(playlistItem.uri, 0);
                        }
                    }

                    // The on-screen bar is reset only when the viewed track is the one playing,
                    // because otherwise it shows the viewed track's own stored position.
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        // Reset the seek bar position, if we're currently
                        // on the same track that we're viewing
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case R.id.stop:
                // Stop the active playlist.
                if (isPlaylistActive()) {
                    // Stop is sent as a STOP intent to the service, not as a direct call, and only
                    // if the service holds this playlist.
                    intent = new Intent("com.zenrivel.songslknew.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Skips adding when an item with the id already exists, so building the menu twice does not
     * create duplicates.
     */
    private static void addMenuItem(ContextMenu contextMenu, int id, int stringResId) {
        MenuItem item = contextMenu.findItem(id);
        if (item == null) {
            item = contextMenu.add(Menu.NONE, id, Menu.NONE, stringResId);
        }
    }

    /**
     * Builds a long-press menu whose items depend on where the file lives and what the player is
     * doing. With no cache service or no playlist, only the title is set.
     */
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);

        if (contextMenu == null) {
            return;
        }

        // Set the context menu's title
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        // Every item below needs both the cache service and a playlist, because hasFile and
        // getItem are consulted for the viewed track.
        if (audioCacheService != null && playlist != null) {
            final AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isCurrentRemoteFile = false;
            if (currentItem != null) {
                isCurrentRemoteFile = currentItem.isRemote();
            }
            // Remote and uncached: download, download-then-play and cancel are offered as the
            // cache state allows, and stream is offered unless a download or playback is already
            // in progress.
            if (isCurrentRemoteFile && !audioCacheService.hasFile(getCurrentUri())) {
                // Only show download options if it's allowed
                if (cacheEnabled && canDownload(getCurrentUri())) {
                    // Download options:
                    // Download, then play
                    // Download
                    addMenuItem(contextMenu, Menu.FIRST + 10, R.string.audio_context_menu_download_and_play);
                    addMenuItem(contextMenu, Menu.FIRST + 11, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    // Cancel download
                    addMenuItem(contextMenu, Menu.FIRST + 12, R.string.audio_context_menu_cancel_download);
                }

                boolean isFileReady = true;

                // Check the cache state of the current file
                if (audioCacheService != null) {
                    CacheItem.State state = audioCacheService.getState(getCurrentUri());
                    // Any of these five states means the file is already being streamed, fetched,
                    // held or played. In that case Stream is left out.
                    if (state == CacheItem.State.STREAMING ||
                            state == CacheItem.State.DOWNLOADING ||
                            state == CacheItem.State.DOWNLOADED ||
                            state == CacheItem.State.PLAYING ||
                            state == CacheItem.State.PAUSED) {
                        isFileReady = false;
                    }
                }

                if (isFileReady) {
                    // Stream
                    addMenuItem(contextMenu, Menu.FIRST + 13, R.string.audio_context_menu_stream);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(contextMenu, Menu.FIRST + 15, R.string.audio_context_menu_pause);
                }

                // Stop playback
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(contextMenu, Menu.FIRST + 16, R.string.audio_context_menu_stop);
                }
            } else {
                // Local or cached files: Play appears unless this exact track is playing, and
                // Pause and Stop appear only when it is.
                if (audioService != null) {
                    // Launch the playlist
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(contextMenu, Menu.FIRST + 14, R.string.audio_context_menu_play);
                    }
                    // Pause
                    if (isPlayingThisTrack() && audioService.isPlaying()) {
                        addMenuItem(contextMenu, Menu.FIRST + 15, R.string.audio_context_menu_pause);
                    }
                    // Stop playback
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(contextMenu, Menu.FIRST + 16, R.string.audio_context_menu_stop);
                    }
                } else {
                    // Launch the playlist
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(contextMenu, Menu.FIRST + 14, R.string.audio_context_menu_play);
                    }
                }
            }

            // Rewind
            if (seekBar != null && seekBar.getProgress() > 0) {
                // Rewind appears only when the seek bar has moved past zero.
                addMenuItem(contextMenu, Menu.FIRST + 17, R.string.audio_context_menu_rewind);
            }

            // Delete
            if (audioCacheService.hasFile(getCurrentUri())) {
                // Delete is offered whenever the cache holds the file, whichever branch ran above.
                addMenuItem(contextMenu, Menu.FIRST + 18, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Handles the ids that onCreateContextMenu added. Unknown ids go to the superclass, and every
     * handled id returns true.
     */
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case Menu.FIRST + 10: // 11: Download, then play
                if (playlist != null) {
                    AudioItem playlistTrackItem = playlist.getItem(trackIndex);
                    if (playlistTrackItem != null) {
                        // Each download-then-play request takes a fresh request code, so its
                        // pending intent does not replace one from an earlier request.
                        final int notificationId = RequestCodes.next();
                        // The play pending intent captures the playlist and track index now, and
                        // is handed to the cache with the download as its autoplay intent.
                        PendingIntent playIntent = Podcast37183.createPlayPendingIntent(this, playlist, trackIndex, playlistTrackItem.title, notificationId);
                        if (audioCacheService != null) {
                            // The bound form passes the autoplay flag and intent as arguments. The
                            // unbound form passes the same two values as AUTOPLAY and
                            // AUTOPLAY_INTENT extras.
                            audioCacheService.download(getCurrentUri(), false, true, playIntent);
                        } else {
                            intent = new Intent("com.zenrivel.songslknew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY", true);
                            intent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case Menu.FIRST + 11: // 12: Download
                // Download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.zenrivel.songslknew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY", false);
                    startService(intent);
                }

                break;
            case Menu.FIRST + 12: // 13: Cancel download
                // Cancel download in progress
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                break;
            // Stream forces PlayMode.STREAM whatever the saved preference, while Play below uses
            // the preferred mode.
            case Menu.FIRST + 13: // 14: Stream
                // Stream
                playTrack(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                break;
            case Menu.FIRST + 14: // 15: Play
                // Play
                playTrack(playMode);
                getActivityTitleForAnalytics();
                break;
            case Menu.FIRST + 15: // 16: Pause
                // Pause
                if (isPlayingThisTrack()) {
                    // Pause is ignored unless the service is on this page's track.
                    pausePlayback();
                }
                break;
            case Menu.FIRST + 16: // 17: Stop
                // Stop
                if (isPlaylistActive()) {
                    intent = new Intent("com.zenrivel.songslknew.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case Menu.FIRST + 17: // 18: Rewind
                // Rewind to the beginning
                if (isPlaylistActive()) {
                    // Same rewind as the options menu: the service seeks to zero and the stored
                    // progress of the playlist's current item is cleared.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            audioCacheService.setProgress(playlistItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        // Reset the seek bar position, if we're currently
                        // on the same track that we're viewing
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            case Menu.FIRST + 18: // 19: Delete
                // Delete the episode from the file cache
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentUri());
                } else {
                    intent = new Intent("com.zenrivel.songslknew.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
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

    private SeekBar getSeekBar() {
        // Cached after the first lookup, and set back to null in onStop.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private boolean isPlaylistActive() {
        // True when the service holds this playlist, whatever track it is on.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isCurrentTrack() {
        // Compares the playlist's current index only and does not consult the service.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isPlayingThisTrack() {
        // The strictest test: the service holds this playlist and its current track index equals
        // the viewed track.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex);
    }

    private boolean canDownload(String filename) {
        if (audioCacheService == null) {
            return false;
        }

        final CacheItem.State state = audioCacheService.getState(filename);
        // These four states mean a download is waiting, running, done or playing, so a new one is
        // refused. Any other state allows a download, as does NONE.
        if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING ||
                state == CacheItem.State.DOWNLOADED || state == CacheItem.State.PLAYING) {
            return false;
        }

        return true;
    }

    private boolean isDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }

        final CacheItem.State state = audioCacheService.getState(filename);
        return (state == CacheItem.State.DOWNLOADING);
    }

    /**
     * Unlike isDownloading, this also counts QUEUED. The context menu and onPrepareOptionsMenu use
     * it to offer cancel.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }

        final CacheItem.State state = audioCacheService.getState(filename);
        return (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING);
    }

    private void pausePlayback() {
        boolean isCurrentTrack;
        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex) {
            isCurrentTrack = true;
        } else {
            isCurrentTrack = false;
        }

        if (isCurrentTrack) {
            // Pause
            if (audioCacheService != null) {
                // The cache entry is marked PAUSED before the service is told to pause.
                audioCacheService.setState(getCurrentUri(), CacheItem.State.PAUSED);
            }

            // Pause is requested through a PAUSE intent and not a direct call.
            Intent intent = new Intent("com.zenrivel.songslknew.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private int getSeekPosition() {
        int seekToPosition = 0;

        if (getSeekBar() != null) {
            // Progress is in milliseconds because the bar's maximum is set in milliseconds.
            // Without a seek bar the result is 0, meaning start at the beginning.
            seekToPosition = seekBar.getProgress();
        }

        return seekToPosition;
    }

    /**
     * Picks how to start the viewed track: direct play for local or live items, play from cache,
     * stream, or download then play, in that order. An invalid index, a missing item or a null
     * playlist returns with nothing done.
     */
    private void playTrack(PlayMode playMode) {
        if (playlist != null) {
            if (!playlist.isValidIndex(trackIndex)) {
                return;
            }

            // If the audio service is available, set the playlist
            if (audioService != null) {
                // Installing the playlist on the bound service before sending the PLAY intent
                // keeps the service's index and this page's trackIndex pointing into the same
                // list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and live streams skip the cache entirely. The live test comes first,
                // so a live stream is never downloaded.
                if (item.isLocal() || item.isLiveStream()) {
                    Intent intent = new Intent("com.zenrivel.songslknew.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.zenrivel.songslknew.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", 2);
                    // The bar position is sent as SEEK_TO and also stored as cache progress, so
                    // playback resumes where the user left the bar.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.zenrivel.songslknew.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekPosition);
                    }
                    // The status shows PLAYING at once, before any state broadcast arrives.
                    showCacheState(CacheItem.State.PLAYING);
                    startPlayback(intent);
                    return;
                } else if (!item.isLiveStream() && item.isRemote()) {
                    if (audioCacheService != null) {
                        // A cached remote file is played from the cache. The status says STREAMING
                        // only when the service is already streaming this same file.
                        if (audioCacheService.hasFile(item.uri)) {
                            // Play from cache
                            Intent intent = new Intent("com.zenrivel.songslknew.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.zenrivel.songslknew.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.zenrivel.songslknew.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(item.uri, seekPosition);

                            if (audioService != null &&
                                    isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming()) {
                                showCacheState(CacheItem.State.STREAMING);
                            } else {
                                showCacheState(CacheItem.State.PLAYING);
                            }
                            startPlayback(intent);
                            return;
                        } else if (playMode == PlayMode.STREAM) {
                            // Stream it
                            Intent intent = new Intent("com.zenrivel.songslknew.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.zenrivel.songslknew.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.zenrivel.songslknew.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(item.uri, seekPosition);

                            // Stream mode shows PLAYING if the service is already on this file
                            // from the cache, and STREAMING otherwise.
                            if (audioService != null &&
                                    isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()) {
                                // Show the file is in cache status
                                showCacheState(CacheItem.State.PLAYING);
                            } else {
                                showCacheState(CacheItem.State.STREAMING);
                            }
                            startPlayback(intent);
                            return;
                        } else if (canDownload(item.uri)) {
                            // Download it
                            String filename = item.uri;
                            if (filename != null && filename.length() > 0) {
                                // The download needs external storage. Without it, a toast
                                // explains and nothing is queued.
                                if (StorageState.isExternalStorageAvailable()) {
                                    // The bar position is stored under item.uri before the
                                    // download request.
                                    audioCacheService.setProgress(item.uri, getSeekPosition());
                                    // The cache sends the play request once the file is in.
                                    PendingIntent playIntent = Podcast37183.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next());
                                    // download returns false when it cannot start, and the user is
                                    // told by a toast.
                                    if (!audioCacheService.download(filename, false, true, playIntent)) {
                                        // Notify the user why the download didn't happen
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                            // This branch returns whether or not the download began. A remote,
                            // uncached item whose download is refused by canDownload while not in
                            // stream mode reaches the final return with no message.
                            return;
                        }
                    } else {
                        // The audio cache service is unavailable
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        return;
    }

    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }

        // An empty string when there is no playlist or item. isCurrentFile rejects empty names, so
        // no broadcast ever matches an empty URI.
        return "";
    }

    private boolean isCurrentFile(String filename) {
        // Null, empty or different names all give false. Only an exact string match with the
        // viewed track's URI counts.
        if (filename != null && filename.length() > 0 &&
                filename.equals(getCurrentUri())) {
            return true;
        } else {
            return false;
        }
    }

    private void showCacheState(CacheItem.State state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the status line. Every other state shows its label.
            if (state == CacheItem.State.STOPPED || state == CacheItem.State.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    private CacheItem.State getCacheState(String uri) {
        if (audioCacheService != null) {
            return audioCacheService.getState(uri);
        } else {
            return CacheItem.State.NONE;
        }
    }

    private void setStatusMessage(String statusMessage) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusMessage);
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

    private void loadTrack(int index) {
        // Load the new track state
        if (playlist != null) {
            // An index with no item changes nothing, so trackIndex keeps its old value.
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;

                // Update the item title
                String itemTitle = item.title;
                String itemDescription = item.description;

                String itemDate = "";
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        // A parsable date is shown relative to now at minute resolution with
                        // abbreviated units. An unparsable date is shown as the raw string.
                        itemDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        itemDate = item.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(itemTitle);
                }

                // If there's a track index, create a track string that sits
                // above the controls
                TextView trackText = (TextView) findViewById(R.id.track_text);
                String track = "";
                if (trackIndex != -1 && playlist != null) {
                    // The display is one-based. trackIndex 2 in a 10-item playlist passes 3 and 10
                    // to the x_of_y string.
                    track = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (trackText != null) {
                        trackText.setText(track);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }

                // If there's a date for this episode, add it to the bottom
                // of the episode title
                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (itemDate != null && itemDate.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(itemDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }

                TextView itemText = (TextView) findViewById(R.id.description_text);
                if (itemText != null) {
                    if (itemDescription != null) {
                        itemText.setText(itemDescription);
                    } else {
                        itemText.setText(getString(R.string.no_description));
                    }
                }

                // Add credits for guests, if any
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String show = "";
                if (show != null && show.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(show);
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

                // Update the cache state
                updateCacheState(item.uri);
                // The download bar stays only while this file is downloading. Otherwise a bar left
                // from another track is hidden.
                if (getCacheState(item.uri) != CacheItem.State.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Restore the seek position bar
                restoreSeekProgress(item.uri);

                // Show the total duration
                if (item.duration > 0) {
                    // Item durations are in seconds and the bar works in milliseconds. A duration
                    // of 90 gives a maximum of 90000. A zero or negative duration leaves both
                    // untouched.
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));

                    // Update the seek bar maximum
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Update the "go to current track" menu item
                updateGotoTrackItem();

                // Update the download/delete menu items
                updateDownloadMenuItems();

                // Sync up the user interface if we already have an audio service
                syncWithService();

                getActivityTitleForAnalytics();
                StringBuilder sb = new StringBuilder();
                sb.append("Podcast").append(" (").append(ResourceHelper.getThemeName(this, podcastId));
                sb.append(")");
            }
        }
    }

    /**
     * Applies the same goto rule as onPrepareOptionsMenu, but changes the item and rebuilds the
     * menu only when its visibility actually differs.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean isVisible = gotoTrackItem.isVisible();

            boolean shouldBeVisible;
            if (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack()) {
                shouldBeVisible = true;
            } else {
                shouldBeVisible = false;
            }

            // Invalidating only on a real change avoids rebuilding the menu on every broadcast.
            if (isVisible != shouldBeVisible) {
                gotoTrackItem.setVisible(shouldBeVisible);
                // We've updated the menu; need to refresh options
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Sets download, cancel and delete visibility from the cache state and rebuilds the menu only
     * if at least one item changed. With no cache service or no playlist, all three are hidden.
     */
    private void updateDownloadMenuItems() {
        if (audioCacheService != null && playlist != null) {
            boolean wasUpdated = false;

            String filename = getCurrentUri();
            final AudioItem item = playlist.getItem(trackIndex);
            boolean isVisible = false;

            if (item != null && item.isRemote()) {
                if (!audioCacheService.hasFile(filename)) {
                    isVisible = true;
                }
            }

            if (downloadItem != null) {
                boolean isItemVisible = downloadItem.isVisible();
                boolean shouldBeVisible = false;
                if (isVisible && canDownload(filename)) {
                    shouldBeVisible = true;
                }

                if (isItemVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    wasUpdated = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean isItemVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = false;
                // Here cancel requires an active DOWNLOADING state, while onPrepareOptionsMenu
                // also shows it for QUEUED.
                if (isVisible && isDownloading(filename)) {
                    shouldBeVisible = true;
                }
                if (isItemVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    wasUpdated = true;
                }
            }
            if (deleteItem != null) {
                boolean isItemVisible = deleteItem.isVisible();
                boolean shouldBeVisible = false;
                // Delete needs the file to be cached and the item not to be a remote uncached one,
                // the same test as in onPrepareOptionsMenu.
                if (!isVisible && audioCacheService.hasFile(getCurrentUri())) {
                    shouldBeVisible = true;
                }

                if (isItemVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    wasUpdated = true;
                }
            }

            if (wasUpdated) {
                // We've updated the menu; need to refresh options
                supportInvalidateOptionsMenu();
            }
        } else {
            // Hide the download and delete menu items
            boolean wasUpdated = false;

            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                wasUpdated = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                wasUpdated = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                wasUpdated = true;
            }

            if (wasUpdated) {
                supportInvalidateOptionsMenu();
            }

        }
    }

    private CacheItem.State resolveCacheState(String filename, CacheItem.State defaultState) {
        CacheItem.State state;
        if (audioCacheService != null) {
            state = audioCacheService.getState(filename);
        } else {
            state = CacheItem.State.NONE;
        }
        // NONE, from the service or from having no service, is replaced by the caller's default.
        // Example: an untracked file while playing resolves to PLAYING.
        if (state == CacheItem.State.NONE) {
            state = defaultState;
        }

        return state;
    }

    /**
     * Maps the service's player state onto the buttons, the blink and the status line without
     * checking whether the service is on this track.
     */
    private void syncWithService() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            // Make the seek bar reflect the current position
            AudioService.PlayerState playbackState = audioService.getPlayerState();
            // Playing refreshes the seek bar and starts the blink. The label prefers a real cache
            // state, such as DOWNLOADED, over the PLAYING default.
            if (playbackState == AudioService.PlayerState.Playing) {
                refreshPlaybackUi();

                startBlink();
                showCacheState(resolveCacheState(getCurrentUri(), CacheItem.State.PLAYING));
            } else if (playbackState == AudioService.PlayerState.Paused) {
                stopBlink();
                showCacheState(CacheItem.State.PAUSED);
            } else if (playbackState == AudioService.PlayerState.Stopped) {
                // Reset the seek bar
                resetSeekBar();

                // Stopped zeroes the bar and blinks the time. The status falls back to STOPPED,
                // which showCacheState displays as an empty line.
                startBlink();
                showCacheState(resolveCacheState(getCurrentUri(), CacheItem.State.STOPPED));
            } else if (playbackState == AudioService.PlayerState.Preparing) {
                startBlink();
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // The buffering message appears only for remote files not in the cache,
                        // because cached files need no buffering.
                        if (item.isRemote()) {
                            // Show the buffering message if the file isn't cached
                            if (audioCacheService == null || !audioCacheService.hasFile(item.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    private void updateCacheState(String filename) {
        if (audioCacheService != null) {
            showCacheState(audioCacheService.getState(filename));
        }
    }

    /**
     * Only positive stored positions move the bar, so 0 or a missing position leaves the bar as it
     * is.
     */
    private void restoreSeekProgress(String filename) {
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(filename);
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            }
        }
    }

    /**
     * The time text is reset even when no seek bar exists.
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

    private void refreshPlaybackUi() {
        // Always looks the bar up again because onStop nulls it, so the first call after a restart
        // finds the view.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {

            boolean isCurrentTrack;

            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex) {
                isCurrentTrack = true;
            } else {
                isCurrentTrack = false;
            }

            // Once the service is prepared on this track, its duration and position drive the bar,
            // and the update loop starts if it is playing. Otherwise the bar shows the stored
            // cache progress for the viewed item.
            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getCurrentPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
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
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Without a cache service or an item, the bar is zeroed but the time text is left
                // unchanged.
                int position;
                AudioItem playlistItem;

                if (playlist != null) {
                    playlistItem = playlist.getItem(trackIndex);
                } else {
                    playlistItem = null;
                }

                // Set the progress to the seek position, if there is one
                if (audioCacheService != null && playlistItem != null) {
                    position = audioCacheService.getProgress(playlistItem.uri);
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

            // A new listener replaces any earlier one on each refresh. It reads the fields when it
            // fires, so it sees the current service.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Changes made by code are ignored, so progress updates from the service do
                    // not echo back as seeks.
                    if (fromUser) {
                        if (audioService != null) {
                            // Notify the audio service
                            boolean isCurrentTrack;

                            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.currentTrackIndex == trackIndex) {
                                isCurrentTrack = true;
                            } else {
                                isCurrentTrack = false;
                            }

                            // A drag always updates the time text and the stored progress, but
                            // only seeks the service when it is playing this track. Viewing
                            // another episode therefore just sets where that episode will start.
                            if (isCurrentTrack) {
                                audioService.seekTo(progress);
                            }

                            // Update the user interface
                            setCurrentTimeText(TimeFormatter.formatMillis(progress));

                            // Update the position
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentUri(), progress);
                            }
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar bar) {
                }

                public void onStopTrackingTouch(SeekBar bar) {
                }
            });

            // Shows pause only when the service is playing and on this track, so another episode
            // playing elsewhere leaves this page showing play.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * The play and pause buttons sit in the same place, and exactly one is visible. The controls
     * area takes the matching listener, so a tap anywhere in it pauses while playing and plays
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        // Set the click listener so the
        // entire area is touch sensitive
        if (controlsView != null) {
            controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
            if (currentTimeText == null) {
                currentTimeText = (TextView) findViewById(R.id.time_current);
            }

            if (currentTimeText != null) {
                currentTimeText.setText(text);
            }
    }

    /**
     * The PLAY intent is also used to bind. This way the first play on an unbound page both starts
     * the service and connects to it, and the connection callback redraws the UI.
     */
    private void startPlayback(Intent playIntent) {
        // Ask the service to start this intent
        startService(playIntent);

        // Bind to the running service, if necessary
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // The audio service is already bound to this activity
            // Show the playback state
            refreshPlaybackUi();
        }
    }

    /**
     * Both blink helpers do nothing when blinkTimer is null.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Starting needs the time text view already looked up. The view is made visible so the blink
     * begins from a shown state.
     */
    private void startBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View view) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Bundle key under which trackIndex is saved and restored.
     */
    final private class Fields {
        static private final String Track = "Track";
    }

    /**
     * Intent extra key for the selected track index, read in onCreate, onStart and onNewIntent.
     */
    final private class Extra {
        static private final String TRACK_INDEX = "TRACK_INDEX";
    }

    /**
     * Each run shows or hides the current-time text according to blinkVisible, then flips the
     * flag.
     */
    private BlinkRunnable blinkTimer = new BlinkRunnable(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                // Toggle the current time text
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
     * Turns download progress, cancel and error broadcasts for the viewed file into status text,
     * progress-bar and menu updates. Broadcasts for other files are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename;
            if ("com.zenrivel.songslknew.FileDownloader.broadcast.PROGRESS".equals(action)) {
                filename = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
                if (filename != null && filename.length() > 0 &&
                        filename.equals(getCurrentUri())) {
                    long bytes = intent.getLongExtra("com.zenrivel.songslknew.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.zenrivel.songslknew.extra.TOTAL_BYTES", 0L);
                    // With a known total, the bar is sized in kilobytes so values fit an int.
                    // Example: 512 KB of 2048 KB sets max 2048 and progress 512 and shows the bar,
                    // which hides once progress reaches max.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, bytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int kilobytes = TimeFormatter.toKilobytes(bytes);
                        int totalKilobytes = TimeFormatter.toKilobytes(totalBytes);

                        // Update the download progress bar
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKilobytes);
                            downloadProgress.setProgress(kilobytes);
                            downloadProgress.setVisibility((kilobytes < totalKilobytes) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // Without a total, only the byte count is shown and the progress bar is
                        // left as it is.
                        setStatusMessage(TimeFormatter.formatBytes(context, bytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.zenrivel.songslknew.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Download was cancelled
                filename = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
                if (filename != null && filename.length() > 0 &&
                        filename.equals(getCurrentUri())) {
                    showCacheState(CacheItem.State.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ("com.zenrivel.songslknew.FileDownloader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
                if (filename != null && filename.length() > 0 &&
                        filename.equals(getCurrentUri())) {
                    // An error occurred; display it or set the error state
                    String statusMessage = intent.getStringExtra("com.zenrivel.songslknew.extra.ERROR_MESSAGE");
                    if (statusMessage != null && statusMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, statusMessage));
                    } else {
                        showCacheState(CacheItem.State.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Keeps the page in step with the cache service: loaded files, download start, completion,
     * deletion, status changes, cancels and errors. Each file-based branch acts only when the
     * broadcast's file is the viewed track.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename;

            if ("com.zenrivel.songslknew.AudioCache.broadcast.LOADED".equals(action)) {
                String fileCacheName = intent.getStringExtra("com.zenrivel.songslknew.extra.FILENAME");
                if (fileCacheName != null) {
                    // Only the two cache files this page selects and merges trigger a menu
                    // refresh.
                    if (fileCacheName.equals("audio_cache.dat") ||
                            fileCacheName.equals("Podcast37183_cache.dat")) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                filename = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
                if (filename != null && filename.length() > 0 &&
                        filename.equals(getCurrentUri())) {
                    updateDownloadMenuItems();
                }
            } else if ("com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.zenrivel.songslknew.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                filename = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");

                // Update the cache state only if this is the notification
                // we're looking for
                if (filename != null && filename.length() > 0 &&
                        filename.equals(getCurrentUri())) {
                    // DOWNLOADED and ALREADY_IN_CACHE are treated alike: the progress bar is
                    // hidden and the status shows DOWNLOADED.
                    hideDownloadProgress();
                    updateDownloadMenuItems();

                    showCacheState(CacheItem.State.DOWNLOADED);

                    // Store the downloaded state, with this file's playback position if there is one
                    int position = -1;
                    // position stays -1 unless the service is on this file. In that case the live
                    // position is saved together with the DOWNLOADED state, so play-from-cache can
                    // resume there.
                    if (filename != null && audioCacheService != null && playlist != null) {
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                            position = audioService.getCurrentPosition();
                        }

                        if (position != -1) {
                            audioCacheService.setProgressAndState(filename, position, CacheItem.State.DOWNLOADED);
                        } else {
                            audioCacheService.setState(filename, CacheItem.State.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.zenrivel.songslknew.AudioCache.broadcast.DELETED".equals(action)) {
                // The deleted message shows for 4500 ms. Then the status is rebuilt from the
                // player state, or from the cache state when the service is idle or unbound.
                filename = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
                if (filename != null && filename.length() > 0 &&
                        filename.equals(getCurrentUri())) {
                    // File was deleted; show it for a few seconds, then
                    // restore the status text from the playback or cache state
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // The runnable reads the service fields when it runs, so it sees whether
                        // they are null at that moment, not at posting time.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheState(CacheItem.State.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheState(CacheItem.State.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            showCacheState(audioCacheService.getState(getCurrentUri()));
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        showCacheState(audioCacheService.getState(getCurrentUri()));
                                    }
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast37183_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.zenrivel.songslknew.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes name the file in the FILE extra rather than FROM_URI.
                filename = intent.getStringExtra("com.zenrivel.songslknew.extra.FILE");
                if (filename != null && filename.length() > 0 &&
                        filename.equals(getCurrentUri())) {
                    String status = intent.getStringExtra("com.zenrivel.songslknew.extra.STATUS");
                    if (status != null) {
                        // Cache state has changed for the current file
                        CacheItem.State state = CacheItem.State.valueOf(status);
                        // valueOf needs the exact enum constant name and throws
                        // IllegalArgumentException for any other string.
                        showCacheState(state);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.zenrivel.songslknew.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Download was cancelled
                filename = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
                if (filename != null && filename.length() > 0 &&
                        filename.equals(getCurrentUri())) {
                    showCacheState(CacheItem.State.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("com.zenrivel.songslknew.AudioCache.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
                if (filename != null && filename.length() > 0 &&
                        filename.equals(getCurrentUri())) {
                    // An error occurred; display it or set the error state
                    String statusMessage = intent.getStringExtra("com.zenrivel.songslknew.extra.ERROR_MESSAGE");
                    if (statusMessage != null && statusMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, statusMessage));
                    } else {
                        showCacheState(CacheItem.State.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Follows the audio service's broadcasts: state changes for this page's track drive the
     * buttons, blink and status. Position updates move the bar, and track changes reload the page.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zenrivel.songslknew.broadcast.STATE_CHANGED".equals(action)) {
                String stateTypeStr = intent.getStringExtra("com.zenrivel.songslknew.extra.STATE");
                int playlistType = intent.getIntExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", 0);
                // The state is applied to this page only when the broadcast's player type is 2 and
                // the service's item matches the playlist's current item. The playlist's current
                // index must also equal the viewed track.
                AudioItem item = intent.getParcelableExtra("com.zenrivel.songslknew.extra.CURRENT_ITEM");

                // Check to see if this item is this item on the current page
                if (playlistType == 2 &&
                        playlist != null && item != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        item.isSameItem(playlist.getCurrentItem())) {
                    // The STATE extra must be a PlayerState constant name, or valueOf throws.
                    AudioService.PlayerState stateType = AudioService.PlayerState.valueOf(stateTypeStr);

                    // If we're currently playing, show a pause button,
                    // otherwise show a play button
                    updatePlayPauseButtons(stateType == AudioService.PlayerState.Playing);
                    // Each state is handled as in syncWithService, but driven by the broadcast
                    // value rather than by asking the service.
                    if (stateType == AudioService.PlayerState.Playing) {
                        refreshPlaybackUi();

                        startBlink();

                        showCacheState(resolveCacheState(getCurrentUri(), CacheItem.State.PLAYING));
                    } else if (stateType == AudioService.PlayerState.Paused) {
                        stopBlink();
                        showCacheState(CacheItem.State.PAUSED);
                    } else if (stateType == AudioService.PlayerState.Stopped) {
                        // Reset the seek bar
                        resetSeekBar();
                        startBlink();
                        showCacheState(resolveCacheState(getCurrentUri(), CacheItem.State.STOPPED));
                    } else if (stateType == AudioService.PlayerState.Preparing) {
                        // Only show the buffering... message if we don't have it cached
                        startBlink();
                        if (playlist != null) {
                            final AudioItem pageItem = playlist.getItem(trackIndex);
                            if (pageItem != null) {
                                if (pageItem.isRemote() && (audioCacheService == null || !audioCacheService.hasFile(pageItem.uri))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    if (stateType == AudioService.PlayerState.Playing) {
                        // Update the now playing menu item
                        updateGotoTrackItem();
                    }
                } else {
                    // The service has changed what it's playing
                    // and this activity's page isn't being played

                    // Reset the seek bar
                    resetSeekBar();
                    // Toggle the UI to show the user that they can play the track
                    updatePlayPauseButtons(false);
                    // Any state broadcast that is not about this page zeroes the bar, shows the
                    // play button and blinks the time, offering playback of the viewed episode.
                    startBlink();
                }
            } else if ("com.zenrivel.songslknew.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("com.zenrivel.songslknew.extra.FILE");

                // Check to see if this episode is the current one
                if (isCurrentFile(filename)) {
                    // A missing SEEK_POSITION reads as 0. The position is shown and also stored as
                    // this file's cache progress.
                    int position = intent.getIntExtra("com.zenrivel.songslknew.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filename, position);
                    }
                }
            } else if ("com.zenrivel.songslknew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.zenrivel.songslknew.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.zenrivel.songslknew.extra.TRACK_INDEX", -1);
                // Load the new track if it isn't the one being shown
                if (trackIndex != Podcast37183_Episode.this.trackIndex) {
                    // TRACK_CHANGED has no player-type check, so the page follows any track change
                    // the service announces. A -1 index matches no item and leaves the page
                    // unchanged.
                    loadTrack(trackIndex);
                }
            } else if ("com.zenrivel.songslknew.broadcast.ERROR".equals(action)) {
                // An error occurred in the audio service
                if (audioService != null) {
                    // The ERROR state shows only while the service is bound.
                    showCacheState(CacheItem.State.ERROR);
                }
            }
        }
    }
}
