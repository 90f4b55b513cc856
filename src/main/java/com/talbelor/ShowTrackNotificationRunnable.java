/*
 * Shows a track's info without reading any tag. It closes dialog 3 and hides and shows the
 * notification again. It then fills the outer player's info fields with the item's title and
 * location and blanks artist, album, year and comment, refreshes the notification and opens dialog
 * 2.
 */
package com.talbelor;

final class ShowTrackNotificationRunnable implements Runnable {
	final Audioplayer_1597309515_bc0e738256 outer;
	final AudioItem audioItem;
	ShowTrackNotificationRunnable(Audioplayer_1597309515_bc0e738256 audioplayer, AudioItem audioItem) {
		this.outer=audioplayer;
		this.audioItem=audioItem;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideNotification();
		outer.showNotification();
		outer.infoTitle=audioItem.title;
		outer.infoArtist = "";
		outer.infoAlbum= "";
		outer.infoYear="";
		outer.infoComment = "";
		outer.infoPath = audioItem.location;
		outer.updateNotification();
		outer.hasTrackInfo = true;
		outer.showDialog(2);
	}
}
