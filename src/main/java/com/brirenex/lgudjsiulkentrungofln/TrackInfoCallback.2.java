/*
 * Receives fetched track details, fills the player's track info fields and then replaces dialog 3
 * with dialog 2. Title and description always come from the audio item.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1599315823_3611055af7 outer;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1599315823_3611055af7 player,
                      AudioItem audioItem)
    {
        outer = player;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackDetails info)
    {
        outer.removeDialog(3);
        outer.onTrackInfoRequestDone();
        outer.trackInfoTitle = item.title;

        // A null result still shows the dialog, with artist, album and genre blank.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoGenre = info.genre;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }

        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoFields();
        outer.trackInfoShown = true;
        outer.resetTrackInfoRequest();
        outer.showDialog(2);
    }
}
