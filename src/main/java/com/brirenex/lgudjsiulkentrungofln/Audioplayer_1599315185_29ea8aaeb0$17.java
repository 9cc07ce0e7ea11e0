/*
 * Fills the player's track info fields when details arrive, then shows dialog 2. Dialog 3 and the
 * pending request are cleared first. Title and path always come from the item; artist, album and
 * genre come from the details, or are empty when details are null. The comment is always empty.
 * Fields are applied before trackInfoShowing is set, and controls are refreshed before the dialog
 * opens.
 */
package com.brirenex.lgudjsiulkentrungofln;

	final class Audioplayer_1599315185_29ea8aaeb0$17
 implements TrackInfoListener
{
	@Override
	public final void onTrackDetails(TrackDetails details)
	{
		owner.removeDialog(3);
		Audioplayer_1599315185_29ea8aaeb0.clearTrackInfoRequest(owner);
		owner.infoTitle = audioItem.title;
		if (details != null)
		{
			owner.infoArtist = details.artist;
			owner.infoAlbum = details.album;
			owner.infoGenre = details.genre;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoPath = audioItem.path;
		Audioplayer_1599315185_29ea8aaeb0.applyTrackInfo(owner);
		owner.trackInfoShowing = true;
		Audioplayer_1599315185_29ea8aaeb0.updateControls(owner);
		owner.showDialog(2);
	}

	final Audioplayer_1599315185_29ea8aaeb0 owner;
	final AudioItem audioItem;

	 Audioplayer_1599315185_29ea8aaeb0$17(Audioplayer_1599315185_29ea8aaeb0 player, AudioItem audioItem)
	{
		owner = player;
		this.audioItem = audioItem;
	}
}
