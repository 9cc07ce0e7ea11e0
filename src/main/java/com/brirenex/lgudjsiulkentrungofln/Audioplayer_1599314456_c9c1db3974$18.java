/*
 * Shows track info without details. It removes dialog 3, clears the request and updates controls,
 * then takes title and path from the item and empties artist, album, genre and comment before
 * applying them and opening dialog 2. Unlike the details listener, controls update before
 * trackInfoShown is set to true.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599314456_c9c1db3974$18
implements Runnable {
    final AudioItem item;
    final Audioplayer_1599314456_c9c1db3974 outer;

    Audioplayer_1599314456_c9c1db3974$18(Audioplayer_1599314456_c9c1db3974 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1599314456_c9c1db3974.clearTrackInfoRequest(this.outer);
        Audioplayer_1599314456_c9c1db3974.updateControls(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackPath = this.item.path;
        Audioplayer_1599314456_c9c1db3974.applyTrackInfo(this.outer);
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
    }
}
