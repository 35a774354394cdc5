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

/** A service that manages background tasks performed on a Playlist: loading, expanding, saving.
 *  Current operations (expansion, loading) can be cancelled through the cancel action.
 *  It broadcasts the results of its operations through local broadcasts.
 */
public class Podcast37186_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.zenrivel.songslknew.Podcast37186.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.zenrivel.songslknew.Podcast37186.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.zenrivel.songslknew.Podcast37186.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.zenrivel.songslknew.Podcast37186.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = "com.zenrivel.songslknew.Podcast37186.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.zenrivel.songslknew.Podcast37186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.zenrivel.songslknew.Podcast37186.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.zenrivel.songslknew.Podcast37186.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.zenrivel.songslknew.Podcast37186.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.zenrivel.songslknew.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zenrivel.songslknew.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.zenrivel.songslknew.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zenrivel.songslknew.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenrivel.songslknew.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenrivel.songslknew.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenrivel.songslknew.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.zenrivel.songslknew.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.zenrivel.songslknew.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Written on the worker thread and read on the main thread in onDestroy. setStatus also
	 * persists it so getStatus can read it without a service reference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives service instances. EXPAND and SAVE take it as their input. The
	 * service replaces it only just before a loaded or expanded broadcast.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by a cancel intent and read on the worker thread. It is only ever set
	 * to true, so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled; // Flag indicating loading or expanding of playlist should be cancelled

	private static final String PLAYLIST_MANAGER_PREF_NAME = "com.zenrivel.songslknew.Podcast37186.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";

	public Podcast37186_PlaylistManager() {
		 super("Podcast37186_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = context.getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, Context.MODE_PRIVATE);
		if(pref != null && pref.contains(PLAYLIST_MANAGER_STATUS_KEY))
			status = PlaylistStatus.valueOf(pref.getString(PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// Prefix of the actions and broadcasts of this service.
	public static String getActionPrefix() {
		return "com.zenrivel.songslknew.Podcast37186.PlaylistManager.";
	}
	
	/**
	 * The zero max age loads the file however old it is. Load intents without this extra get the
	 * one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Podcast37186_PlaylistManager.ACTION_LOAD, null, context, Podcast37186_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // A max age of 0 disables the age check
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this); // Used for broadcasting completed operations
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a save in progress is not marked cancelled
		// when the service stops.
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// Interrupt loading current playlist
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			// Interrupt expanding current playlist
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	// Used to cancel any pending expansion or loading when playlist is being changed.
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if(playlistLoader != null) { // May be null if playlistloader hasn't been used yet in which case it also hasn't been loading anything
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if(playlistExpander != null)
					playlistExpander.cancel(); // Interrupt expander
				
				this.stopSelf(); // Terminate service
			} 
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	/**
	 * Handle these operations:
	 * 1. Load of a playlist from a file,
	 * 2. Expanding the playlist with tracks from resource arrays,
	 * 3. Save the playlist to a file.
	 */
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1000 * 60 * 60 * 24 = 86,400,000 ms when the extra is absent.
				final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // Default is 1 day
				
				// A missing or empty filename gives ERROR_LOADING. A null filename is not attached
				// to the error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Load the playlist from file
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMilliseconds);
				
				// A cancel from any of the flag, the loader or the expander reports
				// CANCELLED_LOADING through ACTION_ERROR, even when a playlist was read.
				if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) { // If loading was cancelled, bail without broadcasting loaded playlist
					if (loadedPlaylist != null) {
						broadcastPlaylistLoaded(loadedPlaylist, filename);
					} else {
						// The status extra holds what loadPlaylist left. That is STALE, NOT_FOUND
						// or ERROR_LOADING, or still LOADING if the loader failed without an
						// exception.
						broadcastPlaylistNotLoaded(loadedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastCancelledPlaylistLoading(loadedPlaylist, filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion always starts from the static playlist. It is null until a load or
				// expansion has broadcast one, or until setCurrentPlaylist sets it.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String basePlaylistId = basePlaylist.id;
				// An absent id extra gives 0. getStringArray rejects 0 with
				// Resources.NotFoundException, and nothing here catches it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check. savePlaylist then reports ERROR_SAVING.
				final boolean savePlaylist = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				
				// A cancel that arrived before this intent skips building, so no expander is
				// created.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastCancelledPlaylistExpanding(expandedPlaylist, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					final Resources resources = getResources();
					
					if(resources != null) {
						// Create an expander for the base playlist
						playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);

						if(playlistExpander != null) {
							// Obtain arrays of files, titles, descriptions & track types
							final String[] demoFiles = resources.getStringArray(filesResId);
							final String[] demoTitles = resources.getStringArray(titlesResId);
							final String[] demoDescriptions = resources.getStringArray(descriptionsResId);
							final String[] demoTrackTypes = resources.getStringArray(trackTypesResId);

							// Copy the base playlist's attributes
							Playlist.PlaylistExpander expander = playlistExpander;
							expander.folder = basePlaylist.folder;
							expander.activityClassName = basePlaylist.activityClassName;
							expander.advanceMode = basePlaylist.advanceMode;
							expander.repeatMode = basePlaylist.repeatMode;
							expander.shuffleMode = basePlaylist.shuffleMode;

							// Expand the base playlist
							expandedPlaylist = expander.addTracks(demoFiles, demoTitles, demoDescriptions, demoTrackTypes).build();
						}
					} // End if resources != null
				}

				// This is checked after building because a cancel can arrive during addTracks. In
				// that case any built playlist is discarded and not broadcast.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastCancelledPlaylistExpanding(expandedPlaylist, basePlaylistId);
				} else {
					// If playlist wasn't expanded properly, skip saving it to disk, set status and exit
					if (expandedPlaylist != null) {
						// The status is persisted before the broadcast, so a receiver that calls
						// getStatus sees EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						
						// Saving runs after the expanded broadcast. Listeners see EXPANDED first,
						// then SAVING, then SAVED or ERROR_SAVING.
						if(savePlaylist)
							savePlaylist(expandedPlaylist, saveFilename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastErrorExpandingPlaylist(expandedPlaylist, basePlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// This saves whatever the static playlist is when the intent is handled, which an
				// earlier queued load or expansion may have replaced.
				final Playlist playlist = currentPlaylist;
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

				// Save the loaded playlist to disk
				savePlaylist(playlist, saveFilename);
			}
		}
	}
	
	// Load a playlist from a file unless it is older than the given age
	private Playlist loadPlaylist(final String filename, final long maxAgeInMilliseconds) {
		// Returns null for a stale, missing, failed or cancelled load. The status tells which case
		// occurred.
		Playlist playlist = null;
		// A new loader replaces the field so a cancel or onDestroy reaches the load now running.
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// The time is taken before reading, so the read time does not count toward the
				// age.
				final long now = System.currentTimeMillis();
				// Load the playlist from file
				playlistLoader.load(this, filename);
				
				// A cancelled or failed load leaves the status at LOADING and returns null.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					// If loading was cancelled or was unsuccessful
				} else {
					// If loading of the playlist was successful

					// Get the age of the loaded playlist (in milliseconds)
					final long ageInMilliseconds = now - playlistLoader.loadedAt;

					// If the playlist is too old or its age couldn't be
					// determined, set its status to STALE
					if (maxAgeInMilliseconds > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMilliseconds)) {
						// Reached when the max age is above 0 and the age is negative or too
						// large. Example: with a max of 86,400,000 ms, a file saved 90,000,000 ms
						// ago is STALE and null is returned.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Get the loaded playlist
						playlist = playlistLoader.getPlaylist(this);
						// FRESH is stored before AudioService is told about the playlist.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Playlist has not been saved to disk
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// Save the playlist to a file
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a missing or empty filename fails before any file is touched, and a
		// broadcast reports the error.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastErrorSavingPlaylist(filename);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// This reuses the loader field, so onDestroy's SAVING check is what keeps a save from
		// being cancelled.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		
		if(playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastErrorSavingPlaylist(filename);
			}
		}
	}


	////////////////////////////////////////////////////////////////////////
	// Status & broadcasters
	////////////////////////////////////////////////////////////////////////
	
	private void setStatus(PlaylistStatus status) {
		// Persisted as well as held in the field. commit writes synchronously, so getStatus on
		// another thread sees the new value once this returns.
		this.status = status;
		saveStatus(PLAYLIST_MANAGER_STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, Context.MODE_PRIVATE);
		
		if(pref != null) {
	    	SharedPreferences.Editor editor = pref.edit();
			
	    	if(editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts that an error occurred while saving playlist
	 */
	private void broadcastErrorSavingPlaylist(String filename) {
		broadcastError(filename, null);
	}

	/**
	 * Broadcasts the current status as an error, with the filename and playlist id if known
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Cancellations and errors share ACTION_ERROR. Receivers tell them apart by this status
		// name, for example CANCELLED_LOADING versus ERROR_LOADING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		// The manager is created in onCreate. Local broadcasts reach only receivers registered in
		// this app's process.
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcasts that expanding the playlist was cancelled
	 */
	private void broadcastCancelledPlaylistExpanding(Playlist expandedPlaylist, String playlistId) {
		// A cancelled expansion is reported as ACTION_ERROR. Its status extra is
		// CANCELLED_EXPANDING.
		broadcastError(null, playlistId);
	}

	/**
	 * Broadcasts that an error occurred while expanding the playlist
	 */
	private void broadcastErrorExpandingPlaylist(Playlist expandedPlaylist, String playlistId) {
		broadcastError(null, playlistId);
	}

	/**
	 * Broadcasts to listeners that the playlist was saved to device
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcasts that the playlist was cancelled while being loaded from device
	 */
	private void broadcastCancelledPlaylistLoading(Playlist loadedPlaylist, String filename) {
		broadcastError(filename, null);
	}

	/**
	 * Broadcasts that the playlist could not be loaded
	 */
	private void broadcastPlaylistNotLoaded(Playlist loadedPlaylist, String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcasts to listeners that the playlist was loaded from device
	 */
	private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename) {
		if(loadedPlaylist == null)
			return;

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The static playlist is set before sending, so a receiver calling getCurrentPlaylist gets
		// the new one.
		currentPlaylist = loadedPlaylist;
		
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcasts to listeners that the playlist was expanded
	 */
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if(expandedPlaylist == null)
			return;

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The static playlist is replaced before sending, so receivers and later SAVE intents use
		// the expanded playlist.
		currentPlaylist = expandedPlaylist;
		
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
