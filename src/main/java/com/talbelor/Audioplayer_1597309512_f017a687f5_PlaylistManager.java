/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread,
 * reporting each outcome as a local broadcast. It also records progress as a status name in
 * private shared preferences, which other components read through the static helpers. A load reads
 * a named file through a PlaylistLoader, may reject it as stale, and hands the result to
 * AudioService and the static current playlist. An expand builds a new playlist from four
 * string-array resources plus the current playlist's metadata, and can go on to a save.
 * Cancellation is caught in onStartCommand, before queued work runs, and sets flags that the
 * handlers check after their work returns.
 */
package com.talbelor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597309512_f017a687f5_PlaylistManager extends IntentService {
	private static final String EXTRA_FILENAME = "com.talbelor.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.talbelor.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.talbelor.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.talbelor.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.talbelor.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talbelor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.talbelor.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talbelor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.talbelor.PlaylistManager.extra.STATUS";
	/**
	 * Broadcast and action names share the prefix from getPackagePrefix(), so receivers must
	 * filter on these exact constants.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
	private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
	private static final String PREFS_NAME = "com.talbelor.Audioplayer_1597309512_f017a687f5.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * The volatile fields are written on the worker thread and read on the main thread by
	 * onStartCommand and onDestroy.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a cancel arrives every later load or expand in this service
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives service instances; the broadcast helpers set it and the expand and
	 * save handlers read it.
	 */
	private static Playlist currentPlaylist;
	public Audioplayer_1597309512_f017a687f5_PlaylistManager() {
		super("Audioplayer_1597309512_f017a687f5_PlaylistManager");
	}
	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored text matches no constant, so renaming a PlaylistStatus constant breaks values already
	 * saved.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null || !prefs.contains(STATUS_KEY)) {
			return playlistStatus;
		}
		String s = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
		playlistStatus = PlaylistStatus.valueOf(s);
		return playlistStatus;
	}
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so a save in progress is not marked
		// cancelled when the service stops.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isExpanding()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	public static String getPackagePrefix() {
		return "com.talbelor.Audioplayer_1597309512_f017a687f5" + ".PlaylistManager" + ".";
	}
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597309512_f017a687f5_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// 0 turns off the age check in loadPlaylist, which only applies when maxAgeMillis is above
		// zero.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so cancel
			// reaches a loader or expander that onHandleIntent is still using; the intent is still
			// passed to super and later reaches the empty branch in onHandleIntent.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Returns null when the load is cancelled, fails, is stale, the file is missing or an
	 * IOException occurs; a failed or cancelled loader leaves status unchanged.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try {
			long startTime = System.currentTimeMillis();
			loader.load(this, fileName);
			if (!loader.isCancelled() && !loader.isFailed()) {
				// Example: startTime 10000 and lastModified 4000 give age 6000; with maxAgeMillis
				// 5000 the playlist is STALE and not built. A negative age, a file time later than
				// now, is stale too.
				long age = startTime - loader.lastModified;
				if (maxAgeMillis > 0L) {
					if (age < 0L || age > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The 86400000 default, one day in milliseconds, is used only when the extra is
				// absent.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked after loading, so a playlist that did load is
					// discarded if any cancel flag is set.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						// AudioService gets the playlist first; broadcastPlaylistLoaded then makes
						// it the current playlist before sending.
						AudioService.onPlaylistLoaded(playlist);
						broadcastPlaylistLoaded(fileName, playlist);
					} else {
						broadcastPlaylistNotLoaded(fileName);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a current playlist from an earlier load or setCurrentPlaylist;
				// without one, ERROR_EXPANDING is reported with a null playlist id.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// A missing extra gives id 0, which names no resource, so getStringArray would
					// throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// Returns early without creating an expander, so a later check of the old
					// expander is skipped.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.title);
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.category = playlist.category;
							expander.author = playlist.author;
							expander.imageName = playlist.imageName;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
						}
					}
					// A cancel during expand wins over any result, which is then dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						// The save runs only after the EXPANDED broadcast, so receivers see that
						// before SAVED or a save error.
						if (save) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current at the time this intent is handled; savePlaylist sets
				// SAVING again.
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, or a null or empty name, ends in ERROR_SAVING with an error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader with one holding this playlist, which onDestroy then
			// checks.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Keeps the in-memory copy for broadcast extras and the stored copy for other components;
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		putStatus(STATUS_KEY, s);
	}
	private void putStatus(String key, PlaylistStatus s) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, s.name());
				editor.commit();
			}
		}
	}
	/**
	 * Does nothing for a null result; otherwise it also makes the result the current playlist.
	 */
	private void broadcastPlaylistLoaded(String fileName, Playlist result) {
		if (result != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = result;
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}
	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra lets receivers tell STALE, NOT_FOUND, ERROR_LOADING or a leftover
		// LOADING apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Load and save errors pass a file name and expand errors pass a playlist id; whichever is
	 * null is left out of the intent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
}
