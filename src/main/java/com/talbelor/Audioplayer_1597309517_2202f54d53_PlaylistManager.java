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
 * Intent service for loading, expanding and saving playlists on a background thread.
 */
public class Audioplayer_1597309517_2202f54d53_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;

    /**
     * Actions and broadcasts use PREFIX, extras use the shorter EXTRA_PREFIX. Receivers must match
     * these exact strings.
     */
    private static final String PREFIX =
            "com.talbelor.Audioplayer_1597309517_2202f54d53.PlaylistManager.";
    private static final String PREFERENCES =
            "com.talbelor.Audioplayer_1597309517_2202f54d53.PlaylistManager";
    private static final String EXTRA_PREFIX =
            "com.talbelor.PlaylistManager.";

    /** Preference keys. */
    private static final String PREF_STATUS = "STATUS";

    /** Actions that invoke operations. */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /** Broadcasts sent from here. */
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** Extra keys for broadcasts sent from here. */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /** Extra keys for requests sent to the playlist manager. */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /** the current playlist */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /** to cancel an ongoing load operation, if any */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /** to cancel an ongoing expansion operation, if any */
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audioplayer_1597309517_2202f54d53_PlaylistManager() {
        super(Audioplayer_1597309517_2202f54d53_PlaylistManager.class.getSimpleName());
    }

    /** create an intent to load a playlist */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1597309517_2202f54d53_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** create an intent to expand the current playlist from string array resources */
    static Intent createExpandIntent(Context context, String filename, int filesResId,
                                     int titlesResId, int descriptionsResId, int trackTypesResId,
                                     boolean saveAfterExpanding) {
        Intent intent = new Intent(ACTION_EXPAND, null, context,
                Audioplayer_1597309517_2202f54d53_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING a running loader is left alone. In any other status a loader
        // that is loading or saving is marked cancelled. The expander is cancelled in every
        // status.
        if (status != PlaylistStatus.SAVING) {

            // cancel any playlist loader that is running

            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // cancel any playlist expander that is running

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isExpanding()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the limit is 1000*60*60*24 = 86,400,000 ms, one day.
            // createLoadIntent always sends 0, which disables the age check.
            long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                // loadPlaylist sets the status. The result is reported only if neither this
                // service, the loader nor an earlier expander was cancelled. Otherwise
                // CANCELLED_LOADING replaces that status.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // make sure loading or expanding has not been cancelled
                if (!cancelled &&
                        (playlistLoader == null || !playlistLoader.isCancelled()) &&
                        (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        AudioService.onPlaylistLoaded(playlist);
                        broadcastLoaded(filename, playlist);
                    } else {
                        // The status extra tells receivers why loading produced nothing, as left
                        // by loadPlaylist, for example STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Expansion works only on a playlist set earlier by a load, a previous expansion or
            // setCurrentPlaylist. Without one, ERROR_EXPANDING is broadcast with neither filename
            // nor id.
            if (currentPlaylist != null) {
                String playlistId = currentPlaylist.id;
                // All four array ids must be supplied. The fallback 0 is not a valid resource id,
                // and getStringArray throws for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a filename other than the empty string. A null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before this intent stops expansion here. Nothing in this
                // class resets cancelled, so later intents handled by the same instance also stop.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in a field so onStartCommand and onDestroy, on the main thread,
                            // can cancel it while expand runs here.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id, currentPlaylist.title);
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // set overrides
                            playlistExpander.artist = currentPlaylist.artist;
                            playlistExpander.album = currentPlaylist.album;
                            playlistExpander.artwork = currentPlaylist.artwork;
                            playlistExpander.genre = currentPlaylist.genre;
                            playlist = playlistExpander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .toPlaylist();
                        }
                    }
                }
                // Checked before the result, so a cancel during expand is reported as
                // CANCELLED_EXPANDING even when a playlist came back.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastExpanded(filename, playlist);
                    if (saveAfterExpanding) {
                        // Saving runs after the expanded broadcast, so receivers get EXPANDED
                        // before any SAVED or error broadcast.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds at this moment. If it is null, ERROR_SAVING is
            // broadcast.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Checks if the playlist manager is busy expanding a playlist.
     *
     * @param context the current context
     * @return true if the playlist manager is busy expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        // The status comes from preferences, so it can be read without a running service. The last
        // written value stays until the next setStatus, even after the service stops.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the playlist manager is busy loading or expanding a playlist.
     *
     * @param context the current context
     * @return true if the playlist manager is busy loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the playlist manager is busy saving or expanding a playlist.
     *
     * @param context the current context
     * @return true if the playlist manager is busy saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status of the playlist manager from shared preferences.
     *
     * @param context the current context
     * @return the status of the playlist manager
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored name matches no enum
                // constant, for example after a constant is renamed.
                result = PlaylistStatus.valueOf(
                        prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Gets the current playlist.
     *
     * @return the current playlist, or null if the current playlist has not been
     * assigned
     */
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Sets the current playlist, making it available for expanding later on.
     *
     * @param playlist the playlist to assign
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Loads a playlist, given a filename.
     *
     * @param filename     the filename of the playlist file
     * @param maxAgeMillis the maximum age of the playlist expressed in milliseconds; if >0
     *                     the age is checked, and compared with the maximum age; if less
     *                     than zero (ie. in the future) or more than the maximum age then no
     *                     playlist is returned; if 0 the age is not checked
     * @return the playlist, or null if the file could not be found, if an IO error
     * occurred while loading, if loading was cancelled or failed, or if the playlist is
     * older than the maximum age specified
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Stored in the field before load starts, so a cancel can reach it mid-load.
        playlistLoader = new Playlist.PlaylistLoader();

        try {
            // setup the loader
            long now = System.currentTimeMillis();

            // load the playlist
            playlistLoader.load(this, filename);

            // if loaded
            if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                // check the age if a maximum age has been specified
                long playlistAge = now - playlistLoader.lastModified;

                // A maxAgeMillis of 0 or less skips the check. Example: file modified 2 hours
                // before now gives an age of 7,200,000 ms, which is fresh under a one-day
                // limit of 86,400,000 ms. A modification time in the future gives a negative
                // age, which counts as stale.
                if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // convert the loaded playlist to a regular playlist
                    result = playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException and must be caught first. In
            // the other order this catch would be unreachable and would not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Saves the playlist to a file.
     *
     * @param playlist the playlist to save
     * @param filename the filename to save the playlist as
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the playlistLoader field, so a cancel or onDestroy during the save sees this
            // loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                e.printStackTrace();
            }
        }
    }

    /** Sets the status of the playlist manager. */
    private void setStatus(PlaylistStatus status) {
        // The field serves this instance's broadcasts. The preference serves readStatus from other
        // components.
        this.status = status;
        writeStatusPref(PREF_STATUS, status);
    }

    /**
     * Writes a preference where the preference value is one of the values of the
     * PlaylistStatus enumeration.
     *
     * @param key   the key within the preferences
     * @param value the value to write
     */
    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs =
                getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, value.name());
                // commit writes synchronously, so the status is on disk before the broadcast that
                // follows. apply would return before the write, and readStatus in another
                // component could still see the old value.
                ed.commit();
            }
        }
    }

    /**
     * Broadcasts a message that the playlist with the specified filename has been loaded.
     *
     * @param filename the filename of the loaded playlist
     * @param playlist the loaded playlist
     */
    private void broadcastLoaded(String filename, Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Setting currentPlaylist here is what lets a following ACTION_EXPAND work on the loaded
        // playlist.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts a message that the playlist with the specified filename has not been loaded.
     *
     * @param filename the filename of the playlist that was not loaded
     */
    private void broadcastNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts a message that the playlist has been expanded.
     *
     * @param filename the filename of the expanded playlist file
     * @param playlist the expanded playlist
     */
    private void broadcastExpanded(String filename, Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts a message that the playlist has been saved.
     *
     * @param filename the filename of the saved playlist
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts a message that an error has occurred, typically when loading or saving.
     *
     * @param filename   the filename that relates to the error
     * @param playlistId the id of the relevant playlist
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum name, so receivers can turn it back with
        // PlaylistStatus.valueOf.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Cancel is handled here, on the main thread, because onHandleIntent runs one
                // intent at a time on the worker thread and a queued cancel would only arrive
                // after the running load or expansion finished. The cancel intent is still passed
                // to super, so it is queued and later reaches onHandleIntent, which ignores it.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getPrefix() {
        return PREFIX;
    }
}
