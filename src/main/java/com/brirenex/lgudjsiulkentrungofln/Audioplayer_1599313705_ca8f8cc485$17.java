/*
 * Fills the outer screen's dialog fields for one audio item when its details arrive. It removes
 * dialog 3, takes the title and description from the item, takes artist, album and genre from the
 * details, clears the notes, refreshes and shows dialog 2.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599313705_ca8f8cc485$17 implements
		TrackInfoListener {

	final Audioplayer_1599313705_ca8f8cc485 outer;
	final AudioItem audioItem;

	Audioplayer_1599313705_ca8f8cc485$17(
			Audioplayer_1599313705_ca8f8cc485 outer,
			AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackDetails) {
		outer.removeDialog(3);
		outer.hideSortSpinner();

		outer.dialogTitle = audioItem.title;

		// When details are null, artist, album and genre are set to empty so values from an
		// earlier item do not remain.
		if (trackDetails != null) {
			outer.dialogArtist = trackDetails.artist;
			outer.dialogAlbum = trackDetails.album;
			outer.dialogGenre = trackDetails.genre;
		} else {
			outer.dialogArtist = "";
			outer.dialogAlbum = "";
			outer.dialogGenre = "";
		}
		outer.dialogNotes = "";

		outer.dialogDescription = audioItem.description;
        outer.refreshTrackInfo();
		outer.trackInfoVisible = true;
		outer.showSortSpinner();
		outer.showDialog(2);

	}

}
