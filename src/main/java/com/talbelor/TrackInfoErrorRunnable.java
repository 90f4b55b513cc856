/*
 * Closes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info string.
 */
package com.talbelor;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1597309517_2202f54d53 owner;

    // Construction
    TrackInfoErrorRunnable(final Audioplayer_1597309517_2202f54d53 player) {
        owner = player;
    }

    // Runnable
    @Override
    public final void run() {
        owner.removeDialog(3);
        // The owner serves as the Context for the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
