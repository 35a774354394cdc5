/*
 * Runs playlist load, expand and save requests as an IntentService, which handles queued intents
 * one at a time on a worker thread, and reports each outcome as a local broadcast. The playlist
 * produced by a load or an expand is kept in a static field, which the expand and save actions
 * read next. An expand therefore only works after a playlist has been loaded or set. Each status
 * change is also committed to private shared preferences, so other components can query progress
 * through the static read helpers. Cancel requests arrive on the main thread and raise flags that
 * the worker checks after each blocking step.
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

public class Podcast37183_PlaylistManager extends IntentService {

	/**
	 * Only the action and broadcast names use this prefix; extra keys use the shorter prefix
	 * without the podcast part.
	 */
	public static String getActionPrefix() {	return "com.zenrivel.songslknew.Podcast37183.PlaylistManager.";	}
	
	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
	 * setStatus keeps it equal to the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set, it stays true for this service instance, so any later load or expand handled by
	 * the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in fields so that onStartCommand and onDestroy, running on the main thread, can cancel
	 * the job the worker is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so it outlives each service instance; set by a successful load or expand or by
	 * setLoadedPlaylist, and read by the expand and save actions.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

	// Constructor:
	
	public Podcast37183_PlaylistManager() {	super("Podcast37183_PlaylistManager"); }

	static void setLoadedPlaylist(Playlist playlist) 
	{
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() 
	{
		return loadedPlaylist;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Obtained before any intent is handled, so the broadcast helpers can rely on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// During a save the loader holds the playlist being written, so it is left running; an
		// active expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker is busy; the cancel intent is still queued and later reaches onHandleIntent,
		// where it does nothing.
		if (intent != null 
				&& "com.zenrivel.songslknew.Podcast37183.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent == null) return;
        final String action = intent.getAction();
        if ("com.zenrivel.songslknew.Podcast37183.PlaylistManager.action.LOAD".equals(action))
        {
        	setStatus(PlaylistStatus.LOADING);
       		final String filename = intent.getStringExtra("com.zenrivel.songslknew.PlaylistManager.extra.FILENAME");
       		// Without the extra, the limit is 86400000 ms, which is 24 hours.
       		final long maxAgeInMilliSecs = intent.getLongExtra("com.zenrivel.songslknew.PlaylistManager.extra.MAX_AGE_MILLISECS", 
    				86400000L);
       		// A null filename sends an error broadcast with no filename extra, because
       		// broadcastError skips null values.
       		if (filename == null || "".equals(filename))
       		{
       			setStatus(PlaylistStatus.ERROR_LOADING);
       			broadcastError(filename, null);
       			return;
       		}
        	final Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
        	// Checked after loadPlaylist returns because loading blocks the worker; a cancel that
        	// arrived meanwhile turns any result into a cancelled report.
        	if (cancelled || (loader != null && loader.isCancelled())
        			|| (expander != null && expander.isCancelled()))
        	{
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
        	// A null result means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, or left
        	// LOADING after a failed load, and the broadcast carries that status name.
        	if (playlist == null)
        	{
        		final Intent broadcastIntent = new Intent();
        		broadcastIntent.setAction("com.zenrivel.songslknew.Podcast37183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		broadcastIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.STATUS", status.name());
        		broadcastIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.FILENAME", filename);
        		broadcastManager.sendBroadcast(broadcastIntent);
        		return;
        	}
    		if (playlist != null)
    		{
        		final Intent broadcastIntent = new Intent();
        		broadcastIntent.setAction("com.zenrivel.songslknew.Podcast37183.PlaylistManager.broadcast.PLAYLIST_LOADED");
        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		// Stored before the broadcast is sent, so receivers that call getLoadedPlaylist
        		// see the new playlist.
        		loadedPlaylist = playlist;
        		broadcastIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.FILENAME", filename);
        		broadcastIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        		broadcastManager.sendBroadcast(broadcastIntent);
    		}
        }
        else if ("com.zenrivel.songslknew.Podcast37183.PlaylistManager.action.EXPAND".equals(action))
        {
        	setStatus(PlaylistStatus.EXPANDING);
        	// Taken as a local copy so a concurrent setLoadedPlaylist cannot change the base
        	// partway through the expand.
        	final Playlist basePlaylist = loadedPlaylist;
        	if (basePlaylist == null)
        	{
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	Playlist expandedPlaylist = null;
        	final String basePlaylistId = (basePlaylist != null ? basePlaylist.id : null);
        	// Callers must supply all four ids: 0 is not a valid resource id, and getStringArray
        	// throws Resources.NotFoundException for it.
        	final int filesResId = intent.getIntExtra("com.zenrivel.songslknew.PlaylistManager.extra.FILES_RES_ID", 0);
        	final int titlesResId = intent.getIntExtra("com.zenrivel.songslknew.PlaylistManager.extra.TITLES_RES_ID", 0);
        	final int descriptionsResId = intent.getIntExtra("com.zenrivel.songslknew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        	final int trackTypesResId = intent.getIntExtra("com.zenrivel.songslknew.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        	final String filename = intent.getStringExtra("com.zenrivel.songslknew.PlaylistManager.extra.FILENAME");
        	// A null filename passes this test. With the flag set, savePlaylist then rejects the
        	// null and reports ERROR_SAVING after the expand succeeds.
        	final boolean saveAfterExpanding = (!"".equals(filename) && 
        			intent.getBooleanExtra("com.zenrivel.songslknew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        	if (cancelled)
        	{
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, basePlaylist.id);
        		return;
        	}
        	else
        	{
        		final Resources res = getResources();
        		if (res != null)
        		{
	        		expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
	        		if (expander != null)
	        		{
	        			final String[] filenames = res.getStringArray(filesResId);
	        			final String[] titles = res.getStringArray(titlesResId);
	        			final String[] descriptions = res.getStringArray(descriptionsResId);
	        			final String[] trackTypes = res.getStringArray(trackTypesResId);
	        			// The expander starts from the base id and title and copies the base
	        			// settings, so the expanded playlist keeps them.
	        			expander.folder = basePlaylist.folder;
	        			expander.activityClassName = basePlaylist.activityClassName;
	        			expander.advanceMode = basePlaylist.advanceMode;
	        			expander.repeatMode = basePlaylist.repeatMode;
	        			expander.shuffleMode = basePlaylist.shuffleMode;
	        			expandedPlaylist = expander.addTracks(filenames, titles, 
	        					descriptions, trackTypes).build();
	        		}
        		}
        	}
        	// The expander can be cancelled from the main thread while addTracks runs; it is then
        	// reported as cancelled, not as an error.
        	if (expander != null && expander.isCancelled())
        	{
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, basePlaylistId);
        		return;
        	}
        	if (expandedPlaylist != null)
        	{
        		setStatus(PlaylistStatus.EXPANDED);
        		// The audio service is told first, then receivers, and only then is the optional
        		// save run, which moves the status on to SAVING and SAVED or ERROR_SAVING.
        		AudioService.onPlaylistExpanded(expandedPlaylist);
        		if (expandedPlaylist != null)
        		{
            		final Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction("com.zenrivel.songslknew.Podcast37183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		loadedPlaylist = expandedPlaylist;
            		broadcastIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            		broadcastManager.sendBroadcast(broadcastIntent);
        		}
        		if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
        	}
        	else 
        	{
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, basePlaylistId);
        	}
    		return;
        }
        else if ("com.zenrivel.songslknew.Podcast37183.PlaylistManager.action.SAVE".equals(action))
        {
        	setStatus(PlaylistStatus.SAVING);
        	// Saves whatever playlist is current; if none has been loaded, savePlaylist reports
        	// ERROR_SAVING.
        	final Playlist playlist = loadedPlaylist;
        	final String filename = intent.getStringExtra("com.zenrivel.songslknew.PlaylistManager.extra.FILENAME");
        	savePlaylist(playlist, filename);
        }
        else if ("com.zenrivel.songslknew.Podcast37183.PlaylistManager.action.CANCEL".equals(action))
        {
        }
	}

	/**
	 * Returns a playlist only when it loaded and is fresh; otherwise it returns null, and the
	 * status tells why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) 
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try 
			{
				// Taken before loading, so the time spent loading is not counted as age. Example:
				// with a limit of 86400000 and loadedAt 90000000 ms before now, the age 90000000
				// exceeds the limit and gives STALE.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns without changing the status, which stays LOADING.
				if (loader.isCancelled() || loader.isFailed()) return null;
				final long ageInMilliSecs = (now - loader.loadedAt);
				// A limit of 0 or less skips the check. A negative age, meaning loadedAt lies
				// after now, counts as stale.
				if (maxAgeInMilliSecs > 0
						&& (ageInMilliSecs < 0L || ageInMilliSecs > maxAgeInMilliSecs))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) 
			{
				// Must come before the IOException catch, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Any failure falls through to ERROR_SAVING and an error broadcast: a null playlist, a null or
	 * empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy, which sees SAVING, leave this save
			// running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try 
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}

	private void putStatus(String key, PlaylistStatus value) 
	{
		final SharedPreferences prefs = getSharedPreferences("com.zenrivel.songslknew.Podcast37183.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) 
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) 
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) 
	{
		// Stays UNKNOWN until some status has been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.zenrivel.songslknew.Podcast37183.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains(("STATUS")))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) 
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(final Context context, String filename) 
	{
		// An explicit intent naming this service; the caller still has to start the service with
		// it.
		Intent intent = new Intent("com.zenrivel.songslknew.Podcast37183.PlaylistManager.action.LOAD", null, 
				context, Podcast37183_PlaylistManager.class);
		intent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 accepts a stored playlist of any age
		intent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastSaved(String filename) 
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.zenrivel.songslknew.Podcast37183.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status name is always sent; filename and playlist id are added only when non-null, so
	 * receivers must treat them as optional.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.zenrivel.songslknew.Podcast37183.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
