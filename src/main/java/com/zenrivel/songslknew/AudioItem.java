package com.zenrivel.songslknew;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is an http(s) URL, a file path on the device, or a path
 * relative to the playlist's asset folder.
 */
public class AudioItem implements Parcelable {

	/** What kind of track this is: a single audio file or an endless live stream. */
	public enum Source {
		AUDIO, STREAM;

		public boolean isLive() {
			return this == STREAM;
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	/** Publication date as the feed gave it (RFC 822), or null. */
	public String date;
	/** Length in seconds; 0 or less when unknown. */
	public int duration;
	public Source source;

	public AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** An item that is the same as no other item. */
	public static AudioItem empty() {
		return new AudioItem(null, null, null, Source.AUDIO);
	}

	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isLocalFile() {
		return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
	}

	/** A file under the playlist's asset folder. */
	public boolean isAsset() {
		// An item with a null uri is neither remote, a local file nor an asset.
		return uri != null && !isRemote() && !isLocalFile();
	}

	/** Playable from the device without a download. */
	public boolean isLocal() {
		return isAsset() || isLocalFile();
	}

	public boolean isLiveStream() {
		// Requires a non-null source, which the constructor does not enforce.
		return source.isLive();
	}

	/** Same uri and title; an item without a uri matches nothing. */
	public boolean isSameItem(AudioItem other) {
		// TextUtils.equals treats two null titles as equal, so the uri alone decides in that case.
		return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title);
	}

	public static boolean isSameItem(AudioItem a, AudioItem b) {
		// A null first item matches nothing, not even another null.
		return a != null && a.isSameItem(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The field order must match createFromParcel exactly. source is written by name, so it
		// must be non-null here, and reading accepts only a known constant name.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(date);
		out.writeInt(duration);
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the three reads fill uri, title and
			// description in parcel order.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.date = in.readString();
			item.duration = in.readInt();
			item.source = Source.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
