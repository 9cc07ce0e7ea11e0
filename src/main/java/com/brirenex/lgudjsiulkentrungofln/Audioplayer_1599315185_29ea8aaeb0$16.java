/*
 * Callback for one track info request, bound to a player and an item: a result is passed with both
 * to onTrackInfoLoaded, and a message with code -3 or -1 is stored in the player's
 * trackInfoMessage, while other codes are ignored.
 */
package com.brirenex.lgudjsiulkentrungofln;

	final class Audioplayer_1599315185_29ea8aaeb0$16
 implements TrackInfoRequest.ResultListener
{

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		Audioplayer_1599315185_29ea8aaeb0.onTrackInfoLoaded(owner, audioItem, info);
	}
	@Override
	public final void onStatus(String message, int code)
	{
		if ((code == -3) || (code == -1))
			owner.trackInfoMessage = message;
	}

	final Audioplayer_1599315185_29ea8aaeb0 owner;
	final AudioItem audioItem;

	 Audioplayer_1599315185_29ea8aaeb0$16(Audioplayer_1599315185_29ea8aaeb0 player, AudioItem audioItem)
	{
		owner = player;
		this.audioItem = audioItem;
	}
}
