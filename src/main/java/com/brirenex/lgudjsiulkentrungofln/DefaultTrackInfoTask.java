/*
 * Fills the player's details fields from the item alone, showing only title and description and
 * blanking the rest. It clears the pending track-info request, removes dialog 3 first and shows
 * dialog 2 last.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class DefaultTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audioplayer_1599313849_8e523fc467 player;
    DefaultTrackInfoTask(Audioplayer_1599313849_8e523fc467 audioplayer, AudioItem item) {
        player = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Removing dialog 3 and clearing the request come before the details are filled, so the
        // player shows only one dialog at a time.
        player.removeDialog(3);
        player.clearTrackInfoRequest();
        player.prepareDetailsDialog();
        player.detailsTitle = item.title;
        player.detailsArtist = "";
        player.detailsAlbum = "";
        player.detailsGenre = "";
        player.detailsComment = "";
        player.detailsDescription = item.description;
        player.updateDetails();
        player.showingDetails = true;
        player.showDialog(2);
    }
}
