/*
 * Keeps per-URI download records (state, pinned flag, file path, progress). Each setter replaces
 * the whole CacheItem under the lock and then calls evict outside it, and state changes are also
 * reported to statusListener. read and write move the map to and from a versioned binary file
 * through AtomicFile, and mergeFrom folds a newer map into this one.
 */
package com.zenrivel.songslknew;

import android.os.Environment;
import android.support.v4.util.AtomicFile;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache index: one CacheItem per URI, least recently used first. Past maxSize entries
 * the least recently used one is dropped and its file deleted. Every method is synchronized, because
 * the map is changed on the main thread and read by the saver and the screens' worker threads; the
 * listeners are called outside the lock.
 */
public class AudioCacheMap {
	/**
	 * Because maxSize is 0, any entry put into EMPTY is removed again by the evict that follows
	 * the put.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/** Reports a file that the map deleted itself. */
	public interface DeleteCallback {
		void onDelete(String key, String path, boolean success);
	}

	/**
	 * Written first in every file; read rejects a file whose first int differs, instead of
	 * misreading it.
	 */
	private static final int FORMAT_VERSION = 1;

	private final int maxSize;
	/**
	 * The final true selects access order: get and put move a key to the end, so evict's iterator
	 * meets the least recently used entry first. containsKey does not reorder, but getItem does,
	 * through items.get.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);
	/**
	 * Both callbacks are volatile because they are assigned from other threads; each use copies
	 * the field to a local first, so the check and the call see the same object.
	 */
	volatile CacheIndex.StatusListener statusListener;
	volatile DeleteCallback deleteCallback;

	public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
		this.maxSize = maxSize;
		this.deleteCallback = deleteCallback;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/** True when the entry keeps a complete downloaded file. */
	public synchronized boolean hasFile(String key) {
		CacheItem item = items.get(key);
		// Only the pinned flag is tested, not whether the file still exists; AudioService checks
		// existence itself.
		return item != null && item.pinned;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A missing key yields CacheItem.empty() instead of null, so callers read state and
		// progress without a null check.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.State getState(String key) {
		return getItem(key).state;
	}

	public synchronized int getProgress(String key) {
		return getItem(key).progress;
	}

	public void setState(String key, CacheItem.State state) {
		CacheItem item;

		synchronized (this) {
			// The old state is captured inside the lock, so the listener fires only for a real
			// change, and it is called after the lock is released.
			item = getItem(key);
			// A setter on an unknown key creates the entry, taking the untouched fields from
			// CacheItem.empty().
			items.put(key, new CacheItem(state, item.pinned, item.filePath, item.progress));
		}
		notifyState(key, item.state, state);
	}

	public void setFlag(String key, boolean pinned) {
		synchronized (this) {
			CacheItem item = getItem(key);
			items.put(key, new CacheItem(item.state, pinned, item.filePath, item.progress));
		}
		// setFlag, setProgress and setPath never notify statusListener, even when they create the
		// entry.
		evict();
	}

	public void setProgress(String key, int progress) {
		synchronized (this) {
			CacheItem item = getItem(key);
			items.put(key, new CacheItem(item.state, item.pinned, item.filePath, progress));
		}
		evict();
	}

	public void setProgressAndState(String key, int progress, CacheItem.State state) {
		CacheItem item;

		synchronized (this) {
			item = getItem(key);
			items.put(key, new CacheItem(state, item.pinned, item.filePath, progress));
		}
		notifyState(key, item.state, state);
	}

	public void setPath(String key, String path) {
		synchronized (this) {
			CacheItem item = getItem(key);
			items.put(key, new CacheItem(item.state, item.pinned, path, item.progress));
		}
		evict();
	}

