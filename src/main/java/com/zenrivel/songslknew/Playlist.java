/*
 * Keeps an ordered track list, the current index and the advance, repeat and shuffle modes that
 * previous() and advance() use to move that index. PlaylistExpander builds a Playlist from a
 * screen's resource arrays, fetching and parsing RSS feeds over HTTP, and PlaylistLoader stores
 * one as JSON in private app files and reads it back. Both helpers share the LoadState enum, keep
 * their state in a volatile field that another thread may set to CANCELLED, and refuse to leave
 * CANCELLED once it is set.
 */
package com.zenrivel.songslknew;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index and play modes.
 *
 * The four resource arrays of a podcast screen (files, titles, descriptions, types) describe its
 * entries. The type words are "podcast" (an RSS 2.0 feed whose items become the tracks),
 * "stream" (one live stream) and "audio" (one audio file: a URL or a file under the asset folder).
 */
public class Playlist {

	public enum AdvanceMode { MANUAL, AUTOMATIC }

	public enum AdvanceReason { MANUAL, COMPLETED }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	static final String TYPE_PODCAST = "podcast";
	static final String TYPE_STREAM = "stream";

	/**
	 * One generator shared by all playlists for shuffle picks.
	 */
	private static final Random random = new Random();

	public String id;
	public String title;
	/** Asset folder that relative track uris are under, e.g. "Podcast37182/podcast_playlist_2". */
	public String folder;
	/** Class name of the episode screen that shows the tracks. */
	public String activityClassName;
	/** Name of the list screen, e.g. "Podcast37182", contained in activityClassName. */
	public String activityName;
	public AdvanceMode advanceMode = AdvanceMode.MANUAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items = new ArrayList<>();
	/**
	 * Holds -1 or any value set or loaded; readers go through isValidIndex, so an index outside
	 * the list yields no current item.
	 */
	private int currentIndex = -1;

	/**
	 * True when some entry is a feed that a playlist manager must fetch and expand. Reads only the
	 * resource arrays.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		String[] types = context.getResources().getStringArray(typesResId);
		String[] files = context.getResources().getStringArray(filesResId);
		// The two arrays are read by position, so files must be at least as long as types; any
		// "http" prefix, https included, marks a fetchable feed.
		for (int i = 0; i < types.length; i++) {
			if (TYPE_PODCAST.equals(types[i]) && files[i].startsWith("http")) {
				return true;
			}
		}
		return false;
	}

	/** Nothing needs loading before playlists are compared. */
	public static void ensureLoaded() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Null for an index outside the list. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	/** -1 when no track is current. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrent(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Exact string equality, first match wins, so a duplicate uri further down is never
			// found.
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Uses AudioItem.isSameItem rather than equals; the first match wins.
			if (items.get(i).isSameItem(item)) {
				return i;
			}
		}
		return -1;
	}

	/** The same playlist, possibly another instance of it (loaded again, expanded again). */
	public boolean isSamePlaylist(Playlist other) {
		// Two playlists with null ids are never the same, even one instance compared with itself.
		return other != null && id != null && id.equals(other.id);
	}

