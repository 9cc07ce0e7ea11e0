/*
 * Fills the player's track info fields from the audio item alone, with the title and description
 * set and the other fields blank. It then refreshes the fields, marks the info as shown and
 * replaces dialog 3 with dialog 2.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class ShowTrackInfoTask implements Runnable {
    final Audioplayer_1599315823_3611055af7 outer;
    final AudioItem item;

    ShowTrackInfoTask(Audioplayer_1599315823_3611055af7 player,
                      AudioItem audioItem)
    {
        outer = player;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.onTrackInfoRequestDone();
        outer.resetTrackInfoRequest();
        outer.trackInfoTitle = item.title;
        // No details were fetched, so artist, album, genre and comment are cleared rather than
        // left from an earlier track.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoFields();
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
