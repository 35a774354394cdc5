/*
 * Owns at most one MediaPlayer and drives it through Stopped, Preparing, Playing and Paused.
 * Started commands and bound calls change the state, and each change goes to the playlist, to the
 * download cache as a CacheItem state, to the screens as a local broadcast, and to the foreground
 * notification. The service binds AudioCacheService on creation and holds any PLAY until that
 * connection is up, so a remote track can use its cached file. A PLAY for an unknown playlist is
 * parked while its manager loads it, then replayed.
 */
package com.zenrivel.songslknew;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of a playlist with MediaPlayer and tells the screens through local broadcasts.
 * Started with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; bound (START) for the calls below.
 */
public class AudioService extends Service {

	public enum PlayerState { Stopped, Preparing, Playing, Paused }

	/** Bind only; carries PLAYER_TYPE. */
	public static final String ACTION_START = "com.zenrivel.songslknew.audio.action.START";
	/** TRACK_INDEX, SEEK_TO, PLAYER_TYPE; from a PendingIntent also PLAYLIST_ID, PLAYLIST_MANAGER_PREFIX, TITLE, PLAYLIST_LOAD_INTENT. */
	public static final String ACTION_PLAY = "com.zenrivel.songslknew.audio.action.PLAY";
	public static final String ACTION_PAUSE = "com.zenrivel.songslknew.audio.action.PAUSE";
	public static final String ACTION_STOP = "com.zenrivel.songslknew.audio.action.STOP";
	public static final String ACTION_NEXT = "com.zenrivel.songslknew.audio.action.NEXT";
	public static final String ACTION_PREVIOUS = "com.zenrivel.songslknew.audio.action.PREVIOUS";

	public static final String EXTRA_TRACK_INDEX = "com.zenrivel.songslknew.extra.TRACK_INDEX";
	public static final String EXTRA_SEEK_TO = "com.zenrivel.songslknew.extra.SEEK_TO";
	public static final String EXTRA_PLAYER_TYPE = "com.zenrivel.songslknew.extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = "com.zenrivel.songslknew.extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.zenrivel.songslknew.extra.PLAYLIST_MANAGER_PREFIX";
	public static final String EXTRA_TITLE = "com.zenrivel.songslknew.extra.TITLE";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.zenrivel.songslknew.extra.PLAYLIST_LOAD_INTENT";
	/** PlayerState.name() */
	public static final String EXTRA_STATE = "com.zenrivel.songslknew.extra.STATE";
	public static final String EXTRA_CURRENT_ITEM = "com.zenrivel.songslknew.extra.CURRENT_ITEM";
	/** Playback position in ms. */
	public static final String EXTRA_SEEK_POSITION = "com.zenrivel.songslknew.extra.SEEK_POSITION";
	/** The current item's uri (the cache key). */
	public static final String EXTRA_FILE = "com.zenrivel.songslknew.extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE = "com.zenrivel.songslknew.extra.ERROR_MESSAGE";

	/** STATE, PLAYER_TYPE, CURRENT_ITEM */
	public static final String BROADCAST_STATE_CHANGED = "com.zenrivel.songslknew.broadcast.STATE_CHANGED";
	/** SEEK_POSITION, FILE */
	public static final String BROADCAST_POSITION_CHANGED = "com.zenrivel.songslknew.broadcast.POSITION_CHANGED";
	/** TRACK_INDEX */
	public static final String BROADCAST_TRACK_CHANGED = "com.zenrivel.songslknew.broadcast.TRACK_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.zenrivel.songslknew.broadcast.NOW_PLAYING_TEXT_CHANGED";
	/** ERROR_MESSAGE */
	public static final String BROADCAST_ERROR = "com.zenrivel.songslknew.broadcast.ERROR";

	private static final String CHANNEL_ID = "audio_player";

