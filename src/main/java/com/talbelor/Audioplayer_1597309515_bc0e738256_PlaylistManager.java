/*
 * Runs loading, expanding and saving of the playlist as background work that handles one queued
 * intent at a time. Callers start it with action intents, such as the one createLoadIntent builds.
 * Every status change goes through setStatus, which keeps it in a field and also persists it to
 * private SharedPreferences, so the static query helpers can read progress from any context
 * without a reference to the service. Results go out as local broadcasts carrying the filename,
 * playlist id or status name, and successful loads and expansions also hand the playlist to
 * AudioService and to the static currentPlaylist. A CANCEL intent takes effect in onStartCommand
 * by flagging the running loader or expander, and onHandleIntent checks those flags after its long
 * steps.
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

/**
 * Service used for loading, expanding and saving the playlist.
 */
public class Audioplayer_1597309515_bc0e738256_PlaylistManager extends IntentService {
    /**
     * Shared start of the action and broadcast names below; getActionPrefix returns it to outside
     * callers.
     */
    private static final String ACTION_PREFIX =
            "com.talbelor.Audioplayer_1597309515_bc0e738256.PlaylistManager.";
    /**
     * Preferences file that holds the single PREF_STATUS key, written by saveStatus and read by
     * readStatus.
     */
    private static final String PREFERENCES_NAME =
            "com.talbelor.Audioplayer_1597309515_bc0e738256.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, used as the maximum file age when a LOAD intent has no
     * max-age extra.
     */
    private static final long ONE_DAY_MILLISECS = 1000L * 60L * 60L * 24L;

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.talbelor." + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.talbelor." + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.talbelor." + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.talbelor." + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.talbelor." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.talbelor." + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.talbelor." + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.talbelor." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.talbelor." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Static, so it outlives a single service instance and stays readable through
     * getCurrentPlaylist; a successful load or expansion sets it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * These volatile fields are written on the worker thread in onHandleIntent, and read or
     * changed on the main thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent and never cleared on this instance; LOAD and EXPAND check it and
     * report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1597309515_bc0e738256_PlaylistManager() {
        // The name given to IntentService is used for its worker thread.
        super("Audioplayer_1597309515_bc0e738256_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597309515_bc0e738256_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // accepted; without this extra, the handler would apply one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader neither cancelled nor failed and the file is young
     * enough. Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING; a cancelled or
     * failed loader leaves the status as the caller set it. The loader is stored in the field
     * before loading, so onStartCommand and onDestroy can reach it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        try {
            // Age is measured from when loading began, not from when it ended.
            long loadStartMillis = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                long fileAgeMillis = loadStartMillis - playlistLoader.lastModified;
                // Example with maxAgeMillis 86,400,000: a file modified 2 hours before has age
                // 7,200,000 and is FRESH. A file modified 2 days before (172,800,000) is STALE,
                // and so is a negative age, which arises when lastModified is later than the start
                // time.
                if ((maxAgeMillis <= 0) || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
                    playlist = playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else
                    setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one, since FileNotFoundException is a
            // subclass; it gives a missing file its own status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status last persisted by setStatus, so it works without the service instance. It
     * returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null)
            if (sharedPreferences.contains(PREF_STATUS)) {
                String statusName = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips writing and goes straight to ERROR_SAVING,
     * as does an IOException from the loader. The outcome is broadcast either as PLAYLIST_SAVED or
     * as PLAYLIST_ERROR with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = true;
        if ((playlist == null) || (filename == null) || "".equals(filename))
            success = false;
        else {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the shared field so that a CANCEL arriving during the write can mark this
            // loader cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            try {
                playlistLoader.save(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }
        }

        if (success) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds the status extra of broadcasts, and the persisted copy feeds readStatus and
     * the helpers built on it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String preference, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(preference, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Error broadcasts carry the current status name, which tells receivers which step failed; the
     * filename and playlist id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers only read the persisted status, so they report what the last step recorded,
     * not whether the service is still running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because every broadcast is sent from onHandleIntent, which runs only after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still working is marked cancelled, except while the status is SAVING,
        // when its state is left as it is; a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING)
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isExpanding()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The system may deliver a null intent when it restarts the service; there is nothing to
        // do then.
        if (intent == null)
            return;

        Playlist playlist = null;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, a file older than one day counts as stale and is not loaded.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after loading: a CANCEL flag from onStartCommand or a cancelled loader or
            // expander overrides any playlist that was read.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Here the status extra tells receivers whether the file was stale, missing or
            // unreadable.
            if (playlist == null) {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            } else {
                AudioService.onPlaylistLoaded(playlist);
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(playlist);
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion builds on the playlist from the last load or expansion; if there is none,
            // the else branch at the end reports ERROR_EXPANDING.
            Playlist originalPlaylist = currentPlaylist;
            if (originalPlaylist != null) {
                String playlistId = originalPlaylist.id;

                // Each extra names a string-array resource; the four arrays go to expand in this
                // order.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables the save; a null one passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before this intent ends the expansion here
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res == null)
                        playlist = null;
                    else {
                        // Published in the shared field before expand runs, so a CANCEL can stop
                        // it partway through. It copies the web root, offline flag, parser and
                        // resource location from the original playlist.
                        playlistExpander = new Playlist.PlaylistExpander(playlistId, originalPlaylist.title);
                        String[] filenames = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        playlistExpander.locationWebRoot = originalPlaylist.locationWebRoot;
                        playlistExpander.offlineAllowed = originalPlaylist.offlineAllowed;
                        playlistExpander.parser = originalPlaylist.parser;
                        playlistExpander.locationRes = originalPlaylist.locationRes;

                        playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).toPlaylist();
                    }
                }
                // An expander cancelled during expand reports CANCELLED_EXPANDING instead of a
                // result.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(expandedIntent);

                    // The save runs after the EXPANDED broadcast, so receivers learn of the
                    // expansion first, and it then moves the status on to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Set here as well, so that SAVING is recorded even when savePlaylist rejects its
            // input at once.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread when the intent arrives, whereas onHandleIntent
        // would only see a CANCEL after the queued work ahead of it had finished; so the cancel is
        // applied here directly.
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // stopSelf without a start id stops the service even if intents are still queued,
            // which leads to onDestroy.
            stopSelf();
        }

        // The CANCEL intent is still queued, and onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
