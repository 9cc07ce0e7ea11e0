/*
 * When details arrive, removes dialog 3, clears the pending request, fills the player's info
 * fields for one item and shows dialog 2.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599313925_a638907e83$17
        implements TrackInfoListener {

    final Audioplayer_1599313925_a638907e83 outer;
    final AudioItem item;

    Audioplayer_1599313925_a638907e83$17(Audioplayer_1599313925_a638907e83 player, AudioItem item) {
        this.outer = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackDetails) {
        outer.removeDialog(3);
        Audioplayer_1599313925_a638907e83.clearTrackInfoRequest(outer);
        outer.infoTitle= this.item.title;
        // A null result still shows the dialog, with the title and location taken from the item
        // and the artist, album and genre left blank.
        if (trackDetails != null) {
            outer.infoArtist= trackDetails.artist;
            outer.infoAlbum= trackDetails.album;
            outer.infoGenre= trackDetails.genre;
        } else {
            outer.infoArtist= "";
            outer.infoAlbum= "";
            outer.infoGenre= "";
        }
        outer.infoComment= "";
        outer.infoLocation= this.item.location;
        Audioplayer_1599313925_a638907e83.applyTrackInfo(outer);
        // Set before updateControls and showDialog(2), unlike the fallback runnable, which calls
        // updateControls before filling fields.
        outer.showingTrackInfo= true;
        Audioplayer_1599313925_a638907e83.updateControls(outer);
        outer.showDialog(2);
    }
}
