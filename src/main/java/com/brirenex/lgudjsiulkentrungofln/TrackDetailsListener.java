/*
 * Fills the player's details fields from the looked-up track details and then shows dialog 2,
 * after removing dialog 3 and clearing the pending request.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class TrackDetailsListener implements TrackInfoListener {
    final Audioplayer_1599313849_8e523fc467 player;
    final AudioItem item;
    TrackDetailsListener(Audioplayer_1599313849_8e523fc467 audioplayer, AudioItem item) {
        player = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackDetails) {
        player.removeDialog(3);
        player.clearTrackInfoRequest();
        player.detailsTitle = item.title;
        // Null details give empty artist, album and genre, so the dialog still opens with title
        // and description.
        if(trackDetails != null) {
            player.detailsArtist = trackDetails.artist;
            player.detailsAlbum = trackDetails.album;
            player.detailsGenre = trackDetails.genre;
        } else {
            player.detailsArtist = "";
            player.detailsAlbum = "";
            player.detailsGenre = "";
        }
        player.detailsComment = "";
        player.detailsDescription = item.description;
        player.updateDetails();
        player.showingDetails = true;
        // Unlike DefaultTrackInfoTask, the dialog is prepared after updateDetails has run.
        player.prepareDetailsDialog();
        player.showDialog(2);
    }
}
