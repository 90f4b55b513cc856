/*
 * Fills the outer player's track info from a tag lookup and shows it. It is given to
 * TrackInfo.getResultInfo, so onResult runs on the main thread. It writes the title and location
 * from the AudioItem and the tag fields from the result, refreshes and shows the notification,
 * sets hasTrackInfo and opens dialog 2.
 */
package com.talbelor;

final class TrackNotificationDialogCallback implements ResultInfoCallback {
	final Audioplayer_1597309515_bc0e738256 outer;
	final AudioItem audioItem;
	TrackNotificationDialogCallback(Audioplayer_1597309515_bc0e738256 audioplayer, AudioItem audioItem) {
		this.outer=audioplayer;
		this.audioItem=audioItem;
	}

	@Override
	public final void onResult(ResultInfo result) {
		// Closes dialog 3 and fills the info fields before showing dialog 2, so the dialog reads
		// the new values.
		outer.removeDialog(3);
		outer.hideNotification();
		outer.infoTitle=audioItem.title;
		// A null result means the tag was absent or all blank, and the fields are set to empty
		// strings rather than left with the previous track's values.
		if (result != null) {
			outer.infoArtist=result.artist;
			outer.infoAlbum=result.album;
			outer.infoYear=result.year;
		} else {
			outer.infoArtist="";
			outer.infoAlbum = "";
			outer.infoYear="";
		}
		outer.infoComment ="";
		outer.infoPath = audioItem.location;
		outer.updateNotification();
		outer.hasTrackInfo = true;
		outer.showNotification();
		outer.showDialog(2);
	}
}
