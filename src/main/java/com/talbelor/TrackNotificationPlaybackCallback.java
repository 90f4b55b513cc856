/*
 * Connects TrackInfoResolver to the outer player. Every resolved TrackInfo, including the null
 * sent after an error, goes to loadAudioItems together with this track's AudioItem. Some failed
 * locations are also kept in lastErrorUri. Both methods run on the thread that calls them, which
 * for TrackInfoResolver is its own worker.
 */
package com.talbelor;

final class TrackNotificationPlaybackCallback implements TrackInfoResolver.PlaybackCallback {
	final Audioplayer_1597309515_bc0e738256 outer;
	final AudioItem audioItem;
	TrackNotificationPlaybackCallback(Audioplayer_1597309515_bc0e738256 audioplayer, AudioItem audioItem) {
		this.outer=audioplayer;
		this.audioItem=audioItem;
	}
	@Override
	public final void onResolved(TrackInfo result) {
		outer.loadAudioItems(audioItem,result);
	}
	@Override
	public final void onError(String uri, int errorCode) {
		// Only error codes -3 and -1 remember the failed uri. Any other code is dropped without effect.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastErrorUri = uri;
		}
	}
}
