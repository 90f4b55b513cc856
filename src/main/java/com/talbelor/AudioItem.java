/*
 * Immutable value for one playlist track, with each field stored exactly as given.
 */
package com.talbelor;

/**
 * One track of a playlist.
 */
public class AudioItem {
    /** the title shown for the track */
    public final String title;
    /** a file path or URL */
    public final String location;
    public final String description;
    /** the track type, as given by the playlist */
    public final String type;

    /**
     * Nothing is checked; Playlist.PlaylistLoader passes null for any field missing from its file.
     */
    public AudioItem(String title, String location, String description, String type) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.type = type;
    }
}
