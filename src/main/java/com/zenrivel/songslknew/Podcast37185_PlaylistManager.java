/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts and a status value stored in shared preferences.
 * Callers start the service with an action intent, and createLoadIntent builds the load one.
 * onHandleIntent dispatches on the action: loadPlaylist and savePlaylist do the file work through
 * a PlaylistLoader, and the expand branch builds a new playlist from string-array resources
 * through a PlaylistExpander. The static sharedPlaylist is the handoff point, since successful
 * load and expand broadcasts set it, expansion starts from it and a save writes it out. A cancel
 * request is handled on the main thread in onStartCommand, so it can reach a job already running
 * on the worker.
 */
package com.zenrivel.songslknew;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivel.songslknew.Playlist.PlaylistExpander;
import com.zenrivel.songslknew.Playlist.PlaylistLoader;
import com.zenrivel.songslknew.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast37185_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance. It is set just before the loaded or expanded
     * broadcast is sent, so receivers calling getSharedPlaylist see the new playlist. Expand and
     * save requests both read it, so they need a prior successful load or expand, or a
     * setSharedPlaylist call.
     */
    static private Playlist sharedPlaylist;

    // Actions you can send to do various jobs
    private static final String ACTION_PREFIX = "com.zenrivel.songslknew.Podcast37185.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Actions we broadcast on completion
    static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_ACTION_PLAYLIST_LOADED
            = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED
            = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED
            = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED
            = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ACTION_ERROR
            = BROADCAST_ACTION_PREFIX + "ERROR";

    // Parameters related to preference storage
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /**
     * Key under which setStatus stores the status enum's name, in a preferences file named after
     * the action prefix without its trailing dot.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    // Prefix shared by the extras of all intents and broadcasts
    private static final String EXTRA_PREFIX = "com.zenrivel.songslknew.PlaylistManager.";

    // Extra parameters for the ACTION_LOAD intent
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Read with a default of 86400000 ms, which is 24 hours; a value of 0 or less turns off the
     * staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    // Extra parameters for the ACTION_EXPAND intent
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the intent's filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Extra parameter for the loaded, expanded and error broadcasts
    static final String BROADCAST_EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // Extra parameters for the other broadcasts
    static final String BROADCAST_EXTRA_STATUS
            = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Same string as EXTRA_FILENAME, since both join EXTRA_PREFIX with extra.FILENAME, so the
     * loaded broadcast, which puts EXTRA_FILENAME, can be read with this key too.
     */
    static final String BROADCAST_EXTRA_FILENAME
            = EXTRA_PREFIX + "extra.FILENAME";

    private LocalBroadcastManager broadcaster;
    /**
     * These fields are written on the worker thread and read on the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save; the cancel paths act on whichever loader is current.
     */
    private volatile PlaylistLoader storage;
    private volatile PlaylistExpander expander;
    /**
     * Set only by an ACTION_CANCEL request and never cleared, so from then on in this instance a
     * load reports CANCELLED_LOADING and an expand stops with CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    public Podcast37185_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Podcast37185_PlaylistManager");
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts from this service go only to receivers in this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone while status is SAVING, so a save under way is not marked
     * cancelled. Any pending or running load is cancelled, as is any unfinished expansion.
     */
    @Override
    public void onDestroy() {

        // Before we exit, make sure that loading is cancelled unless we're saving
        if (status != PlaylistStatus.SAVING && storage != null
                && (storage.isPending() || storage.isRunning()))
            storage.state = LoadState.CANCELLED;

        // Stop any expansion that is still in progress
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the main thread when each start request arrives, before IntentService queues the
     * intent for the worker. Handling ACTION_CANCEL here lets it reach a job already running
     * instead of waiting behind it in the queue. The cancel intent is still passed to super and
     * ignored in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy and its cleanup of any remaining work.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called on the single worker thread, one intent at a time, so load, expand and save jobs
     * never overlap each other.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is stored first, so isLoadingOrExpanding reports the job while it runs.
                setStatus(PlaylistStatus.LOADING);

                // Retrieve extras from the incoming intent
                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

                // A missing or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast carries that status.
                if (playlistFile == null || "".equals(playlistFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(playlistFile, null);
                    return;
                }

                final Playlist playlist
                        = loadPlaylist(playlistFile, maxAgeMillisecs);
                // Cancellation is checked after the load returns, so a cancel that arrived
                // mid-load overrides any result, even a loaded playlist.
                if (cancelled || (storage != null && storage.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(playlistFile, null);
                    return;
                }
                // A null playlist here means STALE, NOT_FOUND, ERROR_LOADING, or a failed load
                // that left status at LOADING; the not-loaded broadcast carries whichever status
                // is current.
                if (playlist != null) {
                    sendPlaylistLoaded(playlist, playlistFile);
                } else {
                    sendPlaylistNotLoaded(playlistFile);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;

                // Expansion builds on whatever playlist the last load or expand published.
                final Playlist oldPlaylist = sharedPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                final String oldPlaylistId = oldPlaylist.id;

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename is not the empty string, so the flag can still be true;
                // savePlaylist then rejects the null file and reports ERROR_SAVING.
                final boolean saveAfterExpanding
                        = (!"".equals(playlistFile)) ? intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                // Checked before any resource is read, so an earlier cancel skips the expansion
                // entirely.
                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, oldPlaylistId);
                    return;
                } else if (oldPlaylist != null) {
                    final Resources resources = getResources();

                    if (resources == null) {
                        playlist = null;
                    } else {
                        // The expander is given the old playlist's id and title, and its tracks
                        // come from the four array resource ids in the intent, so the caller must
                        // set all four extras.
                        expander = new PlaylistExpander(
                                oldPlaylist.id,
                                oldPlaylist.title);
                        if (expander != null) {
                            final String[] filenames = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions
                                    = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes
                                    = resources.getStringArray(trackTypesResId);

                            // Carry the old playlist's settings over to the expander
                            expander.folder = oldPlaylist.folder;
                            expander.activityClassName = oldPlaylist.activityClassName;
                            expander.advanceMode = oldPlaylist.advanceMode;
                            expander.repeatMode = oldPlaylist.repeatMode;
                            expander.shuffleMode = oldPlaylist.shuffleMode;

                            playlist = expander.addTracks(
                                    filenames, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    }
                } else {
                    playlist = null;
                }

                // A cancel that arrived during the expansion takes precedence over any result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, oldPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service hears of the new playlist before receivers do, and
                    // sendPlaylistExpanded replaces sharedPlaylist. Saving comes after both, so a
                    // failed save does not undo the EXPANDED broadcast, but it does overwrite the
                    // stored status with ERROR_SAVING.
                    AudioService.onPlaylistExpanded(playlist);

                    sendPlaylistExpanded(playlist);
                    if (saveAfterExpanding)
                        savePlaylist(playlist, playlistFile);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, oldPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static sharedPlaylist, not a playlist carried in the intent; if none
                // is set, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Returns the playlist only when it loaded and is fresh; otherwise it returns null and leaves
     * the reason in status.
     */
    private Playlist loadPlaylist(String file, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Load playlist
        storage = new PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the age.
                final long now = System.currentTimeMillis();
                storage.load(this, file);
                // Status is left at LOADING here, and the caller tells a cancelled load from a
                // failed one.
                if (storage.isCancelled() || storage.isFailed()) return playlist;
                final long age = (now - storage.loadedAt);
                // Example: with the 86400000 ms default and loadedAt 90000000 ms before now, age
                // is 90000000, which exceeds the limit, so the status is STALE and the result is
                // null. A negative age, where loadedAt lies after now, also counts as stale. A
                // maxAgeMillisecs of 0, as createLoadIntent sets, skips the check.
                if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = storage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfex) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Any path that does not reach SAVED ends
     * with ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String file) {
        if (playlist != null && file != null && !"".equals(file)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing storage means a later cancel or onDestroy acts on this save loader, not on
            // the earlier load one.
            storage = new PlaylistLoader(playlist);
            if (storage == null) return;

            try {
                storage.save(this, file);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(file);
                return;
            } catch (IOException ioex) {
                ioex.printStackTrace();
                // fall through to the error status
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(file, null);
    }

    /**
     * Callers must set status before sendError or sendPlaylistNotLoaded, because those read it
     * into the broadcast.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREFS_KEY_STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Lets components without a reference to the running service query the last stored status. It
     * returns UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Retrieve key/values from prefs
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Like the two helpers below, this reads the stored value, which keeps the last status set
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper cw) {

        // Retrieve status key from prefs
        final PlaylistStatus status = readStatus(cw);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {

        // Retrieve status key from prefs
        final PlaylistStatus status = readStatus(cw);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {

        // Retrieve status key from prefs
        final PlaylistStatus status = readStatus(cw);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // Creates an intent that makes the service load a playlist from the given file
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check, so a file loaded from this intent is used
        // however old its loadedAt time is.
        Intent loadIntent = new Intent(ACTION_LOAD, null,
                context, Podcast37185_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private void sendPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist == null) return;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Published before sending, so receivers can fetch the playlist through getSharedPlaylist;
        // only its id travels in the intent.
        sharedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void sendPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void sendPlaylistExpanded(Playlist playlist) {
        if (playlist == null) return;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sharedPlaylist = playlist;
        intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so the reason reported is whatever setStatus last stored;
        // the filename and playlist id are added only when non-null.
        intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Exposes the prefix from which the action, broadcast-action and preference names here are
     * built.
     */
    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
