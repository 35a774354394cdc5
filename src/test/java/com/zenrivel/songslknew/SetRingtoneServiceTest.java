/*
 * Starts the ringtone service with a playlist item, its folder and a sound type, then checks the
 * local broadcast it sends, the toast, and what the system's default sound URI for that type now
 * holds. A receiver registered for the whole test collects the broadcast actions in order. set()
 * waits until a broadcast has arrived and a toast has been shown, so each case clears both first.
 */
package com.zenrivel.songslknew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import com.google.common.io.ByteStreams;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import stubs.Device;

/** Setting a track as a sound, started as the list screens start it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final Device device = Device.get();
	/**
	 * Actions of the service's broadcasts, in the order they were received.
	 */
	private final List<String> results = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			results.add(intent.getAction());
		}
	};

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		// A filter matches an intent when every category of the intent is in the filter, so this
		// one takes the broadcasts with or without the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private void set(Playlist playlist, int index, int type) {
		app.startService(new Intent(app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, playlist.getItem(index))
				.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.folder)
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type));
		// Fails unless both the broadcast and the toast arrive within ten seconds.
		assertTrue(device.waitFor(() -> !results.isEmpty() && ShadowToast.getLatestToast() != null, 10000));
	}

	@Test
	public void setsAnAssetOrAServedTrackAsRingtoneNotificationOrAlarm() throws Exception {
		Playlist playlist = AudioServiceTest.playlist();
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
		String[] names = {"ringtone", "notification sound", "alarm sound"};
		// The expected bytes of items 0 to 2: the first is an asset of the app, the other two are
		// files the host serves.
		String[] files = {"src/main/assets/Podcast37182/podcast_playlist_2/intro.wav", "stubs/host/audio/podcast37182_ep1.wav",
				"stubs/host/audio/podcast37182_ep2.wav"};
		for (int i = 0; i < 3; i++) {
			results.clear();
			// Clearing the results and the toast keeps the wait in set() from passing on the
			// previous round's.
			ShadowToast.reset();
			set(playlist, i, types[i]);
			assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, results.get(0));
			assertEquals(playlist.getItem(i).title + " is now the " + names[i], ShadowToast.getTextOfLatestToast());
			// Reads back the sound now set for the type: its bytes must equal the source file, and
			// its media row must hold 1 in the flag column for that type.
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			try (InputStream in = app.getContentResolver().openInputStream(sound);
					Cursor row = app.getContentResolver().query(sound, new String[] {flags[i]}, null, null, null)) {
				assertArrayEquals(Files.readAllBytes(new File(files[i]).toPath()), ByteStreams.toByteArray(in));
				assertTrue(row.moveToFirst());
				assertEquals(1, row.getInt(0));
			}
		}
	}

	@Test
	public void refusesALiveStream() {
		set(AudioServiceTest.playlist(), 3, RingtoneManager.TYPE_RINGTONE);
		assertEquals(SetRingtoneService.BROADCAST_ERROR, results.get(0));
		assertEquals("Error: A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
	}
}
