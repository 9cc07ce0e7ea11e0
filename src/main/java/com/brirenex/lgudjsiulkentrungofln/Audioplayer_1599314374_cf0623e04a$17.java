package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599314374_cf0623e04a$17 implements InfoListener {

	final Audioplayer_1599314374_cf0623e04a this$0;

	final AudioItem val$item;

	Audioplayer_1599314374_cf0623e04a$17(
			Audioplayer_1599314374_cf0623e04a Audioplayer_1599314374_cf0623e04a,
			AudioItem audioitem) {
		this$0 = Audioplayer_1599314374_cf0623e04a;
		val$item = audioitem;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. A null track leaves artist, album and genre
	 * blank. Title and path always come from the item, and the comment is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo track) {
		this$0.removeDialog(3);
		Audioplayer_1599314374_cf0623e04a.clearTrackInfoRequest(this$0);
		this$0.infoTitle = val$item.title;
		if(track != null) {

			this$0.infoArtist = track.artist;
					this$0.infoAlbum = track.album;
					this$0.infoGenre = track.genre;
		} else {
			this$0.infoArtist = "";
					this$0.infoAlbum = "";
					this$0.infoGenre = "";
		}
			this$0.infoComment = "";
					this$0.infoPath = val$item.path;
			Audioplayer_1599314374_cf0623e04a.applyTrackInfo(this$0);
		this$0.infoDialogRequested = true;
		Audioplayer_1599314374_cf0623e04a.updateControls(this$0);
		this$0.showDialog(2);

	}
}
