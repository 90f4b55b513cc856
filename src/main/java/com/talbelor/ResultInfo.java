/*
 * Holds the artist, album and year taken from one track's tag as final strings, all set once in
 * the constructor.
 */
package com.talbelor;

/**
 * The artist, album and year of a track's tag.
 */
final class ResultInfo {
    final String artist;
    final String album;
    final String year;

    ResultInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
