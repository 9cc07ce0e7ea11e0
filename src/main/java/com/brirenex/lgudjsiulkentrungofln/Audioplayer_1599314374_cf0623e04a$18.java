package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599314374_cf0623e04a$18 implements Runnable {

	final Audioplayer_1599314374_cf0623e04a this$0;

	final AudioItem val$item;

	Audioplayer_1599314374_cf0623e04a$18(
			Audioplayer_1599314374_cf0623e04a Audioplayer_1599314374_cf0623e04a,
			AudioItem audioitem) {
		this$0 = Audioplayer_1599314374_cf0623e04a;
		val$item = audioitem;
	}

	/**
	 * The fields end up as with a null track in the info listener. Here updateControls runs before
	 * the fields are filled rather than after.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1599314374_cf0623e04a.clearTrackInfoRequest(this$0);
		Audioplayer_1599314374_cf0623e04a.updateControls(this$0);
		this$0.infoTitle = val$item.title;
			this$0.infoArtist = "";
					this$0.infoAlbum = "";
					this$0.infoGenre = "";
			this$0.infoComment = "";
					this$0.infoPath = val$item.path;
			Audioplayer_1599314374_cf0623e04a.applyTrackInfo(this$0);
		this$0.infoDialogRequested = true;
		this$0.showDialog(2);

	}
}
