/*
 * Shows one podcast episode from a shared playlist and drives its playback, download and cache
 * state. In onStart it binds an audio service that plays the playlist and a cache service that
 * downloads files and keeps each file's saved position and cache state, and it registers three
 * local broadcast receivers; onStop undoes all of these. trackIndex picks the item whose details
 * are shown, and most updates compare the service's playlist and currentTrackIndex with playlist
 * and trackIndex, so they act only when the service is on this episode. The options menu and the
 * long-press context menu are rebuilt from the cache state of the episode's URI. The seek bar is
 * kept current by a runnable posted every second while playing, by position broadcasts and by user
 * drags, and position changes are also saved to the cache service.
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
 * Overrides hooks of the base activity for layout, toolbar, parent check and analytics. View
 * fields are looked up lazily with findViewById and stay null when the layout has no such id, so
 * every use below checks for null.
 */
public class Podcast37182_Episode extends AndromoActivity {
    /**
     * Whether or not we are allowed to show the "Download" menu items
     * and download episodes.
     */
    private static boolean downloadEnabled = true;
    /**
     * One checker instance is shared by all instances of this activity and is consulted only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    // Context menu item ids
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE = 19;
    /**
     * Set only in onServiceConnected and cleared on disconnect or in onStop. Binding is
     * asynchronous, so every method that uses it checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Taken from the playlist manager, but onServiceConnected may swap it for the service's own
     * instance, so that getCurrentIndex and playerState then read the object the service is
     * playing.
     */
    private Playlist playlist;
    /**
     * -1 means no episode is shown. Only loadTrack changes it, and only after the playlist
     * returned an item for the new index; it is saved under "Track" across recreation.
     */
    private int trackIndex = -1;
    /**
     * Replaced in onStart by the stored preference. The play button and the Play context item use
     * it, while the Stream context item always passes STREAM.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private MenuItem gotoCurrentMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * True while a bind to the AudioService is pending
     */
    private boolean playerBindPending;
    /**
     * True if the activity is bound to the AudioService
     */
    private boolean audioServiceConnected;
    /**
     * Fallback tint for the control icons and texts until applyToolbarColor replaces it with a
     * theme color or the toolbar swatch's title color.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    /**
     * Starts playback of the episode
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Pauses playback of the episode
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Defines callbacks for service binding, passed to bindService().
     * Extracts the AudioService object and hands the playlist to it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // The binder must be a ServiceBinder whose reference still holds the service. When the
        // reference is empty, the method returns and audioServiceConnected stays false.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Obtain the AudioService instance from the binder
            audioService =
                    (AudioService) ( (ServiceBinder) service ).serviceReference.get();
            if ( audioService == null ) {
                return;
            }
            audioServiceConnected = true;
            // The seek bar could not read the service before this point, so it is refreshed now to
            // show the live position when the service is on this track.
            updateSeekBar();
            // When the activity already has a playlist, it decides whether the service's playlist
            // or its own is used.
            if ( playlist != null ) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ( currentPlaylist != null && currentPlaylist.size() != 0 ) {
                    // The service already holds this playlist - use its copy
                    if ( playlist.isSamePlaylist( currentPlaylist ) ) {
                        // Using the service's instance keeps later checks such as getCurrentIndex
                        // and isSamePlaylist in step with what the service is actually doing.
                        playlist = currentPlaylist;
                    } else if ( currentPlaylist.playerState != AudioService.PlayerState.Preparing && currentPlaylist.playerState != AudioService.PlayerState.Playing && currentPlaylist.playerState != AudioService.PlayerState.Paused ) {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 2;
                    }
                } else {
                    // Service does not yet have a playlist - just set it
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 2;
                }
                // Reruns menu preparation, because the goto and download items depend on the
                // service that has just connected.
                supportInvalidateOptionsMenu();
                // Blink the position when returning to the paused episode
                if ( audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getPlayerState() == AudioService.PlayerState.Paused ) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if ( audioItem != null && audioItem.isSameItem( audioService.getCurrentItem() ) ) {
                        startBlinking();
                    }
                }
            } else {
                // Update UI with the existing playlist
                Playlist currentPlaylist = audioService.getPlaylist();
                // With no playlist of its own, the activity adopts the service playlist only when
                // it was set by player type 2. It also needs an owner that matches this class name
                // exactly, or an activityName that occurs anywhere in that name as a substring.
                if ( currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2 ) {
                    // When the service playlist is adopted, loadTrack fills the screen from the
                    // service's current index rather than from the intent's TRACK_INDEX.
                    String fullName = Podcast37182_Episode.this.getClass().getName();
                    if ( fullName.equals( currentPlaylist.activityClassName ) || fullName.contains( currentPlaylist.activityName ) ) {
                        // Save the service playlist
                        playlist = currentPlaylist;
                        // Set up the UI
                        loadTrack( playlist.getCurrentIndex() );
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The platform calls this when the connection is lost, not on a normal unbind, so
            // onStop clears the same fields itself.
            audioServiceConnected = false;
            audioService = null;
        }
    };
    /**
     * Toggled on every blink tick; each tick applies the current value and then flips it, so the
     * time text alternates between visible and invisible.
     */
    private boolean blinkVisible;
    private TextView statusText;
    /**
     * Blinks the current time text
     */
    private BlinkRunnable blinker = new BlinkRunnable( new Runnable() {
        @Override
        public void run() {
            // The text view may not have been looked up yet, in which case the tick changes
            // nothing, not even blinkVisible.
            if ( currentTimeText != null ) {
                if ( blinkVisible ) {
                    currentTimeText.setVisibility( View.VISIBLE );
                } else {
                    currentTimeText.setVisibility( View.INVISIBLE );
                }
                blinkVisible = !blinkVisible;
            }
        }
    } );
    /**
     * cacheServiceBound and cacheServiceBindPending together keep onStart from binding twice; both
     * are cleared in onStop.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindPending;
    private ProgressBar downloadProgressBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    /**
     * Regularly update the playing progress
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // onStop sets seekBar to null, so the next run returns without reposting and the
            // one-second chain ends there.
            if ( seekBar == null || audioService == null ) {
                return;
            }
            // A paused service still gets one position refresh here, but only a playing service
            // reposts the runnable further below.
            boolean isAudioServicePlaying = ( audioService.isPlaying() || audioService.isPaused() );
            if ( !isAudioServicePlaying ) {
                return;
            }
            boolean isAudioServiceOnPlaylist = isServiceOnPlaylist();
            // The live position belongs to this screen only when the service plays this playlist
            // at trackIndex. Otherwise the bar keeps the saved position shown by loadTrack or
            // updateSeekBar.
            boolean isAudioServicePlayingThisTrack = ( isAudioServiceOnPlaylist && audioService.currentTrackIndex == trackIndex );
            if ( isAudioServicePlayingThisTrack ) {
                int position = audioService.getCurrentPosition();
                // Positions are in milliseconds, the same unit as the maximum that updateSeekBar
                // takes from getDuration.
                if ( position > 0 ) {
                    seekBar.setProgress( position );
                    setCurrentTimeText( TimeFormatter.formatMillis( position ) );
                }
                else {
                    // current position is somehow undefined
                    // reset the position to start
                    seekBar.setProgress( 0 );
                    setCurrentTimeText( "0:00" );
                }
            }
            // postDelayed on the view runs the next tick on the UI thread. The chain continues
            // only while the service reports playing.
            if ( audioService.isPlaying() ) {
                // Run again after a delay of 1000ms
                seekBar.postDelayed( progressUpdater, 1000 );
            }
        }
    };
    /**
     * Bound in onStart right after startService, so the cache service keeps running when onStop
     * unbinds it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Obtain the AudioCacheService instance from the binder
            audioCacheService =
                    (AudioCacheService) ( (ServiceBinder) service ).serviceReference.get();
            // Marked bound before the null check, so onStop still unbinds even when the binder's
            // reference was empty.
            cacheServiceBound = true;
            if ( audioCacheService == null ) {
                return;
            }
            // The same two calls are repeated in onStart when the binding already exists. The
            // LOADED broadcast for either file name later refreshes the download menu items.
            audioCacheService.selectFile( "audio_cache.dat" );
            audioCacheService.requestMerge( "Podcast37182_cache.dat" );
            if ( playlist != null ) {
                AudioItem currentAudioItem =
                        playlist.getItem( trackIndex );
                if ( currentAudioItem != null ) {
                    updateCacheStatus( currentAudioItem.uri );
                    if ( audioService != null ) {
                        // Check if the currently playing episode is the same that is being loaded.
                        boolean isPlaylistPlaying = playlist.isSamePlaylist( audioService.getPlaylist() );
                        boolean currentEpisodePlaying = ( isPlaylistPlaying && audioService.currentTrackIndex == trackIndex );
                        if ( !currentEpisodePlaying ) {
                            restoreSavedProgress( currentAudioItem.uri );
                        }
                    } else {
                        // Audio service isn't bound - load up the progress
                        // from the cache directly
                        restoreSavedProgress( currentAudioItem.uri );
                    }
                }
                // The download, cancel and delete items depend on cache state, which is only
                // readable now.
                updateDownloadMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes every cache-dependent check fall back, for example
            // canDownload returns false and getCacheState returns NONE.
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
    private MenuItem cancelDownloadMenuItem;
    private MenuItem downloadMenuItem;
    private MenuItem deleteMenuItem;
    /**
     * With this false, onCreateOptionsMenu removes the share item. Nothing in this class sets it
     * to true.
     */
    private boolean shareEnabled = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so delayed
     * runnables posted to it can touch views.
     */
    private Handler handler = new Handler();
    /**
     * Interface to use the download cache
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Page id of this podcast
     */
    int pageId = -1;

