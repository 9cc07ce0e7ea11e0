package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599314229_e62950cc9b$18 implements Runnable {
    final Audioplayer_1599314229_e62950cc9b this$0;
    final AudioItem val$a;
    
    Audioplayer_1599314229_e62950cc9b$18(Audioplayer_1599314229_e62950cc9b this$0, AudioItem audioItem) {
    	this.this$0 = this$0;
    	val$a = audioItem;
    }
    @Override
    public final void run()
    {
    	// This is a fallback with no details available. Only title and path come from the item,
    	// and every other field is set to an empty string.
    	this$0.removeDialog(3);
		Audioplayer_1599314229_e62950cc9b.clearTrackInfoRequest(this$0);			        		
		Audioplayer_1599314229_e62950cc9b.updateControls(this$0);
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoGenre = "";
		this$0.trackInfoComment = "";
		this$0.trackInfoPath = val$a.path;
		Audioplayer_1599314229_e62950cc9b.applyTrackInfo(this$0);
		// trackInfoReady is set before showDialog(2) is called, matching the path with details.
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
    }
}
