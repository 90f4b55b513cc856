/*
 * Keeps the playlist last reported as loaded or expanded in one static volatile field, so a read
 * on any thread gets the latest one set.
 */
package com.talbelor;

/**
 * Told by the playlist managers of each playlist they load or expand; it keeps the last one.
 */
public class AudioService {
    /** the playlist this service was last told of */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
