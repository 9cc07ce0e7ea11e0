/*
 * Info listener that, on a result, clears the pending request, copies the item's title and path
 * plus the details' artist, album and genre into the activity, then applies them and shows dialog
 * 2.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class TrackInfoResultHandler implements InfoListener
{
    final AudioPlayerActivity audioPlayer;
    final AudioItem item;

    TrackInfoResultHandler(AudioPlayerActivity ap,
                           AudioItem trk)
    {
        this.audioPlayer = ap;
        this.item = trk;
    }

    @Override
    public final void onResult(TrackDetails info)
    {
        this.audioPlayer.removeDialog(3);
        AudioPlayerActivity.clearTrackInfoRequest(this.audioPlayer);
        this.audioPlayer.infoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and genre set to empty strings
        // rather than kept from an earlier track.
        if (info != null)
        {
            this.audioPlayer.infoArtist = info.artist;
            this.audioPlayer.infoAlbum = info.album;
            this.audioPlayer.infoGenre = info.genre;
        }
        else
        {
            this.audioPlayer.infoArtist = "";
            this.audioPlayer.infoAlbum = "";
            this.audioPlayer.infoGenre = "";
        }
        this.audioPlayer.infoComment = "";
        this.audioPlayer.infoPath = this.item.path;
        AudioPlayerActivity.applyTrackInfo(this.audioPlayer);
        this.audioPlayer.showingTrackInfo = true;
        AudioPlayerActivity.updateControls(this.audioPlayer);
        this.audioPlayer.showDialog(2);
    }
}