	/** The path stored for a key; any other argument, such as a stored path, is returned as it is. */
	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.filePath : key;
	}

	/** The path stored for a key, empty when it has none. */
	public synchronized String getTempPath(String key) {
		return getItem(key).filePath;
	}

	/** The download folder, in the app's folder on the external storage. */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.zenrivel.songslknew/files/audio").getAbsolutePath();
	}

	/** A path in getDirectory() named after the URI that no file and no entry uses yet. */
	public synchronized String newTempPath(String key) {
		// URLUtil.guessFileName takes the name from the URL; for example, .../ep12.mp3 gives
		// ep12.mp3. On a clash the loop adds a counter prefix, giving 1_ep12.mp3, then 2_ep12.mp3,
		// until neither the disk nor any entry uses the path.
		String name = URLUtil.guessFileName(key, null, null);
		File file = new File(getDirectory(), name);

		for (int i = 1; file.exists() || isPathUsed(file.getAbsolutePath()); i++) {
			file = new File(getDirectory(), i + "_" + name);
		}
		return file.getAbsolutePath();
	}

	/**
	 * A linear scan of all entries; the caller must hold the lock, as newTempPath does.
	 */
	private boolean isPathUsed(String path) {
		for (CacheItem item : items.values()) {
			if (path.equals(item.filePath)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the other map's entries, which are the newer ones: they replace this map's, except that
	 * an entry without a file keeps the file this map has for it.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> entries;

		// The other map is copied under its own lock and merged under this one, so the two locks
		// are never held at once.
		synchronized (other) {
			entries = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
				CacheItem item = entry.getValue();
				CacheItem mine = items.get(entry.getKey());

				// An incoming entry with an empty path keeps this map's path and pinned flag but
				// takes the incoming state and progress. For example, mine {/x.mp3, pinned} plus
				// other {DOWNLOADING, "", 40} gives {DOWNLOADING, pinned, /x.mp3, 40}.
				if (mine != null && item.filePath.length() == 0) {
					item = new CacheItem(item.state, mine.pinned, mine.filePath, item.progress);
				}
				// Each put moves the key to the most recent end, so merged entries end up newest,
				// in the other map's order.
				items.put(entry.getKey(), item);
			}
		}
		evict();
	}

	private void notifyState(String key, CacheItem.State oldState, CacheItem.State state) {
		CacheIndex.StatusListener listener = statusListener;

		// evict runs before the listener is called, so the listener already sees the trimmed map.
		evict();
		if (listener != null && oldState != state) {
			listener.onStatusChanged(key, state);
		}
	}

	/** Drops the least recently used entries past maxSize, deleting and reporting their files. */
	private void evict() {
		List<Map.Entry<String, CacheItem>> evicted = new ArrayList<Map.Entry<String, CacheItem>>();

		synchronized (this) {
			Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
			// The loop removes from the head until size is at most maxSize, with no exception for
			// pinned entries. For example, with maxSize 2 and entries A, B, C (A oldest), only A
			// goes.
			while (items.size() > maxSize && it.hasNext()) {
				evicted.add(it.next());
				it.remove();
			}
		}
		// Files are deleted after the lock is released, so disk work does not block other threads
		// using the map.
		for (Map.Entry<String, CacheItem> entry : evicted) {
			File file = new File(entry.getValue().filePath);
			DeleteCallback callback = deleteCallback;

			// An entry with an empty path, or whose file is already gone, is dropped silently,
			// with no callback.
			if (entry.getValue().filePath.length() > 0 && file.exists()) {
				boolean success = file.delete();
				if (callback != null) {
					callback.onDelete(entry.getKey(), file.getPath(), success);
				}
			}
		}
	}

	/**
	 * Reads an index file written by write(). A DOWNLOADING entry comes back QUEUED, because its
	 * download ended with the process that ran it.
	 */
	public static AudioCacheMap read(File file, int maxSize) throws IOException {
		AudioCacheMap map = new AudioCacheMap(maxSize, null);
		// AtomicFile.openRead first restores a leftover backup if there is one; with no file at
		// all it throws FileNotFoundException, which AudioCacheLoader reports separately.
		DataInputStream in = new DataInputStream(new AtomicFile(file).openRead());

		try {
			if (in.readInt() != FORMAT_VERSION) {
				throw new IOException("Unknown cache index format: " + file);
			}
			// A zero or negative count reads no entries. A file shorter than the count ends in an
			// EOFException, which is an IOException.
			for (int count = in.readInt(); count > 0; count--) {
				String key = in.readUTF();
				String path = in.readUTF();
				CacheItem.State state = CacheItem.State.valueOf(in.readUTF());
				boolean pinned = in.readBoolean();
				int progress = in.readInt();

				if (state == CacheItem.State.DOWNLOADING) {
					state = CacheItem.State.QUEUED;
				}
				// Entries go straight into items with no eviction here; the evict after the loop
				// trims the oldest entries beyond the given maxSize and deletes their files.
				map.items.put(key, new CacheItem(state, pinned, path, progress));
			}
		} catch (IllegalArgumentException e) {
			// valueOf throws IllegalArgumentException for an unknown state name; it is rethrown as
			// IOException so callers handle a single type.
			throw new IOException("Corrupt cache index: " + file, e);
		} finally {
			in.close();
		}
		map.evict();
		return map;
	}

	/** Writes the entries, least recently used first, replacing the file only once all is written. */
	public void write(File file) throws IOException {
		Map<String, CacheItem> entries;
		AtomicFile atomicFile = new AtomicFile(file);
		FileOutputStream out;

		synchronized (this) {
			// A snapshot is taken under the lock and the disk write happens without it, so setters
			// are not blocked by file I/O. The copy keeps the access order, which read then
			// rebuilds.
			entries = new LinkedHashMap<String, CacheItem>(items);
		}
		// startWrite moves the current file aside as a backup. finishWrite drops the backup, and
		// failWrite deletes the partial file and restores the previous index.
		out = atomicFile.startWrite();
		try {
			DataOutputStream data = new DataOutputStream(out);
			data.writeInt(FORMAT_VERSION);
			data.writeInt(entries.size());
			for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
				CacheItem item = entry.getValue();
				data.writeUTF(entry.getKey());
				data.writeUTF(item.filePath);
				data.writeUTF(item.state.name());
				data.writeBoolean(item.pinned);
				data.writeInt(item.progress);
			}
			data.flush();
			atomicFile.finishWrite(out);
		} catch (IOException e) {
			atomicFile.failWrite(out);
			throw e;
		}
	}
}
