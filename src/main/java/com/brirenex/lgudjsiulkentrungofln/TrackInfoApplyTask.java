/*
 * Runnable that fills the activity's track-info fields from the item's title and path only, blanks
 * artist, album, genre and comment, then applies them and shows dialog 2.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class TrackInfoApplyTask implements Runnable
{
    final AudioPlayerActivity audioPlayer;
    final AudioItem item;

    TrackInfoApplyTask(AudioPlayerActivity ap,
                       AudioItem trk)
    {
        this.audioPlayer = ap;
        this.item = trk;
    }

    @Override
    public final void run()
    {
        this.audioPlayer.removeDialog(3);
        AudioPlayerActivity.clearTrackInfoRequest(this.audioPlayer);
        AudioPlayerActivity.updateControls(this.audioPlayer);
        this.audioPlayer.infoTitle = this.item.title;
        this.audioPlayer.infoArtist = "";
        this.audioPlayer.infoAlbum = "";
        this.audioPlayer.infoGenre = "";
        this.audioPlayer.infoComment = "";
        this.audioPlayer.infoPath = this.item.path;
        // applyTrackInfo runs only after every info field is set, so none keeps a value from an
        // earlier track.
        AudioPlayerActivity.applyTrackInfo(this.audioPlayer);
        this.audioPlayer.showingTrackInfo = true;
        this.audioPlayer.showDialog(2);
    }
}
