package com.brirenex.lgudjsiulkentrungofln;

	final class Audioplayer_1599315185_29ea8aaeb0$18
 implements Runnable
{
    final Audioplayer_1599315185_29ea8aaeb0 owner;
    final AudioItem audioItem;

    Audioplayer_1599315185_29ea8aaeb0$18(Audioplayer_1599315185_29ea8aaeb0 player, AudioItem item)
    {
        owner = player;
        audioItem = item;
    }
	@Override
	public final void run()
	{
		// Shows dialog 2 with only the item's title and path, leaving artist, album, genre and
		// comment empty. Unlike the details listener, it refreshes controls right after clearing
		// the request and before the fields are filled and trackInfoShowing is set.
		owner.removeDialog(3);
		Audioplayer_1599315185_29ea8aaeb0.clearTrackInfoRequest(owner);
		Audioplayer_1599315185_29ea8aaeb0.updateControls(owner);
		owner.infoTitle = audioItem.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoPath = audioItem.path;
		Audioplayer_1599315185_29ea8aaeb0.applyTrackInfo(owner);
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
