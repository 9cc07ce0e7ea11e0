package com.brirenex.lgudjsiulkentrungofln;

final class /* synthetic */ Audioplayer_1599313925_a638907e83$18
        implements java.lang.Runnable {

    final /*synthetic*/ Audioplayer_1599313925_a638907e83 this$0;

    final /*synthetic*/ com.brirenex.lgudjsiulkentrungofln.AudioItem val$item;

    Audioplayer_1599313925_a638907e83$18(Audioplayer_1599313925_a638907e83 audioplayer_1599313925_a638907e83, com.brirenex.lgudjsiulkentrungofln.AudioItem val$item) {
        super();
        this.this$0 = audioplayer_1599313925_a638907e83;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        // Fallback path that fills only the title and location from the item and blanks every
        // other info field.
        this$0.removeDialog(3);
        Audioplayer_1599313925_a638907e83.clearTrackInfoRequest(this$0);
        Audioplayer_1599313925_a638907e83.updateControls(this$0);
        this$0.infoTitle= this.val$item.title;
        this$0.infoArtist= "";
        this$0.infoAlbum= "";
        this$0.infoGenre= "";
        this$0.infoComment= "";
        this$0.infoLocation= this.val$item.location;
        Audioplayer_1599313925_a638907e83.applyTrackInfo(this$0);
        this$0.showingTrackInfo= true;
        // Uses the same dialog 3 to dialog 2 sequence as the track-info listener.
        this$0.showDialog(2);
    }
}
