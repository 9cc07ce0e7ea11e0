/*
 * Shows dialog 2 for one audio item without fetched details. After removing dialog 3 it sets
 * artist, album, genre and notes to empty so earlier values do not remain, uses the item's title
 * and description, and refreshes.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599313705_ca8f8cc485$18 implements Runnable {

	final Audioplayer_1599313705_ca8f8cc485 outer;
	final AudioItem audioItem;

	Audioplayer_1599313705_ca8f8cc485$18(
			Audioplayer_1599313705_ca8f8cc485 outer,
			AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);
		outer.hideSortSpinner();
		outer.showSortSpinner();

		outer.dialogTitle = audioItem.title;
		outer.dialogArtist = "";
		outer.dialogAlbum = "";
		outer.dialogGenre = "";
		outer.dialogNotes = "";

		outer.dialogDescription = audioItem.description;
        outer.refreshTrackInfo();
		outer.trackInfoVisible = true;
		outer.showDialog(2);

	}

}
