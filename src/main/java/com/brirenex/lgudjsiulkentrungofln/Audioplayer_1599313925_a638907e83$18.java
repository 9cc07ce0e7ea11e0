/*
 * Shows the same info dialog as the details listener, but fills it only with the item's title and
 * location and leaves the other fields blank.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599313925_a638907e83$18
        implements Runnable {

    final Audioplayer_1599313925_a638907e83 outer;

    final AudioItem item;

    Audioplayer_1599313925_a638907e83$18(Audioplayer_1599313925_a638907e83 player, AudioItem item) {
        this.outer = player;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1599313925_a638907e83.clearTrackInfoRequest(outer);
        Audioplayer_1599313925_a638907e83.updateControls(outer);
        outer.infoTitle= this.item.title;
        outer.infoArtist= "";
        outer.infoAlbum= "";
        outer.infoGenre= "";
        outer.infoComment= "";
        outer.infoLocation= this.item.location;
        Audioplayer_1599313925_a638907e83.applyTrackInfo(outer);
        // The flag is set only after applyTrackInfo, just before the dialog is shown.
        outer.showingTrackInfo= true;
        outer.showDialog(2);
    }
}
