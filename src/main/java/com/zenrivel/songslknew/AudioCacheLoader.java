/*
 * Runs requests one at a time on the IntentService worker thread. It reads the index file named by
 * FILENAME with the default cache size, parks the resulting map in AudioCacheService under that
 * same name, and broadcasts the outcome locally. Receivers tell the cases apart by the action
 * suffix, and MERGE_AND_DELETE is echoed as false when the request did not carry it.
 */
package com.zenrivel.songslknew;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache index file FILENAME and parks the map under that name with
 * AudioCacheService.putCache, then answers AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND or
 * ERROR, each with FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.zenrivel.songslknew.extra.FILENAME");
		String result;
		Intent broadcast;

		try {
			// Parked before LOADED is sent, because the service fetches the map with getCache.
			AudioCacheService.putCache(fileName, AudioCacheMap.read(getFileStreamPath(fileName),
					AudioCacheService.getDefaultCacheSize()));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		broadcast = new Intent("com.zenrivel.songslknew.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.zenrivel.songslknew.extra.FILENAME", fileName);
		broadcast.putExtra("com.zenrivel.songslknew.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.zenrivel.songslknew.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
