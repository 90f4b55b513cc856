/*
 * Reads a track file's ID3v1 tag on its own thread and reports through PlaybackCallback. run
 * checks the location, reads the last 128 bytes, and only builds a ResultInfo when they start with
 * "TAG". Both callbacks are called from run, so they execute on this thread and not the main one.
 * Every path ends in exactly one onResolved call; failures call onError just before it.
 */
package com.talbelor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads the ID3v1 tag of a track's location (the file's last 128 bytes: "TAG", title 30,
 * artist 30, album 30, year 4, comment 30, genre 1) on a worker thread.
 */
final class TrackInfoResolver extends Thread {
    interface PlaybackCallback {
        void onResolved(TrackInfo trackInfo);

        /** codes: -1 file not found, -2 no location, -3 read error */
        void onError(String uri, int errorCode);
    }

    private final String location;
    private final PlaybackCallback callback;

    TrackInfoResolver(String location, PlaybackCallback callback) {
        this.location = location;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The buffer stays all zeros when the file is shorter than 128 bytes. The TAG check below
        // then fails, and such a file resolves to a TrackInfo without a tag rather than to an
        // error.
        byte[] tag = new byte[128];
        int errorCode;
        if (location == null || location.isEmpty()) {
            errorCode = -2;
        } else if (!new File(location).exists()) {
            errorCode = -1;
        } else {
            try (RandomAccessFile file = new RandomAccessFile(location, "r")) {
                if (file.length() >= 128) {
                    file.seek(file.length() - 128);
                    file.readFully(tag);
                }
                // A file with no room for a tag still counts as read, because the size check only
                // skips the seek and the read.
                errorCode = 0;
            } catch (IOException e) {
                errorCode = -3;
            }
        }
        // An error reports its code first and then onResolved(null), so a listener that only
        // handles onResolved still hears that the track is done.
        if (errorCode != 0) {
            callback.onError(location, errorCode);
            callback.onResolved(null);
        } else if (tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') {
            // The offsets follow the layout: 3 bytes of "TAG" plus 30 of title put the artist at
            // 33, the album at 33 + 30 = 63 and the year at 63 + 30 = 93. The title and comment
            // are never read.
            callback.onResolved(new TrackInfo(new ResultInfo(field(tag, 33, 30),
                    field(tag, 63, 30), field(tag, 93, 4))));
        } else {
            callback.onResolved(new TrackInfo(null));
        }
    }

    /** a Latin-1 field without its NUL or space padding */
    private static String field(byte[] tag, int offset, int length) {
        // String.trim drops every leading and trailing char up to U+0020, so NUL padding goes as
        // well as spaces. An all-NUL field becomes the empty string, never null.
        return new String(tag, offset, length, StandardCharsets.ISO_8859_1).trim();
    }
}
