/*
 * Opens the track-info dialog for one item with no looked-up metadata: it closes dialog 3, fills
 * title and description from the item, sets the artist, album, genre and comment fields to empty
 * strings, and then shows dialog 2.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class AudioItemInfoRunnable implements Runnable
{
    private final Audioplayer_1599315640_60466b3e28 owner;
    private final AudioItem item;

    AudioItemInfoRunnable(Audioplayer_1599315640_60466b3e28 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.finishTrackInfoRequest();
        owner.prepareTrackInfoDialog();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.updateTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
