/*
 * Handles a failed track info lookup on the player's side: it closes dialog 3 and shows a long
 * toast with the unable_to_get_track_info string. The outer activity serves as the Toast context.
 */
package com.talbelor;

import android.widget.Toast;

final class TrackNotificationErrorRunnable implements Runnable {
	final Audioplayer_1597309515_bc0e738256 outer;
	TrackNotificationErrorRunnable(Audioplayer_1597309515_bc0e738256 audioplayer) {
		this.outer=audioplayer;
	}
	@Override
	public final void run() {
		// Closes dialog 3 and shows a message. The info fields and hasTrackInfo keep their earlier
		// values.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
