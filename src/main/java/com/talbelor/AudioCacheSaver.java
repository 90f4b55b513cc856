/*
 * Background service that writes the registered cache map for a file name back to that app-private
 * file. It reports SAVED or ERROR, with the file name, by local broadcast. The service runs in the
 * foreground with a low-importance notification set up in onCreate. startForegroundNotification is
 * shared with AudioCacheUpdater, and writeFile is the counterpart of AudioCacheLoader.readFile.
 */
package com.talbelor;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	// Started with startForegroundService, so it has to go to the foreground.
	static void startForegroundNotification(Service service) {
		// Notification channels exist only from API 26, so the channel is created only there.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			((NotificationManager) service.getSystemService(NOTIFICATION_SERVICE))
					.createNotificationChannel(new NotificationChannel("audio_cache",
							service.getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW));
		// AudioCacheUpdater calls this too, so both services post under the same notification id.
		service.startForeground(R.id.audio_download_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_notify_sync).build());
	}

	static void writeFile(Context context, String filename, AudioCacheMap cacheMap)
			throws IOException {
		// Without MODE_APPEND the file is truncated, so the whole index is rewritten on every
		// save.
		final OutputStream out = context.openFileOutput(filename, MODE_PRIVATE);
		try {
			// write holds the map's lock, so the map cannot change while it is being written.
			cacheMap.write(out);
		} finally {
			out.close();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForegroundNotification(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.talbelor.extra.FILENAME");
		final AudioCacheMap cacheMap = AudioCacheService.findCache(filename);
		String result = "ERROR";
		// If no map is registered under this name there is nothing to save, and the result stays
		// ERROR.
		if(cacheMap != null) {
			try {
				writeFile(this, filename, cacheMap);
				result = "SAVED";
			} catch(IOException exception) {
				// Reported as ERROR.
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.talbelor.AudioCacheSaver.broadcast." + result)
						.putExtra("com.talbelor.extra.FILENAME", filename));
	}
}
