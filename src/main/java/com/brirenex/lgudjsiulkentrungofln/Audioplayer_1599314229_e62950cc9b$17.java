/*
 * Fills the player's track-info fields from the returned details and the captured item, then shows
 * dialog 2 in place of dialog 3. A null result leaves artist, album and genre empty, and the
 * comment is always empty. trackInfoReady is set after applyTrackInfo and before updateControls,
 * so the controls see the new state.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599314229_e62950cc9b$17 implements TrackDetailsListener {
    final Audioplayer_1599314229_e62950cc9b outer;
    final AudioItem item;
    
    Audioplayer_1599314229_e62950cc9b$17(Audioplayer_1599314229_e62950cc9b player, AudioItem audioItem) {
    	this.outer = player;
    	item = audioItem;
    }
    @Override
    public final void onTrackInfo(TrackDetails result) {
    	outer.removeDialog(3);
		Audioplayer_1599314229_e62950cc9b.clearTrackInfoRequest(outer);
		outer.trackInfoTitle = item.title;
		if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoGenre = result.genre;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
		}
		outer.trackInfoComment = "";
		outer.trackInfoPath = item.path;
		Audioplayer_1599314229_e62950cc9b.applyTrackInfo(outer);
		outer.trackInfoReady = true;				
		Audioplayer_1599314229_e62950cc9b.updateControls(outer);
		outer.showDialog(2);			
    }
}
