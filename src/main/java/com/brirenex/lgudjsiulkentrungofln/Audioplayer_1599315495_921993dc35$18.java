/*
 * Shows dialog 2 for an item using only its title and file name, with artist, album, year and
 * comment left empty.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class ShowTrackInfoTask implements Runnable {
    final Audioplayer_1599315495_921993dc35 outer;
    final AudioItem item;
    ShowTrackInfoTask(Audioplayer_1599315495_921993dc35 player, AudioItem item) {
        outer = player;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1599315495_921993dc35.clearTrackInfoRequest(outer);
        // Unlike the details callback, the dialog is prepared here before the fields are filled in
        // and applied.
        Audioplayer_1599315495_921993dc35.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoComment = "";
        outer.trackInfoFileName = item.fileName;
        Audioplayer_1599315495_921993dc35.applyTrackInfo(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

}