	/** This very instance. */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/** Steps back one track; from the first to the last only when repeating all tracks. */
	public void previous() {
		// From index 0 or -1, ALL_TRACKS wraps to the last track, e.g. 4 of five, otherwise the
		// index becomes 0; on an empty list it ends at -1 under ALL_TRACKS and is left alone
		// otherwise.
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = items.size() - 1;
		} else if (!items.isEmpty()) {
			currentIndex = 0;
		}
	}

	/**
	 * Moves to the next track, or a random other one when shuffling. A finished track repeats with
	 * ONE_TRACK. Returns false, leaving the index, at the end of the list unless repeating all.
	 */
	public boolean advance(AdvanceReason reason) {
		int size = items.size();
		if (size == 0) {
			return false;
		}
		// Only a natural end under ONE_TRACK replays; a manual skip still moves on.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int next = currentIndex + 1;
		if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
			// Picks among the other size - 1 tracks by shifting draws at or above the current
			// index up by one: with five tracks and current 2, draws 0..3 map to 0, 1, 3, 4, so
			// the current track never repeats, and shuffle never ends the list.
			next = random.nextInt(isValidIndex(currentIndex) ? size - 1 : size);
			if (isValidIndex(currentIndex) && next >= currentIndex) {
				next++;
			}
		} else if (next >= size) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			next = 0;
		}
		currentIndex = next;
		return true;
	}

	/**
	 * Builds a playlist from the resource arrays. Feed entries are fetched and read over HTTP, so
	 * adding arrays that hold one blocks and belongs on a worker thread; cancel() stops it.
	 */
	public static class PlaylistExpander {

		public String id;
		public String title;
		public String folder;
		public String activityClassName;
		public AdvanceMode advanceMode = AdvanceMode.MANUAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		/**
		 * Collected across addTracks calls and copied into each playlist that build() makes.
		 */
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Written by the worker and by cancel() on another thread, hence volatile; moveTo keeps
		 * CANCELLED final.
		 */
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
		/**
		 * The feed connection open right now, so cancel() can disconnect it from another thread;
		 * null between feeds.
		 */
		private volatile HttpURLConnection connection;

		/** For a screen's own playlist: no tracks yet, or tracks from its resource arrays. */
		public PlaylistExpander(Context context) {
		}

		/** For a manager's expansion of the playlist with this id. */
		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		/** A feed that cannot be fetched or read fails the expansion: build() then gives null. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// After a cancel nothing is fetched; otherwise each call appends to the tracks
			// gathered so far, so several array sets can be added in turn.
			if (!moveTo(PlaylistLoader.LoadState.RUNNING)) {
				return this;
			}
			try {
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					// The four arrays are indexed together; "stream" becomes a STREAM item, and
					// every type other than "podcast" or "stream" becomes a plain AUDIO item.
					if (TYPE_PODCAST.equals(types[i])) {
						addFeed(files[i]);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i],
								TYPE_STREAM.equals(types[i]) ? AudioItem.Source.STREAM : AudioItem.Source.AUDIO));
					}
				}
				moveTo(PlaylistLoader.LoadState.FINISHED);
			} catch (IOException | XmlPullParserException e) {
				// A podcast entry whose file is not a URL fails here too, since
				// MalformedURLException is an IOException; a read broken by cancel() that throws
				// one of these also lands here, but moveTo leaves CANCELLED in place.
				e.printStackTrace();
				moveTo(PlaylistLoader.LoadState.FAILED);
			}
			return this;
		}

		private void addFeed(String url) throws IOException, XmlPullParserException {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// Published before connecting so a concurrent cancel() can disconnect it.
			connection = c;
			try {
				// A cancel that came before the connection existed could not cut it off.
				c.connect();
				if (isCancelled()) {
					return;
				}
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
				}
				InputStream in = c.getInputStream();
				XmlPullParser p = Xml.newPullParser();
				// With namespace processing off, prefixed names such as "itunes:author" come back
				// whole and are matched as plain strings below.
				p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				p.setInput(in, null);
				p.nextTag();
				p.require(XmlPullParser.START_TAG, null, "rss");
				String channelTitle = null;
				AudioItem item = null;
				// Each item collects its enclosure url, title, description, pubDate, author and
				// duration; the first title before any item is the channel title, given to every
				// item as its album.
				for (int e = p.next(); e != XmlPullParser.END_DOCUMENT && !isCancelled(); e = p.next()) {
					String tag = p.getName();
					if (e == XmlPullParser.END_TAG && "item".equals(tag)) {
						item.album = channelTitle;
						// An item without an enclosure url has nothing to play and is dropped.
						if (item.uri != null) {
							items.add(item);
						}
						item = null;
					} else if (e != XmlPullParser.START_TAG) {
						continue;
					} else if ("item".equals(tag)) {
						item = new AudioItem(null, null, null, AudioItem.Source.AUDIO);
					} else if (item == null) {
						if ("title".equals(tag) && channelTitle == null) {
							channelTitle = p.nextText();
						}
					} else if ("enclosure".equals(tag)) {
						item.uri = p.getAttributeValue(null, "url");
					} else if ("title".equals(tag)) {
						item.title = p.nextText();
					} else if ("description".equals(tag)) {
						item.description = p.nextText();
					} else if ("pubDate".equals(tag)) {
						item.date = p.nextText();
					} else if ("itunes:author".equals(tag)) {
						item.artist = p.nextText();
					} else if ("itunes:duration".equals(tag)) {
						item.duration = parseDuration(p.nextText());
					}
				}
			} finally {
				connection = null;
				c.disconnect();
			}
		}

		/** "1:02:03", "62:03" or "3723" as seconds; 0 when unreadable. */
		private static int parseDuration(String text) {
			// Each colon-separated part multiplies the total by 60 before adding: "1:02:03" gives
			// 1, then 62, then 3723; an empty or non-numeric part gives 0.
			int seconds = 0;
			try {
				for (String part : text.trim().split(":")) {
					seconds = seconds * 60 + Integer.parseInt(part);
				}
			} catch (NumberFormatException e) {
				return 0;
			}
			return seconds;
		}

		/** Null after a failed or cancelled expansion. */
		public Playlist build() {
			// A cancel, even one after a finished fetch, yields null; any other state builds with
			// the tracks gathered so far, none while pending.
			if (state == PlaylistLoader.LoadState.FAILED || isCancelled()) {
				return null;
			}
			Playlist playlist = new Playlist();
			// Without an id the folder serves as the id.
			playlist.id = id != null ? id : folder;
			playlist.title = title;
			playlist.folder = folder;
			playlist.activityClassName = activityClassName;
			String name = activityClassName != null ? activityClassName : String.valueOf(folder);
			// Takes the part after the last dot, cut at the first underscore or slash:
			// "com.x.Podcast37182_Episodes" and the folder "Podcast37182/podcast_playlist_2" both
			// give "Podcast37182"; with neither set the name is "null".
			playlist.activityName = name.substring(name.lastIndexOf('.') + 1).split("[_/]")[0];
			playlist.advanceMode = advanceMode;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			// Copies the item references, so later addTracks calls do not change a built playlist,
			// though the AudioItem objects are shared.
			playlist.items.addAll(items);
			return playlist;
		}

		/** May be called from any thread; an HTTP read in progress is cut off. */
		public void cancel() {
			// State is set before the connection is read, so a feed that connects after this sees
			// the cancel right after connect().
			state = PlaylistLoader.LoadState.CANCELLED;
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoadState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoadState.RUNNING;
		}

		/** A cancel is never overwritten. */
		private boolean moveTo(PlaylistLoader.LoadState next) {
			if (isCancelled()) {
				return false;
			}
			state = next;
			return true;
		}
	}

	/**
	 * Reads or writes a playlist as JSON in the app's private files, with the time it was saved.
	 */
	public static class PlaylistLoader {

		public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/** Set to CANCELLED from another thread; load and save never overwrite that. */
		public volatile LoadState state = LoadState.PENDING;
		/** When the file that load() read was saved, in milliseconds since the epoch. */
		public long loadedAt;
		/**
		 * Set by the constructor for save() or by a successful load(); a failed load keeps the
		 * previous value.
		 */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** FileNotFoundException when there is no such file; unreadable content leaves isFailed(). */
		public void load(Context context, String filename) throws IOException {
			// A cancelled loader reads nothing and leaves its playlist as it was.
			if (!moveTo(LoadState.RUNNING)) {
				return;
			}
			try {
				// A missing file throws FileNotFoundException out of load, and the finally below
				// marks the state FAILED.
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; ) {
						text.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				JSONObject json = new JSONObject(text.toString("UTF-8"));
				Playlist p = new Playlist();
				// Optional strings come back null when absent, matching save(), where
				// JSONObject.put drops a key whose value is null; activityName, the modes,
				// currentIndex, tracks, the track uri, source, duration and savedAt are required
				// and throw JSONException when missing.
				p.id = json.optString("id", null);
				p.title = json.optString("title", null);
				p.folder = json.optString("folder", null);
				p.activityClassName = json.optString("activityClassName", null);
				p.activityName = json.getString("activityName");
				// An unknown mode name throws IllegalArgumentException, which is not caught here;
				// the finally still turns RUNNING into FAILED.
				p.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.currentIndex = json.getInt("currentIndex");
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
							t.optString("description", null), AudioItem.Source.valueOf(t.getString("source")));
					item.artist = t.optString("artist", null);
					item.album = t.optString("album", null);
					item.date = t.optString("date", null);
					item.duration = t.getInt("duration");
					p.items.add(item);
				}
				loadedAt = json.getLong("savedAt");
				playlist = p;
				moveTo(LoadState.FINISHED);
			} catch (JSONException e) {
				e.printStackTrace();
				moveTo(LoadState.FAILED);
			} finally {
				// Any exception that escapes leaves RUNNING, which becomes FAILED here, while a
				// cancel set meanwhile stays.
				if (state == LoadState.RUNNING) {
					state = LoadState.FAILED;
				}
			}
		}

		/** The playlist that load() read. */
		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			// The result of moveTo is not checked, so a cancelled loader still writes the file but
			// keeps the state CANCELLED.
			moveTo(LoadState.RUNNING);
			try {
				JSONObject json = new JSONObject();
				// Stored in milliseconds since the epoch; load() reads it back into loadedAt.
				json.put("savedAt", System.currentTimeMillis());
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("folder", playlist.folder);
				json.put("activityClassName", playlist.activityClassName);
				json.put("activityName", playlist.activityName);
				json.put("advanceMode", playlist.advanceMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject()
							.put("uri", item.uri)
							.put("title", item.title)
							.put("description", item.description)
							.put("artist", item.artist)
							.put("album", item.album)
							.put("date", item.date)
							.put("duration", item.duration)
							.put("source", item.source.name()));
				}
				json.put("tracks", tracks);
				// MODE_PRIVATE replaces any earlier file of that name rather than appending.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				moveTo(LoadState.FINISHED);
			} catch (JSONException e) {
				// JSON errors reach callers as IOException, so they see one failure type; a write
				// failure likewise leaves RUNNING, turned into FAILED below.
				throw new IOException(e);
			} finally {
				if (state == LoadState.RUNNING) {
					state = LoadState.FAILED;
				}
			}
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		private boolean moveTo(LoadState next) {
			if (isCancelled()) {
				return false;
			}
			state = next;
			return true;
		}
	}
}
