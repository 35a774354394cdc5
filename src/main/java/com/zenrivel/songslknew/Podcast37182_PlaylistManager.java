/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Loading reads a file with Playlist.PlaylistLoader
 * and keeps the result in the static lastPlaylist. Expanding builds a new playlist from
 * lastPlaylist and four string-array resources with Playlist.PlaylistExpander, then may save it;
 * saving writes lastPlaylist to a file. Each step is recorded as a PlaylistStatus in shared
 * preferences, which readStatus and the is... helpers read back, and a cancel request marks the
 * current loader and expander from the main thread so the worker discards their results.
 */
package com.zenrivel.songslknew;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Loads, expands and saves playlists.
 * Keeps state persisted so can discover if in the middle of expanding etc. across activity instances.
 */
public class Podcast37182_PlaylistManager extends IntentService {

    /**
     * Ends with a dot so action names can be appended to it directly.
     */
    private static final String ACTION_PREFIX =
            "com.zenrivel.songslknew.Podcast37182.PlaylistManager.";

    /**
     * The preferences file name is the prefix without its trailing dot, so "...PlaylistManager."
     * becomes "...PlaylistManager".
     */
    private static final String SHARED_PREF_KEY = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /**
     * The single preference key under which the current status name is stored.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Actions understood by this service; CANCEL is acted on in onStartCommand rather than queued
     * work.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String BROADCAST_PREFIX =
            "com.zenrivel.songslknew.Podcast37182.PlaylistManager.broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Extras use a prefix without the Podcast37182 segment, unlike the actions, so senders and
     * receivers must use these constants rather than build the names.
     */
    private static final String PARAM_PREFIX = "com.zenrivel.songslknew.PlaylistManager.";
    private static final String PARAM_FILENAME = PARAM_PREFIX + "extra.FILENAME";
    private static final String PARAM_MAX_AGE_MILLISECS = PARAM_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String PARAM_FILES_RES_ID = PARAM_PREFIX + "extra.FILES_RES_ID";
    private static final String PARAM_TITLES_RES_ID = PARAM_PREFIX + "extra.TITLES_RES_ID";
    private static final String PARAM_DESCRIPTIONS_RES_ID = PARAM_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String PARAM_TRACK_TYPES_RES_ID = PARAM_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String PARAM_SAVE_AFTER_EXPANDING = PARAM_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String PARAM_STATUS = PARAM_PREFIX + "extra.STATUS";
    private static final String PARAM_PLAYLIST_ID = PARAM_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Static, so it outlives a service instance; expand and save read it, and successful loads and
     * expansions replace it.
     */
    private static Playlist lastPlaylist = null;
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the persisted status; error and not-loaded broadcasts report this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Defined in onCreate(), used in onHandleIntent().
    private LocalBroadcastManager broadcaster;

