/*
 * Handles a track-info lookup for the captured item by closing dialog 3, clearing the pending
 * request, filling the player's info fields, applying them, refreshing the controls and then
 * showing dialog 2.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599314374_cf0623e04a$17 implements InfoListener {

	final Audioplayer_1599314374_cf0623e04a outer;

	final AudioItem item;

	Audioplayer_1599314374_cf0623e04a$17(
			Audioplayer_1599314374_cf0623e04a player,
			AudioItem item) {
		outer = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		outer.removeDialog(3);
		Audioplayer_1599314374_cf0623e04a.clearTrackInfoRequest(outer);
		outer.infoTitle = item.title;
		// A null track leaves artist, album and genre as empty strings instead of dereferencing
		// it.
		if(track != null) {

			outer.infoArtist = track.artist;
					outer.infoAlbum = track.album;
					outer.infoGenre = track.genre;
		} else {
			outer.infoArtist = "";
					outer.infoAlbum = "";
					outer.infoGenre = "";
		}
			outer.infoComment = "";
					outer.infoPath = item.path;
			Audioplayer_1599314374_cf0623e04a.applyTrackInfo(outer);
		outer.infoDialogRequested = true;
		Audioplayer_1599314374_cf0623e04a.updateControls(outer);
		outer.showDialog(2);

	}
}
