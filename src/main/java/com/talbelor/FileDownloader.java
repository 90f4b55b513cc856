/*
 * Background service that downloads one URI over HTTP into a .part file and renames it to the
 * target path when complete. Each step is sent as a local broadcast carrying the request's extras:
 * CANCELLED, DOWNLOADED, DOWNLOADING, PROGRESS, or ERROR with a message. Requests run one at a
 * time on the worker thread. CANCEL intents are taken on the main thread in onStartCommand and
 * recorded in cancelTimes by URI, and the worker checks that map before, during and after the
 * transfer.
 */
package com.talbelor;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {

	private static final String EXTRA = "com.talbelor.extra.";

	// Added to TO_PATH for the file written until the download is complete.
	static final String PARTIAL_SUFFIX = ".part";

	// Source URI -> time of its last cancel; downloads of it requested until then are cancelled.
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Caught here, on the main thread, as onHandleIntent is busy with the running download.
		// The intent still goes to super, and onHandleIntent ignores it.
		if(intent != null && "com.talbelor.FileDownloader.action.CANCEL".equals(intent.getAction()))
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
					intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String from, long timestamp) {
		final Long cancelTime = cancelTimes.get(from);
		// Example: a cancel at 1000 cancels requests stamped 1000 or 900 but not 1001, so a
		// request made after a cancel still runs. A request without TIMESTAMP counts as 0 and is
		// cancelled by any cancel of its URI at a non-negative time.
		return cancelTime != null && timestamp <= cancelTime;
	}

	private void broadcast(Intent request, String name, Intent extras) {
		final Intent intent = new Intent("com.talbelor.FileDownloader.broadcast." + name);
		// Request extras go in first, so the step's extras win when keys clash.
		intent.putExtras(request);
		if(extras != null)
			intent.putExtras(extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Every intent with an action is ignored here, CANCEL included; download requests have no
		// action.
		if(intent == null || intent.getAction() != null)
			return;
		final String from = intent.getStringExtra(EXTRA + "FROM_URI");
		final String to = intent.getStringExtra(EXTRA + "TO_PATH");
		final long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
		final File temp = new File(to + PARTIAL_SUFFIX);

		if(isCancelled(from, timestamp)) {
			broadcast(intent, "CANCELLED", null);
			return;
		}
		// An existing target counts as done unless OVERWRITE is set, and then no connection is
		// made.
		if(new File(to).exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			broadcast(intent, "DOWNLOADED", null);
			return;
		}
		broadcast(intent, "DOWNLOADING", null);

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if(accept != null)
				connection.setRequestProperty("Accept", accept);
			// Any response code other than 200 ends as ERROR, with the code and URI as the
			// message.
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(connection.getResponseCode() + " " + from);
			final String type = connection.getContentType();
			final ArrayList<String> unacceptable
					= intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// The media type is compared without parameters and in lower case, so "Audio/MPEG;
			// charset=x" is checked as "audio/mpeg"; list entries must be lower case to match.
			if(type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
				throw new IOException(type + " " + from);

			// Is -1 when the server sends no length, and is passed on unchanged in TOTAL_BYTES.
			final long total = connection.getContentLength();
			final InputStream in = connection.getInputStream();
			// Writing to the .part file means a file appears at the target path only through the
			// rename, once complete.
			final OutputStream out = new FileOutputStream(temp);
			try {
				final byte[] buffer = new byte[8192];
				long done = 0;
				int count;
				// The cancel is checked between reads.
				while(!isCancelled(from, timestamp) && (count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
					done += count;
					// One PROGRESS broadcast for each buffer read, of at most 8192 bytes, carrying
					// the running total.
					broadcast(intent, "PROGRESS", new Intent()
							.putExtra(EXTRA + "PROGRESS_BYTES", done)
							.putExtra(EXTRA + "TOTAL_BYTES", total));
				}
			} finally {
				// Both streams are closed before the rename or delete below.
				out.close();
				in.close();
			}
			// Checked again because the loop may have stopped for a cancel rather than at end of
			// stream; then the partial file is dropped.
			if(isCancelled(from, timestamp)) {
				temp.delete();
				broadcast(intent, "CANCELLED", null);
			} else if(temp.renameTo(new File(to)))
				broadcast(intent, "DOWNLOADED", null);
			else
				throw new IOException(to);
		} catch(IOException exception) {
			// Also reached when the rename fails; a null message becomes the text "null" through
			// valueOf.
			temp.delete();
			broadcast(intent, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE",
					String.valueOf(exception.getMessage())));
		} finally {
			if(connection != null)
				connection.disconnect();
		}
	}
}