    public Podcast37182_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Podcast37182_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a handle to the broadcaster we'll use to notify
        // listeners of events (eg Expanded to new playlist).
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while saving, so a write in progress is not marked cancelled; a
        // pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        };
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        };
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the
        // current job at once instead of waiting behind it; the cancelled flag stays set for later
        // intents handled by this same instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued here; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(PARAM_FILENAME);
            // Without the extra the limit is 86400000 ms, that is 24 hours; createLoadIntent
            // passes 0, which turns the age check off.
            final long maxAge =
                    intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 86400000L);
            // A missing or empty filename skips loading and reports ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loadPlaylist returns, so a cancel from any of these three sources
                // turns the result into CANCELLED_LOADING even if a playlist was read.
                if (!cancelled &&
                        (loader == null || ! loader.isCancelled()) && // Loading may have been cancelled.
                        (expander == null || ! expander.isCancelled())
                ) {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting so a receiver that calls getLastPlaylist
                            // sees the new playlist.
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(PARAM_FILENAME, filename);
                            broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Maybe didn't find expected file, or file out of date,
                        // or error loading.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND,
                        // so listeners can tell why nothing was loaded.
                        broadcastIntent.putExtra(PARAM_STATUS, status.name());
                        broadcastIntent.putExtra(PARAM_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion only works on a playlist already loaded or set; with none it reports
            // ERROR_EXPANDING without ids.
            Playlist inputPlaylist = lastPlaylist;
            if (inputPlaylist != null) {
                Playlist playlist = null;
                String inputPlaylistId = inputPlaylist.id;
                // Callers must supply all four resource IDs; a missing one yields 0, which
                // getStringArray rejects.
                int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(PARAM_FILENAME);
                // Saving needs the flag and a non-empty filename; a null filename still passes
                // here and savePlaylist then reports ERROR_SAVING.
                boolean saving =
                        !"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                    return;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Assigned to the field before building so a cancel can reach it while
                        // addTracks and build run.
                        expander =
                                new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copies folder, activity and the advance, repeat and shuffle modes so
                            // the expanded playlist behaves like its input.
                            expander.folder = inputPlaylist.folder;
                            expander.activityClassName = inputPlaylist.activityClassName;
                            expander.advanceMode = inputPlaylist.advanceMode;
                            expander.repeatMode = inputPlaylist.repeatMode;
                            expander.shuffleMode = inputPlaylist.shuffleMode;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // This is checked after build() returns so a cancel that arrives during expansion
                // discards the result.
                if (expander != null && expander.isCancelled()) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService learns of the new playlist before listeners receive the
                        // broadcast.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so listeners see that first
                        // and then a SAVED or error broadcast.
                        if (saving) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever lastPlaylist holds; savePlaylist reports ERROR_SAVING if it is null.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(PARAM_FILENAME);
            savePlaylist(lastPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand().
        }
    }

    /**
     * Stores the loader in the field so cancel and onDestroy can mark it. The time is taken before
     * load, and age is now minus loader.loadedAt: with maxAge 86400000 and loadedAt 90000000 ms
     * before now, age exceeds maxAge, status becomes STALE and null is returned. A negative age
     * also counts as stale, and maxAge of 0 or less skips the check. Null is also returned when
     * the loader is cancelled or failed, or on a file error.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.loadedAt;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Let AudioService remember the playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch(FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, its superclass, to give
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a loader for writing and stores it in the field, where onDestroy
     * leaves it alone while the status is SAVING. Success gives SAVED and a saved broadcast; a
     * null playlist, a null or empty filename, or an IOException gives ERROR_SAVING and an error
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedOk = playlist != null && filename != null && !"".equals(filename);
        if (savedOk) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    savedOk = false;
                }
            } else {
                return;
            }
        }
        if (!savedOk) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates memory and preferences together so in-process and other readers agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(STATUS_KEY, newStatus);
    }

    private void persistStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(SHARED_PREF_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the status is stored before the worker moves on;
                // this blocks the worker thread, not the UI.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has ever been stored; because the value persists after the
     * service stops, a process killed mid-step leaves its last status, such as EXPANDING, readable
     * later.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(SHARED_PREF_KEY, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String name = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    /**
     * True only while the last recorded step is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers avoid starting a load or expansion while one is recorded as underway.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return
                status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Groups SAVING with EXPANDING, since an expansion may end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return
                status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent aimed at this service for the LOAD action.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Podcast37182_PlaylistManager.class);
        result.putExtra(PARAM_FILENAME, filename);
        // No age limit.
        result.putExtra(PARAM_MAX_AGE_MILLISECS, 0l);
        return result;
    }

    /**
     * Announces a successful write with the filename so listeners can tell which file was saved.
     */
    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads status from the field, so callers set it first; the filename and playlist id extras
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the same text as ACTION_PREFIX, so callers outside the class can match action names.
     */
    public static String getActionPrefix() {
        return "com.zenrivel.songslknew.Podcast37182.PlaylistManager.";
    }

}
