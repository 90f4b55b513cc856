/*
 * Background service that loads one saved cache index file into a new AudioCacheMap and registers
 * it with AudioCacheService under the file's name. It reports the outcome as a local broadcast
 * whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The MERGE_AND_DELETE flag is not used
 * here; it is copied from the request into the broadcast for the receiver.
 */
package com.talbelor;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	// Reads the app file into the map; FileNotFoundException when there is no such file.
	static void readFile(Context context, String filename, AudioCacheMap cacheMap)
			throws IOException {
		final InputStream in = context.openFileInput(filename);
		try {
			cacheMap.read(in);
		} finally {
			in.close();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.talbelor.extra.FILENAME");
		// Stays ERROR for any IOException other than a missing file, including malformed JSON,
		// which read turns into an IOException.
		String result = "ERROR";
		try {
			final AudioCacheMap cacheMap
					= new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			readFile(this, filename, cacheMap);
			// Reached only after the whole file was read, so a map that failed part way is never
			// registered.
			AudioCacheService.registerCache(filename, cacheMap);
			result = "LOADED";
		} catch(FileNotFoundException exception) {
			result = "FILE_NOT_FOUND";
		} catch(IOException exception) {
			// Reported as ERROR.
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.talbelor.AudioCacheLoader.broadcast." + result)
						.putExtra("com.talbelor.extra.FILENAME", filename)
						.putExtra("com.talbelor.extra.MERGE_AND_DELETE", intent.getBooleanExtra(
								"com.talbelor.extra.MERGE_AND_DELETE", false)));
	}
}
