/*
 * Fallback that shows dialog 2 with only the item's title and path and blank artist, album, genre
 * and comment. Unlike the details callback, it calls updateControls before trackInfoReady is set,
 * so the controls update against the earlier state.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599314229_e62950cc9b$18 implements Runnable {
    final Audioplayer_1599314229_e62950cc9b outer;
    final AudioItem item;
    
    Audioplayer_1599314229_e62950cc9b$18(Audioplayer_1599314229_e62950cc9b player, AudioItem audioItem) {
    	this.outer = player;
    	item = audioItem;
    }
    @Override
    public final void run()
    {
    	outer.removeDialog(3);
		Audioplayer_1599314229_e62950cc9b.clearTrackInfoRequest(outer);			        		
		Audioplayer_1599314229_e62950cc9b.updateControls(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoGenre = "";
		outer.trackInfoComment = "";
		outer.trackInfoPath = item.path;
		Audioplayer_1599314229_e62950cc9b.applyTrackInfo(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
    }
}
