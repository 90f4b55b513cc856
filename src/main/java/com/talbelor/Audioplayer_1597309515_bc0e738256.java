/*
 * Extends the player screen so that a tapped track's info is posted as a status-bar notification.
 * It puts its own playback callback into the base class's onTrackClick and adds infoPath to the
 * info text. loadAudioItems sends the resolver's result to an error runnable, a show runnable, or,
 * for tagged info, a dialog callback. updateNotification builds the notification from the current
 * fields, and it is posted only while hasTrackInfo is true; hideNotification cancels it by the
 * same id.
 */
package com.talbelor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

/**
 * The player screen that shows the info of the track last tapped as a status-bar notification.
 */
public class Audioplayer_1597309515_bc0e738256 extends Audioplayer_1597309517_2202f54d53 {
    private static final String CHANNEL = "com.talbelor.track_info";

    /**
     * Starts empty, so join leaves it out of the text until it is set.
     */
    String infoPath = "";
    /**
     * Gate for showNotification: while it is false, a built notification is kept but not posted.
     */
    boolean hasTrackInfo;
    private NotificationManager notificationManager;
    private Notification notification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above the channel must exist before a notification on it is posted.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.track_info_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    TrackInfoResolver.PlaybackCallback playbackCallback(AudioItem item) {
        // Called from the base class's onTrackClick, so taps on this screen get this class's
        // callback.
        return new TrackNotificationPlaybackCallback(this, item);
    }

    /** called on the resolver's worker thread; a null trackInfo means it failed */
    void loadAudioItems(AudioItem item, TrackInfo trackInfo) {
        if (trackInfo == null) {
            // Runs off the main thread, so all UI work is posted with runOnUiThread.
            runOnUiThread(new TrackNotificationErrorRunnable(this));
        } else if (!trackInfo.hasTag()) {
            runOnUiThread(new ShowTrackNotificationRunnable(this, item));
        } else {
            trackInfo.getResultInfo(new TrackNotificationDialogCallback(this, item));
        }
    }

    @Override
    String infoText() {
        // Same fields as the base version, with infoPath in place of infoLocation.
        return join(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath);
    }

    void hideNotification() {
        notificationManager.cancel(R.id.track_info_notification);
    }

    void updateNotification() {
        String text = infoText();
        // Rebuilt from the current fields on each call; the big-text style lets the expanded
        // notification show every line of the text.
        notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(infoTitle)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .build();
        showNotification();
    }

    void showNotification() {
        if (hasTrackInfo) {
            // Posting with the same id replaces any notification already shown instead of adding
            // another.
            notificationManager.notify(R.id.track_info_notification, notification);
        }
    }
}
