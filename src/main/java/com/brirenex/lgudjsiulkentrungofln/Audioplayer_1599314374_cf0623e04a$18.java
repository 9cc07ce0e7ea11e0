package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599314374_cf0623e04a$18 implements Runnable {

	final Audioplayer_1599314374_cf0623e04a outer;

	final AudioItem item;

	Audioplayer_1599314374_cf0623e04a$18(
			Audioplayer_1599314374_cf0623e04a player,
			AudioItem item) {
		outer = player;
		this.item = item;
	}

	/**
	 * The fields end up as with a null track in the info listener. Here updateControls runs before
	 * the fields are filled rather than after.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1599314374_cf0623e04a.clearTrackInfoRequest(outer);
		Audioplayer_1599314374_cf0623e04a.updateControls(outer);
		outer.infoTitle = item.title;
			outer.infoArtist = "";
					outer.infoAlbum = "";
					outer.infoGenre = "";
			outer.infoComment = "";
					outer.infoPath = item.path;
			Audioplayer_1599314374_cf0623e04a.applyTrackInfo(outer);
		outer.infoDialogRequested = true;
		outer.showDialog(2);

	}
}
