/*
 * Keeps each URL's CacheItem in a LinkedHashMap ordered by access, so the first entry is the least
 * recently used. Every setter changes the item under the lock and then calls trim, which drops the
 * eldest unpinned items past capacity and deletes their files after the lock is let go. Status
 * changes reach statusListener, and each deletion reaches deleteCallback, also outside the lock.
 * writeTo and readFrom save and restore the items in their order.
 */
package com.mivorio.dev137436.app239156;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-memory index of one cache file: a CacheItem per URL, least recently used first. All
 * methods are safe across threads; the listeners are called outside the lock.
 */
public class AudioCacheMap {
	/**
	 * With capacity 0, an item that is not pinned is evicted by the first setter that touches it.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private static final int FILE_VERSION = 1;

	/**
	 * Told of each file deleted because its item was evicted.
	 */
	public interface DeleteCallback {
		void onFileDeleted(String key, String filePath, boolean success);
	}

	public volatile DeleteCallback deleteCallback;
	public volatile CacheManager.StatusListener statusListener;

	private final int capacity;
	/**
	 * The third argument true orders by access: every get or put of a key moves it to the end.
	 * containsKey does not count as an access.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	/**
	 * capacity is the number of items kept; past it the least recently used items that are not
	 * pinned are evicted and their files deleted.
	 */
	public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
		this.capacity = capacity;
		this.deleteCallback = deleteCallback;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/**
	 * Returns a copy of the item, or an empty item when the key is unknown.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// items.get counts as an access, so reading an item makes it the last to be evicted. The
		// copy keeps callers from changing an item outside the lock.
		return (item != null) ? copy(item) : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getState(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized int getProgress(String key) {
		CacheItem item = items.get(key);
		// -1 means no item for the key, as opposed to a real progress value.
		return (item != null) ? item.progress : -1;
	}

	/**
	 * True when the item's download is kept.
	 */
	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.pinned;
	}

	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.fileName : "";
	}

	public void setState(String key, CacheItem.CacheState state) {
		synchronized (this) {
			// A setter creates the item when missing, so calling any setter adds the key.
			obtain(key).state = state;
		}
		// trim runs after the lock is left, because deleting files and calling the callbacks
		// should not happen while holding it.
		trim();
		notifyStatus(key, state);
	}

	public void setProgress(String key, int progress) {
		synchronized (this) {
			obtain(key).progress = progress;
		}
		trim();
	}

	public void setProgress(String key, int progress, CacheItem.CacheState state) {
		synchronized (this) {
			CacheItem item = obtain(key);
			item.progress = progress;
			item.state = state;
		}
		trim();
		notifyStatus(key, state);
	}

	public void setPinned(String key, boolean pinned) {
		synchronized (this) {
			obtain(key).pinned = pinned;
		}
		trim();
	}

	public void setPath(String key, String path) {
		synchronized (this) {
			obtain(key).fileName = path;
		}
		trim();
	}

	/**
	 * The directory that downloads are saved in; download() creates it when needed.
	 */
	public String getDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
	}

	/**
	 * The path a download of this key is saved to: the URL's file name in the download directory,
	 * prefixed with the key's hash so that equal names from different URLs do not collide.
	 */
	public String getTempPath(String key) {
		// The hash is printed as eight hex digits: hashCode 255 gives "000000ff_", and -1 gives
		// "ffffffff_". The rest is the file name URLUtil guesses from the URL.
		String name = String.format("%08x_", key.hashCode()) + URLUtil.guessFileName(key, null, null);
		return new File(getDirectory(), name).getAbsolutePath();
	}

	public String createTempPath(String key) {
		return getTempPath(key);
	}

	/**
	 * Copies all of other's items into this map; other's item wins where both hold a key.
	 */
	public void mergeFrom(AudioCacheMap other) {
		// Merging into itself would only rewrite the same entries, so it returns early.
		if (other == null || other == this) {
			return;
		}
		// other's snapshot is taken under other's lock, and only then is this lock taken. Never
		// holding both at once keeps two maps merging into each other from waiting on each other
		// forever.
		Map<String, CacheItem> otherItems = other.snapshot();
		synchronized (this) {
			// Keys that other holds replace this map's items and, as puts in an access-ordered
			// map, become the most recently used.
			items.putAll(otherItems);
		}
		trim();
	}

	public void writeTo(OutputStream out) throws IOException {
		// The snapshot keeps the lock only for copying, so slow I/O does not block the map.
		Map<String, CacheItem> copies = snapshot();
		DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
		// Layout: version int, item count, then per item key, state name, progress, pinned flag
		// and file name. writeUTF throws UTFDataFormatException for a string over 65535 encoded
		// bytes.
		data.writeInt(FILE_VERSION);
		data.writeInt(copies.size());
		for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
			CacheItem item = entry.getValue();
			data.writeUTF(entry.getKey());
			data.writeUTF(item.state.name());
			data.writeInt(item.progress);
			data.writeBoolean(item.pinned);
			data.writeUTF(item.fileName);
		}
		// The buffer must be flushed here because the caller closes the stream it passed in, not
		// this wrapper, and unflushed bytes would be lost.
		data.flush();
	}

	/**
	 * Adds the items written by writeTo. Throws IOException for a file it cannot read.
	 */
	public void readFrom(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(new BufferedInputStream(in));
		// A file of any other version is rejected before anything is added.
		if (data.readInt() != FILE_VERSION) {
			throw new IOException("Unknown cache file version");
		}
		int count = data.readInt();
		// Items are gathered in a separate map first, so a file that ends early (EOFException) or
		// holds an unknown state leaves this map unchanged.
		LinkedHashMap<String, CacheItem> read = new LinkedHashMap<String, CacheItem>();
		// A count of 0 or below reads no items.
		for (int i = 0; i < count; i++) {
			String key = data.readUTF();
			CacheItem item = new CacheItem();
			try {
				item.state = CacheItem.CacheState.valueOf(data.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException("Unknown cache state", e);
			}
			item.progress = data.readInt();
			item.pinned = data.readBoolean();
			item.fileName = data.readUTF();
			read.put(key, item);
		}
		synchronized (this) {
			// Keys already present are overwritten by the file's items.
			items.putAll(read);
		}
		trim();
	}

	private synchronized Map<String, CacheItem> snapshot() {
		LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			copies.put(entry.getKey(), copy(entry.getValue()));
		}
		return copies;
	}

	/**
	 * Returns the item for key, adding an empty one when there is none. The caller holds the lock.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Evicts the least recently used unpinned items past the capacity and deletes their files.
	 */
	private void trim() {
		List<String> keys = new ArrayList<String>();
		List<String> paths = new ArrayList<String>();
		synchronized (this) {
			Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
			// Walks from the eldest entry and skips pinned ones. Example: capacity 2 with A
			// pinned, then B, then C: A is skipped, B is removed, and the size 2 ends the loop.
			// When every item is pinned, the map stays over capacity.
			while (items.size() > capacity && iterator.hasNext()) {
				Map.Entry<String, CacheItem> entry = iterator.next();
				if (!entry.getValue().pinned) {
					keys.add(entry.getKey());
					paths.add(entry.getValue().fileName);
					iterator.remove();
				}
			}
		}
		for (int i = 0; i < keys.size(); i++) {
			File file = new File(paths.get(i));
			// An evicted item with no file name, or whose file is already gone, deletes nothing
			// and triggers no callback.
			if (paths.get(i).length() > 0 && file.exists()) {
				boolean success = file.delete();
				// The volatile field is read once, so a callback cleared by another thread
				// mid-loop is not called on null.
				DeleteCallback callback = deleteCallback;
				if (callback != null) {
					callback.onFileDeleted(keys.get(i), paths.get(i), success);
				}
			}
		}
	}

	private void notifyStatus(String key, CacheItem.CacheState state) {
		CacheManager.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	private static CacheItem copy(CacheItem item) {
		CacheItem copy = new CacheItem();
		copy.state = item.state;
		copy.fileName = item.fileName;
		copy.pinned = item.pinned;
		copy.progress = item.progress;
		return copy;
	}
}
