/*
 * Fills the owner's track info from an item alone, taking its title and location and clearing
 * artist, album, year and comment. It then refreshes the views and replaces dialog 3 with dialog
 * 2.
 */
package com.talbelor;

final class ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1597309517_2202f54d53 owner;
    final AudioItem             item;

    // Construction
    ShowTrackInfoRunnable(final Audioplayer_1597309517_2202f54d53 player, final AudioItem audioItem) {
        owner = player;
        item = audioItem;
    }

    // Runnable
    @Override
    public final void run() {
        owner.removeDialog(3);
        // resetTrackInfo runs before the fields are set, and applyTrackInfo runs only after all of
        // them are filled.
        owner.resetTrackInfo();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.updateViews();
        owner.showDialog(2);
    }
}
