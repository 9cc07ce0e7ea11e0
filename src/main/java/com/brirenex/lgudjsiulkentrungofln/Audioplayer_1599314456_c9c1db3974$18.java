package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599314456_c9c1db3974$18
implements Runnable {
    final AudioItem val$a;
    final Audioplayer_1599314456_c9c1db3974 this$0;

    Audioplayer_1599314456_c9c1db3974$18(Audioplayer_1599314456_c9c1db3974 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$a = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1599314456_c9c1db3974.clearTrackInfoRequest(this.this$0);
        Audioplayer_1599314456_c9c1db3974.updateControls(this.this$0);
        this.this$0.trackTitle = this.val$a.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackGenre = "";
        this.this$0.trackComment = "";
        this.this$0.trackPath = this.val$a.path;
        Audioplayer_1599314456_c9c1db3974.applyTrackInfo(this.this$0);
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
