/*
 * Shows a lookup result for an item in the owner's track info. The title and location come from
 * the item; artist, album and year come from the result, or are empty when it is null. It then
 * refreshes the views and replaces dialog 3 with dialog 2.
 */
package com.talbelor;

final class TrackInfoDialogCallback implements ResultInfoCallback {
    final Audioplayer_1597309517_2202f54d53 owner;
    final AudioItem                item;

    // Construction
    TrackInfoDialogCallback(final Audioplayer_1597309517_2202f54d53 player, final AudioItem audioItem) {
        owner = player;
        item = audioItem;
    }

    // ResultInfoCallback
    @Override
    public final void onResult(final ResultInfo resultInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.infoTitle = item.title;
        // A null result still opens the dialog, with only the title and location filled.
        if (resultInfo != null) {
            owner.infoArtist = resultInfo.artist;
            owner.infoAlbum = resultInfo.album;
            owner.infoYear = resultInfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoLocation = item.location;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.updateViews();
        owner.showDialog(2);
    }
}
