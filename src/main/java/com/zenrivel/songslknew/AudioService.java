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

	/**
	 * Playlists the managers loaded, by id. The managers call in from their worker threads.
	 */
	private static final Map<String, Playlist> knownPlaylists = new ConcurrentHashMap<>();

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

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
