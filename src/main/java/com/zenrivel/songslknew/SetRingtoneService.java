/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent builds a media
 * store row flagged for the sound type, writes the track's bytes and makes that row the default
 * for the type. For a remote track, open first waits for the binding to AudioCacheService that
 * onCreate starts and onDestroy ends; the ServiceConnection reports it through the latch and
 * cacheService. finish ends every request, success or failure, with a local broadcast and a toast.
 */
package com.zenrivel.songslknew;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it (an asset, the file
 * the download cache holds, or else a download) into the shared folder for that type as a media
 * store entry flagged for it, and makes it the default. Broadcasts RINGTONE_SET or ERROR, and tells the user.
 */
public class SetRingtoneService extends IntentService {

	/** Parcelable AudioItem. */
	public static final String EXTRA_AUDIO_ITEM = "com.zenrivel.songslknew.SetRingtoneService.AUDIO_ITEM";
	/** The playlist's asset folder, for an asset track. */
	public static final String EXTRA_AUDIO_FOLDER = "com.zenrivel.songslknew.SetRingtoneService.AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
	public static final String EXTRA_RINGTONE_TYPE = "com.zenrivel.songslknew.SetRingtoneService.RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = "com.zenrivel.songslknew.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.zenrivel.songslknew.SetRingtoneService.ERROR";

	/**
	 * Opened once by the first connection; after that, waits return at once, even after a
	 * disconnect.
	 */
	private final CountDownLatch cacheConnected = new CountDownLatch(1);
	/**
	 * volatile because the connection sets it on the main thread and open reads it on the worker
	 * thread.
	 */
	private volatile AudioCacheService cacheService;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheConnected.countDown();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// BIND_AUTO_CREATE starts the cache service if it is not running. Binding in onCreate
		// gives the connection time to arrive before a request needs it.
		bindService(new Intent("com.zenrivel.songslknew.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type counts as a ringtone. Any value other than alarm or notification gets the
		// ringtone label and folder.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
				: type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
		try {
			if (item.isLiveStream()) {
				// Thrown as an IOException so that a live stream takes the same error broadcast
				// and toast as a failed copy, with its own message.
				throw new IOException(getString(R.string.unable_to_set_live_stream, typeName));
			}
			String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			String name = AudioCacheService.getFileName(item.uri);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE,
					MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
			// For each of the three known types exactly one flag is true, so the sound is listed
			// only under its own type. IS_MUSIC false keeps it apart from music.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// The shared folders are on external storage; from Android 10 on they are written through the media store.
			Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			File file = null;
			// On Android 10 and later, the row is inserted first with RELATIVE_PATH and the bytes
			// are written through the returned uri. Before that, the file is written to the public
			// folder first and the row points at it through DATA.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
			} else {
				file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
				file.getParentFile().mkdirs();
				copy(open(item, folder), new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// Removing any row already recorded for this path keeps a repeated set of the same
				// track from adding a second row.
				getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
			}
			Uri sound = getContentResolver().insert(table, values);
			// A null uri means the media store did not create the row; the file name becomes the
			// error message.
			if (sound == null) {
				throw new IOException(name);
			}
			// file is null only on the Android 10 path, where the row exists before its content is
			// written.
			if (file == null) {
				copy(open(item, folder), getContentResolver().openOutputStream(sound));
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			finish(BROADCAST_RINGTONE_SET, getString(R.string.sound_set, item.title, typeName));
		} catch (IOException | RuntimeException | InterruptedException e) {
			finish(BROADCAST_ERROR, getString(R.string.error_message, e.getMessage()));
		}
	}

	/** The track's bytes: the asset, a local file, the download cache's file, or else the download. */
	private InputStream open(AudioItem item, String folder) throws IOException, InterruptedException {
		if (item.isAsset()) {
			// Example: folder songs and uri a.mp3 open songs/a.mp3; a null or empty folder opens
			// a.mp3 from the asset root.
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		if (item.isLocalFile()) {
			return new FileInputStream(Uri.parse(item.uri).getPath());
		}
		// If the binding has not arrived within 10 seconds, cacheService is still null and the
		// track is read from the network.
		cacheConnected.await(10, TimeUnit.SECONDS);
		AudioCacheService cache = cacheService;
		// The file must be known to the cache and still exist on disk; otherwise the download is
		// used.
		if (cache != null && cache.hasFile(item.uri) && new File(cache.getFilePath(item.uri)).exists()) {
			return new FileInputStream(cache.getFilePath(item.uri));
		}
		return new URL(item.uri).openStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	private void finish(String action, final String message) {
		// The broadcast carries only the action and no extras, so receivers learn only success or
		// failure.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
		// onHandleIntent's worker thread has no Looper, which a toast needs, so the toast is
		// posted to the main thread. The application context is used because this service may stop
		// before the post runs.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
