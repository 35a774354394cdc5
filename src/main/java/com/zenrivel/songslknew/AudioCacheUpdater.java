/*
 * Runs in the foreground, one request at a time. It uses the map AudioCacheService still holds
 * under AUDIO_CACHE_FILENAME, else reads that file, else starts an empty map of the default size.
 * It then sets KEY's path, pinned flag and DOWNLOADED state and writes the whole map back. The
 * reply carries the request's extras, so the receiver can tell which key and file it concerns.
 */
package com.zenrivel.songslknew;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache index file that is no longer the active one
 * (its one action, SET_DOWNLOADED): KEY gets the file PATH, is marked as kept and DOWNLOADED, and the index
 * file AUDIO_CACHE_FILENAME is saved. Answers AudioCacheUpdater.broadcast.SAVED or ERROR with all
 * the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it must enter the foreground at once.
		startForeground(R.id.audio_cache_updater_notification,
				new NotificationCompat.Builder(this, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_notify_sync).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.zenrivel.songslknew.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.zenrivel.songslknew.extra.KEY");
		File file = getFileStreamPath(fileName);
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		String result = "SAVED";
		Intent broadcast;

		try {
			// Only a missing file falls back to an empty map; a corrupt or unreadable one ends in
			// ERROR, and nothing is written.
			if (map == null) {
				try {
					map = AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize());
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// Each setter calls evict, but KEY was just touched and so sits at the most recent
			// end; it is dropped only if maxSize is 0.
			map.setPath(key, intent.getStringExtra("com.zenrivel.songslknew.extra.PATH"));
			map.setFlag(key, true);
			map.setState(key, CacheItem.State.DOWNLOADED);
			// A map parked by AudioCacheService is changed in place, so the service sees this
			// update as well as the file.
			map.write(file);
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		broadcast = new Intent("com.zenrivel.songslknew.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
