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
	public final void onError(String errorMessage, int errorType) {
		// Only error types -3 and -1 keep their message. Any other type is dropped without effect.
		if (errorType == -3 || errorType == -1) {
			outer.lastErrorMessage = errorMessage;
		}
	}
}
