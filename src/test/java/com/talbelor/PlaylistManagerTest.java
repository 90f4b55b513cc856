/*
 * Runs the playlist managers' requests under Robolectric as their host would, one intent at a
 * time, and checks the local broadcasts each sends, the status it stores and the playlist it
 * leaves. The main manager is tested for save and load, expand, cancel and its busy checks. Two
 * other managers must do the same save, load and expand through their own action prefixes. The
 * current playlist is static per manager and shared with AudioService, so every test starts by
 * clearing all three.
 */
package com.talbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names share this prefix for every manager, while each manager's actions and broadcasts
     * use its own prefix.
     */
    private static final String EXTRA = "com.talbelor.PlaylistManager.extra.";
    private static final String PREFIX = Audioplayer_1597309517_2202f54d53_PlaylistManager.getPrefix();
    private static final Class<Audioplayer_1597309517_2202f54d53_PlaylistManager> MANAGER =
            Audioplayer_1597309517_2202f54d53_PlaylistManager.class;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        // The current playlist is static, so without this reset a playlist set by one test would
        // still be there in the next.
        Audioplayer_1597309517_2202f54d53_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1597309512_f017a687f5_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1597309515_bc0e738256_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // Registers the five broadcast names under each of the three prefixes, so one receiver
        // records the replies of every manager.
        for (String prefix : new String[]{PREFIX,
                Audioplayer_1597309512_f017a687f5_PlaylistManager.getPackagePrefix(),
                Audioplayer_1597309515_bc0e738256_PlaylistManager.getActionPrefix()}) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                    "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        // The default category is listed because an intent that carries a category only matches a
        // filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private static Intent request(String prefix, String action, String filename) {
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Builds an expand request with the playlist's files, descriptions and track types and the
     * given titles array, asking for a save afterwards. Only the titles array varies, so a test
     * can break the matching lengths.
     */
    private static Intent expandRequest(String prefix, String filename, int titlesResId) {
        return request(prefix, "EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", titlesResId)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs one request as the host does and returns the broadcasts it sent, as "NAME STATUS". */
    private List<String> handle(Class<? extends IntentService> service, Intent intent) {
        // Clears earlier broadcasts so the returned list holds only this request's replies.
        received.clear();
        Robolectric.buildIntentService(service, intent).create().handleIntent();
        // Local broadcasts are delivered through the paused main looper, so idle is needed before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> result = new ArrayList<>();
        for (Intent broadcast : received) {
            String action = broadcast.getAction();
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // The action is cut to its last dotted segment, so the prefix of
            // "...broadcast.PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" becomes
            // "PLAYLIST_NOT_LOADED NOT_FOUND".
            result.add(action.substring(action.lastIndexOf('.') + 1)
                    + (status != null ? " " + status : ""));
        }
        return result;
    }

    /**
     * A playlist with a two-track list and every field set except album, so the round trip can
     * check each field and that an unset one stays null.
     */
    private static Playlist samplePlaylist() {
        Playlist playlist = new Playlist("pl-1", "Road trip");
        playlist.artist = "Various";
        playlist.genre = "Folk";
        playlist.locationWebRoot = "http://localhost/";
        playlist.offlineAllowed = true;
        playlist.tracks.add(new AudioItem("One", "/music/one.mp3", "first", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("Two", "/music/two.mp3", "second", "audio/mpeg"));
        return playlist;
    }

    @Test
    public void savedPlaylistLoadsBackFresh() {
        Audioplayer_1597309517_2202f54d53_PlaylistManager.setCurrentPlaylist(samplePlaylist());
        assertEquals(List.of("PLAYLIST_SAVED"), handle(MANAGER, request(PREFIX, "SAVE", "list.json")));
        // Clears the in-memory playlist so the load below has to read the file back.
        Audioplayer_1597309517_2202f54d53_PlaylistManager.setCurrentPlaylist(null);

        Intent load = Audioplayer_1597309517_2202f54d53_PlaylistManager.createLoadIntent(app, "list.json");
        assertEquals(List.of("PLAYLIST_LOADED"), handle(MANAGER, load));
        assertEquals("pl-1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1597309517_2202f54d53_PlaylistManager.readStatus(app));
        Playlist loaded = Audioplayer_1597309517_2202f54d53_PlaylistManager.getCurrentPlaylist();
        // A load makes the loaded playlist the current one and sets AudioService.playlist to that
        // same object.
        assertSame(loaded, AudioService.playlist);
        assertEquals("Road trip", loaded.title);
        assertEquals("Various", loaded.artist);
        assertEquals("Folk", loaded.genre);
        // album was never set on the sample, so it must come back null rather than as an empty
        // string.
        assertNull(loaded.album);
        assertEquals("http://localhost/", loaded.locationWebRoot);
        assertTrue(loaded.offlineAllowed);
        assertEquals(2, loaded.tracks.size());
        AudioItem two = loaded.tracks.get(1);
        assertEquals(List.of("Two", "/music/two.mp3", "second", "audio/mpeg"),
                List.of(two.title, two.location, two.description, two.type));
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"),
                handle(MANAGER, request(PREFIX, "LOAD", "missing.json")));

        Audioplayer_1597309517_2202f54d53_PlaylistManager.setCurrentPlaylist(samplePlaylist());
        handle(MANAGER, request(PREFIX, "SAVE", "old.json"));
        // The pause makes the saved file older than the 1 millisecond MAX_AGE_MILLISECS given
        // below, so the load reports STALE and does not load it.
        Thread.sleep(5);
        Intent stale = request(PREFIX, "LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), handle(MANAGER, stale));

        // A request without a filename fails with ERROR_LOADING rather than NOT_FOUND.
        assertEquals(List.of("ERROR ERROR_LOADING"), handle(MANAGER, request(PREFIX, "LOAD", null)));
    }

    @Test
    public void expandMakesTracksFromTheArraysAndSaves() {
        Audioplayer_1597309517_2202f54d53_PlaylistManager.setCurrentPlaylist(new Playlist("b", "Built in"));
        Intent expand = Audioplayer_1597309517_2202f54d53_PlaylistManager.createExpandIntent(app,
                "built.json", R.array.playlist_files, R.array.playlist_titles,
                R.array.playlist_descriptions, R.array.playlist_track_types, true);
        // With saving asked for, the expand sends PLAYLIST_EXPANDED and then PLAYLIST_SAVED, in
        // that order.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(MANAGER, expand));
        Playlist expanded = Audioplayer_1597309517_2202f54d53_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(files.length, expanded.tracks.size());
        // Index 2 shows that files and titles are paired by position when the tracks are made.
        assertEquals(files[2], expanded.tracks.get(2).location);
        assertEquals(titles[2], expanded.tracks.get(2).title);
        assertTrue(app.getFileStreamPath("built.json").exists());

        // android's emailAddressTypes has another length than the playlist's arrays
        assertEquals(List.of("ERROR ERROR_EXPANDING"),
                handle(MANAGER, expandRequest(PREFIX, "x.json", android.R.array.emailAddressTypes)));
        // With no current playlist to expand, matching arrays still end in ERROR_EXPANDING.
        Audioplayer_1597309517_2202f54d53_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("ERROR ERROR_EXPANDING"),
                handle(MANAGER, expandRequest(PREFIX, "x.json", R.array.playlist_titles)));
    }

    @Test
    public void cancelBeforeLoadEndsCancelled() {
        Audioplayer_1597309517_2202f54d53_PlaylistManager.setCurrentPlaylist(samplePlaylist());
        handle(MANAGER, request(PREFIX, "SAVE", "list.json"));
        received.clear();
        Audioplayer_1597309517_2202f54d53_PlaylistManager manager =
                Robolectric.buildIntentService(MANAGER).create().get();
        // The cancel goes through onStartCommand on the same instance before onHandleIntent runs
        // the load, so the load meets a cancel that is already pending.
        manager.onStartCommand(request(PREFIX, "CANCEL", null), 0, 1);
        manager.onHandleIntent(request(PREFIX, "LOAD", "list.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING,
                Audioplayer_1597309517_2202f54d53_PlaylistManager.readStatus(app));
        // The last broadcast carries CANCELLED_LOADING, the same status that is stored.
        assertEquals("CANCELLED_LOADING", received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void busyChecksFollowTheStoredStatus() {
        // SAVED finishes the set, so the loop also shows that a finished job counts as busy for
        // none of the three checks.
        for (PlaylistStatus status : new PlaylistStatus[]{PlaylistStatus.LOADING,
                PlaylistStatus.EXPANDING, PlaylistStatus.SAVING, PlaylistStatus.SAVED}) {
            // Writes the status by name straight into the manager's preferences; commit writes
            // synchronously, so the checks below read the new value.
            app.getSharedPreferences("com.talbelor.Audioplayer_1597309517_2202f54d53.PlaylistManager", 0)
                    .edit().putString("STATUS", status.name()).commit();
            // EXPANDING is the only status for which all three checks are true.
            assertEquals(status == PlaylistStatus.EXPANDING,
                    Audioplayer_1597309517_2202f54d53_PlaylistManager.isExpanding(app));
            assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING,
                    Audioplayer_1597309517_2202f54d53_PlaylistManager.isLoadingOrExpanding(app));
            assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING,
                    Audioplayer_1597309517_2202f54d53_PlaylistManager.isSavingOrExpanding(app));
        }
    }

    @Test
    public void otherManagersSaveLoadAndExpandThroughTheirOwnNames() {
        // Each manager keeps its own current playlist, so each is given the sample before its
        // round trip.
        Audioplayer_1597309512_f017a687f5_PlaylistManager.setCurrentPlaylist(samplePlaylist());
        assertEquals("morning.mp3", saveLoadExpand(Audioplayer_1597309512_f017a687f5_PlaylistManager.class,
                Audioplayer_1597309512_f017a687f5_PlaylistManager.getPackagePrefix()));
        // After all its jobs have ended, the manager no longer reports that it is loading.
        assertFalse(Audioplayer_1597309512_f017a687f5_PlaylistManager.isLoading(app));
        Audioplayer_1597309515_bc0e738256_PlaylistManager.setCurrentPlaylist(samplePlaylist());
        // This manager's first location is the file name prefixed with the sample's
        // locationWebRoot, where the previous one kept the bare file name.
        assertEquals("http://localhost/morning.mp3", saveLoadExpand(
                Audioplayer_1597309515_bc0e738256_PlaylistManager.class,
                Audioplayer_1597309515_bc0e738256_PlaylistManager.getActionPrefix()));
    }

    /** Saves, loads, expands and saves, then loads again: the first track's location. */
    private String saveLoadExpand(Class<? extends IntentService> manager, String prefix) {
        assertEquals(List.of("PLAYLIST_SAVED"), handle(manager, request(prefix, "SAVE", "other.json")));
        assertEquals(List.of("PLAYLIST_LOADED"), handle(manager, request(prefix, "LOAD", "other.json")));
        // The load brings back the sample's two tracks.
        assertEquals(2, AudioService.playlist.tracks.size());
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                handle(manager, expandRequest(prefix, "other.json", R.array.playlist_titles)));
        // Expanding leaves 3 tracks, not 2 + 3, so it replaces the loaded tracks with those made
        // from the arrays.
        assertEquals(3, AudioService.playlist.tracks.size());
        handle(manager, request(prefix, "LOAD", "other.json"));
        // Loading again still gives 3, which shows that the save after expanding wrote the
        // expanded playlist to the file.
        assertEquals(3, AudioService.playlist.tracks.size());
        return AudioService.playlist.tracks.get(0).location;
    }
}
