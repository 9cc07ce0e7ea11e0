package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599314456_c9c1db3974$17
implements TrackInfoListener {
    final AudioItem val$a;
    final Audioplayer_1599314456_c9c1db3974 this$0;

    Audioplayer_1599314456_c9c1db3974$17(Audioplayer_1599314456_c9c1db3974 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$a = item;
    }

    /**
     * Replaces dialog 3 with dialog 2 once details arrive. The title and path always come from the
     * captured item.
     */
    @Override
    public final void onTrackDetails(TrackDetails result) {
        this.this$0.removeDialog(3);
        Audioplayer_1599314456_c9c1db3974.clearTrackInfoRequest(this.this$0);
        this.this$0.trackTitle = this.val$a.title;
        if (result != null) {
            this.this$0.trackArtist = result.artist;
            this.this$0.trackAlbum = result.album;
            this.this$0.trackGenre = result.genre;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackGenre = "";
        }
        // The comment is cleared on both paths, so text from an earlier track never carries over.
        this.this$0.trackComment = "";
        this.this$0.trackPath = this.val$a.path;
        Audioplayer_1599314456_c9c1db3974.applyTrackInfo(this.this$0);
        // Set before showDialog, so anything dialog 2 triggers sees the info as shown.
        this.this$0.trackInfoShown = true;
        Audioplayer_1599314456_c9c1db3974.updateControls(this.this$0);
        this.this$0.showDialog(2);
    }
}
