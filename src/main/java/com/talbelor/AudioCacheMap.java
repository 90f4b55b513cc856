/*
 * Keeps one cache file's index from source URI to CacheItem in a LinkedHashMap in access order.
 * Iteration therefore runs from least to most recently used, and the map evicts its eldest entry
 * once it is past its size limit. The setters create missing entries on demand, all access to
 * items is synchronized on the map, and status changes go to statusListener after the lock is
 * released. Cached files sit in an audio_cache directory under java.io.tmpdir, named by a
 * name-based UUID of the key. write and read turn the index into a JSON object and back.
 */
package com.talbelor;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The index of one cache file: source URI -> CacheItem, in least recently used order.
 */
public class AudioCacheMap {

	public interface CacheDeleteListener {
		void onDeleteResult(String from, String to, boolean isDeleted);
	}

	/**
	 * maxSize is 0, so any item put into EMPTY is evicted at once.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * May be null; setStatus reads it once into a local and calls it outside the lock.
	 */
	public AudioCacheListener statusListener;
	public CacheDeleteListener deleteListener;

	private final int maxSize;
	/**
	 * The true third argument makes get and put move a key to the end, so the first key is the
	 * least recently used.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int maxSize, CacheDeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	// Past maxSize the least recently used item is dropped, and its cached file deleted.
	private synchronized void put(String key, CacheItem item) {
		items.put(key, item);
		// Keeps size at most maxSize. Example: with maxSize 2 holding a then b, putting c leaves a
		// first, so a is removed.
		while(items.size() > maxSize) {
			final String eldest = items.keySet().iterator().next();
			if(items.remove(eldest).flag) {
				// Only items flagged as cached have a file deleted, and the result is reported to
				// deleteListener whether or not the delete succeeded.
				final String path = getCachedPath(eldest);
				final boolean deleted = new File(path).delete();
				if(deleteListener != null)
					deleteListener.onDeleteResult(eldest, path, deleted);
			}
		}
	}

	/**
	 * Returns the existing item, which get marks as recently used, or inserts a default one;
	 * inserting can evict the eldest item.
	 */
	private synchronized CacheItem item(String key) {
		CacheItem item = items.get(key);
		if(item == null)
			put(key, item = new CacheItem());
		return item;
	}

	public void setStatus(String key, CacheItem.CacheStatus status) {
		// The item changes under the lock, but the listener is called after the lock is released,
		// so the listener's work never holds the map's lock.
		synchronized(this) {
			item(key).status = status;
		}
		final AudioCacheListener listener = statusListener;
		if(listener != null)
			listener.onStatusChanged(key, status);
	}

	public synchronized void setFlag(String key, boolean flag) {
		item(key).flag = flag;
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	/**
	 * These are two separately locked steps, so another thread can see the new progress before the
	 * new status.
	 */
	public void setProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	public synchronized void setPath(String key, String path) {
		item(key).path = path;
	}

	public CacheItem.CacheStatus getStatus(String key) {
		return getItem(key).status;
	}

	/**
	 * Unlike the setters, this never creates an entry. An unknown key gets a fresh default item
	 * that is not stored, so changes made to it are lost. items.get counts as an access and moves
	 * a known key to the recent end.
	 */
	public synchronized CacheItem getItem(String key) {
		final CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * containsKey does not count as an access, so the order is left unchanged.
	 */
	public synchronized boolean isTracked(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		final CacheItem item = items.get(key);
		// Being tracked is not enough; the item's flag must be set.
		return item != null && item.flag;
	}

	public String getName(String key) {
		// The same key gives the same name on every call: a name-based UUID of the key's bytes in
		// the platform default charset.
		return UUID.nameUUIDFromBytes(key.getBytes()).toString();
	}

	// On a device java.io.tmpdir is the app's cache directory.
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	public String getCachedPath(String key) {
		return new File(getDirectory(), getName(key)).getPath();
	}

	// Where FileDownloader writes the download of it until the download is complete.
	public String getTempPath(String key) {
		// Example: a cached path ending in audio_cache/<name> gives audio_cache/<name>.part.
		return getCachedPath(key) + FileDownloader.PARTIAL_SUFFIX;
	}

	// The other map's items are added to this one, replacing same keys.
	public void merge(AudioCacheMap other) {
		// The other map's items are copied under its own lock and then put one by one under this
		// map's lock, so the two locks are never held together. The CacheItem objects are shared,
		// not copied, and putting them can evict older items, including ones merged earlier.
		final Map<String, CacheItem> added;
		synchronized(other) {
			added = new LinkedHashMap<>(other.items);
		}
		for(Map.Entry<String, CacheItem> entry : added.entrySet())
			put(entry.getKey(), entry.getValue());
	}

	// The cache file's content: a JSON object of source URI -> item, least recently used first.
	public synchronized void write(OutputStream out) throws IOException {
		try {
			final JSONObject json = new JSONObject();
			// entrySet iteration does not count as an access, so items are written from least to
			// most recently used without reordering them.
			for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
				final CacheItem item = entry.getValue();
				// JSONObject.put with a null value removes the key, so a null path is left out of
				// the file and read back as null by optString.
				json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
						.put("flag", item.flag).put("progress", item.progress).put("path", item.path));
			}
			out.write(json.toString().getBytes("UTF-8"));
		} catch(JSONException exception) {
			// Nothing has been written when this is thrown, because the bytes go out only after
			// the whole object is built.
			throw new IOException(exception.getMessage());
		}
	}

	/**
	 * Items are added on top of the current ones through put, so the size limit applies while
	 * reading. Reading more than maxSize entries evicts the earliest, and deletes their files if
	 * they are flagged. A failure part way leaves the items added before it in place.
	 */
	public synchronized void read(InputStream in) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		int count;
		while((count = in.read(buffer)) > 0)
			bytes.write(buffer, 0, count);
		try {
			// The whole stream is buffered first, because JSONObject parses from a string.
			final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			final Iterator<String> keys = json.keys();
			while(keys.hasNext()) {
				final String key = keys.next();
				final JSONObject value = json.getJSONObject(key);
				final CacheItem item = new CacheItem();
				// valueOf throws IllegalArgumentException for an unknown status name; the catch
				// below turns it into an IOException, as it does for JSON errors.
				item.status = CacheItem.CacheStatus.valueOf(value.getString("status"));
				item.flag = value.getBoolean("flag");
				item.progress = value.getInt("progress");
				item.path = value.optString("path", null);
				put(key, item);
			}
		} catch(JSONException | IllegalArgumentException exception) {
			throw new IOException(exception.getMessage());
		}
	}
}
