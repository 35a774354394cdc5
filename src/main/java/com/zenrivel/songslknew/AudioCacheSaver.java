/*
 * Runs in the foreground so the write can finish while the app is in the background, processing
 * one request at a time. It looks up the map AudioCacheService holds under FILENAME and writes it
 * with AudioCacheMap.write, then broadcasts the outcome locally with FILENAME. When no map is
 * parked, the file is left untouched.
 */
package com.zenrivel.songslknew;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService parked under FILENAME to the app-private file of
 * that name, and answers AudioCacheSaver.broadcast.SAVED, CANCELLED (no map parked) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it must enter the foreground at once.
		startForeground(R.id.audio_cache_saver_notification,
				new NotificationCompat.Builder(this, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_notify_sync).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.zenrivel.songslknew.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		String result = "SAVED";
		Intent broadcast;

		if (map == null) {
			result = "CANCELLED";
		} else {
			try {
				// getFileStreamPath resolves the bare name inside the app's private files
				// directory, the same place AudioCacheLoader reads from.
				map.write(getFileStreamPath(fileName));
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		broadcast = new Intent("com.zenrivel.songslknew.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.zenrivel.songslknew.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
