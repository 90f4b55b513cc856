/*
 * Carries the tag that TrackInfoResolver read, or null when the file has none. getResultInfo hands
 * it to a ResultInfoCallback on the main thread.
 */
package com.talbelor;

import android.os.Handler;
import android.os.Looper;

/**
 * What the resolver read of a track's ID3v1 tag.
 */
final class TrackInfo {
    /** the tag's artist, album and year, or null when the file has no tag */
    final ResultInfo tag;

    TrackInfo(ResultInfo tag) {
        this.tag = tag;
    }

    boolean hasTag() {
        return tag != null;
    }

    /** gives the tag's info to the callback on the main thread */
    void getResultInfo(final ResultInfoCallback callback) {
        // The concatenation is empty only when artist, album and year are all empty, so a tag with
        // nothing in these three fields reaches the callback as null, the same as no tag.
        final ResultInfo result = tag == null || (tag.artist + tag.album + tag.year).isEmpty()
                ? null : tag;
        // Posting to the main looper means the callback always runs in a later message, even when
        // getResultInfo is itself called on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
