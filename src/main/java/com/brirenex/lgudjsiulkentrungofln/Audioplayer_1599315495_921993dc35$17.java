/*
 * Fills the player's track-info fields from a details result and then shows dialog 2. It first
 * removes dialog 3 and clears the pending request. The title and file name come from the item, and
 * artist, album and year come from the details.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class TrackInfoCallback implements TrackInfoListener {

    final Audioplayer_1599315495_921993dc35 outer;

    final AudioItem item;

    TrackInfoCallback(Audioplayer_1599315495_921993dc35 player,
            AudioItem item) {
        outer = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackdetails) {
        outer.removeDialog(3);
        Audioplayer_1599315495_921993dc35.clearTrackInfoRequest(outer);
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // so that no earlier track's values remain.
        if(trackdetails != null) {
            outer.trackInfoArtist = trackdetails.artist;
            outer.trackInfoAlbum = trackdetails.album;
            outer.trackInfoYear = trackdetails.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoFileName = item.fileName;
        Audioplayer_1599315495_921993dc35.applyTrackInfo(outer);
        outer.trackInfoShown = true;
        // All fields are set and applied before the dialog is prepared and shown.
        Audioplayer_1599315495_921993dc35.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }

}
