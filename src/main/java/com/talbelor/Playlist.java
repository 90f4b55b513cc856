/*
 * Models a playlist's metadata and ordered tracks and offers two ways to produce one.
 * PlaylistLoader reads or writes an app-private JSON file holding the metadata, a tracks array and
 * a lastModified stamp. It tracks its progress in a volatile state field, which another thread can
 * set to CANCELLED to stop a load between reads. PlaylistExpander is itself a Playlist: it fills
 * its own tracks from parallel string arrays, prefixing locationWebRoot, and gives itself as the
 * result when the arrays match and nothing cancels it.
 */
package com.talbelor;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String artist;
    public String album;
    public String artwork;
    public String genre;
    public String description;
    public String category;
    public String author;
    public String imageName;
    /** prefixed to each track's file when the playlist is expanded */
    public String locationWebRoot;
    public boolean offlineAllowed;
    public String parser;
    public int locationRes;
    /**
     * The reference is final but the list is mutable; the expander clears and refills it.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist from an app file, or saves one to it. The file is JSON and holds the time
     * it was written.
     */
    public static class PlaylistLoader {
        /**
         * IDLE until the first load or save; LOADING and SAVING are set at the start of each and
         * replaced by an end state.
         */
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * volatile so that a CANCELLED set from another thread is seen by the read loop; no code
         * here sets CANCELLED.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** when the loaded file was written, in milliseconds */
        public long lastModified;
        /**
         * Set only by a load that reaches LOADED, and toPlaylist reads it, so toPlaylist must come
         * after such a load.
         */
        private JSONObject json;
        /**
         * Null for a loader made to load; save reads it, so only a loader made with a playlist can
         * save.
         */
        private final Playlist playlist;

        /** creates a loader that loads */
        public PlaylistLoader() {
            this(null);
        }

        /** creates a loader that saves the given playlist */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // An IOException here, such as a missing file, propagates with state left at LOADING;
            // only a parse error sets FAILED.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[4096];
                // Stops early on a cancel; the check below then returns, discarding the partial
                // bytes with state still CANCELLED.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws when lastModified is missing, so such a file counts as a parse
                // failure.
                lastModified = json.getLong("lastModified");
                state = LoaderState.LOADED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public Playlist toPlaylist(Context context) {
            // A missing id or title becomes an empty string and other missing text fields become
            // null; a missing offlineAllowed gives false and a missing locationRes gives 0.
            Playlist result = new Playlist(json.optString("id"), json.optString("title"));
            result.artist = json.optString("artist", null);
            result.album = json.optString("album", null);
            result.artwork = json.optString("artwork", null);
            result.genre = json.optString("genre", null);
            result.description = json.optString("description", null);
            result.category = json.optString("category", null);
            result.author = json.optString("author", null);
            result.imageName = json.optString("imageName", null);
            result.locationWebRoot = json.optString("locationWebRoot", null);
            result.offlineAllowed = json.optBoolean("offlineAllowed");
            result.parser = json.optString("parser", null);
            result.locationRes = json.optInt("locationRes");
            JSONArray tracks = json.optJSONArray("tracks");
            // Tracks keep the file's order, and a missing tracks array gives no tracks.
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                result.tracks.add(new AudioItem(track.optString("title", null),
                        track.optString("location", null), track.optString("description", null),
                        track.optString("type", null)));
            }
            return result;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                // put with a null value drops the key, so null fields are absent from the file.
                // toPlaylist reads them back as null, except id and title, which come back empty.
                JSONObject out = new JSONObject()
                        .put("lastModified", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("artist", playlist.artist).put("album", playlist.album)
                        .put("artwork", playlist.artwork).put("genre", playlist.genre)
                        .put("description", playlist.description)
                        .put("category", playlist.category).put("author", playlist.author)
                        .put("imageName", playlist.imageName)
                        .put("locationWebRoot", playlist.locationWebRoot)
                        .put("offlineAllowed", playlist.offlineAllowed)
                        .put("parser", playlist.parser).put("locationRes", playlist.locationRes);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title)
                            .put("location", item.location).put("description", item.description)
                            .put("type", item.type));
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE without append replaces any earlier content.
                try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.SAVED;
            } catch (JSONException e) {
                // A JSON error passes through the finally block, which turns SAVING into FAILED;
                // an I/O error from the file ends the same way.
                throw new IOException(e);
            } finally {
                // SAVED after a successful write is kept; any exit that is still at SAVING counts
                // as a failure.
                if (state == LoaderState.SAVING) {
                    state = LoaderState.FAILED;
                }
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }
    }

    /**
     * Makes a playlist's tracks from parallel arrays of files, titles, descriptions and track
     * types, one track a row; the expanded playlist is the expander itself, with the metadata
     * set on it.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * These flags are volatile so another thread can poll them, or cancel, while expand runs.
         */
        private volatile boolean started;
        private volatile boolean expanding;
        private volatile boolean cancelled;
        /**
         * Null until a run finishes uncancelled with arrays of matching length.
         */
        private Playlist result;

        public PlaylistExpander(String id, String title) {
            super(id, title);
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            started = true;
            expanding = true;
            // Reset first so a failed or cancelled run never leaves an earlier result behind.
            result = null;
            // Earlier tracks are cleared; a cancelled run keeps only the tracks added before the
            // cancel.
            tracks.clear();
            // Arrays of different lengths add no tracks and leave the result null.
            if (files.length == titles.length && files.length == descriptions.length
                    && files.length == trackTypes.length) {
                // Example: root "music/" and file "a.mp3" give "music/a.mp3", since no separator
                // is added; a null or empty root leaves "a.mp3" as it is.
                boolean hasRoot = locationWebRoot != null && locationWebRoot.length() > 0;
                for (int i = 0; i < files.length && !cancelled; i++) {
                    tracks.add(new AudioItem(titles[i],
                            hasRoot ? locationWebRoot + files[i] : files[i], descriptions[i],
                            trackTypes[i]));
                }
                // cancelled is never reset, so after cancel every later expand also gives null.
                result = cancelled ? null : this;
            }
            expanding = false;
            // Returns itself either way; toPlaylist tells success from failure.
            return this;
        }

        /** the expanded playlist, or null if the expansion failed or was cancelled */
        public Playlist toPlaylist() {
            return result;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** true until expand is called */
        public boolean isPending() {
            // Becomes false at the first expand and stays false.
            return !started;
        }

        public boolean isExpanding() {
            return expanding;
        }
    }
}
