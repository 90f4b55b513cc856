/*
 * Receives one track's tag info after TrackInfo has posted it to the main looper.
 */
package com.talbelor;

/**
 * Told, on the main thread, of a track's tag info (null when the tag names no artist, album or
 * year).
 */
interface ResultInfoCallback {
    void onResult(ResultInfo resultInfo);
}
