/*
 * Drives AudioCacheService the way the host does: intents go to onStartCommand, the IntentServices
 * it starts run one at a time through run, and results are read from recorded local broadcasts. A
 * local HTTP server plays the remote side. "/slow" stops after 1000 bytes until the test releases
 * it, so a download can be cancelled while it is running. Each test gets a new service and server
 * and starts with an empty cache directory.
 */
package com.talbelor;

import static com.talbelor.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Each job run through AudioCacheService as the host runs it; results are local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefixes of the extras, of the cache service's broadcasts and of the downloader's
	 * broadcasts, plus the updater's SAVED action, used to build and match intent names.
	 */
	static final String X = "com.talbelor.extra.", B = "com.talbelor.AudioCache.broadcast.",
			FD = "com.talbelor.FileDownloader.broadcast.", UPDATED = "com.talbelor.AudioCacheUpdater.broadcast.SAVED";
	/**
	 * The seeded Random fills the same 20000 bytes on every run, so a cached file can be compared
	 * byte for byte.
	 */
	static final byte[] BODY = new byte[20000];
	static { new Random(1).nextBytes(BODY); }

	final List<Intent> got = new ArrayList<>();
	/**
	 * started opens once "/slow" has sent its first part; release lets the handler send the rest.
	 */
	final CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
	final ExecutorService worker = Executors.newSingleThreadExecutor();
	Application app = RuntimeEnvironment.getApplication();
	HttpServer server;
	ServiceController<AudioCacheService> host;
	AudioCacheService service;
	AudioCacheControl control;
	Notification progress;

	@Before
	public void setUp() throws Exception {
		// Runs AsyncTask work directly on the calling thread, so a job's background part finishes
		// before onStartCommand returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system pick a free port; url reads it back from the server address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html" : "audio/mpeg");
			// "/page" answers 200 as text/html and "/missing" answers 404 with no body declared;
			// every other path answers 200 with BODY as audio/mpeg.
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, path.equals("/missing") ? -1 : BODY.length);
			OutputStream out = exchange.getResponseBody();
			int part = path.equals("/slow") ? 1000 : 0;
			out.write(BODY, 0, part);
			out.flush();
			// Only "/slow" sends a first part and then blocks, signalling started and waiting for
			// release before it writes the remaining 19000 bytes.
			if (part > 0) {
				started.countDown();
				try { release.await(); } catch (InterruptedException e) { }
			}
			out.write(BODY, part, BODY.length - part);
			exchange.close();
		});
		server.start();
		host = Robolectric.buildService(AudioCacheService.class).create();
		service = host.get();
		// onBind returns a ServiceBinder, and the object it holds is used as the AudioCacheControl
		// for direct calls.
		control = (AudioCacheControl) ((ServiceBinder<?>) service.onBind(new Intent())).getService();
		IntentFilter filter = new IntentFilter(FD + "PROGRESS");
		for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"})
			filter.addAction(B + action);
		filter.addAction(FD + "CANCELLED");
		filter.addAction(UPDATED);
		// An intent that carries a category only matches a filter that lists it, so the default
		// category is added alongside the actions.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	/**
	 * Keeps every broadcast in arrival order. On each download progress broadcast it also keeps
	 * the notification posted at that moment, so a test can read the progress maximum afterwards.
	 */
	final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(intent);
			if (intent.getAction().equals(FD + "PROGRESS"))
				progress = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
		}
	};

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		host.destroy(); // LocalBroadcastManager is one for all tests
		// Frees a "/slow" handler still waiting on release, so server.stop and the worker shutdown
		// do not hang on it.
		release.countDown();
		server.stop(0);
		worker.shutdownNow();
		// Empties the cache directory so files cached by one test are not found by the next.
		File[] cached = new File(AudioCacheMap.EMPTY.getDirectory()).listFiles();
		for (int i = 0; cached != null && i < cached.length; i++)
			cached[i].delete();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void idle() {
		// The main looper is paused under Robolectric; idle runs every task posted to it so far,
		// which is when the local broadcasts are delivered.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void start(String action, String extra, String value) {
		// Each command is sent as start id 1 with a single string extra and is followed by idle,
		// so its broadcasts are recorded before the next line.
		service.onStartCommand(new Intent("com.talbelor.AudioCache.action." + action).putExtra(X + extra, value), 0, 1);
		idle();
	}

	/** The next started service of this class; those of other classes before it are dropped. */
	Intent next(Class<?> cls) {
		Intent intent;
		// Takes started services off Robolectric's queue until it reaches one of the class asked
		// for; the skipped ones are lost to later calls.
		do intent = shadowOf(app).getNextStartedService();
		while (!intent.getComponent().getClassName().equals(cls.getName()));
		return intent;
	}

	void run(Class<? extends android.app.IntentService> cls) {
		// handleIntent runs the job's onHandleIntent on the test thread, so the job has finished,
		// and with idle its broadcasts have arrived, when run returns.
		Robolectric.buildIntentService(cls, next(cls)).create().handleIntent();
		idle();
	}

	Intent last(String action) {
		// Keeps overwriting found, so it returns the most recent broadcast with this action, or
		// null when there was none.
		Intent found = null;
		for (Intent intent : got)
			if (intent.getAction().equals(action)) found = intent;
		return found;
	}

	List<String> statuses() {
		List<String> statuses = new ArrayList<>();
		for (Intent intent : got)
			if (intent.getAction().equals(B + "STATUS_CHANGE")) statuses.add(intent.getStringExtra(X + "STATUS"));
		return statuses;
	}

	@Test
	public void downloadCachesTheServedBytesOnceAndEndsInErrorForAPageOrA404() throws Exception {
		String url = url("/song");
		start("DOWNLOAD", "FROM_URI", url);
		run(FileDownloader.class);
		// The statuses arrive in order: QUEUED when the command is taken, then DOWNLOADING and
		// DOWNLOADED from the downloader.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
		// The progress maximum is the length the server declared, 20000.
		assertEquals(BODY.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		String path = control.getCachedPath(url);
		assertEquals(path, last(B + "DOWNLOADED").getStringExtra(X + "TO_PATH"));
		assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
		assertTrue(control.isCached(url));
		// A second download of a cached URI is answered at once with ALREADY_IN_CACHE, pointing at
		// the same path.
		start("DOWNLOAD", "FROM_URI", url);
		assertEquals(path, last(B + "ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
		assertTrue(shadowOf(service).isForegroundStopped()); // no download left running
		// An HTML content type and a 404 both end the item in ERROR, with the URI and a message in
		// the broadcast and no file left at the cached path.
		for (String refused : new String[] {url("/page"), url("/missing")}) {
			start("DOWNLOAD", "FROM_URI", refused);
			run(FileDownloader.class);
			assertEquals(ERROR, control.getCacheItem(refused).status);
			assertEquals(refused, last(B + "ERROR").getStringExtra(X + "FILE"));
			assertNotNull(last(B + "ERROR").getStringExtra(X + "ERROR_MESSAGE"));
			assertFalse(control.isCached(refused) || new File(control.getCachedPath(refused)).exists());
		}
	}

	@Test
	public void cancelStopsARunningDownloadAndLeavesNoPartialFile() throws Exception {
		String url = url("/slow");
		start("DOWNLOAD", "FROM_URI", url);
		// The downloader is built directly and its intent runs on the worker thread, so the test
		// thread stays free to cancel while "/slow" blocks the transfer.
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
		Intent download = next(FileDownloader.class);
		Future<?> running = worker.submit(() -> downloader.onHandleIntent(download));
		// Waits until the first 1000 bytes are sent, so the cancel arrives mid-download; it fails
		// after 10 seconds.
		assertTrue(started.await(10, TimeUnit.SECONDS));
		control.cancelDownload(url);
		// The cancel request that cancelDownload queued is given to the running instance through
		// onStartCommand with start id 2, which is how a running IntentService sees a new command.
		downloader.onStartCommand(next(FileDownloader.class), 0, 2);
		release.countDown();
		// Waits for onHandleIntent to end and rethrows anything it threw, before idle delivers the
		// broadcasts it posted.
		running.get();
		idle();
		assertNotNull(last(FD + "CANCELLED"));
		assertEquals(CANCELLED, control.getCacheItem(url).status);
		// Neither the item's recorded path nor its cached path may hold a partial file.
		assertFalse(new File(control.getCacheItem(url).path).exists() || new File(control.getCachedPath(url)).exists());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String url = url("/song");
		File file = new File(control.getCachedPath(url));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		// Flagging the item makes the service treat the file created at its cached path as cached,
		// so DELETE has something to remove.
		control.setItemFlag(url, true);
		start("DELETE", "FROM_URI", url);
		assertFalse(file.exists());
		assertEquals(url, last(B + "DELETED").getStringExtra(X + "FROM_URI"));
		assertFalse(control.isCached(url));
	}

	@Test
	public void savedCacheLoadsBackFromItsFileAndAMissingFileIsAnError() {
		control.setItemFlag("kept", true);
		start("SAVE_CACHE", "FILENAME", "saved");
		run(AudioCacheSaver.class);
		assertEquals("saved", last(B + "SAVED").getStringExtra(X + "FILENAME"));
		// Clears the registration of "saved" so the rebuilt service meets that name as a process
		// starting fresh would.
		AudioCacheService.registerCache("saved", null); // as in a new process
		host.destroy();
		host = Robolectric.buildService(AudioCacheService.class).create();
		// The service object itself serves as the control, since AudioCacheService is assigned to
		// an AudioCacheControl here.
		control = service = host.get();
		control.setItemFlag("held", true);
		control.switchFile("saved");
		assertFalse(control.isCached("kept"));
		assertTrue(control.isCached("held")); // the first switch keeps what the service held
		// The loader adds the saved items to those the service held, so both kept and held are
		// cached afterwards.
		run(AudioCacheLoader.class);
		assertEquals("saved", last(B + "LOADED").getStringExtra(X + "FILENAME"));
		assertTrue(control.isCached("kept") && control.isCached("held"));
		// Loading a file that was never written ends in an ERROR broadcast.
		start("LOAD_CACHE", "FILENAME", "nothing");
		run(AudioCacheLoader.class);
		assertNotNull(last(B + "ERROR"));
	}

	@Test
	public void changeMadeWhileASaveRunsIsSavedAgain() throws Exception {
		start("SAVE_CACHE", "FILENAME", "saved");
		// The pause puts the change strictly after the moment the save started.
		Thread.sleep(5);
		control.setItemStatus("item", READY);
		run(AudioCacheSaver.class);
		// ONLY_IF_CHANGED still starts a job, because the change came after the save began and so
		// counts as unsaved.
		service.onStartCommand(new Intent("com.talbelor.AudioCache.action.SAVE_CACHE")
				.putExtra(X + "FILENAME", "saved").putExtra(X + "ONLY_IF_CHANGED", true), 0, 2);
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void mergeJoinsAnotherSavedCacheOnceAndDeletesItsFile() throws Exception {
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setFlag("theirs", true);
		// Writes a second map straight to the app's private files under the name "other", as a
		// saved cache would be.
		try (OutputStream out = app.openFileOutput("other", 0)) {
			other.write(out);
		}
		control.setItemFlag("mine", true);
		control.mergeCache("other");
		run(AudioCacheLoader.class);
		assertEquals("other", last(B + "LOADED").getStringExtra(X + "FILENAME"));
		assertTrue(control.isCached("theirs") && control.isCached("mine"));
		assertFalse(app.getFileStreamPath("other").exists());
		// The file was deleted by the first merge, so a second merge starts no job.
		control.mergeCache("other");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadFinishingAfterItsCacheWasSwitchedAwayIsRecordedInThatFile() throws Exception {
		String url = url("/song");
		control.switchFile("first");
		start("DOWNLOAD", "FROM_URI", url);
		// Switching away after the download was queued leaves the download tied to the file that
		// was current when it started.
		control.switchFile("second");
		run(FileDownloader.class);
		// The updater writes the finished download into "first" and broadcasts SAVED with the
		// item's key.
		run(AudioCacheUpdater.class);
		assertEquals(url, last(UPDATED).getStringExtra(X + "KEY"));
		AudioCacheMap first = new AudioCacheMap(10, null);
		first.read(app.openFileInput("first"));
		assertTrue(first.isCached(url));
		// Reading "first" directly shows the item there, while the current cache, now "second",
		// does not have it.
		assertFalse(control.isCached(url));
	}

	@Test
	public void itemStatusChangesAreBroadcast() {
		control.setItemStatus("item", ERROR);
		control.setItemProgressStatus("item", 50, DOWNLOADING);
		// Status changes are posted to the main looper, so the broadcasts only arrive after idle,
		// in the order the changes were made.
		idle();
		assertEquals(Arrays.asList("ERROR", "DOWNLOADING"), statuses());
	}
}
