/*
 * Exercises AudioCacheMap on its own, without a service. It checks eviction of the least recently
 * used item once the map passes its size, merging of another map, and writing the map to a stream
 * and reading it back. Each test builds fresh maps; the second constructor argument is the
 * eviction listener, or null where none is needed.
 */
package com.talbelor;

import static com.talbelor.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the cache jobs rest on: the size limit, merge, and the cache file read back. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	@Test
	public void pastItsSizeTheLeastRecentlyUsedItemIsDroppedWithItsFile() throws Exception {
		List<String> deleted = new ArrayList<>();
		// The listener records each call as its first argument and its boolean joined by a space,
		// so the list shows which keys were dropped and with what flag.
		AudioCacheMap map = new AudioCacheMap(2, (from, to, isDeleted) -> deleted.add(from + " " + isDeleted));
		File file = new File(map.getCachedPath("old"));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		map.setFlag("old", true);
		map.setStatus("unused", READY);
		// Reading old makes it the most recently used, so with size 2 the next insertion drops
		// unused instead of old.
		map.getItem("old");
		map.setStatus("new", QUEUED);
		assertFalse(map.isTracked("unused"));
		// Dropping unused, an item without a flag and without a file, does not call the listener.
		assertTrue(deleted.isEmpty());
		// The order is now old, new, newer, so old is the least recently used; it is dropped, its
		// file is deleted and the listener gets "old true".
		map.setStatus("newer", QUEUED);
		assertFalse(map.isTracked("old") || file.exists());
		assertEquals(Arrays.asList("old true"), deleted);
	}

	@Test
	public void mergeAddsTheOtherItemsReplacingSameKeys() {
		AudioCacheMap map = new AudioCacheMap(10, null), other = new AudioCacheMap(10, null);
		map.setStatus("both", ERROR);
		map.setStatus("mine", READY);
		other.setStatus("both", DOWNLOADED);
		other.setStatus("theirs", QUEUED);
		// Where a key exists in both maps, the other map's item replaces this one's: ERROR becomes
		// DOWNLOADED.
		map.merge(other);
		assertEquals(DOWNLOADED, map.getStatus("both"));
		assertTrue(map.isTracked("mine") && map.isTracked("theirs"));
	}

	@Test
	public void theFileReadsBackItsItemsInUseOrderAndABrokenOneFails() throws Exception {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setProgressStatus("first", 40, DOWNLOADING);
		map.setFlag("second", true);
		map.setPath("second", "/cache/second");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		map.write(out);
		AudioCacheMap read = new AudioCacheMap(10, null);
		read.read(new ByteArrayInputStream(out.toByteArray()));
		CacheItem first = read.getItem("first"), second = read.getItem("second");
		assertEquals(DOWNLOADING, first.status);
		assertEquals(40, first.progress);
		assertFalse(first.flag);
		assertNull(first.path);
		assertTrue(second.flag);
		assertEquals("/cache/second", second.path);
		// A map of size 1 keeps only the last item it reads back, second, which shows the file
		// lists items in use order.
		AudioCacheMap small = new AudioCacheMap(1, null);
		small.read(new ByteArrayInputStream(out.toByteArray()));
		assertTrue(small.isTracked("second") && !small.isTracked("first"));
		// An item object without its fields makes read throw IOException instead of yielding a
		// default item.
		assertThrows(IOException.class, () -> read.read(new ByteArrayInputStream("{\"x\":{}}".getBytes())));
	}
}
