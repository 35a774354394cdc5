/*
 * Background IntentService that loads, expands and saves a playlist on its worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action: LOAD
 * reads a file through a Playlist.PlaylistLoader and checks its age, EXPAND builds a new playlist
 * from the last one plus tracks from string-array resources, and SAVE writes the last playlist to
 * a file. Results pass between actions through the static lastPlaylist. Each status change is
 * written to private SharedPreferences, where readStatus and the is... helpers read it back.
 * CANCEL is acted on in onStartCommand on the main thread, while a queued intent may still be
 * running on the worker thread.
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

public class Podcast37184_PlaylistManager extends IntentService {
	
	/**
	 * Builds the shared prefix of every action and broadcast name, so LOAD becomes the package
	 * name followed by ".Podcast37184.PlaylistManager.action.LOAD".
	 */
	public static String getActionPrefix() {
		final String PACKAGE_BASE_NAME = "com.zenrivel.songslknew";
		final String ACTION_PREFIX = PACKAGE_BASE_NAME + ".Podcast37184.PlaylistManager.";
		
		return ACTION_PREFIX;
	}
	
	/**
	 * Actions accepted in start intents, matched with equals in onStartCommand and onHandleIntent.
	 */
	public static final String LOAD = getActionPrefix() + "action.LOAD";
	public static final String EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String SAVE = getActionPrefix() + "action.SAVE";
	public static final String CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Result actions sent through LocalBroadcastManager, so only receivers registered with this
	 * app's local manager get them.
	 */
	public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Extra keys use a different prefix ("...PlaylistManager.extra.") from the action and
	 * broadcast names.
	 */
	public static final String FILENAME = "com.zenrivel.songslknew.PlaylistManager.extra.FILENAME";
	public static final String FILES_RES_ID = "com.zenrivel.songslknew.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID = "com.zenrivel.songslknew.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = "com.zenrivel.songslknew.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID = "com.zenrivel.songslknew.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String PLAYLIST_ID = "com.zenrivel.songslknew.PlaylistManager.extra.PLAYLIST_ID";
	public static final String STATUS = "com.zenrivel.songslknew.PlaylistManager.extra.STATUS";
	public static final String MAX_AGE_MILLISECS = "com.zenrivel.songslknew.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String SAVE_AFTER_EXPANDING = "com.zenrivel.songslknew.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Shared across service instances and with other classes through the static accessors; LOAD
	 * and EXPAND replace it on success, while EXPAND and SAVE read it.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never reset in this instance, so every later LOAD or EXPAND handled by the
	 * same instance ends as cancelled.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;
	
	public Podcast37184_PlaylistManager() {
		super("Podcast37184_PlaylistManager");
	}
	
	// allow static access to the actual playlist
	static void setLastPlaylist(Playlist aPlaylist) {
		Podcast37184_PlaylistManager.lastPlaylist = aPlaylist;
	}
	
	static Playlist getLastPlaylist() {
		return Podcast37184_PlaylistManager.lastPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// initialize members
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While SAVING, loadTask holds the loader that savePlaylist created for writing, so it is
		// not marked cancelled during a save.
		if ((this.status != PlaylistStatus.SAVING) && (null != this.loadTask) && (this.loadTask.isPending() || this.loadTask.isRunning())) {
			// cancel loading task
			this.loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if ((null != this.expandTask) && (this.expandTask.isPending() || this.expandTask.isRunning())) {
			// cancel expanding task
			this.expandTask.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL reaches the running tasks
		// at once instead of waiting behind the intent being handled.
		if (null != intent) {
			String action = intent.getAction();
			
			if (CANCEL.equals(action)) {
				// cancel the whole process
				this.cancelled = true;
				
				if (null != this.loadTask) {
					// cancel loading task
					this.loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (null != this.expandTask) {
					// cancel expanding task
					this.expandTask.cancel();
				}
				
				// stop the service
				this.stopSelf();
			}
		}
		
		// CANCEL intents are still queued here and later reach onHandleIntent, which does nothing
		// with them.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				// load the specified playlist
				final String filename = intent.getStringExtra(FILENAME);
				
				// The default is 24*60*60*1000 = 86,400,000 ms. A value of 0 or less turns off the
				// age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000 // one day
						);
				
				// do not handle invalid filename parameter
				if (null == filename || "".equals(filename)) {
					// A null or empty filename ends the request with ERROR_LOADING; the ERROR
					// broadcast carries the filename only when it is not null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename,null);
					return;
				}
				
				Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
				
				// Checked after loading returns, so a cancel that arrives mid-load discards any
				// result and overwrites the status loadPlaylist set with CANCELLED_LOADING.
				if (this.cancelled || (null != this.loadTask && this.loadTask.isCancelled()) || (null != this.expandTask && this.expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename,null);
					return;
				}
				
				// On success the status stays FRESH, as set by loadPlaylist.
				if (null != playlist) {
					// send success message
					if (null != playlist) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// update static playlist
						lastPlaylist = playlist;
						
						resultIntent.putExtra(FILENAME, filename);
						resultIntent.putExtra(PLAYLIST_ID, playlist.id);
						
						// send result
						this.broadcastManager.sendBroadcast(resultIntent);
					}
					
				} else {
					// send message of failure
					Intent resultIntent = new Intent();
					// STATUS lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart; when
					// the loader reports failure, loadPlaylist sets no status, so STATUS reads
					// LOADING.
					resultIntent.setAction(PLAYLIST_NOT_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					resultIntent.putExtra(STATUS, this.status.name());
					resultIntent.putExtra(FILENAME, filename);
					
					// send result
					this.broadcastManager.sendBroadcast(resultIntent);
					
				}
				
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once into a local, and every later use in this branch goes through it.
				final Playlist sourcePlaylist = lastPlaylist;
				
				if (null == sourcePlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null,null);
					return;
				}
				
				// Kept for the error broadcasts sent after expansion.
				String playlistId = sourcePlaylist.id;
				
				// get entry parameters
				final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(FILENAME);
				// False when filename is empty or the extra is absent. A null filename passes this
				// test, but savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				
				Playlist playlist = null;
				
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null,sourcePlaylist.id);
					return;
				} else {
					// get the resources
					final Resources resources = this.getResources();
					
					if (null != resources) {
						// The expander starts from the source's id and title and copies its folder
						// and playback modes. It is stored in the field so that CANCEL or
						// onDestroy can cancel it while addTracks and build run.
						this.expandTask = new Playlist.PlaylistExpander(sourcePlaylist.id,sourcePlaylist.title);
						
						if (null != this.expandTask) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							this.expandTask.folder = sourcePlaylist.folder;
							this.expandTask.activityClassName = sourcePlaylist.activityClassName;
							this.expandTask.advanceMode = sourcePlaylist.advanceMode;
							this.expandTask.repeatMode = sourcePlaylist.repeatMode;
							this.expandTask.shuffleMode = sourcePlaylist.shuffleMode;
							
							// update playlist adding the specified entries
							playlist = this.expandTask.addTracks(files,titles,descriptions,trackTypes).build();
						}
					}
				}
				
				// Checked after build, so a cancel during expansion discards the built playlist.
				if (null != this.expandTask && this.expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null,playlistId);
					return;
				}
				
				if (null != playlist) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told about the new playlist before lastPlaylist is replaced
					// and PLAYLIST_EXPANDED is broadcast.
					AudioService.onPlaylistExpanded(playlist);
					
					// send success message
					if (null != playlist) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// update static playlist
						lastPlaylist = playlist;
						
						resultIntent.putExtra(PLAYLIST_ID, playlist.id);
						
						// send result
						this.broadcastManager.sendBroadcast(resultIntent);
					}
					
					// save
					if (saveAfterExpanding) {
						// Runs in the same worker call: the status goes EXPANDED, SAVING, then
						// SAVED or ERROR_SAVING, and a PLAYLIST_SAVED or ERROR broadcast follows
						// PLAYLIST_EXPANDED.
						this.savePlaylist(playlist,filename);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null,playlistId);
					
					// do not save
					
				}
				
			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// save the last playlist
				final String filename = intent.getStringExtra(FILENAME);
				
				// Saves whatever lastPlaylist holds now; a null playlist or an empty or null
				// filename gives ERROR_SAVING.
				this.savePlaylist(lastPlaylist,filename);
				
			} else if (CANCEL.equals(action)) {
				// already handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns null on cancel, loader failure, staleness or an I/O exception. Cancel and failure
	 * set no status, staleness sets STALE, and success sets FRESH and notifies AudioService.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// keep the loader in a field so that a cancel request can stop it
		this.loadTask = new Playlist.PlaylistLoader();
		
		// verify assignment
		if (null == this.loadTask) {
			return null;
		}
		
		Playlist playlist = null;
		
		// FileNotFoundException is caught before its superclass IOException, so a missing file
		// maps to NOT_FOUND rather than ERROR_LOADING.
		try {
			// load playlist file
			long timeStamp = System.currentTimeMillis();
			this.loadTask.load(this,filename);
			
			if (this.loadTask.isCancelled()) {
				// discard loaded results and do not set any status
				return null;
			}
			
			if (this.loadTask.isFailed()) {
				return null;
			}
			
			// Age is measured from the start of this request. With timeStamp 100,000,000 and
			// loadedAt 10,000,000, the age is 90,000,000, which is more than the default
			// 86,400,000, so the result is STALE. A loadedAt later than timeStamp gives a negative
			// age and is also STALE.
			long age = timeStamp - this.loadTask.loadedAt;
			
			if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = this.loadTask.getPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			
			
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			
			
		}
		
		return playlist;
	}
	
	/**
	 * Stores the saver in loadTask, replacing any loader from an earlier LOAD; onDestroy relies on
	 * the SAVING status to leave it alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = true;
		
		if (null != playlist && null != filename && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			this.loadTask = new Playlist.PlaylistLoader(playlist);
			
			// verify assignment
			if (null == this.loadTask) {
				return;
			}
			
			try {
				this.loadTask.save(this,filename);
				
				setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
				
				
			} catch (IOException e) {
				saved = false;
				
				e.printStackTrace();
			}
			
		} else {
			saved = false;
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename,null);
			
		}
	}
	
	/**
	 * Keeps the in-memory status and the persisted "STATUS" value in step; commit writes
	 * synchronously on the calling thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// update member
		this.status = newStatus;
		
		// make it persistent
		this.persistStatus("STATUS",newStatus);
	}
	
	private void persistStatus(String statusKey, PlaylistStatus newStatus) {
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.zenrivel.songslknew.Podcast37184.PlaylistManager",Context.MODE_PRIVATE);
		
		if (null != sharedPreferences) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			if (null != editor) {
				editor.putString(statusKey, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been persisted yet. Only persistStatus writes this key,
	 * always with an enum name, which valueOf turns back into the constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.zenrivel.songslknew.Podcast37184.PlaylistManager",Context.MODE_PRIVATE);
		
		if (null != sharedPreferences && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (Podcast37184_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Based on the persisted value, so it reflects the last status any instance wrote.
	 */
	static boolean isBusyLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Podcast37184_PlaylistManager.readStatus(context);
		
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Podcast37184_PlaylistManager.readStatus(context);
		
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A max age of 0 turns off the staleness check, so the saved file is loaded whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// prepare the intent to load the exact saved playlist.
		Intent loadIntent = new Intent(Podcast37184_PlaylistManager.LOAD, null, context, Podcast37184_PlaylistManager.class);
		loadIntent.putExtra(Podcast37184_PlaylistManager.FILENAME, filename);
		loadIntent.putExtra(Podcast37184_PlaylistManager.MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}
	
	private void broadcastSaved(String filename) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(PLAYLIST_SAVED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		resultIntent.putExtra(FILENAME, filename);
		
		// send result
		this.broadcastManager.sendBroadcast(resultIntent);
	}
	
	/**
	 * Always carries the current status name; the filename and playlist id are added only when not
	 * null.
	 */
	private void broadcastError(String failedFilename, String skippedPlaylistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		resultIntent.putExtra(STATUS, this.status.name());
		
		if (null != failedFilename) {
			resultIntent.putExtra(FILENAME, failedFilename);
		}
		
		if (null != skippedPlaylistId) {
			resultIntent.putExtra(PLAYLIST_ID, skippedPlaylistId);
		}
		
		// send result
		this.broadcastManager.sendBroadcast(resultIntent);
	}
	
}
