/*
 * Foreground background service that marks one key as downloaded in a named cache file. It uses
 * the map registered for that file if there is one; otherwise it reads the file into a new map, or
 * starts empty when the file is missing. It then sets flag, path and status and writes the whole
 * map back. A local broadcast ends each request: SAVED with all the request's extras, or ERROR
 * with only the key.
 */
package com.talbelor;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForegroundNotification(this);
	}

	// Records KEY as cached at PATH in the cache file AUDIO_CACHE_FILENAME, and saves that file.
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents with any other action are dropped without a broadcast.
		if(!"com.talbelor.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		final String filename = intent.getStringExtra("com.talbelor.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.talbelor.extra.KEY");
		// Built before the work so that the success broadcast echoes every extra of the request;
		// it is replaced only on an IOException.
		Intent result = new Intent("com.talbelor.AudioCacheUpdater.broadcast.SAVED").putExtras(intent);
		try {
			AudioCacheMap cacheMap = AudioCacheService.findCache(filename);
			if(cacheMap == null) {
				// A map built here is never registered, so only the saved file keeps the change.
				cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				try {
					AudioCacheLoader.readFile(this, filename, cacheMap);
				} catch(FileNotFoundException exception) {
					// A new cache file is written.
				}
			}
			cacheMap.setFlag(key, true);
			cacheMap.setPath(key, intent.getStringExtra("com.talbelor.extra.PATH"));
			// Status is set last, so a status listener sees flag and path already set; a map built
			// here has no listener.
			cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			AudioCacheSaver.writeFile(this, filename, cacheMap);
		} catch(IOException exception) {
			result = new Intent("com.talbelor.AudioCacheUpdater.broadcast.ERROR")
					.putExtra("com.talbelor.extra.KEY", key);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
