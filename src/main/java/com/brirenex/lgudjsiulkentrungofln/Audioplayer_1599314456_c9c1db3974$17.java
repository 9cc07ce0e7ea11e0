/*
 * On receiving track details, it removes dialog 3, clears the pending request and fills the
 * activity's track fields. Title and path come from the item. Artist, album and genre come from
 * the result, or become empty strings when the result is null, and the comment is always emptied.
 * applyTrackInfo runs once the fields are set, then trackInfoShown is set, controls update and
 * dialog 2 opens.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599314456_c9c1db3974$17
implements TrackInfoListener {
    final AudioItem item;
    final Audioplayer_1599314456_c9c1db3974 outer;

    Audioplayer_1599314456_c9c1db3974$17(Audioplayer_1599314456_c9c1db3974 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails result) {
        this.outer.removeDialog(3);
        Audioplayer_1599314456_c9c1db3974.clearTrackInfoRequest(this.outer);
        this.outer.trackTitle = this.item.title;
        if (result != null) {
            this.outer.trackArtist = result.artist;
            this.outer.trackAlbum = result.album;
            this.outer.trackGenre = result.genre;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }
        this.outer.trackComment = "";
        this.outer.trackPath = this.item.path;
        Audioplayer_1599314456_c9c1db3974.applyTrackInfo(this.outer);
        this.outer.trackInfoShown = true;
        Audioplayer_1599314456_c9c1db3974.updateControls(this.outer);
        this.outer.showDialog(2);
    }
}
