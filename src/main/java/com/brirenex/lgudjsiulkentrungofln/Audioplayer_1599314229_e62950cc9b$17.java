package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599314229_e62950cc9b$17 implements TrackDetailsListener {
    final Audioplayer_1599314229_e62950cc9b this$0;
    final AudioItem val$a;
    
    Audioplayer_1599314229_e62950cc9b$17(Audioplayer_1599314229_e62950cc9b this$0, AudioItem audioItem) {
    	this.this$0 = this$0;
    	val$a = audioItem;
    }
    @Override
    public final void onTrackInfo(TrackDetails result) {
    	this$0.removeDialog(3);
		Audioplayer_1599314229_e62950cc9b.clearTrackInfoRequest(this$0);
		this$0.trackInfoTitle = val$a.title;
		// A null result still shows the dialog. Artist, album and genre become empty strings, so
		// the fields are never null.
		if (result != null) {
			this$0.trackInfoArtist = result.artist;
			this$0.trackInfoAlbum = result.album;
			this$0.trackInfoGenre = result.genre;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoGenre = "";
		}
		this$0.trackInfoComment = "";
		this$0.trackInfoPath = val$a.path;
		Audioplayer_1599314229_e62950cc9b.applyTrackInfo(this$0);
		// trackInfoReady is set before showDialog(2) is called, after all the track fields have
		// been filled in.
		this$0.trackInfoReady = true;				
		Audioplayer_1599314229_e62950cc9b.updateControls(this$0);
		this$0.showDialog(2);			
    }
}
