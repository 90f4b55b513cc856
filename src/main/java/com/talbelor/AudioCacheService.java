/*
 * Keeps one current AudioCacheMap of audio items and drives downloads, loads, saves and deletions
 * for it by starting helper services, then reports results as local broadcasts. Requests arrive as
 * start-command actions or through the AudioCacheControl methods reached via the binder. Replies
 * from FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater come back as local
 * broadcasts to the four inner receivers, which update the map, the pending-URI set and the
 * active-task count. A static registry keyed by cache file name keeps maps reachable across file
 * switches and service instances, so later loads and merges can find them. The receivers are
 * registered in onCreate, and foreground mode ends when the active-task count reaches zero, after
 * unsaved changes have been saved.
 */
package com.talbelor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {

	private LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of downloads that put the service in the foreground and have not yet had a terminal
	 * reply. Each terminal reply for a current or pending URI decrements it, clamped at zero, and
	 * reaching zero triggers saveIfChanged and stopForeground.
	 */
	private int activeTaskCount;

	/**
	 * Source URIs with a download in flight. The set is created on first use and reset to null
	 * when it empties, so null means nothing is pending.
	 */
	private Set<String> pendingFiles;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Name of the cache file the current map belongs to. It stays empty until the first switch,
	 * and it is compared with the AUDIO_CACHE_FILENAME extra of replies to decide whether they
	 * concern the current cache.
	 */
	private String currentFile;
	/**
	 * Set when a loader is started and emptied by its reply; while it is set, loadFile ignores
	 * requests for the same name.
	 */
	private String loadingFile;
	/**
	 * Set when a saver is started and emptied by its reply; only replies naming this file are
	 * acted on, so a reply from an earlier save is ignored.
	 */
	private String savingFile;
	/**
	 * File to load once the running save replies, whether it was saved, cancelled or failed;
	 * emptied when that load starts.
	 */
	private String nextFile;

	/**
	 * Wall-clock time of the last status change or completed load, compared with lastSaveTime by
	 * hasUnsavedChanges.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Time the running save was started; it becomes lastSaveTime only when that save reports
	 * SAVED.
	 */
	private long saveStartTime;

	private AudioCacheMap currentCache = null;

	/**
	 * Static, so maps registered by one service instance are still found by a later instance. It
	 * is created lazily as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry = null;

	/**
	 * Field initializers run before this body, so deleteListener is already assigned when the
	 * first map is created here.
	 */
	public AudioCacheService() {
		currentFile = "";
		nextFile = "";
		currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
	}

	/**
	 * Capacity given to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Each call adds one active task. Every call uses the same notification id, so repeated calls
	 * replace the single foreground notification instead of adding new ones.
	 */
	private void startForegroundNotification(Notification notification)
	{
		activeTaskCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * A null or empty key is ignored. A null map removes the entry for the key, and the registry
	 * is created on first use even for a removal.
	 */
	public static void registerCache(String key, AudioCacheMap cacheMap)
	{
		if(key != null && key.length() > 0)
		{
			if(cacheRegistry == null)
				cacheRegistry = new ConcurrentHashMap<>();
			if(cacheMap != null)
				cacheRegistry.put(key, cacheMap);
			else
				cacheRegistry.remove(key);
		}
	}

	/**
	 * Returns null for a null or empty key, before anything has been registered, or when nothing
	 * is registered under the key.
	 */
	public static AudioCacheMap findCache(String key)
	{
		return key != null && key.length() > 0 && cacheRegistry != null
				? cacheRegistry.get(key) : null;
	}

	/**
	 * Persists a per-id flag in the private "AudioCacheService" preferences, which mergeCache
	 * reads so it can skip ids whose loads found no file. apply writes asynchronously, and null or
	 * empty ids are ignored.
	 */
	private static void markNotFound(Context context, String cacheId)
	{
		if(cacheId != null && cacheId.length() > 0)
		{
			SharedPreferences preferences
					= context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null)
				{
					editor.putBoolean("notfound_" + cacheId, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Registers the map under the file name so the name resolves to it through findCache, then
	 * starts the saver as a foreground service. A request for the file already being saved is
	 * dropped. A different file replaces savingFile, so the earlier save's reply no longer matches
	 * and is ignored.
	 */
	private void startSaving(String fileName, AudioCacheMap cacheMap)
	{
		if(fileName != null && fileName.length() > 0 && cacheMap != null
				&& !fileName.equals(savingFile))
		{
			final Intent saveIntent = new Intent(this, AudioCacheSaver.class);

			registerCache(fileName, cacheMap);

			saveIntent.putExtra("com.talbelor.extra.FILENAME", fileName);
			savingFile = fileName;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}

	/**
	 * Without a registered map, a fresh map is registered and then loaded from disk. Either way the
	 * current map is merged in only when useCurrentMap is set; with a registered map the listeners
	 * are rebound.
	 */
	private void switchCurrentFile(String key, boolean useCurrentMap)
	{
		AudioCacheMap newMap = findCache(key);

		if(newMap == null)
		{
			// The previous map is only a merge source here and is not removed from the registry.
			AudioCacheMap oldMap = currentCache;
			currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			currentCache.statusListener = statusListener;
			if(useCurrentMap && oldMap != null)
				currentCache.merge(oldMap);
			registerCache(key, currentCache);
			// Loading starts after the new map has been registered.
			loadFile(key);
		}
		else
		{
			// Listeners are rebound because onDestroy clears them on the current map, while the
			// static registry can still hand that map back to a new instance.
			newMap.deleteListener = deleteListener;
			newMap.statusListener = statusListener;

			if(useCurrentMap && currentCache != null && newMap != currentCache)
				newMap.merge(currentCache);

			currentCache = newMap;
		}
		// currentFile is set only after loadFile has been called, but the loader replies
		// asynchronously, so the LOADED handler compares against this new name.
		currentFile = key;
	}

	/**
	 * Saves the current map under currentFile. startSaving ignores an empty currentFile, so
	 * nothing is written before a file has been chosen.
	 */
	private void saveIfChanged()
	{
		if(hasUnsavedChanges())
			startSaving(currentFile, currentCache);
	}

	/**
	 * These broadcasts go through LocalBroadcastManager, so only receivers in this process get
	 * them. Each one carries CATEGORY_DEFAULT plus its action's extras.
	 */
	final void broadcastDownloaded(String from, String to)
	{
		final Intent downloadedIntent = new Intent();

		downloadedIntent.setAction("com.talbelor.AudioCache.broadcast.DOWNLOADED");
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadedIntent.putExtra("com.talbelor.extra.FROM_URI", from);
		downloadedIntent.putExtra("com.talbelor.extra.TO_PATH", to);

		broadcastManager.sendBroadcast(downloadedIntent);
	}

	private void broadcastAlreadyInCache(String from, String to)
	{
		final Intent existsIntent = new Intent();

		existsIntent.setAction("com.talbelor.AudioCache.broadcast.ALREADY_IN_CACHE");
		existsIntent.addCategory(Intent.CATEGORY_DEFAULT);
		existsIntent.putExtra("com.talbelor.extra.FROM_URI", from);
		existsIntent.putExtra("com.talbelor.extra.TO_PATH", to);

		broadcastManager.sendBroadcast(existsIntent);
	}

	final void broadcastDeleted(String from, String to)
	{
		final Intent deletedIntent = new Intent();

		deletedIntent.setAction("com.talbelor.AudioCache.broadcast.DELETED");
		deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deletedIntent.putExtra("com.talbelor.extra.FROM_URI", from);
		deletedIntent.putExtra("com.talbelor.extra.TO_PATH", to);

		broadcastManager.sendBroadcast(deletedIntent);
	}

	final void broadcastLoaded(String filename)
	{
		final Intent loadedIntent = new Intent();

		loadedIntent.setAction("com.talbelor.AudioCache.broadcast.LOADED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.talbelor.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(loadedIntent);
	}

	final void broadcastErrorMessage(String file, String message)
	{
		final Intent errorIntent = new Intent();

		errorIntent.setAction("com.talbelor.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.talbelor.extra.ERROR_MESSAGE", message);
		errorIntent.putExtra("com.talbelor.extra.FILE", file);

		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * An empty FILE extra marks an error that is not tied to any item.
	 */
	final void broadcastError()
	{
		final Intent errorIntent = new Intent();

		errorIntent.setAction("com.talbelor.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.talbelor.extra.FILE", "");

		broadcastManager.sendBroadcast(errorIntent);
	}

	final void broadcastCancelled(String filename)
	{
		final Intent cancelledIntent = new Intent();

		cancelledIntent.setAction("com.talbelor.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.talbelor.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(cancelledIntent);
	}

	private boolean hasUnsavedChanges()
	{
		// Change and save are compared as wall-clock times. For example, a status change at 1000
		// ms and a save started at 1500 ms and acknowledged as SAVED give false; a further change
		// at 1700 ms gives true again.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * The builder is built once and reused. Text and progress set on it carry over into the next
	 * build, which is why startDownload resets the content text to empty before building.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			final Context appContext = getApplicationContext();

			notificationBuilder = new NotificationCompat.Builder(appContext, "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	// Returns the part of the path after the last '/' (or '\' if there is no '/').
	private static String getFileName(String path)
	{
		if(path == null)
			return "";
		// Examples: "/data/cache/x.mp3" gives "x.mp3", "C:\\dir\\y.mp3" gives "y.mp3", and "z.mp3"
		// is returned unchanged.
		int slashPos = path.lastIndexOf('/');
		if(slashPos < 0)
			slashPos = path.lastIndexOf('\\');
		if(slashPos >= 0)
			path = path.substring(slashPos + 1);
		return path;
	}

	/**
	 * ArraySet keeps each URI once, so repeated adds from startDownload and the DOWNLOADING reply
	 * do not duplicate it.
	 */
	private void addPendingFile(String fileName)
	{
		if(pendingFiles == null)
			pendingFiles = new ArraySet<>();
		pendingFiles.add(fileName);
	}

	final boolean isPending(String fileName)
	{
		return pendingFiles != null && fileName != null && pendingFiles.contains(fileName);
	}

	final void loadFile(String baseFile) {

		// Only load files that are not currently being loaded.
		if (baseFile != null && baseFile.length() > 0 && !baseFile.equals(loadingFile)) {

			// This is a plain startService call, unlike saves and updater requests, which start
			// their services as foreground services.
			final Intent loadIntent = new Intent(this, AudioCacheLoader.class);

			loadIntent.putExtra("com.talbelor.extra.FILENAME", baseFile);

			// Marked before the service starts so that a second request arriving before the reply
			// is dropped.
			loadingFile = baseFile;

			startService(loadIntent);

			// Clear any planned file; we don't need it anymore.
			if(baseFile.equals(nextFile))
				nextFile = "";
		}
	}

	/**
	 * Given to each map this service creates, and rebound to maps taken from the registry. It
	 * turns a deletion result into a DELETED broadcast, or into an ERROR broadcast that names the
	 * path.
	 */
	private AudioCacheMap.CacheDeleteListener deleteListener
			= new AudioCacheMap.CacheDeleteListener() {
		@Override
		public void onDeleteResult(String from, String to, boolean isDeleted) {
			if (isDeleted)
				broadcastDeleted(from, to);
			else
				broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
		}
	};

	/**
	 * When non-null, this listener receives each status change after the local STATUS_CHANGE
	 * broadcast has been sent.
	 */
	private AudioCacheListener externalListener;

	/**
	 * Every status change stamps lastChangeTime, which makes hasUnsavedChanges true until the SAVED
	 * reply of a save started after it.
	 */
	private AudioCacheListener statusListener = new AudioCacheListener() {
		@Override
		public void onStatusChanged(String file, CacheItem.CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();

			final Intent statusIntent = new Intent();

			statusIntent.setAction("com.talbelor.AudioCache.broadcast.STATUS_CHANGE");
			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			statusIntent.putExtra("com.talbelor.extra.STATUS", status.name());
			statusIntent.putExtra("com.talbelor.extra.FILE", file);

			broadcastManager.sendBroadcast(statusIntent);

			if(externalListener != null)
				externalListener.onStatusChanged(file, status);
		}
	};

	/**
	 * Each bind gets a new binder wrapping this service, so clients call the AudioCacheControl
	 * methods directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {

		return new ServiceBinder<>(this);
	}

	/**
	 * Returning true makes the system call onRebind instead of onBind when clients bind again
	 * after all have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {

		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {

		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onCreate() {

		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O. Low importance, secret lock-screen
		// visibility and no lights, vibration or badge keep the download notification quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The map from the constructor is kept. It is replaced only when it was cleared or is the
		// shared EMPTY map, and it is then bound to statusListener so status changes stamp
		// lastChangeTime.
		if(currentCache == null || currentCache == AudioCacheMap.EMPTY)
			currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		currentCache.statusListener = statusListener;

		// Each receiver is registered only if it is not already present. The in-flight save and
		// load names are reset alongside, so a stale name cannot block new requests.
		if (downloaderReceiver == null) {
			IntentFilter broadcastFilter
					= new IntentFilter("com.talbelor.FileDownloader.broadcast.DOWNLOADED");

			broadcastFilter.addAction("com.talbelor.FileDownloader.broadcast.DOWNLOADING");
			broadcastFilter.addAction("com.talbelor.FileDownloader.broadcast.PROGRESS");
			broadcastFilter.addAction("com.talbelor.FileDownloader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.talbelor.FileDownloader.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
		}

		if (saverReceiver == null) {
			final IntentFilter broadcastFilter
					= new IntentFilter("com.talbelor.AudioCacheSaver.broadcast.SAVED");

			broadcastFilter.addAction("com.talbelor.AudioCacheSaver.broadcast.CANCELLED");
			broadcastFilter.addAction("com.talbelor.AudioCacheSaver.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, broadcastFilter);
			savingFile = "";
		}

		if (loaderReceiver == null) {
			final IntentFilter broadcastFilter
					= new IntentFilter("com.talbelor.AudioCacheLoader.broadcast.LOADED");

			broadcastFilter.addAction("com.talbelor.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			broadcastFilter.addAction("com.talbelor.AudioCacheLoader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.talbelor.AudioCacheLoader.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, broadcastFilter);
			loadingFile = "";
		}

		if (updaterReceiver == null) {
			final IntentFilter broadcastFilter
					= new IntentFilter("com.talbelor.AudioCacheUpdater.broadcast.SAVED");

			broadcastFilter.addAction("com.talbelor.AudioCacheUpdater.broadcast.CANCELLED");
			broadcastFilter.addAction("com.talbelor.AudioCacheUpdater.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, broadcastFilter);
		}
	}

	@Override
	public void onDestroy() {

		// Receivers are unregistered before the final save, so the reply to that save reaches no
		// receiver of this instance.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if(updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		// Listeners are detached because the map may stay reachable through the static registry
		// after this service is gone.
		if(currentCache != null)
		{
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {

		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// With START_NOT_STICKY the system does not restart the service with a null intent after
		// killing it. An intent with no action would still fail on action.equals.
		final String action = intent.getAction();

		if(action.equals("com.talbelor.AudioCache.action.START"))
		{
			// Nothing to do.
		}
		else if(action.equals("com.talbelor.AudioCache.action.SAVE_CACHE"))
		{
			String file = intent.getStringExtra("com.talbelor.extra.FILENAME");
			// Always use the "current" file, if called with a null or empty filename.
			if((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
				file = currentFile;

			// With ONLY_IF_CHANGED false the save always runs. With it true, a change at 1000 ms
			// and a save acknowledged from 1500 ms give no save.
			boolean onlyIfChanged = intent.getBooleanExtra("com.talbelor.extra.ONLY_IF_CHANGED", false);

			boolean hasChanges = !onlyIfChanged || hasUnsavedChanges();

			if(hasChanges)
				saveFile(file);
		}
		else if (action.equals("com.talbelor.AudioCache.action.LOAD_CACHE")) {

			String baseFile = intent.getStringExtra("com.talbelor.extra.FILENAME");
			// Always use the "current" file, if called with a null or empty filename.
			if((baseFile == null || baseFile.length() == 0) && currentFile != null && currentFile.length() > 0)
				baseFile = currentFile;

			loadFile(baseFile);
		}
		else if(action.equals("com.talbelor.AudioCache.action.SET_ITEM"))
		{
			// Nothing to do.
		}
		else if(action.equals("com.talbelor.AudioCache.action.DOWNLOAD")) {
			final String from = intent.getStringExtra("com.talbelor.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.talbelor.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.talbelor.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent
					= intent.getParcelableExtra("com.talbelor.extra.AUTOPLAY_INTENT");

			startDownload(from, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals("com.talbelor.AudioCache.action.DELETE"))
		{
			final String from = intent.getStringExtra("com.talbelor.extra.FROM_URI");
			deleteCached(from);
		}

		// Unknown actions fall through here. START and SET_ITEM do nothing beyond getting the
		// service started.
		return START_NOT_STICKY;
	}


	// AudioCacheControl

	@Override
	public void switchFile(String fileName)
	{
		// fileName must be non-null, and an empty name is ignored. Reselecting the same file does
		// nothing. From an empty currentFile, the current map is carried into the new file, so
		// items set before any file was chosen are kept. Otherwise the old map is registered and
		// saved under its own name, and the new file starts without a merge. After onDestroy has
		// nulled the map, the switch happens without saving anything.
		if(fileName.length() > 0)
		{
			if(currentCache != null) {
				if (fileName.equals(currentFile))
					return;
				if (currentFile == null || currentFile.length() <= 0) {
					switchCurrentFile(fileName, true);
					return;
				}
				registerCache(currentFile, currentCache);
				saveFile(currentFile);
			}

			switchCurrentFile(fileName, false);
		}
	}

	private void saveFile(String fileName) {

		startSaving(fileName, currentCache);
	}

	/**
	 * These setters are no-ops once onDestroy has cleared currentCache.
	 */
	@Override
	public void setItemStatus(String key, CacheItem.CacheStatus status)
	{
		if(currentCache != null)
			currentCache.setStatus(key, status);
	}

	@Override
	public void setItemFlag(String key, boolean flag)
	{
		if(currentCache != null)
			currentCache.setFlag(key, flag);
	}

	@Override
	public void setItemProgress(String key, int progress)
	{
		if(currentCache != null)
			currentCache.setProgress(key, progress);
	}

	@Override
	public void setItemProgressStatus(String key, int progress, CacheItem.CacheStatus status)
	{
		if(currentCache != null)
			currentCache.setProgressStatus(key, progress, status);
	}

	/**
	 * Returns true when the URI is already pending, when its cached file already exists (the
	 * status becomes READY and ALREADY_IN_CACHE is sent), or when a download was started. Returns
	 * false for an empty URI, no map, or no network. The overwrite flag only skips the
	 * already-cached check; the downloader always receives OVERWRITE false.
	 */
	public boolean startDownload(String from, boolean overwrite, boolean autoplay,
									 PendingIntent autoplayIntent)
	{
		if(isPending(from))
			return true;

		if(currentCache != null && from != null && from.length() > 0) {
			if (!overwrite && currentCache.isCached(from)) {
				final String cachePath = currentCache.getCachedPath(from);
				if (new File(cachePath).exists()) {
					currentCache.setStatus(from, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(from, cachePath);
					return true;
				}
			}

			if (NetworkUtils.isNetworkAvailable()) {

				final NotificationCompat.Builder builder = getNotificationBuilder();
				final Notification notification = builder.setContentText("").build();

				// Every download started counts as one active task and puts the service in the
				// foreground; its DOWNLOADED, CANCELLED or ERROR reply takes the count off again.
				startForegroundNotification(notification);

				currentCache.setStatus(from, CacheItem.CacheStatus.QUEUED);

				// mkdirs makes any missing parent directories and has no effect when the directory
				// already exists.
				File cacheDir = new File(currentCache.getDirectory());
				cacheDir.mkdirs();
				// The map records the temporary path, while the downloader receives getCachedPath
				// for the target.
				String to = currentCache.getTempPath(from);
				currentCache.setPath(from, to);

				// Use the *final* cache path as the "to" parameter.
				final Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.talbelor.extra.FROM_URI", from);
				downloadIntent.putExtra("com.talbelor.extra.TO_PATH", currentCache.getCachedPath(from));
				downloadIntent.putExtra("com.talbelor.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.talbelor.extra.AUTOPLAY", autoplay);
				// The cache name and timestamp travel with the request so its replies can be
				// matched against currentFile when they arrive.
				downloadIntent.putExtra("com.talbelor.extra.AUDIO_CACHE_FILENAME", currentFile);
				downloadIntent.putExtra("com.talbelor.extra.TIMESTAMP", System.currentTimeMillis());

				if(autoplayIntent != null)
					downloadIntent.putExtra("com.talbelor.extra.AUTOPLAY_INTENT", autoplayIntent);

				downloadIntent.putExtra("com.talbelor.extra.OVERWRITE", false);

				// Do not download web pages.
				{
					ArrayList<String> unacceptable = new ArrayList<>();
					unacceptable.add("text/html");
					downloadIntent.putStringArrayListExtra("com.talbelor.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				}

				startService(downloadIntent);

				// The URI is added after the download service has been started. Because that start
				// is asynchronous, the URI is in the set before any reply for it can be delivered.
				addPendingFile(from);

				return true;
			}
		}
		return false;
	}

	@Override
	public boolean download(String from) {

		return startDownload(from, false, false, null);
	}

	/**
	 * A cancel is sent only for QUEUED or DOWNLOADING items. The downloader's CANCELLED reply then
	 * sets the status and releases the active task.
	 */
	@Override
	public void cancelDownload(String from)
	{
		if(currentCache != null && from != null && from.length() > 0)
		{
			CacheItem.CacheStatus status = currentCache.getStatus(from);

			if(status == CacheItem.CacheStatus.QUEUED
			|| status == CacheItem.CacheStatus.DOWNLOADING)
			{
				final Intent cancelIntent = new Intent("com.talbelor.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.talbelor.extra.FROM_URI", from);
				cancelIntent.putExtra("com.talbelor.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.talbelor.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Replies are acted on when they name the current cache or when the current map tracks the
	 * URI. currentCache is dereferenced without a null check, so these receivers rely on onDestroy
	 * unregistering them before the map is cleared.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			final String cacheName = intent.getStringExtra("com.talbelor.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrent = cacheName != null && cacheName.equals(currentFile);

			if ("com.talbelor.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String from = intent.getStringExtra("com.talbelor.extra.FROM_URI");
				if (from != null && from.length() > 0
						&& (isCurrent || currentCache.isTracked(from))) {

					String to = intent.getStringExtra("com.talbelor.extra.TO_PATH");

					currentCache.setStatus(from, CacheItem.CacheStatus.DOWNLOADING);

					// Keeps isPending true for this URI until its terminal reply removes it.
					addPendingFile(from);

					final Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.talbelor.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.talbelor.extra.FROM_URI", from);
					downloadingIntent.putExtra("com.talbelor.extra.TO_PATH", to);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.talbelor.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String from = intent.getStringExtra("com.talbelor.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if(isCurrent || currentCache.isTracked(from)) {
						final String to = intent.getStringExtra("com.talbelor.extra.TO_PATH");

						currentCache.setFlag(from, true);
						currentCache.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);

						final boolean autoplay
								= intent.getBooleanExtra("com.talbelor.extra.AUTOPLAY", false);

						if(autoplay) {
							final PendingIntent autoplayIntent =
									intent.getParcelableExtra("com.talbelor.extra.AUTOPLAY_INTENT");
							try
							{
								if(autoplayIntent != null)
									autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException exception)
							{
								// It was canceled while we were waiting to send it.
							}
						}

						// Computed before the URI is removed from the pending set, because the
						// removal would otherwise make isPending false.
						boolean active = isCurrent || isPending(from);

						if(pendingFiles != null) {
							pendingFiles.remove(from);
							if (pendingFiles.isEmpty())
								pendingFiles = null;
						}

						broadcastDownloaded(from, to);

						// Only decrease the activity counter if this file is current or pending.
						if(active) {
							activeTaskCount--;
							if (activeTaskCount <= 0) {
								activeTaskCount = 0;
								// Example: with two downloads started the count is 2; the first
								// DOWNLOADED brings it to 1 and the service stays in the
								// foreground. The second brings it to 0, which saves the map
								// (their status changes made it dirty) and removes the
								// notification.
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// A download for another cache is recorded by AudioCacheUpdater. Its SAVED,
					// CANCELLED or ERROR reply is handled by AudioCacheUpdaterReceiver, which
					// releases the active task if the URI is still pending.
					if(!isCurrent) {
						// Let the updater record the download in the cache it belongs to.
						final String target = intent.getStringExtra("com.talbelor.extra.TO_PATH");
						if (cacheName != null && !cacheName.isEmpty()
								&& target != null && !target.isEmpty()) {
							final Intent updaterIntent = new Intent("com.talbelor.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);
							// All of the downloader's extras, such as AUTOPLAY and
							// AUTOPLAY_INTENT, are copied onto the updater request before the
							// cache name, key and path are set explicitly.
							updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.talbelor.extra.AUDIO_CACHE_FILENAME", cacheName);
							updaterIntent.putExtra("com.talbelor.extra.KEY", from);
							updaterIntent.putExtra("com.talbelor.extra.PATH", target);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if("com.talbelor.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String from = intent.getStringExtra("com.talbelor.extra.FROM_URI");
				if (from != null && from.length() > 0
						&& (isCurrent || currentCache.isTracked(from))) {

					long progressBytes = intent.getLongExtra("com.talbelor.extra.PROGRESS_BYTES", 0L);
					// When the extras are missing both values default to 0, and a zero maximum
					// with indeterminate set to false shows no progress bar.
					long sizeBytes = intent.getLongExtra("com.talbelor.extra.TOTAL_BYTES", 0L);

					final String filePath = intent.getStringExtra("com.talbelor.extra.TO_PATH");
					final String filename = filePath != null ? getFileName(filePath) : "";

					final NotificationCompat.Builder builder = getNotificationBuilder();
					final Notification notification = builder.setContentText(filename)
							.setProgress((int) sizeBytes, (int) progressBytes, false).build();

					// Posting under the id used by startForeground updates the foreground
					// notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if("com.talbelor.FileDownloader.broadcast.CANCELLED".equals(action)) {

				final String from = intent.getStringExtra("com.talbelor.extra.FROM_URI");
				if (from != null && from.length() > 0
						&& (isCurrent || currentCache.isTracked(from))) {
					currentCache.setStatus(from, CacheItem.CacheStatus.CANCELLED);

					// Only downloads that counted as active release a task, so a reply for a URI
					// that is neither current nor pending leaves the count unchanged.
					if(isCurrent || isPending(from)) {
						if (pendingFiles != null) {
							pendingFiles.remove(from);
							if (pendingFiles.isEmpty())
								pendingFiles = null;
						}

						activeTaskCount--;
						if (activeTaskCount <= 0) {
							activeTaskCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.talbelor.FileDownloader.broadcast.ERROR".equals(action)) {

				final String from = intent.getStringExtra("com.talbelor.extra.FROM_URI");
				if (from != null && from.length() > 0
						&& (isCurrent || currentCache.isTracked(from))) {
					currentCache.setStatus(from, CacheItem.CacheStatus.ERROR);

					final String errorMessage
							= intent.getStringExtra("com.talbelor.extra.ERROR_MESSAGE");

					// A missing or empty message falls back to the generic error broadcast with an
					// empty FILE extra.
					if (errorMessage != null && errorMessage.length() > 0)
						broadcastErrorMessage(from, errorMessage);
					else
						broadcastError();

					if(isCurrent || isPending(from)) {
						if (pendingFiles != null) {
							pendingFiles.remove(from);
							if (pendingFiles.isEmpty())
								pendingFiles = null;
						}

						activeTaskCount--;
						if (activeTaskCount <= 0) {
							activeTaskCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * The read-only queries below delegate to the current map and return empty or false results
	 * after onDestroy has cleared it.
	 */
	public String getDirectory()
	{
		if(currentCache != null)
			return currentCache.getDirectory();
		else
			return "";
	}


	@Override
	public String getCacheName(String key)
	{
		if(currentCache != null)
			return currentCache.getName(key);
		else
			return "";
	}


	@Override
	public String getCachedPath(String key)
	{
		if(currentCache != null)
			return currentCache.getCachedPath(key);
		else
			return "";
	}


	@Override
	public boolean isCached(String key)
	{
		if(currentCache != null)
			return currentCache.isCached(key);
		else
			return false;
	}


	@Override
	public boolean isTracked(String key)
	{
		if(currentCache != null)
			return currentCache.isTracked(key);
		else
			return false;
	}


	@Override
	public CacheItem getCacheItem(String key)
	{
		// CacheItem.empty() stands in when no map exists, so callers never receive null from this
		// method.
		if(currentCache != null)
			return currentCache.getItem(key);
		else
			return CacheItem.empty();
	}


	/**
	 * Returns true when a delete task was started, when the file was already gone (the flag is
	 * cleared and the status becomes READY), or when the cached path is empty. Returns false when
	 * there is no map, no network, an empty URI, or the URI is not cached. The network check also
	 * applies here although the deletion is local.
	 */
	public boolean deleteCached(final String from) {

		boolean result = false;

		if(currentCache != null && from != null && from.length() > 0
				&& NetworkUtils.isNetworkAvailable()) {

			if (currentCache.isCached(from)) {
				final String path = currentCache.getCachedPath(from);
				if(path != null && path.length() > 0) {
					if (new File(path).exists()) {
						final FileDeleteTask.FileDeleteCallback callback
								= new FileDeleteTask.FileDeleteCallback() {

							@Override
							public void onResult(boolean result) {
								if (result) {
									// currentCache is read when the callback runs, so after a file
									// switch the flag and status land in whichever map is current
									// at that time.
									currentCache.setFlag(from, false);
									currentCache.setStatus(from, CacheItem.CacheStatus.READY);
									broadcastDeleted(from, path);
								} else
									broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
							}
						};

						final FileDeleteTask deleteTask = new FileDeleteTask(callback);
						deleteTask.execute(
								// Do not use the "from" URI directly, but resolve it to a cache path.
								path
						);

						result = true;
					}
					else {
						currentCache.setFlag(from, false);
						currentCache.setStatus(from, CacheItem.CacheStatus.READY);

						result = true;
					}
				}
				else
					result = true;
			}
		}

		return result;
	}

	@Override
	public void mergeCache(String cacheId) {

		// cacheId must be non-null. Ids flagged by markNotFound, and the current file itself, are
		// not loaded. MERGE_AND_DELETE makes the loader reply take the merge branch of
		// AudioCacheLoaderReceiver.
		if(cacheId.length() > 0)
		{
			boolean notFound = false;
			SharedPreferences preferences
					= getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if(preferences != null)
				notFound = preferences.getBoolean("notfound_" + cacheId, false);

			if(!notFound && !cacheId.equals(currentFile)) {
				final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.talbelor.extra.FILENAME", cacheId);
				loadIntent.putExtra("com.talbelor.extra.MERGE_AND_DELETE", true);
				startService(loadIntent);
			}

			// The loader receiver merges the loaded cache and deletes its file.
		}
	}

	/**
	 * Every outcome that matches savingFile frees the save slot and starts any planned nextFile
	 * load. Only SAVED advances lastSaveTime, so after CANCELLED or ERROR hasUnsavedChanges stays
	 * true.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.talbelor.AudioCacheSaver.broadcast.SAVED".equals(action)) {

				final String filename = intent.getStringExtra(
						"com.talbelor.extra.FILENAME");
				if (filename != null && filename.equals(savingFile))
				{
					// The save holds what the map held when it started, not when the reply came.
					lastSaveTime = saveStartTime;

					final Intent savedIntent = new Intent();
					savedIntent.setAction("com.talbelor.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.talbelor.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);

					savingFile = "";

					if(nextFile != null && nextFile.length() > 0) {

						// If a next file is planned, start loading it now.

						loadFile(nextFile);
						nextFile = "";
					}
				}
			} else if("com.talbelor.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

				final String filename = intent.getStringExtra("com.talbelor.extra.FILENAME");

				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);

					savingFile = "";

					if(nextFile != null && nextFile.length() > 0) {

						// If a next file is planned, start loading it now.

						loadFile(nextFile);
						nextFile = "";
					}
				}
			} else if("com.talbelor.AudioCacheSaver.broadcast.ERROR".equals(action)) {

				final String filename = intent.getStringExtra("com.talbelor.extra.FILENAME");

				if (filename != null && filename.equals(savingFile)) {
					broadcastError();

					savingFile = "";

					if(nextFile != null && nextFile.length() > 0) {

						// If a next file is planned, start loading it now.

						loadFile(nextFile);
						nextFile = "";
					}
				}
			}
		}
	}

	/**
	 * A MERGE_AND_DELETE reply folds another cache into the current one. A plain reply completes a
	 * load of the current file, and a reply for any other file only frees the loading slot.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.talbelor.AudioCacheLoader.broadcast.LOADED".equals(action)) {

				final String filename = intent.getStringExtra("com.talbelor.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra("com.talbelor.extra.MERGE_AND_DELETE", false);

					if(mergeAndDelete)
					{
						boolean processed = false;

						// Only act on cache IDs other than the current one.
						if (!filename.equals(currentFile))
						{
							// Acts only when a map is registered under the loaded name. The
							// current map is merged into it, it becomes current, and it is
							// registered again under currentFile. Its own file is then deleted,
							// its id is flagged as not found, and it is removed from the registry
							// under that name, so mergeCache will not load it again.
							AudioCacheMap cacheMap = findCache(filename);

							if (cacheMap != null)
							{
								cacheMap.deleteListener = deleteListener;
								cacheMap.statusListener = statusListener;

								if (cacheMap != currentCache && currentCache != null)
									cacheMap.merge(currentCache);

								currentCache = cacheMap;
								registerCache(currentFile, currentCache);

								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File cacheFile = getFileStreamPath(filename);

								final String cachePath = cacheFile.getAbsolutePath();

								if (cacheFile.exists())
								{
									final FileDeleteTask.FileDeleteCallback callback
											= new FileDeleteTask.FileDeleteCallback()
									{
										@Override
										public void onResult(boolean result)
										{

										}
									};

									final FileDeleteTask deleteTask = new FileDeleteTask(callback);
									deleteTask.execute(cachePath);
								}

								markNotFound(AudioCacheService.this, filename);

								if (filename != null && filename.length() > 0 && cacheRegistry != null)
									cacheRegistry.remove(filename);

								processed = true;
							}
						}

						if (processed)
						{
							// Stamping a change makes hasUnsavedChanges true, so the next
							// saveIfChanged writes the merged result under currentFile.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if(filename.equals(currentFile)) {
						// When the map registered under this name is already current, this only
						// rebinds listeners. Otherwise the current map is merged into the
						// registered one, which then becomes current.
						switchCurrentFile(filename, true);

						// Clear the next file, if we just loaded it.
						if(filename.equals(nextFile))
							nextFile = "";

						// The loaded content counts as a change, so it is written back by the next
						// conditional save.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);

						loadingFile = "";
					}
					else if(filename.equals(loadingFile))
						loadingFile = "";
				}
			} else if("com.talbelor.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

				final String filename = intent.getStringExtra("com.talbelor.extra.FILENAME");

				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);

					loadingFile = "";
				}
			} else if("com.talbelor.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

				final String filename = intent.getStringExtra("com.talbelor.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra("com.talbelor.extra.MERGE_AND_DELETE", false);

				// A missing file for a merge is recorded so later mergeCache calls for this id
				// skip the loader. loadingFile is left alone because merge loads never set it.
				if(mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFile)) {

					broadcastError();

					loadingFile = "";
				}
			} else if("com.talbelor.AudioCacheLoader.broadcast.ERROR".equals(action)) {

				final String filename = intent.getStringExtra("com.talbelor.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra("com.talbelor.extra.MERGE_AND_DELETE", false);

				// Errors from merge loads are dropped without any broadcast.
				if(!mergeAndDelete)
				{
					if (filename != null && filename.equals(loadingFile))
					{
						broadcastError();

						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the replies to SET_DOWNLOADED requests sent for downloads that belonged to another
	 * cache. SAVED fires any autoplay intent and broadcasts DOWNLOADED. Each outcome releases one
	 * active task only if the key is still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.talbelor.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String key = intent.getStringExtra("com.talbelor.extra.KEY");
				if (key != null && key.length() > 0)
				{
					final String path = intent.getStringExtra("com.talbelor.extra.PATH");

					final boolean autoplay
							= intent.getBooleanExtra("com.talbelor.extra.AUTOPLAY", false);

					if(autoplay)
					{
						final PendingIntent playIntent
								= intent.getParcelableExtra("com.talbelor.extra.AUTOPLAY_INTENT");
						try
						{
							if(playIntent != null)
								playIntent.send();
						}
						catch(PendingIntent.CanceledException exception)
						{
							// It was canceled while we were waiting to send it.
						}
					}

					boolean active = isPending(key);

					if(active)
					{
						if(pendingFiles != null)
						{
							pendingFiles.remove(key);
							if (pendingFiles.isEmpty())
								pendingFiles = null;
						}

						// DOWNLOADED is broadcast in both branches. Only the pending case also
						// clears the key and decrements the active-task count.
						broadcastDownloaded(key, path);

						activeTaskCount--;
						if (activeTaskCount <= 0) {
							activeTaskCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
						broadcastDownloaded(key, path);
				}
			}
			else if ("com.talbelor.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String key = intent.getStringExtra("com.talbelor.extra.KEY");
				if (key != null && key.length() > 0)
				{
					boolean active = isPending(key);
					if(active)
					{
						if(pendingFiles != null)
						{
							pendingFiles.remove(key);
							if (pendingFiles.isEmpty())
								pendingFiles = null;
						}

						activeTaskCount--;
						if (activeTaskCount <= 0) {
							activeTaskCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.talbelor.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String key = intent.getStringExtra("com.talbelor.extra.KEY");
				if (key != null && key.length() > 0)
				{
					boolean active = isPending(key);
					if(active)
					{
						if(pendingFiles != null)
						{
							pendingFiles.remove(key);
							if (pendingFiles.isEmpty())
								pendingFiles = null;
						}

						activeTaskCount--;
						if (activeTaskCount <= 0) {
							activeTaskCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
