package com.zenrivel.songslknew;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of a playlist.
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

	/** A playlist was loaded fresh from its file: remember it. */
	public static void onPlaylistLoaded(Playlist playlist) {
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

	/** May be null. */
	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes over this playlist; what plays goes on when the playlist holds it. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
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
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** A screen is in control: at the end of a track the playlist goes on as its modes say. */
	public void setActive(boolean active) {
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
		return false;
	}

	/** The current remote track plays from its file in the download cache. */
	public boolean isPlayingCachedFile() {
		return false;
	}

	/** A player is prepared, so position and duration are valid. */
	public boolean isPrepared() {
		return false;
	}

	/** In ms; -1 when unknown. */
	public int getCurrentPosition() {
		return -1;
	}

	/** In ms; -1 when unknown. */
	public int getDuration() {
		return -1;
	}

	public void seekTo(int ms) {
	}

	/** Never null: AudioItem.empty() when no track is current. */
	public AudioItem getCurrentItem() {
		return AudioItem.empty();
	}

	public boolean hasTrack() {
		return false;
	}

	/** Title of the current track, or R.string.no_track. */
	public String getNowPlayingText() {
		return getString(R.string.no_track);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}
}
