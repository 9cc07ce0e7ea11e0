/*
 * Listener for a track-info request. A successful load is passed to the outer player's
 * onTrackInfoLoaded together with the item this listener was made for.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599313779_ed335d4fa2$16
		implements TrackInfoRequest.LoadListener {
	final Audioplayer_1599313779_ed335d4fa2 outer;
	final AudioItem item;

	Audioplayer_1599313779_ed335d4fa2$16(
			Audioplayer_1599313779_ed335d4fa2 player, AudioItem item)
		{
		outer = player;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult trackDetails)
		{
		Audioplayer_1599313779_ed335d4fa2.onTrackInfoLoaded(this.outer, this.item, trackDetails);
	}
        
	@Override
	public final void onError(String errMsg, int errCode)
		{
			// Only these two error codes store the message; any other code leaves errorText
			// unchanged.
			if (errCode == -3 || errCode == -1) {
				this.outer.errorText = errMsg;
			}
	}
}