    /**
     * Asks the shared parent checker, with the key "material", whether a parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource rather than from code.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Podcast37182_activity_title );
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_episode_main );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, so the base activity has set up the layout and toolbar before
        // views are looked up below.
        super.onCreate( savedInstanceState );
        // Get a LocalBroadcastManager instance
        localBroadcastManager = LocalBroadcastManager.getInstance( this );
        setToolbarTitle( R.string.Podcast37182_activity_title );
        // Inflate the playback controls
        ViewStub audioControls = (ViewStub) findViewById( R.id.music_controls );
        if ( audioControls != null ) {
            // A ViewStub takes its layout resource before inflate; views from episode_controls can
            // be found only after this inflate.
            audioControls.setLayoutResource( R.layout.episode_controls );
            // With View.NO_ID the inflated root keeps the id set in its own layout.
            audioControls.setInflatedId( View.NO_ID );
            View audioControlsInflated = audioControls.inflate();
            if ( audioControlsInflated == null ) {
                audioControls.setVisibility( View.GONE );
            }
        }
        // Install the playButton
        if ( playButton == null ) {
            playButton = (ImageButton)
                    findViewById( R.id.play );
        }
        if ( playButton != null ) {
            playButton.setOnClickListener( playClickListener );
            // Registering the button makes a long press open the menu built in
            // onCreateContextMenu.
            registerForContextMenu( playButton );
        }
        // Install the pauseButton
        if ( pauseButton == null ) {
            pauseButton = (ImageButton)
                    findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener( pauseClickListener );
            registerForContextMenu( pauseButton );
        }
        // Install the context menu to the entire button area
        if ( buttonsView == null ) {
            buttonsView = findViewById( R.id.buttons );
        }
        if ( buttonsView != null ) {
            // The whole button area also opens the context menu, and updatePlayPauseButtons later
            // gives it a click listener.
            registerForContextMenu( buttonsView );
        }
        // Store the page id
        if ( pageId == -1 ) {
            // The page id is looked up from the theme only once, while it is still -1.
            pageId = ResourceHelper.getThemeId( this, "com.zenrivel.songslknew.Podcast37182" );
        }
        if ( savedInstanceState != null ) {
            // A restored index is kept even when no track can be loaded here, because onStart
            // reloads trackIndex once it has fetched the playlist.
            trackIndex = savedInstanceState.getInt( "Track" );
            if ( playlist != null && trackIndex != -1 ) {
                // Restore the previously shown track
                loadTrack( trackIndex );
            }
        }
        // Check for trackIndex
        if ( playlist != null && trackIndex == -1 ) {
            Intent intent = getIntent();
            if ( intent != null ) {
                // -1 means the intent has no index; loadTrack leaves everything unchanged when the
                // playlist has no item at that index.
                int newTrackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
                // Retrieve the playlist from the playlist manager
                playlist = Podcast37182_PlaylistManager.getLastPlaylist();
                loadTrack( newTrackIndex );
            }
        }
        LinearLayout contentAdLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
        // The same ad loading is repeated in onDelayedAdLoad.
        AdHelper.loadAd( this, contentAdLayout );
        // volume keys should control music stream
        setVolumeControlStream( android.media.AudioManager.STREAM_MUSIC );
        // -1: take the color from the toolbar theme
        applyToolbarColor( -1 );
    }

    /**
     * Picks the control tint and applies it. With -1 the text color of the toolbar_theme attribute
     * is used, and a missing attribute (id 0) keeps the previous color; any other value is used as
     * given. The locals below shadow the fields of the same name, so this method does not fill the
     * cached view fields.
     */
    private void applyToolbarColor(int color) {
        if ( color == -1 ) {
            int textTheme = ThemeUtils.getAttributeResourceId( this, R.attr.toolbar_theme );
            if ( textTheme != 0 ) {
                toolbarTextColor = ThemeUtils.getTextColor( ThemeUtils.wrapTheme( this, textTheme ) );
            }
        } else {
            toolbarTextColor = color;
        }
        ImageView playIcon =
                (ImageView) findViewById( R.id.play );
        if ( playIcon != null ) {
            // SRC_IN keeps the icon's shape and alpha and replaces its color with the tint.
            playIcon.setColorFilter( toolbarTextColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView pauseIcon =
                (ImageView) findViewById( R.id.pause );
        if ( pauseIcon != null ) {
            pauseIcon.setColorFilter( toolbarTextColor, PorterDuff.Mode.SRC_IN );
        }
        TextView currentTimeText =
                (TextView) findViewById( R.id.time_current );
        if ( currentTimeText != null ) {
            currentTimeText.setTextColor( toolbarTextColor );
        }
        TextView statusText =
                (TextView) findViewById( R.id.status_text );
        if ( statusText != null ) {
            statusText.setTextColor( toolbarTextColor );
        }
        TextView totalTimeText =
                (TextView) findViewById( R.id.time_total );
        if ( totalTimeText != null ) {
            totalTimeText.setTextColor( toolbarTextColor );
        }
        TextView trackText =
                (TextView) findViewById( R.id.track_text );
        if ( trackText != null ) {
            trackText.setTextColor( toolbarTextColor );
        }
        TextView dateText =
                (TextView) findViewById( R.id.date_text );
        if ( dateText != null ) {
            dateText.setTextColor( toolbarTextColor );
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Reports false to the base activity's hook; the panel backgrounds are colored in
        // onToolbarSwatchReady.
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleTextColor) {
        // A background of -1 leaves the panels as they are, and only the text color is applied. A
        // title color of -1 falls into applyToolbarColor's theme lookup.
        if ( bgColor != -1 ) {
            toolbarColor = bgColor;
            LinearLayout playerView =
                    (LinearLayout)
                            findViewById( R.id.music_controls );
            if ( playerView != null ) {
                // The controls panel and the episode header both take the toolbar background, so
                // the screen top matches the toolbar.
                playerView.setBackgroundColor( toolbarColor );
            }
            LinearLayout hdView =
                    (LinearLayout)
                            findViewById( R.id.episode_header );
            if ( hdView != null ) {
                hdView.setBackgroundColor( toolbarColor );
            }
        }
        applyToolbarColor( titleTextColor );
    }

    @Override
    public void onStart() {
        // Runs on every return to the foreground. The steps are: fetch the playlist, choose the
        // track, reread the play mode, bind both services, register receivers and refresh the seek
        // bar.
        super.onStart();
        if ( playlist == null ) {
            playlist = Podcast37182_PlaylistManager.getLastPlaylist();
        }
        if ( playlist != null ) {
            // We have a track index
            // User has maybe changed the playlist - update the selected track
            if ( trackIndex != -1 ) {
                // Reloading the same index refreshes the screen in case the shared playlist
                // changed while the activity was stopped.
                loadTrack( trackIndex );
            } else {
                Intent intent = getIntent();
                if ( intent != null ) {
                    int newTrackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
                    if ( newTrackIndex != -1 ) {
                        loadTrack( newTrackIndex );
                    }
                }
            }
        }
        // The preference is reread on each start, so changes made in PodcastPreferences apply when
        // the user returns.
        playMode = PodcastPreferences.getDefaultPlayMode( this );
        if ( !audioServiceConnected && !playerBindPending ) {
            // Set before bindService so that a second onStart during the pending bind does not
            // bind again. BIND_AUTO_CREATE creates the service if needed, but binding alone does
            // not deliver the start action to it.
            playerBindPending = true;
            Intent audioServiceIntent = new Intent( "com.zenrivel.songslknew.audio.action.START", null,
                    getApplicationContext(), AudioService.class );
            audioServiceIntent.putExtra( "com.zenrivel.songslknew.extra.PLAYER_TYPE", 2 );
            bindService( audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        }
        // Start and bind to the download cache service
        if ( !cacheServiceBound && !cacheServiceBindPending ) {
            // startService before bindService keeps the cache service alive past the unbind in
            // onStop; BIND_IMPORTANT raises the service's priority while this activity is bound.
            cacheServiceBindPending = true;
            Intent audioCacheServiceIntent = new Intent( "com.zenrivel.songslknew.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class );
            startService( audioCacheServiceIntent );
            bindService( audioCacheServiceIntent,
                    cacheServiceConnection, Context.BIND_AUTO_CREATE
                            | Context.BIND_IMPORTANT );
        } else if ( cacheServiceBound && audioCacheService != null ) {
            // Already bound: the cache file selection and merge are requested again without a new
            // bind.
            audioCacheService.selectFile( "audio_cache.dat" );
            audioCacheService.requestMerge( "Podcast37182_cache.dat" );
        }
        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
        // arrive. onStop unregisters each one and sets it to null, which lets this block register
        // it again on the next start.
        if ( audioServiceReceiver == null ) {
            IntentFilter audioServiceFilter =
                    new IntentFilter( "com.zenrivel.songslknew.broadcast.STATE_CHANGED" );
            audioServiceFilter.addAction( "com.zenrivel.songslknew.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            audioServiceFilter.addAction( "com.zenrivel.songslknew.broadcast.POSITION_CHANGED" );
            audioServiceFilter.addAction( "com.zenrivel.songslknew.broadcast.TRACK_CHANGED" );
            audioServiceFilter.addAction( "com.zenrivel.songslknew.broadcast.ERROR" );
            audioServiceFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                localBroadcastManager.registerReceiver( audioServiceReceiver,
                        audioServiceFilter );
            }
        }
        if ( fileDownloaderReceiver == null ) {
            IntentFilter fileDownloaderFilter =
                    new IntentFilter( "com.zenrivel.songslknew.FileDownloader.broadcast.DOWNLOADED" );
            fileDownloaderFilter.addAction( "com.zenrivel.songslknew.FileDownloader.broadcast.PROGRESS" );
            fileDownloaderFilter.addAction( "com.zenrivel.songslknew.FileDownloader.broadcast.CANCELLED" );
            fileDownloaderFilter.addAction( "com.zenrivel.songslknew.FileDownloader.broadcast.ERROR" );
            fileDownloaderFilter.addCategory( Intent.CATEGORY_DEFAULT );
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if ( fileDownloaderReceiver != null ) {
                localBroadcastManager.registerReceiver( fileDownloaderReceiver,
                        fileDownloaderFilter );
            }
        }
        if ( audioCacheServiceReceiver == null ) {
            IntentFilter audioCacheServiceFilter =
                    new IntentFilter( "com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADED" );
            audioCacheServiceFilter.addAction( "com.zenrivel.songslknew.AudioCache.broadcast.STATUS_CHANGE" );
            audioCacheServiceFilter.addAction( "com.zenrivel.songslknew.AudioCache.broadcast.ALREADY_IN_CACHE" );
            audioCacheServiceFilter.addAction( "com.zenrivel.songslknew.AudioCache.broadcast.DELETED" );
            audioCacheServiceFilter.addAction( "com.zenrivel.songslknew.AudioCache.broadcast.CANCELLED" );
            audioCacheServiceFilter.addAction( "com.zenrivel.songslknew.AudioCache.broadcast.ERROR" );
            audioCacheServiceFilter.addAction( "com.zenrivel.songslknew.AudioCache.broadcast.LOADED" );
            audioCacheServiceFilter.addAction( "com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADING" );
            audioCacheServiceFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if ( audioCacheServiceReceiver != null ) {
                localBroadcastManager.registerReceiver( audioCacheServiceReceiver, audioCacheServiceFilter );
            }
        }
        // updateSeekBar looks the bar up again, since onStop cleared it. It returns early while
        // the audio service is still unbound, and onServiceConnected calls it again later.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if ( intent != null ) {
            // setIntent makes a later onStart read this intent's TRACK_INDEX instead of the one
            // from the first launch.
            setIntent( intent );
            // Refresh playlist
            Playlist newPlaylist = Podcast37182_PlaylistManager.getLastPlaylist();
            // The current playlist is kept when the manager has none, so the new index is then
            // looked up in the old playlist.
            if ( newPlaylist != null ) {
                playlist = newPlaylist;
            }
            int newTrackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
            if ( newTrackIndex != -1 ) {
                loadTrack( newTrackIndex );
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
        // Persist the audio cache
        AudioCacheService.requestSaveIfChanged( this, audioCacheService );
        // unbindService is called only for a connection that reported connected, and the flags are
        // reset so that onStart binds again.
        if ( audioServiceConnected ) {
            unbindService( audioServiceConnection );
            audioServiceConnected = false;
            playerBindPending = false;
            audioService = null;
        }
        // Unbinding the cache service does not stop it, because it was also started with
        // startService.
        if ( cacheServiceBound ) {
            unbindService( cacheServiceConnection );
            cacheServiceBound = false;
            cacheServiceBindPending = false;
            audioCacheService = null;
        }
        if ( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if ( fileDownloaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver( fileDownloaderReceiver );
            fileDownloaderReceiver = null;
        }
        if ( audioCacheServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver( audioCacheServiceReceiver );
            audioCacheServiceReceiver = null;
        }
        // Clearing seekBar ends the progressUpdater chain at its next run, and it forces a fresh
        // lookup after restart; statusText is looked up again by showCacheStatus.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout =
                (LinearLayout) findViewById( R.id.contentAdLayout );
        AdHelper.loadAd( this, contentAdLayout );
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState( savedInstanceState );
        // Save Track index
        savedInstanceState.putInt( "Track", trackIndex );
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState( savedInstanceState );
        // The track index is restored in onCreate()
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Create the option menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.podcast_episode_options_menu, menu );
        // References to the items are kept so that updateGotoMenuItem and updateDownloadMenuItems
        // can toggle them outside onPrepareOptionsMenu.
        gotoCurrentMenuItem = menu.findItem( R.id.goto_current_track );
        downloadMenuItem = menu.findItem( R.id.download );
        cancelDownloadMenuItem = menu.findItem( R.id.cancel_download );
        deleteMenuItem = menu.findItem( R.id.delete );
        MenuItem shareMenuItem = null;
        if ( shareEnabled ) {
            shareMenuItem = menu.findItem( R.id.share );
            if ( shareMenuItem != null ) {
                shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( shareMenuItem != null ) {
                    shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            // Sharing is disabled
            menu.removeItem( R.id.share );
        }
        return super.onCreateOptionsMenu( inflater, menu, true );
    }

    /**
     * Prepare the options menu for display
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The goto item is shown only when the service plays this playlist, the playlist has a
        // current index, and that index is not the one shown. For example, with the service at
        // index 3 and this screen on index 1, it is visible, and choosing it loads index 3.
        if ( gotoCurrentMenuItem != null ) {
            if ( playlist != null && audioService != null ) {
                // Is the playlist currently in play
                boolean isAudioServicePlaylist =
                        playlist.isSamePlaylist( audioService.getPlaylist() );
                // Obtain the current audio item index of the playlist
                int currentAudioItemIndex = playlist.getCurrentIndex();
                gotoCurrentMenuItem.setVisible( isAudioServicePlaylist && currentAudioItemIndex != -1 && currentAudioItemIndex != trackIndex );
            }
            else {
                gotoCurrentMenuItem.setVisible( false );
            }
        }

        // All three download items are hidden when downloads are disabled, the cache service is
        // unbound, or there is no playlist.
        if ( !downloadEnabled || audioCacheService == null || playlist == null ) {
            // Downloads are unavailable - hide the download items
            if ( downloadMenuItem != null ) {
                downloadMenuItem.setVisible( false );
            }
            if ( cancelDownloadMenuItem != null ) {
                cancelDownloadMenuItem.setVisible( false );
            }
            if ( deleteMenuItem != null ) {
                deleteMenuItem.setVisible( false );
            }
        } else {
            // Display download and delete options
            // based on the cache status of the file
            String currentUri = getCurrentUri();
            AudioItem audioItem =
                    playlist.getItem( trackIndex );
            // A remote item that is not cached counts as downloadable. Download then also needs
            // canDownload, and cancel needs a QUEUED or DOWNLOADING state. Delete appears only for
            // a cached file, so a remote cached episode shows delete alone.
            boolean hasDownloadables = audioItem != null && audioItem.isRemote() && !audioCacheService.hasFile( currentUri );
            if ( downloadMenuItem != null ) {
                downloadMenuItem.setVisible( hasDownloadables && canDownload( currentUri ) );
            }
            if ( cancelDownloadMenuItem != null ) {
                cancelDownloadMenuItem.setVisible( hasDownloadables && isQueuedOrDownloading( currentUri ) );
            }
            if ( deleteMenuItem != null ) {
                deleteMenuItem.setVisible( !hasDownloadables && audioCacheService.hasFile( getCurrentUri() ) );
            }
        }
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch ( item.getItemId() ) {
            case R.id.preferences:
                Intent settingsIntent = new Intent( this, PodcastPreferences.class );
                startActivity( settingsIntent );
                return true;
            case R.id.rewind:
                // Rewind acts only when the service holds this playlist. The saved progress reset
                // to 0 is for the playlist's current item, and the bar is cleared only when the
                // service plays the track shown.
                if ( isServiceOnPlaylist() ) {
                    audioService.seekTo( 0 );
                    if ( audioCacheService != null && playlist != null ) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if ( audioItem != null ) {
                            audioCacheService.setProgress( audioItem.uri, 0 );
                        }
                    }
                    if ( getSeekBar() != null && isPlayingThisTrack() ) {
                        // Update the seek bar
                        seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                    }
                }
                return true;
            case R.id.goto_current_track:
                if ( playlist != null ) {
                    // The playlist's current index is what the service last played; -1 means none,
                    // and a toast reports it.
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if ( currentTrackIndex != -1 ) {
                        loadTrack( currentTrackIndex );
                    }
                    else {
                        Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
                return true;
            case R.id.download:
                // When bound, the cache service is called directly. Otherwise a DOWNLOAD intent
                // starts the service with the URI and AUTOPLAY false, so the action also works
                // before binding completes.
                if ( audioCacheService != null ) {
                    // Do NOT play the file
                    audioCacheService.download( getCurrentUri(), false );
                } else {
                    Intent audioCacheServiceIntent = new Intent( "com.zenrivel.songslknew.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class );
                    audioCacheServiceIntent.putExtra( "com.zenrivel.songslknew.extra.FROM_URI", getCurrentUri() );
                    audioCacheServiceIntent.putExtra( "com.zenrivel.songslknew.extra.AUTOPLAY", false );
                    startService( audioCacheServiceIntent );
                }
                return true;
            case R.id.cancel_download:
                // Without a bound cache service there is no cancel path, and the selection is
                // consumed without effect.
                if ( audioCacheService != null ) {
                    audioCacheService.cancelDownload( getCurrentUri() );
                }
                return true;
            case R.id.delete:
                // Deleting works with or without a binding: a direct call, or a DELETE intent
                // carrying the URI.
                if ( audioCacheService != null ) {
                    audioCacheService.deleteCached( getCurrentUri() );
                } else {
                    Intent audioCacheServiceIntent = new Intent( "com.zenrivel.songslknew.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class );
                    audioCacheServiceIntent.putExtra( "com.zenrivel.songslknew.extra.FROM_URI", getCurrentUri() );
                    startService( audioCacheServiceIntent );
                }
                return true;
            case R.id.share: {
                // Builds "title (album, artist, date) uri", leaving out missing parts. For
                // example, title "Ep 5", album "My Show", no artist and a date that does not parse
                // gives "Ep 5 (My Show) " followed by the URI. A date that does not parse with no
                // album or artist still adds the empty parentheses, because hasDate is decided
                // before parsing.
                String name = "";
                // Without a playlist the shared text falls back to the activity title.
                String message = getTitle().toString();
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(
                            trackIndex );
                    if ( audioItem != null ) {
                        name = audioItem.title;
                        String pageTitle = audioItem.album;
                        String artist = audioItem.artist;
                        String dt = audioItem.date;
                        // Append additional information to the message string
                        boolean hasTitle = pageTitle != null && pageTitle.length() > 0;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasDate = dt != null && dt.length() > 0;
                        if ( hasTitle || hasArtist || hasDate ) {
                            // <title> (<page title>[, <artist>][, <date>])
                            name += " (";
                            if ( hasTitle ) {
                                name += pageTitle;
                                if ( hasArtist ) {
                                    // Separate the page title from the artist
                                    name += ", " + artist;
                                }
                                if ( hasDate ) {
                                    Date date = DateParser.parse( dt );
                                    if ( date != null ) {
                                        // FORMAT_ABBREV_ALL shortens month and weekday names so
                                        // the date stays compact in the shared text.
                                        name += ", " + DateUtils.formatDateTime( this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                                    }
                                }
                            } else if ( hasArtist ) {
                                // Has no page title but has artist
                                name += artist;
                                if ( hasDate ) {
                                    // Separate artist from the date string
                                    Date date = DateParser.parse( dt );
                                    if ( date != null ) {
                                        name += ", " + DateUtils.formatDateTime( this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                                    }
                                }
                            } else if ( hasDate ) {
                                Date date = DateParser.parse( dt );
                                if ( date != null ) {
                                    name += DateUtils.formatDateTime( this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                                }
                            }
                            name += ")";
                        }
                        name += " ";
                        name += audioItem.uri;
                    }
                    message = name;
                }
                Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                // The message is inserted into the listening_to string resource, and the
                // text/plain type lets any app that accepts plain text receive it.
                shareIntent.putExtra( Intent.EXTRA_TEXT, getString( R.string.listening_to, message ) );
                startActivity( shareIntent );
                return true;
            }
            case R.id.stop:
                // Stop is sent as a STOP intent through startService and only while the service
                // holds this playlist.
                if ( isServiceOnPlaylist() ) {
                    Intent stopIntent = new Intent( "com.zenrivel.songslknew.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class );
                    startService( stopIntent );
                }
                return true;
        }
        return super.onOptionsItemSelected( item );
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is rebuilt each time it opens. The header is always set, but no items are added
        // while the cache service is unbound or there is no playlist.
        super.onCreateContextMenu( menu, v, menuInfo );
        if ( menu == null ) {
            return;
        }
        menu.setHeaderTitle( R.string.audio_context_menu_title );
        if ( audioCacheService == null || playlist == null ) {
            return;
        }
        // Current playback state
        boolean isAudioServicePlayingThisTrack = isPlayingThisTrack();
        boolean isCurrentAudioServicePlaying = ( audioService != null && audioService.isPlaying() );
        boolean isAudioServicePaused = ( audioService != null && audioService.isPaused() );
        // This is true when the service plays or pauses any track; it is combined with the
        // this-track check where it is used.
        boolean audioServiceActiveOnThisTrack = isCurrentAudioServicePlaying || isAudioServicePaused;
        AudioItem audioItem =
                playlist.getItem( trackIndex );
        // Remote episodes that are not cached get download, cancel and stream choices, but no Play
        // item.
        if ( audioItem != null && audioItem.isRemote() && !audioCacheService.hasFile( getCurrentUri() ) ) {
            // There are downloadable files
            if ( downloadEnabled && canDownload( getCurrentUri() ) ) {
                addContextMenuItem( menu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play );
                addContextMenuItem( menu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download );
            }
            if ( isQueuedOrDownloading( getCurrentUri() ) ) {
                addContextMenuItem( menu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download );
            }
            CacheItem.State currentAudioCacheState = getCacheState( getCurrentUri() );
            // Stream is offered only when the cache state is none of these five, so an episode
            // that is already streaming, downloading, downloaded, playing or paused does not offer
            // it again.
            boolean isCurrentAudioStreaming = ( currentAudioCacheState == CacheItem.State.STREAMING ||
                    currentAudioCacheState == CacheItem.State.DOWNLOADING ||
                    currentAudioCacheState == CacheItem.State.DOWNLOADED ||
                    currentAudioCacheState == CacheItem.State.PLAYING ||
                    currentAudioCacheState == CacheItem.State.PAUSED );
            if ( !isCurrentAudioStreaming ) {
                addContextMenuItem( menu, CONTEXT_STREAM, R.string.audio_context_menu_stream );
            }
            if ( isAudioServicePlayingThisTrack && isCurrentAudioServicePlaying ) {
                addContextMenuItem( menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause );
            }
            if ( isAudioServicePlayingThisTrack && audioServiceActiveOnThisTrack ) {
                addContextMenuItem( menu, CONTEXT_STOP, R.string.audio_context_menu_stop );
            }
        } else if ( audioService != null ) {
            // Play appears unless this very track is playing right now, so a paused track offers
            // Play again.
            if ( !isAudioServicePlayingThisTrack || !isCurrentAudioServicePlaying ) {
                addContextMenuItem( menu, CONTEXT_PLAY, R.string.audio_context_menu_play );
            }
            if ( isAudioServicePlayingThisTrack && isCurrentAudioServicePlaying ) {
                addContextMenuItem( menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause );
            }
            if ( isAudioServicePlayingThisTrack && audioServiceActiveOnThisTrack ) {
                addContextMenuItem( menu, CONTEXT_STOP, R.string.audio_context_menu_stop );
            }
        } else {
            // Without a bound audio service only Play can be offered, since pause and stop need
            // the service state.
            if ( !isAudioServicePlayingThisTrack || !isCurrentAudioServicePlaying ) {
                addContextMenuItem( menu, CONTEXT_PLAY, R.string.audio_context_menu_play );
            }
        }
        // Rewind is offered only when the bar shows a position past 0; the bar is null after
        // onStop until it is looked up again.
        if ( seekBar != null ) {
            int position = seekBar.getProgress();
            if ( position > 0 ) {
                addContextMenuItem( menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind );
            }
        }
        // Delete depends only on the cache having the file, whichever branch ran above.
        boolean isCached = audioCacheService.hasFile( getCurrentUri() );
        if ( isCached ) {
            addContextMenuItem( menu, CONTEXT_DELETE, R.string.audio_context_menu_delete );
        }
    }

    /**
     * The findItem guard stops duplicate ids. Group 0 with order 0 for every item keeps the items
     * in the order they were added.
     */
    private static void addContextMenuItem(ContextMenu menu, int menuItemId, int titleResourceId) {
        if ( menu.findItem( menuItemId ) == null ) {
            menu.add( 0, menuItemId, 0, titleResourceId );
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch ( item.getItemId() ) {
            case CONTEXT_DOWNLOAD_AND_PLAY:
                if ( playlist != null ) {
                    AudioItem audioItem =
                            playlist.getItem( trackIndex );
                    if ( audioItem != null ) {
                        // A fresh request code from RequestCodes.next keeps this PendingIntent
                        // from matching and replacing an earlier one, since the platform compares
                        // request codes but not extras.
                        int requestCode = RequestCodes.next();
                        PendingIntent onAutoplayIntent =
                                Podcast37182.createPlayPendingIntent( this, playlist, trackIndex,
                                        audioItem.title, requestCode );
                        if ( audioCacheService != null ) {
                            // Start playing the file upon completion
                            String srcUrl = getCurrentUri();
                            // Both paths carry the play PendingIntent; the intent path also sets
                            // AUTOPLAY true, so the episode can start when its download completes.
                            audioCacheService.download( srcUrl, false, true, onAutoplayIntent );
                        } else {
                            // Autoplay on completion
                            Intent audioCacheServiceIntent = new Intent( "com.zenrivel.songslknew.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class );
                            audioCacheServiceIntent.putExtra( "com.zenrivel.songslknew.extra.FROM_URI", getCurrentUri() );
                            audioCacheServiceIntent.putExtra( "com.zenrivel.songslknew.extra.AUTOPLAY", true );
                            audioCacheServiceIntent.putExtra( "com.zenrivel.songslknew.extra.AUTOPLAY_INTENT", onAutoplayIntent );
                            startService( audioCacheServiceIntent );
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case CONTEXT_DOWNLOAD:
                if ( audioCacheService != null ) {
                    // Do NOT play the file upon completion
                    audioCacheService.download( getCurrentUri(), false );
                } else {
                    Intent audioCacheServiceIntent = new Intent( "com.zenrivel.songslknew.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class );
                    audioCacheServiceIntent.putExtra( "com.zenrivel.songslknew.extra.FROM_URI", getCurrentUri() );
                    audioCacheServiceIntent.putExtra( "com.zenrivel.songslknew.extra.AUTOPLAY", false );
                    startService( audioCacheServiceIntent );
                }
                break;
            case CONTEXT_CANCEL_DOWNLOAD:
                if ( audioCacheService != null ) {
                    audioCacheService.cancelDownload( getCurrentUri() );
                }
                break;
            case CONTEXT_STREAM:
                // Stream ignores the preferred mode and always streams.
                playTrack( PlayMode.STREAM );
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_PLAY:
                playTrack( playMode );
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_PAUSE:
                // pausePlayback checks the same condition again, so this check only avoids a call
                // when another track is active.
                if ( isPlayingThisTrack() ) {
                    pausePlayback();
                }
                break;
            case CONTEXT_STOP:
                if ( isServiceOnPlaylist() ) {
                    startService( new Intent( "com.zenrivel.songslknew.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class ) );
                }
                break;
            case CONTEXT_REWIND:
                // Same steps as the Rewind option in the options menu.
                if ( isServiceOnPlaylist() ) {
                    audioService.seekTo( 0 );
                    if ( audioCacheService != null && playlist != null ) {
                        AudioItem audioItem =
                                playlist.getCurrentItem();
                        if ( audioItem != null ) {
                            audioCacheService.setProgress( audioItem.uri, 0 );
                        }
                    }
                    if ( getSeekBar() != null && isPlayingThisTrack() ) {
                        seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                    }
                }
                break;
            case CONTEXT_DELETE:
                if ( audioCacheService != null ) {
                    audioCacheService.deleteCached( getCurrentUri() );
                } else {
                    Intent audioCacheServiceIntent = new Intent( "com.zenrivel.songslknew.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class );
                    audioCacheServiceIntent.putExtra( "com.zenrivel.songslknew.extra.FROM_URI", getCurrentUri() );
                    startService( audioCacheServiceIntent );
                }
                break;
            default:
                // Unknown ids go to the base class and return its result; handled ids return true.
                return super.onContextItemSelected( item );
        }
        return true;
    }

    /**
     * Obtain the seek bar view
     */
    private SeekBar getSeekBar() {
        // Looked up once and cached until onStop or updateSeekBar replaces the field.
        if ( seekBar == null ) {
            seekBar = (SeekBar) findViewById( R.id.seekbar );
        }
        return seekBar;
    }

    private boolean isServiceOnPlaylist() {
        // Compares playlists only; isPlayingThisTrack also compares the service's track index with
        // trackIndex.
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    private boolean isCurrentTrack() {
        // Uses the playlist's current index, which follows the service when both hold the same
        // playlist instance.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isPlayingThisTrack() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist( audioService.getPlaylist() ) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Returns false when unbound. Otherwise any state except QUEUED, DOWNLOADING, DOWNLOADED and
     * PLAYING allows a download; for example PAUSED or NONE returns true.
     */
    private boolean canDownload(String srcURL) {
        if ( audioCacheService == null ) {
            return false;
        }
        CacheItem.State srcState = audioCacheService.getState( srcURL );
        return srcState != CacheItem.State.QUEUED &&
                srcState != CacheItem.State.DOWNLOADING &&
                srcState != CacheItem.State.DOWNLOADED &&
                srcState != CacheItem.State.PLAYING;
    }

    private boolean isDownloading(String srcUrl) {
        if ( audioCacheService == null ) {
            return false;
        }
        // Only DOWNLOADING counts here; isQueuedOrDownloading also accepts QUEUED.
        CacheItem.State srcState = audioCacheService.getState( srcUrl );
        return srcState == CacheItem.State.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String srcURL) {
        if ( audioCacheService == null ) {
            return false;
        }
        CacheItem.State srcState = audioCacheService.getState( srcURL );
        return srcState == CacheItem.State.QUEUED || srcState == CacheItem.State.DOWNLOADING;
    }

    /**
     * Pauses only when the service plays this playlist at trackIndex. The cache state is set to
     * PAUSED first, then the PAUSE intent goes through startService, which the service handles
     * later.
     */
    private void pausePlayback() {
        if ( audioService != null && playlist != null ) {
            boolean isAudioServicePlaylist =
                    playlist.isSamePlaylist( audioService.getPlaylist() );
            boolean isCurrentPlaylistTrack = ( isAudioServicePlaylist &&
                    audioService.currentTrackIndex == trackIndex );
            if ( !isCurrentPlaylistTrack ) {
                return;
            }
            if ( audioCacheService != null ) {
                audioCacheService.setState( getCurrentUri(), CacheItem.State.PAUSED );
            }
            Intent pauseServiceIntent = new Intent( "com.zenrivel.songslknew.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class );
            startService( pauseServiceIntent );
        }
    }

    private int getSeekPosition() {
        // The bar's progress in milliseconds, or 0 when there is no bar; used as SEEK_TO so
        // playback starts where the bar shows.
        int seekPosition = 0;
        if ( getSeekBar() != null ) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * Play a track
     */
    private void playTrack(PlayMode mode) {
        // Nothing happens without a playlist or with an index the playlist rejects.
        if ( playlist == null || !playlist.isValidIndex( trackIndex ) ) {
            return;
        }
        // Hand the playlist to the service
        if ( audioService != null ) {
            // The service gets this playlist and the podcast player type before the PLAY intent
            // names an index in it. When unbound, only the intent reaches the service.
            audioService.setPlaylist( playlist );
            audioService.playerType = 2;  // podcast player
            audioService.setActive( true );
        }
        // Five outcomes follow: local or live plays at once; remote and cached plays from the
        // cache; remote, uncached and STREAM streams; remote, uncached and another mode downloads
        // with autoplay; remote with no cache service shows a toast.
        AudioItem audioItem =
                playlist.getItem( trackIndex );
        if ( audioItem == null ) {
            return;
        }
        // Local files and live streams are played directly. Remote audio goes through the cache.
        if ( audioItem.isLocal() || audioItem.isLiveStream() ) {
            Intent audioServiceIntent = new Intent( "com.zenrivel.songslknew.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class );
            audioServiceIntent.putExtra( "com.zenrivel.songslknew.extra.TRACK_INDEX", trackIndex );
            audioServiceIntent.putExtra( "com.zenrivel.songslknew.extra.PLAYER_TYPE", 2 );
            int seekPosition = getSeekPosition();
            // For example, a bar at 90000 ms starts playback 90 s in. The same value is saved as
            // the file's progress so that restoreSavedProgress shows it later.
            audioServiceIntent.putExtra( "com.zenrivel.songslknew.extra.SEEK_TO", seekPosition );
            // Save the start position
            if ( audioCacheService != null ) {
                audioCacheService.setProgress( audioItem.uri,
                        seekPosition );
            }
            showCacheStatus( CacheItem.State.PLAYING );
            // Starts the service with the intent and binds only if not yet connected.
            startAndBindPlayer( audioServiceIntent );
        } else if ( !audioItem.isLiveStream() && audioItem.isRemote() ) {
            if ( audioCacheService != null ) {
                boolean isInCache = audioCacheService.hasFile( audioItem.uri );
                // Checks whether the file has already been downloaded.
                // If so, plays it off local storage.
                if ( isInCache ) {
                    Intent audioServiceIntent = new Intent( "com.zenrivel.songslknew.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class );
                    audioServiceIntent.putExtra( "com.zenrivel.songslknew.extra.TRACK_INDEX", trackIndex );
                    audioServiceIntent.putExtra( "com.zenrivel.songslknew.extra.PLAYER_TYPE", 2 );
                    int seekPosition = getSeekPosition();
                    audioServiceIntent.putExtra( "com.zenrivel.songslknew.extra.SEEK_TO", seekPosition );
                    // Save the start position
                    audioCacheService.setProgress( audioItem.uri,
                            seekPosition );
                    // Set the status
                    if ( audioService != null && isCurrentUri( audioService.getCurrentItem().uri )
                            && audioService.isStreaming() ) {
                        showCacheStatus( CacheItem.State.STREAMING );
                    } else {
                        showCacheStatus( CacheItem.State.PLAYING );
                    }
                    startAndBindPlayer( audioServiceIntent );
                } else {
                    // The mode matters only for uncached remote items, where STREAM plays from the
                    // network and any other mode downloads first.
                    if ( mode == PlayMode.STREAM ) {
                        // Just start streaming the content
                        Intent audioServiceIntent = new Intent( "com.zenrivel.songslknew.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class );
                        audioServiceIntent.putExtra( "com.zenrivel.songslknew.extra.TRACK_INDEX", trackIndex );
                        audioServiceIntent.putExtra( "com.zenrivel.songslknew.extra.PLAYER_TYPE", 2 );
                        int seekPosition = getSeekPosition();
                        audioServiceIntent.putExtra( "com.zenrivel.songslknew.extra.SEEK_TO", seekPosition );
                        // Save the start position
                        audioCacheService.setProgress( audioItem.uri,
                                seekPosition );
                        // Update status
                        if ( audioService != null && isCurrentUri( audioService.getCurrentItem().uri )
                                && audioService.isPlayingCachedFile() ) {
                            // File is being played from cache
                            showCacheStatus( CacheItem.State.PLAYING );
                        } else {
                            showCacheStatus( CacheItem.State.STREAMING );
                        }
                        startAndBindPlayer( audioServiceIntent );
                    } else {
                        // Download for offline use
                        boolean isDownloadable =
                                canDownload( audioItem.uri );
                        // When the state forbids a download, such as QUEUED or DOWNLOADED, the
                        // method ends without feedback.
                        if ( isDownloadable ) {
                            String srcUrl = audioItem.uri;
                            if ( srcUrl != null && srcUrl.length() > 0 ) {
                                // The download needs external storage; without it a toast is shown
                                // and nothing is queued.
                                if ( StorageState.isExternalStorageAvailable() ) {
                                    int seekPosition = getSeekPosition();
                                    // Save the start position
                                    audioCacheService.setProgress( audioItem.uri, seekPosition );
                                    // The play PendingIntent with a fresh request code makes the
                                    // episode start once the download completes; a false result
                                    // shows a toast.
                                    boolean success = audioCacheService.download( srcUrl, false, true, Podcast37182.createPlayPendingIntent(
                                            this, playlist, trackIndex, audioItem.title, RequestCodes.next() ) );
                                    if ( !success ) {
                                        Toast.makeText( this, R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG ).show();
                                    }
                                } else {
                                    Toast.makeText( this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG ).show();
                                }
                            }
                        }
                    }
                }
            } else {
                // Every remote path needs the cache service, streaming included, because it
                // records progress and cache state.
                Toast.makeText( this, R.string.error_unable_to_access_cache,
                        Toast.LENGTH_LONG ).show();
            }
        }
    }

    /**
     * Get the current audio track URI
     */
    private String getCurrentUri() {
        // Falls back to an empty URI when there is no playlist or no item at trackIndex.
        // isCurrentUri and the receivers require a non-empty URI, so nothing matches it.
        String url = "";
        if ( playlist != null ) {
            AudioItem audioItem =
                    playlist.getItem( trackIndex );
            if ( audioItem != null ) {
                url = audioItem.uri;
            }
        }
        return url;
    }

    private boolean isCurrentUri(String aUrl) {
        return aUrl != null && aUrl.length() > 0 && aUrl.equals( getCurrentUri() );
    }

    /**
     * STOPPED and READY clear the status text; any other state shows its label from getLabel.
     */
    private void showCacheStatus(CacheItem.State status) {
        if ( statusText == null ) {
            statusText =
                    (TextView) findViewById( R.id.status_text );
        }
        if ( statusText != null ) {
            if ( status == CacheItem.State.STOPPED || status == CacheItem.State.READY ) {
                statusText.setText( "" );
            } else {
                statusText.setText( status.getLabel( this ) );
            }
        }
    }

    /**
     * Get audio item's cache state
     */
    private CacheItem.State getCacheState(String srcUrl) {
        // NONE stands for an unbound cache service, the same value resolveCacheState treats as no
        // state.
        if ( audioCacheService != null ) {
            return audioCacheService.getState( srcUrl );
        }
        return CacheItem.State.NONE;
    }

    /**
     * Shares the status view with showCacheStatus, so whichever is called last decides the text
     * shown.
     */
    private void setStatusMessage(String statusMessage) {
        if ( statusText == null ) {
            statusText =
                    (TextView) findViewById( R.id.status_text );
        }
        if ( statusText != null ) {
            statusText.setText( statusMessage );
        }
    }

    private void hideDownloadProgress() {
        if ( downloadProgressBar == null ) {
            downloadProgressBar =
                    (ProgressBar) findViewById( R.id.download_progress );
        }
        if ( downloadProgressBar != null ) {
            downloadProgressBar.setVisibility( View.GONE );
        }
    }

    /**
     * Populates the new audio track data into the UI fields
     */
    private void loadTrack(int newTrackIndex) {
        // Fills every episode field for the new index. When there is no playlist or item, nothing
        // changes and trackIndex keeps its old value.
        if ( playlist == null ) {
            return;
        }
        AudioItem audioItem = playlist.getItem( newTrackIndex );
        if ( audioItem == null ) {
            return;
        }
        this.trackIndex = newTrackIndex;
        String titleText = audioItem.title;
        String descriptionText = audioItem.description;
        String dateString = "";
        if ( audioItem.date != null &&
                audioItem.date.length() > 0 ) {
            // A parsed date is shown relative to now at minute resolution with abbreviated words;
            // a date that does not parse is shown as stored.
            Date pubDate = DateParser.parse( audioItem.date );
            Date now = new Date();
            if ( pubDate != null ) {
                dateString = DateUtils.getRelativeTimeSpanString( pubDate.getTime(), now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE |
                                DateUtils.FORMAT_ABBREV_MONTH ).toString();
            } else {
                dateString = audioItem.date;
            }
        }
        TextView titleTextView =
                (TextView) findViewById( R.id.title_text );
        if ( titleTextView != null ) {
            titleTextView.setText( titleText );
        }
        TextView trackText =
                (TextView) findViewById( R.id.track_text );
        if ( trackIndex != -1 && playlist != null ) {
            // The position is 1-based; for example, index 0 in a 12-item playlist passes 1 and 12
            // to x_of_y.
            String currentTrack = getString( R.string.x_of_y, trackIndex + 1,
                    playlist.size() );
            if ( trackText != null ) {
                trackText.setText( currentTrack );
                trackText.setVisibility( View.VISIBLE );
            }
        } else {
            if ( trackText != null ) {
                trackText.setVisibility( View.GONE );
            }
        }
        TextView dateTextView =
                (TextView) findViewById( R.id.date_text );
        // The date row is hidden when no date text was produced.
        if ( dateString != null && dateString.length() > 0 ) {
            if ( dateTextView != null ) {
                dateTextView.setText( dateString );
                dateTextView.setVisibility( View.VISIBLE );
            }
        } else {
            if ( dateTextView != null ) {
                dateTextView.setVisibility( View.GONE );
            }
        }
        TextView descriptionTextView =
                (TextView) findViewById( R.id.description_text );
        if ( descriptionTextView != null ) {
            // A null description shows the no_description string.
            if ( descriptionText != null ) {
                descriptionTextView.setText( descriptionText );
            } else {
                descriptionTextView.setText( getString( R.string.no_description ) );
            }
        }
        TextView artistHeadingTextView = (TextView) findViewById(
                R.id.artist_heading );
        View artistLineLayout = findViewById(
                R.id.artist_line );
        TextView artistTextView = (TextView) findViewById( R.id.artist_text );
        if ( "".length() > 0 ) {
            if ( artistHeadingTextView != null ) {
                artistHeadingTextView.setVisibility( View.VISIBLE );
            }
            if ( artistLineLayout != null ) {
                artistLineLayout.setVisibility( View.VISIBLE );
            }
            if ( artistTextView != null ) {
                artistTextView.setText( "" );
                artistTextView.setVisibility( View.VISIBLE );
            }
        } else {
            // Artist is not displayed at all if there is no text
            if ( artistHeadingTextView != null ) {
                artistHeadingTextView.setVisibility( View.GONE );
            }
            if ( artistLineLayout != null ) {
                artistLineLayout.setVisibility( View.GONE );
            }
            if ( artistTextView != null ) {
                artistTextView.setVisibility( View.GONE );
            }
        }
        // Update cache status
        updateCacheStatus( audioItem.uri );
        CacheItem.State srcCacheState = getCacheState( audioItem.uri );
        // The progress bar stays only while the file is downloading; the PROGRESS broadcast shows
        // it again.
        if ( srcCacheState != CacheItem.State.DOWNLOADING ) {
            hideDownloadProgress();
        }
        // Only a positive saved position is applied, so with none saved the bar keeps its current
        // value here.
        restoreSavedProgress( audioItem.uri );
        // Show the track length if it is known
        if ( audioItem.duration > 0 ) {
            setTotalTimeText( TimeFormatter.formatSeconds( audioItem.duration ) );
            if ( getSeekBar() != null ) {
                seekBar.setMax( audioItem.duration * 1000 );
            }
        }
        // Update goto menu item
        updateGotoMenuItem();
        // Both updates toggle items only on change and request a menu refresh just then.
        updateDownloadMenuItems();
        // Aligns the buttons, blink and status with the service state; it returns early while
        // unbound.
        refreshPlaybackState();
        getActivityTitleForAnalytics();
        StringBuilder message = new StringBuilder( "Podcast (" );
        message.append( ResourceHelper.getThemeName( this, pageId ) ).append( ")" );
    }

    /**
     * Set up/down the goto menu item.
     */
    private void updateGotoMenuItem() {
        // The current visibility is compared first, so the menu is invalidated only on a real
        // change. Unlike onPrepareOptionsMenu, the track check here uses isCurrentTrack.
        if ( gotoCurrentMenuItem != null ) {
            boolean isCurrentMenuItemVisible = gotoCurrentMenuItem.isVisible();
            boolean showGoto = ( audioService != null &&
                    trackIndex != -1 &&
                    isServiceOnPlaylist() &&
                    !isCurrentTrack() );
            // Only apply the change if the current status is different from the new status.
            if ( isCurrentMenuItemVisible != showGoto ) {
                gotoCurrentMenuItem.setVisible( showGoto );
                // Force the menu items to update immediately
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Set up/down the download/delete menu items.
     */
    private void updateDownloadMenuItems() {
        // Applies the same rules as onPrepareOptionsMenu, except that cancel here needs
        // DOWNLOADING alone. A change triggers one invalidation, after which onPrepareOptionsMenu
        // prepares the rebuilt menu with its own rules.
        boolean menuItemsUpdated = false;
        if ( audioCacheService == null ||
                playlist == null ) {
            // Hide download-related menu items
            if ( downloadMenuItem != null &&
                    downloadMenuItem.isVisible() ) {
                downloadMenuItem.setVisible( false );
                menuItemsUpdated = true;
            }
            if ( cancelDownloadMenuItem != null &&
                    cancelDownloadMenuItem.isVisible() ) {
                cancelDownloadMenuItem.setVisible( false );
                menuItemsUpdated = true;
            }
            // Handle delete option
            if ( deleteMenuItem != null &&
                    deleteMenuItem.isVisible() ) {
                deleteMenuItem.setVisible( false );
                menuItemsUpdated = true;
            }
        } else {
            String srcUrlString = getCurrentUri();
            AudioItem audioItem = playlist.getItem( trackIndex );
            boolean hasDownloadables = ( audioItem != null &&
                    audioItem.isRemote() &&
                    !audioCacheService.hasFile( srcUrlString ) );
            if ( downloadMenuItem != null ) {
                boolean isMenuItemVisible = downloadMenuItem.isVisible();
                boolean showDownload = ( hasDownloadables && canDownload( srcUrlString ) );
                if ( isMenuItemVisible != showDownload ) {
                    downloadMenuItem.setVisible( showDownload );
                    menuItemsUpdated = true;
                }
            }
            if ( cancelDownloadMenuItem != null ) {
                boolean isMenuItemVisible = cancelDownloadMenuItem.isVisible();
                boolean showCancel = ( hasDownloadables && isDownloading( srcUrlString ) );
                if ( isMenuItemVisible != showCancel ) {
                    cancelDownloadMenuItem.setVisible( showCancel );
                    menuItemsUpdated = true;
                }
            }
            if ( deleteMenuItem != null ) {
                boolean isMenuItemVisible = deleteMenuItem.isVisible();
                boolean showDelete = ( !hasDownloadables && audioCacheService.hasFile( getCurrentUri() ) );
                if ( isMenuItemVisible != showDelete ) {
                    deleteMenuItem.setVisible( showDelete );
                    menuItemsUpdated = true;
                }
            }
        }
        if ( menuItemsUpdated ) {
            // Force the menu items to update immediately
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Return the cache state of the file, or the fallback if the cache has none
     */
    private CacheItem.State resolveCacheState(String srcUrl, CacheItem.State fallback) {
        // For example, a file whose cache state is DOWNLOADED shows DOWNLOADED while playing, and
        // a file with state NONE shows the fallback PLAYING.
        CacheItem.State srcState;
        if ( audioCacheService != null ) {
            srcState = audioCacheService.getState( srcUrl );
        } else {
            srcState = CacheItem.State.NONE;
        }
        if ( srcState != CacheItem.State.NONE ) {
            return srcState;
        }
        return fallback;
    }

    /**
     * Update the controls and the status text from the AudioService state
     */
    private void refreshPlaybackState() {
        if ( audioService == null ) {
            return;
        }
        // The buttons follow whether the service plays anything, without checking which track.
        updatePlayPauseButtons( audioService.isPlaying() );
        AudioService.PlayerState playbackState = audioService.getPlayerState();
        // Same state-to-display mapping as the STATE_CHANGED branch of AudioServiceReceiver.
        if ( playbackState == AudioService.PlayerState.Playing ) {
            updateSeekBar();
            stopBlinking();
            showCacheStatus( resolveCacheState( getCurrentUri(), CacheItem.State.PLAYING ) );
        } else if ( playbackState == AudioService.PlayerState.Paused ) {
            startBlinking();
            showCacheStatus( CacheItem.State.PAUSED );
        } else if ( playbackState == AudioService.PlayerState.Stopped ) {
            // A stopped player resets the bar and time text to 0.
            resetProgress();
            stopBlinking();
            showCacheStatus( resolveCacheState( getCurrentUri(), CacheItem.State.STOPPED ) );
        } else if ( playbackState == AudioService.PlayerState.Preparing ) {
            stopBlinking();
            if ( playlist != null ) {
                AudioItem audioItem = playlist.getItem( trackIndex );
                // Buffering is shown only for remote items that the cache does not hold, or when
                // the cache service is unbound.
                if ( audioItem != null && audioItem.isRemote() &&
                        ( audioCacheService == null || !audioCacheService.hasFile( audioItem.uri ) ) ) {
                    setStatusMessage( getString( R.string.buffering ) );
                }
            }
        }
    }

    private void updateCacheStatus(String srcUrl) {
        // Does nothing while unbound, so the status text keeps its previous value.
        if ( audioCacheService != null ) {
            CacheItem.State srcState = audioCacheService.getState( srcUrl );
            showCacheStatus( srcState );
        }
    }

    private void restoreSavedProgress(String srcUrl) {
        if ( audioCacheService != null ) {
            // Saved progress is in milliseconds, the same unit the bar uses.
            int progress = audioCacheService.getProgress( srcUrl );
            if ( progress > 0 ) {
                if ( getSeekBar() != null ) {
                    // Restore selected audio item's seek position
                    seekBar.setProgress( progress );
                    setCurrentTimeText( TimeFormatter.formatMillis( progress ) );
                }
            }
        }
    }

    private void resetProgress() {
        if ( seekBar == null ) {
            seekBar =
                    (SeekBar) findViewById( R.id.seekbar );
        }
        if ( seekBar != null ) {
            // Force the seekbar position to show 0
            seekBar.setProgress( 0 );
        }
        // The time text is reset even when no seek bar exists.
        setCurrentTimeText( "0:00" );
    }

    /**
     * Refresh the seek bar
     */
    private void updateSeekBar() {
        // The bar is looked up on every call, not only when the field is null, because onStop
        // clears it.
        seekBar =
                (SeekBar) findViewById( R.id.seekbar );
        if ( seekBar == null ||
                audioService == null ) {
            return;
        }
        boolean isAudioServicePlaylist = ( playlist != null &&
                playlist.isSamePlaylist( audioService.getPlaylist() ) );
        boolean isAudioServicePlaylistTrack = ( isAudioServicePlaylist &&
                audioService.currentTrackIndex == trackIndex );
        // Only take the position from the audio service if it is prepared and is on the same track
        if ( audioService.isPrepared() && isAudioServicePlaylistTrack ) {
            // Set seek bar max according to the duration of the current track
            seekBar.setMax( audioService.getDuration() );
            int position = audioService.getCurrentPosition();
            if ( position > 0 ) {
                seekBar.setProgress( position );
                setCurrentTimeText( TimeFormatter.formatMillis( position ) );
            }
            else {
                // current position is somehow undefined
                // reset the position to start
                seekBar.setProgress( 0 );
                setCurrentTimeText( "0:00" );
            }
            // The duration is in milliseconds; 0 or a negative value shows "0:00".
            int duration = audioService.getDuration();
            if ( duration > 0 ) {
                // Set total duration
                setTotalTimeText( TimeFormatter.formatMillis( duration ) );
            }
            else {
                // Duration is invalid - display as zero
                setTotalTimeText( "0:00" );
            }
            // Starts the one-second progress chain while the service plays this track.
            if ( audioService.isPlaying() ) {
                seekBar.postDelayed( progressUpdater, 1000 );
            }
        } else {
            // Use the position saved in the cache service
            AudioItem audioItem = null;
            // Fallback when the service is not prepared on this track: the position saved for this
            // item is shown. Without a cache service, the bar goes to 0 and the time text is left
            // as it is.
            if ( playlist != null ) {
                audioItem = playlist.getItem( trackIndex );
            }
            if ( audioCacheService != null && audioItem != null ) {
                int progress = audioCacheService.getProgress( audioItem.uri );
                if ( progress > 0 ) {
                    seekBar.setProgress( progress );
                    setCurrentTimeText( TimeFormatter.formatMillis( progress ) );
                } else {
                    seekBar.setProgress( 0 );
                    setCurrentTimeText( "0:00" );
                }
            } else {
                seekBar.setProgress( 0 );
            }
        }
        // Install the change listener
        seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            // Programmatic setProgress calls from the updaters arrive with fromUser false and are
            // ignored, so they never trigger a seek.
            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
                if ( fromUser && audioService != null ) {
                    boolean isAudioServicePlaylist = ( playlist != null &&
                            playlist.isSamePlaylist( audioService.getPlaylist() ) );
                    boolean isAudioServicePlaylistTrack = ( isAudioServicePlaylist &&
                            audioService.currentTrackIndex == trackIndex );
                    // Seek only if the service is on this track
                    if ( isAudioServicePlaylistTrack ) {
                        audioService.seekTo( progress );
                    }
                    // The time text and saved progress follow the drag even when the service is
                    // elsewhere, so a chosen position becomes playTrack's SEEK_TO later.
                    setCurrentTimeText( TimeFormatter.formatMillis( progress ) );
                    if ( audioCacheService != null ) {
                        audioCacheService.setProgress( getCurrentUri(), progress );
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        } );
        // The pause button shows only when the service is playing this very track.
        updatePlayPauseButtons( audioService.isPlaying() && isAudioServicePlaylistTrack );
    }

    /**
     * Exactly one of play and pause is visible, and a tap on the button area runs the listener
     * that matches the visible button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Obtain the "play" button
        if ( playButton == null ) {
            playButton = (ImageButton)
                    findViewById( R.id.play );
        }
        // Obtain the "pause" button
        if ( pauseButton == null ) {
            pauseButton = (ImageButton)
                    findViewById( R.id.pause );
        }
        if ( buttonsView == null ) {
            buttonsView = findViewById( R.id.buttons );
        }
        // Swap the click listener
        if ( buttonsView != null ) {
            buttonsView.setOnClickListener( isPlaying ? pauseClickListener : playClickListener );
        }
        if ( playButton != null ) {
            playButton.setVisibility( isPlaying ? View.GONE : View.VISIBLE );
        }
        // Swap & update visibilities of the buttons
        if ( pauseButton != null ) {
            pauseButton.setVisibility( isPlaying ? View.VISIBLE : View.GONE );
        }
    }

    private void setTotalTimeText(String text) {
        // Looked up lazily and cached for later calls.
        if ( totalTimeText == null ) {
            totalTimeText = (TextView) findViewById( R.id.time_total );
        }
        if ( totalTimeText != null ) {
            totalTimeText.setText( text );
        }
    }

    private void setCurrentTimeText(String text) {
        if ( currentTimeText == null ) {
            currentTimeText =
                    (TextView) findViewById( R.id.time_current );
        }
        if ( currentTimeText != null ) {
            currentTimeText.setText( text );
        }
    }

    /**
     * Start the player with the given intent and bind to it if not yet bound;
     * otherwise refresh the seek bar.
     *
     * @param startIntent The intent used to start the player
     */
    private void startAndBindPlayer(Intent startIntent) {
        // startService delivers the action even when a binding already exists. Without a
        // connection it binds with the same intent, and onServiceConnected then refreshes the bar;
        // with one, the bar is refreshed now.
        startService( startIntent );
        if ( !audioServiceConnected ) {
            playerBindPending = true;
            bindService( startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        } else {
            updateSeekBar();
        }
    }

    private void startBlinking() {
        // Guarded for null although blinker is assigned in its field initializer.
        if ( blinker != null ) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // The visibility is restored to VISIBLE, because blinking may stop in its invisible phase.
        // The guard needs the time text view already looked up.
        if ( blinker != null &&
                currentTimeText != null ) {
            blinker.stop();
            // Reset the time text visibility
            currentTimeText.setVisibility( View.VISIBLE );
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Uses the preferred play mode, as the Play context item does.
            playTrack( playMode );
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A state change is applied only for player type 2 whose item is the playlist's
            // current item at trackIndex. Any other state change resets this screen to a stopped
            // look.
            if ( "com.zenrivel.songslknew.broadcast.STATE_CHANGED".equals( action ) ) {
                String state =
                        intent.getStringExtra( "com.zenrivel.songslknew.extra.STATE" );
                int playerType = intent.getIntExtra( "com.zenrivel.songslknew.extra.PLAYER_TYPE", 0 );
                AudioItem item = intent.getParcelableExtra( "com.zenrivel.songslknew.extra.CURRENT_ITEM" );
                // Only update the controls for the podcast player on this track
                if ( playerType == 2 &&
                        playlist != null &&
                        item != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        item.isSameItem( playlist.getCurrentItem() ) ) {
                    // The state extra must be the exact name of a PlayerState. Enum.valueOf
                    // throws on a null or unknown name.
                    AudioService.PlayerState playbackState =
                            AudioService.PlayerState.valueOf( state );
                    updatePlayPauseButtons( playbackState == AudioService.PlayerState.Playing );
                    if ( playbackState == AudioService.PlayerState.Playing ) {
                        updateSeekBar();
                        stopBlinking();
                        showCacheStatus( resolveCacheState( getCurrentUri(), CacheItem.State.PLAYING ) );
                    } else if ( playbackState == AudioService.PlayerState.Paused ) {
                        startBlinking();
                        showCacheStatus( CacheItem.State.PAUSED );
                    } else if ( playbackState == AudioService.PlayerState.Stopped ) {
                        resetProgress();
                        stopBlinking();
                        showCacheStatus( resolveCacheState( getCurrentUri(), CacheItem.State.STOPPED ) );
                    } else if ( playbackState == AudioService.PlayerState.Preparing ) {
                        stopBlinking();
                        if ( playlist != null ) {
                            AudioItem audioItem = playlist.getItem( trackIndex );
                            boolean needsBuffering = ( audioItem != null &&
                                    audioItem.isRemote() &&
                                    ( audioCacheService == null ||
                                            !audioCacheService.hasFile( audioItem.uri ) ) );
                            if ( needsBuffering ) {
                                setStatusMessage( getString( R.string.buffering ) );
                            }
                        }
                    }
                    // Reaching Playing may mean the playlist's current index moved, so the goto
                    // item is rechecked.
                    if ( AudioService.PlayerState.valueOf( state ) == AudioService.PlayerState.Playing ) {
                        updateGotoMenuItem();
                    }
                }
                else {
                    // Another player or another track became active, so the bar returns to 0, the
                    // play button shows and blinking stops.
                    resetProgress();
                    updatePlayPauseButtons( false );
                    stopBlinking();
                }
            } else if ( "com.zenrivel.songslknew.broadcast.POSITION_CHANGED".equals( action ) ) {
                String audioUrl =
                        intent.getStringExtra( "com.zenrivel.songslknew.extra.FILE" );
                // Only positions for the episode shown are applied; they are also saved so a later
                // visit restores them.
                if ( isCurrentUri( audioUrl ) ) {
                    int seekPosition =
                            intent.getIntExtra( "com.zenrivel.songslknew.extra.SEEK_POSITION", 0 );
                    if ( getSeekBar() != null ) {
                        seekBar.setProgress( seekPosition );
                        setCurrentTimeText( TimeFormatter.formatMillis( seekPosition ) );
                    }
                    if ( audioCacheService != null ) {
                        audioCacheService.setProgress( audioUrl, seekPosition );
                    }
                }
            } else if ( "com.zenrivel.songslknew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                // Nothing to update
            } else if ( "com.zenrivel.songslknew.broadcast.TRACK_CHANGED".equals( action ) ) {
                // -1 is the default when the extra is missing. loadTrack leaves the screen
                // unchanged when the playlist has no item at the index.
                int newTrackIndex =
                        intent.getIntExtra( "com.zenrivel.songslknew.extra.TRACK_INDEX", -1 );
                // Show the new track
                if ( newTrackIndex != trackIndex ) {
                    loadTrack( newTrackIndex );
                }
            } else if ( "com.zenrivel.songslknew.broadcast.ERROR".equals( action ) ) {
                // Errors are shown only while the audio service is bound.
                if ( audioService != null ) {
                    showCacheStatus( CacheItem.State.ERROR );
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each branch acts only when FROM_URI is non-empty and equals the URI of the episode
            // shown.
            if ( "com.zenrivel.songslknew.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
                // Only the progress of the current episode is shown
                String srcUrlString =
                        intent.getStringExtra( "com.zenrivel.songslknew.extra.FROM_URI" );
                if ( srcUrlString != null && srcUrlString.length() > 0 &&
                        srcUrlString.equals( getCurrentUri() ) ) {
                    long progress =
                            intent.getLongExtra( "com.zenrivel.songslknew.extra.PROGRESS_BYTES", 0 );
                    long total =
                            intent.getLongExtra( "com.zenrivel.songslknew.extra.TOTAL_BYTES", 0 );
                    // With a known total, the text shows progress of total and the bar uses
                    // kilobytes. ProgressBar takes int values, and byte counts of large files can
                    // exceed the int range. The bar hides once progress reaches the total.
                    if ( total > 0 ) {
                        setStatusMessage( TimeFormatter.formatByteProgress(
                                context, progress, total, context.getString( R.string.downloading_x_of_y_bytesize ) ) );
                        // Scale both values the same way for the progress bar
                        int progressScaled = TimeFormatter.toKilobytes( progress );
                        int totalScaled = TimeFormatter.toKilobytes( total );
                        if ( downloadProgressBar == null ) {
                            downloadProgressBar = (ProgressBar) findViewById( R.id.download_progress );
                        }
                        if ( downloadProgressBar != null ) {
                            downloadProgressBar.setMax( totalScaled );
                            downloadProgressBar.setProgress( progressScaled );
                            downloadProgressBar.setVisibility( progressScaled < totalScaled ? View.VISIBLE : View.GONE );
                        }
                    } else {
                        // With no total known (0), only the bytes received so far are shown.
                        setStatusMessage( TimeFormatter.formatBytes(
                                context, progress, context.getString( R.string.downloading_x_bytesize ) ) );
                    }
                    updateDownloadMenuItems();
                }
            } else if ( "com.zenrivel.songslknew.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
                String srcUrlString =
                        intent.getStringExtra( "com.zenrivel.songslknew.extra.FROM_URI" );
                if ( srcUrlString != null && srcUrlString.length() > 0 &&
                        srcUrlString.equals( getCurrentUri() ) ) {
                    showCacheStatus( CacheItem.State.CANCELLED );
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ( "com.zenrivel.songslknew.FileDownloader.broadcast.ERROR".equals( action ) ) {
                String srcUrlString =
                        intent.getStringExtra( "com.zenrivel.songslknew.extra.FROM_URI" );
                if ( srcUrlString != null && srcUrlString.length() > 0 &&
                        srcUrlString.equals( getCurrentUri() ) ) {
                    String errorMessage =
                            intent.getStringExtra( "com.zenrivel.songslknew.extra.ERROR_MESSAGE" );
                    if ( errorMessage != null && errorMessage.length() > 0 ) {
                        // A non-empty message is inserted into error_message; otherwise the
                        // generic ERROR label is shown.
                        setStatusMessage( context.getString( R.string.error_message, errorMessage ) );
                    } else {
                        showCacheStatus( CacheItem.State.ERROR );
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.zenrivel.songslknew.AudioCache.broadcast.LOADED".equals( action ) ) {
                String filename =
                        intent.getStringExtra( "com.zenrivel.songslknew.extra.FILENAME" );
                // Update the download menu options when the cache file has been loaded
                if ( filename != null && ( filename.equals( "audio_cache.dat" ) ||
                        filename.equals( "Podcast37182_cache.dat" ) ) ) {
                    updateDownloadMenuItems();
                }
            } else if ( "com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADING".equals( action ) ) {
                String srcUrlString = null;
                srcUrlString = intent.getStringExtra( "com.zenrivel.songslknew.extra.FROM_URI" );
                if ( srcUrlString != null && srcUrlString.length() > 0 &&
                        srcUrlString.equals( getCurrentUri() ) ) {
                    updateDownloadMenuItems();
                }
            } else if ( "com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADED".equals( action ) ||
                    "com.zenrivel.songslknew.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) ) {
                String srcUrlString =
                        intent.getStringExtra( "com.zenrivel.songslknew.extra.FROM_URI" );
                // Broadcasts for other URIs, or with no URI, are ignored.
                if ( srcUrlString == null ||
                        srcUrlString.length() <= 0 ||
                        !srcUrlString.equals( getCurrentUri() ) ) {
                    return;
                }
                hideDownloadProgress();
                updateDownloadMenuItems();
                showCacheStatus( CacheItem.State.DOWNLOADED );
                if ( audioCacheService != null &&
                        playlist != null ) {
                    // -1 marks "no player position of this file known". The file is then marked
                    // DOWNLOADED without changing its saved position.
                    int progress = -1;
                    // For example, a player at 120000 ms on this URI stores 120000 with
                    // DOWNLOADED. When the player is on another file, only the state changes.
                    if ( audioService != null && isCurrentUri( audioService.getCurrentItem().uri ) ) {
                        // Get current player position
                        progress = audioService.getCurrentPosition();
                    }
                    // Mark the file as downloaded, keeping the player position if known
                    if ( progress != -1 ) {
                        audioCacheService.setProgressAndState( srcUrlString, progress,
                                CacheItem.State.DOWNLOADED );
                    } else {
                        audioCacheService.setState( srcUrlString, CacheItem.State.DOWNLOADED );
                    }
                }
            } else if ( "com.zenrivel.songslknew.AudioCache.broadcast.DELETED".equals( action ) ) {
                String srcUrlString =
                        intent.getStringExtra( "com.zenrivel.songslknew.extra.FROM_URI" );
                if ( srcUrlString != null && srcUrlString.length() > 0 &&
                        srcUrlString.equals( getCurrentUri() ) ) {
                    // The deleted status stays for 4500 ms, after which the runnable below shows
                    // the playback or cache status again.
                    setStatusMessage( context.getString( R.string.status_deleted ) );
                    if ( handler != null ) {
                        handler.postDelayed( new Runnable() {
                            @Override
                            public void run() {
                                // Show the playback or cache status again
                                if ( audioService != null ) {
                                    if ( audioService.isPlaying() ) {
                                        showCacheStatus( CacheItem.State.PLAYING );
                                    } else if ( audioService.isPaused() ) {
                                        showCacheStatus( CacheItem.State.PAUSED );
                                    } else if ( audioCacheService != null ) {
                                        showCacheStatus( audioCacheService.getState( getCurrentUri() ) );
                                    }
                                } else if ( audioCacheService != null ) {
                                    CacheItem.State currentAudioCacheState =
                                            audioCacheService.getState( getCurrentUri() );
                                    showCacheStatus( currentAudioCacheState );
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500 );
                    }
                    // The toast is shown at once, while the status text reset waits for the delay.
                    Toast.makeText( Podcast37182_Episode.this,
                            context.getString( R.string.downloaded_file_deleted ), Toast.LENGTH_LONG ).show();
                }
            } else if ( "com.zenrivel.songslknew.AudioCache.broadcast.CANCELLED".equals( action ) ) {
                String srcUrlString =
                        intent.getStringExtra( "com.zenrivel.songslknew.extra.FROM_URI" );
                if ( srcUrlString != null && srcUrlString.length() > 0 &&
                        srcUrlString.equals( getCurrentUri() ) ) {
                    showCacheStatus( CacheItem.State.CANCELLED );
                    updateDownloadMenuItems();
                }
            } else if ( "com.zenrivel.songslknew.AudioCache.broadcast.ERROR".equals( action ) ) {
                String srcUrlString =
                        intent.getStringExtra( "com.zenrivel.songslknew.extra.FROM_URI" );
                if ( srcUrlString != null && srcUrlString.length() > 0 &&
                        srcUrlString.equals( getCurrentUri() ) ) {
                    // Cache error
                    String errorMessage =
                            intent.getStringExtra( "com.zenrivel.songslknew.extra.ERROR_MESSAGE" );
                    if ( errorMessage != null && errorMessage.length() > 0 ) {
                        setStatusMessage( context.getString( R.string.error_message, errorMessage ) );
                    } else {
                        showCacheStatus( CacheItem.State.ERROR );
                    }
                    updateDownloadMenuItems();
                }
            } else if ( "com.zenrivel.songslknew.AudioCache.broadcast.STATUS_CHANGE".equals( action ) ) {
                String audioUrlString =
                        intent.getStringExtra( "com.zenrivel.songslknew.extra.FILE" );
                if ( audioUrlString != null && audioUrlString.length() > 0 &&
                        audioUrlString.equals( getCurrentUri() ) ) {
                    String status =
                            intent.getStringExtra( "com.zenrivel.songslknew.extra.STATUS" );
                    // A missing status leaves the display unchanged.
                    if ( status != null ) {
                        // The status extra must be the exact name of a CacheItem.State, because valueOf
                        // throws on unknown names.
                        CacheItem.State srcCacheState = CacheItem.State.valueOf( status );
                        showCacheStatus( srcCacheState );
                        // Update download and delete menu items
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }
}
