/*
 * Passes a resolved track to the owner's showTrackInfo together with the item this callback was
 * created for. On error it only records the failing uri on the owner.
 */
package com.talbelor;

final class TrackInfoPlaybackCallback implements TrackInfoResolver.PlaybackCallback {
    final Audioplayer_1597309517_2202f54d53 owner;
    final AudioItem             item;

    // Construction
    TrackInfoPlaybackCallback(final Audioplayer_1597309517_2202f54d53 player, final AudioItem audioItem) {
        owner = player;
        item = audioItem;
    }

    // TrackInfoResolver.PlaybackCallback
    @Override
    public final void onResolved(final TrackInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(final String uri, final int errorCode) {
        // Only error codes -3 and -1 remember the failed uri
        if(errorCode == -3 || errorCode == -1) {
            // Other codes leave the previously stored lastErrorUri in place.
            owner.lastErrorUri = uri;
        }
    }
}
