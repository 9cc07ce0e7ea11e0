/*
 * Takes the result of a track-info lookup for one audio item, copies it into the owner's info
 * fields, then closes dialog 3 and opens dialog 2 to show them.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class AudioItemInfoListener implements InfoListener
{
    private final Audioplayer_1599315640_60466b3e28 owner;
    private final AudioItem item;

    AudioItemInfoListener(Audioplayer_1599315640_60466b3e28 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.finishTrackInfoRequest();
        owner.infoTitle = item.title;
        // A null result still opens the dialog; artist, album and genre become empty strings,
        // while title and description always come from the item.
        if(trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.updateTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