	/**
	 * Playlists the managers loaded, by id. The managers call in from their worker threads.
	 */
	private static final Map<String, Playlist> knownPlaylists = new ConcurrentHashMap<>();

	/** Kind of screen that owns the playlist (2: the podcast screens); echoed in STATE_CHANGED. */
	public int playerType;
	/** Index of the current track in the playlist, -1 for none. */
	public int currentTrackIndex = -1;

	private Playlist playlist;
	private PlayerState state = PlayerState.Stopped;
	private boolean active;
	private MediaPlayer player;
	/**
	 * MediaPlayer position, duration, seek and pause are valid only after onPrepared, so every
	 * such call checks this flag.
	 */
	private boolean prepared;
	private boolean streaming;
	private boolean cachedFile;
	/**
	 * -1 means no seek. onPrepared applies only a positive value, since playback already starts at
	 * 0.
	 */
	private int pendingSeek = -1;
	private AudioItem currentItem = AudioItem.empty();
	/** Null when nothing plays. */
	private String nowPlayingText;
	/** From the last PLAY: the owning screen's playlist manager, e.g. "...Podcast37182.PlaylistManager.". */
	private String managerPrefix;
	/** A PLAY waiting for the download cache to connect or for its playlist to be loaded. */
	private Intent pendingPlay;
	private BroadcastReceiver managerReceiver;
	private AudioCacheService cacheService;
	private boolean cacheConnected;
	private LocalBroadcastManager broadcaster;
	/**
	 * Created while the service is constructed on the main thread, so positionUpdater runs on the
	 * same thread as the player callbacks and commands.
	 */
	private final Handler handler = new Handler();

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is this app's ServiceBinder, so the AudioCacheService instance is taken
			// directly from it.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheConnected = true;
			// A PLAY that arrived before the connection is replayed now.
			if (pendingPlay != null) {
				play(pendingPlay);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// cacheConnected stays true after a disconnect, so later tracks play without cache
			// lookups instead of waiting.
			cacheService = null;
		}
	};

	/** Reports the position once a second while playing. */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			broadcastPosition(getCurrentPosition());
			// The runnable reposts itself. start removes any earlier post first so only one chain
			// runs, and pause and release cancel it.
			handler.postDelayed(this, 1000);
		}
	};

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			prepared = true;
			if (pendingSeek > 0) {
				mp.seekTo(pendingSeek);
			}
			pendingSeek = -1;
			// A pause while preparing holds the track.
			if (state == PlayerState.Preparing) {
				start();
			}
		}
	};

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Automatic advance goes on to the next track; a repeat mode goes on even when advancing is manual.
			if (active && playlist != null
					&& (playlist.advanceMode == Playlist.AdvanceMode.AUTOMATIC || playlist.repeatMode != Playlist.RepeatMode.OFF)
					&& playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
				playTrack(playlist.getCurrentIndex(), -1);
			} else {
				stop();
			}
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			fail(getString(R.string.error_message, what + "/" + extra));
			// Returning true marks the error as handled, so MediaPlayer does not also call
			// onCompletion.
			return true;
		}
	};

	/** A playlist was loaded fresh from its file: remember it. */
	public static void onPlaylistLoaded(Playlist playlist) {
		// A playlist without an id could never be looked up, so it is not stored.
		if (playlist != null && playlist.id != null) {
			knownPlaylists.put(playlist.id, playlist);
		}
	}

	/** The playlist with this id was expanded anew, so a remembered copy is out of date. */
	public static void onPlaylistExpanded(Playlist playlist) {
		if (playlist != null && playlist.id != null) {
			knownPlaylists.remove(playlist.id);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		// Channels exist only from Android O; on earlier versions NotificationCompat ignores the
		// channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
					CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		// The cache tells whether a remote track has a downloaded file to play.
		bindService(new Intent("com.zenrivel.songslknew.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if ((ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) && playlist != null) {
			if (ACTION_PREVIOUS.equals(action)) {
				playlist.previous();
			} else if (!playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				return START_NOT_STICKY;
			}
			playTrack(playlist.getCurrentIndex(), -1);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		// The manager receiver lives in the local broadcaster and must be unregistered before the
		// service goes.
		if (managerReceiver != null) {
			broadcaster.unregisterReceiver(managerReceiver);
		}
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/**
	 * Plays TRACK_INDEX of the playlist, or resumes it when it is the paused track. A PLAY for a
	 * playlist this service does not hold (sent by the download cache) first gets it back: from the
	 * managers' loaded hook, or by loading it with PLAYLIST_LOAD_INTENT.
	 */
	private void play(Intent intent) {
		pendingPlay = null;
		// Only the latest PLAY is kept while waiting; an earlier parked one is dropped.
		if (!cacheConnected) {
			pendingPlay = intent;
			return;
		}
		String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// Overwritten on every PLAY, with null when the extra is absent, in which case openOwner
		// falls back to the playlist's activityName.
		managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		// A PLAY naming the playlist already held skips the lookup. setPlaylist keeps the playing
		// track's index if the known copy contains that track.
		if (id != null && (playlist == null || !id.equals(playlist.id))) {
			Playlist known = knownPlaylists.get(id);
			if (known == null) {
				loadPlaylist(intent);
				return;
			}
			setPlaylist(known);
		}
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		int seek = intent.getIntExtra(EXTRA_SEEK_TO, -1);
		// PLAYER_TYPE keeps its previous value when the intent omits it.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		// Index and seek default to -1. A different index, or no player at all, starts that track
		// afresh; for example, PLAY with TRACK_INDEX 3 while track 3 is paused, and no SEEK_TO,
		// just resumes it.
		if (player == null || index != currentTrackIndex) {
			playTrack(index, seek);
			return;
		}
		if (seek >= 0) {
			seekTo(seek);
		}
		if (state == PlayerState.Paused) {
			if (prepared) {
				start();
			} else {
				// Paused before preparing finished: setting Preparing lets onPrepared start the
				// player.
				setState(PlayerState.Preparing);
			}
		}
	}

	/** Sends PLAYLIST_LOAD_INTENT and plays once that manager reports the playlist loaded. */
	private void loadPlaylist(final Intent play) {
		PendingIntent load = play.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		// Without a load intent or a manager prefix there is no way to get the playlist, so the
		// PLAY fails.
		if (load == null || managerPrefix == null) {
			fail(getString(R.string.error_no_playlist));
			return;
		}
		pendingPlay = play;
		// The title from the intent is shown while loading, so hasTrack is true during the wait.
		nowPlayingText = play.getStringExtra(EXTRA_TITLE);
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
		// Only one load is awaited at a time; an earlier receiver is replaced.
		if (managerReceiver != null) {
			broadcaster.unregisterReceiver(managerReceiver);
		}
		managerReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The receiver unregisters on the first answer of any kind. If another PLAY has
				// replaced pendingPlay meanwhile, this answer is ignored.
				broadcaster.unregisterReceiver(this);
				managerReceiver = null;
				if (pendingPlay != play) {
					return;
				}
				// Success also requires that onPlaylistLoaded stored the id; otherwise play would
				// only start another load.
				if (intent.getAction().endsWith(".PLAYLIST_LOADED")
						&& knownPlaylists.containsKey(play.getStringExtra(EXTRA_PLAYLIST_ID))) {
					play(play);
				} else {
					fail(getString(R.string.error_no_playlist));
				}
			}
		};
		// Each action is the manager prefix plus a suffix, so prefix P. gives
		// P.broadcast.PLAYLIST_LOADED. The filter requires CATEGORY_DEFAULT, so the manager's
		// broadcasts must carry it.
		IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(managerPrefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.registerReceiver(managerReceiver, filter);
		// The receiver is registered before send, so an immediate answer is not missed.
		try {
			load.send();
		} catch (PendingIntent.CanceledException e) {
			fail(getString(R.string.error_no_playlist));
		}
	}

	/**
	 * Starts a track from the beginning, or from seek ms: an asset from the playlist's folder, a
	 * remote track from its file in the download cache when there is one, else from its URL.
	 */
	private void playTrack(int index, int seek) {
		AudioItem item = playlist == null ? null : playlist.getItem(index);
		// No playlist, or no item at that index, fails and stops the service.
		if (item == null) {
			fail(getString(R.string.error_could_not_get_selected_item));
			return;
		}
		// The previous track's cache entry is marked STOPPED before its player is freed.
		if (player != null) {
			setCacheState(CacheItem.State.STOPPED);
			release();
		}
		currentTrackIndex = index;
		playlist.setCurrentIndex(index);
		currentItem = item;
		// Falls back to the uri when the track has no title, for the notification and the screens.
		nowPlayingText = item.title != null ? item.title : item.uri;
		pendingSeek = seek;
		player = new MediaPlayer();
		player.setOnPreparedListener(preparedListener);
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(errorListener);
		try {
			if (item.isAsset()) {
				// Asset paths are relative to the playlist's folder, so folder pod and uri ep1.mp3
				// open pod/ep1.mp3. MediaPlayer lets the caller close the descriptor once
				// setDataSource returns.
				AssetFileDescriptor afd = getAssets().openFd(
						TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				// The cached path is used only when the cache marks the key as kept and the file
				// still exists; otherwise a remote item streams from its URL. A local file plays
				// from its uri, neither streaming nor cached.
				String path = item.isRemote() && cacheService != null && cacheService.hasFile(item.uri)
						? cacheService.getFilePath(item.uri) : null;
				cachedFile = path != null && new File(path).exists();
				streaming = item.isRemote() && !cachedFile;
				player.setDataSource(cachedFile ? path : item.uri);
			}
			// prepareAsync returns at once; preparedListener continues later on the main thread.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// The new player stays assigned until fail calls stop, whose release frees it.
			fail(getString(R.string.error_message, e.getMessage()));
			return;
		}
		broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
		// Preparing is not mirrored into the cache; the entry changes only when playback starts,
		// pauses or stops.
		setState(PlayerState.Preparing);
	}

	private void start() {
		player.start();
		setState(PlayerState.Playing);
		handler.removeCallbacks(positionUpdater);
		handler.post(positionUpdater);
	}

	private void pause() {
		if (state == PlayerState.Playing || state == PlayerState.Preparing) {
			// While preparing, player.pause is skipped because the player is not ready, and the
			// position broadcast below is then -1.
			if (prepared) {
				player.pause();
			}
			handler.removeCallbacks(positionUpdater);
			setState(PlayerState.Paused);
			broadcastPosition(getCurrentPosition());
		}
	}

	/** Ends playback at the start of the track; the service ends once no screen is bound. */
	private void stop() {
		// Clears any parked PLAY. Position 0 is broadcast so the screens' seek bars reset.
		pendingPlay = null;
		release();
		nowPlayingText = null;
		setState(PlayerState.Stopped);
		broadcastPosition(0);
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
		stopForeground(true);
		stopSelf();
	}

	private void fail(String message) {
		// The error goes out before stop, so screens receive ERROR and then STATE_CHANGED with
		// Stopped.
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
		stop();
	}

	private void release() {
		handler.removeCallbacks(positionUpdater);
		// With no player this only resets the flags, so repeated calls are harmless.
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		streaming = false;
		cachedFile = false;
	}

	/** Updates the playlist and the cache entry, tells the screens and shows the notification. */
	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		if (newState != PlayerState.Preparing) {
			// Paused maps to PAUSED and Stopped to STOPPED; Playing maps to STREAMING for a URL
			// source and to PLAYING otherwise.
			setCacheState(newState == PlayerState.Paused ? CacheItem.State.PAUSED
					: newState == PlayerState.Stopped ? CacheItem.State.STOPPED
					: streaming ? CacheItem.State.STREAMING : CacheItem.State.PLAYING);
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType).putExtra(EXTRA_CURRENT_ITEM, currentItem));
		if (newState != PlayerState.Stopped) {
			// Every non-stopped change reposts the foreground notification under the same id,
			// updating its icon and text; stop removes it with stopForeground.
			startForeground(R.id.audio_player_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
					.setSmallIcon(newState == PlayerState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
					.setContentTitle(getNowPlayingText())
					.setContentText(playlist != null ? playlist.title : null)
					.setContentIntent(openOwner())
					.build());
		}
	}

	/** Opens the list screen that owns the playlist, telling it not to start playback again. */
	private PendingIntent openOwner() {
		// For example, the prefix a.B.PlaylistManager. gives the class name a.B.
		String owner = managerPrefix != null ? managerPrefix.replace(".PlaylistManager.", "")
				: playlist != null ? getPackageName() + "." + playlist.activityName : null;
		if (owner == null) {
			return null;
		}
		Intent open = new Intent().setClassName(this, owner).putExtra("fromNotification", true)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent instead of
		// keeping the old ones.
		return PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void setCacheState(CacheItem.State cacheState) {
		// Nothing is recorded before the cache connects or while no item has played.
		if (cacheService != null && currentItem.uri != null) {
			cacheService.setState(currentItem.uri, cacheState);
		}
	}

	private void broadcastPosition(int ms) {
		broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms)
				.putExtra(EXTRA_FILE, currentItem.uri));
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries CATEGORY_DEFAULT, so filters that require it match.
		broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	/** May be null. */
	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes over this playlist, possibly a new instance of the one playing: the track that plays
	 * goes on and becomes its current track.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// For example, if the playing item sits at index 4 in the new instance, both
		// currentTrackIndex and the playlist's index become 4. If indexOf gives -1, the next PLAY
		// of any index starts a fresh track.
		currentTrackIndex = playlist == null || player == null ? -1 : playlist.indexOf(currentItem);
		if (currentTrackIndex >= 0) {
			playlist.setCurrentIndex(currentTrackIndex);
			playlist.playerState = state;
		}
	}

	public int getPlayerType() {
		return playerType;
	}

	public PlayerState getPlayerState() {
		return state;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// Affects only the playlist held now; a playlist set later keeps its own mode.
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** A screen is in control: at the end of a track the playlist goes on as its modes say. */
	public void setActive(boolean active) {
		// Read only in onCompletion.
		this.active = active;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	/** Idle: neither preparing, playing nor paused. */
	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** The current track plays from its remote URL. */
	public boolean isStreaming() {
		return streaming;
	}

	/** The current remote track plays from its file in the download cache. */
	public boolean isPlayingCachedFile() {
		return cachedFile;
	}

	/** A player is prepared, so position and duration are valid. */
	public boolean isPrepared() {
		return prepared;
	}

	/** In ms; -1 when unknown. */
	public int getCurrentPosition() {
		// player is non-null whenever prepared is true, since release clears both together.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** In ms; -1 when unknown. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/** Before the track is prepared, it starts there. */
	public void seekTo(int ms) {
		if (prepared) {
			player.seekTo(ms);
		} else {
			// The value waits in pendingSeek until onPrepared, which applies it only if it is
			// positive.
			pendingSeek = ms;
		}
	}

	/** Never null: AudioItem.empty() when no track was played. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** A track plays, is paused or prepares, or a PLAY waits for its playlist. */
	public boolean hasTrack() {
		return nowPlayingText != null;
	}

	/** Title of the current track, or R.string.no_track. */
	public String getNowPlayingText() {
		return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this instance; clients take the service from
		// it, as cacheConnection does for AudioCacheService.
		return new ServiceBinder<AudioService>(this);
	}
}
