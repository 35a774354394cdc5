package com.zenrivel.songslknew;

import android.app.IntentService;
import android.content.Intent;

/**
 * Sets a track as the ringtone, notification sound or alarm sound.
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

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
