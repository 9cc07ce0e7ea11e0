package com.brirenex.lgudjsiulkentrungofln;

final class /* synthetic */ Audioplayer_1599313925_a638907e83$17
        implements com.brirenex.lgudjsiulkentrungofln.TrackInfoListener {

    final /*synthetic*/ Audioplayer_1599313925_a638907e83 this$0;
    final /*synthetic*/ com.brirenex.lgudjsiulkentrungofln.AudioItem val$item;

    Audioplayer_1599313925_a638907e83$17(Audioplayer_1599313925_a638907e83 audioplayer_1599313925_a638907e83, com.brirenex.lgudjsiulkentrungofln.AudioItem val$item) {
        super();
        this.this$0 = audioplayer_1599313925_a638907e83;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(com.brirenex.lgudjsiulkentrungofln.TrackDetails trackDetails) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1599313925_a638907e83.clearTrackInfoRequest(this$0);
        this$0.infoTitle= this.val$item.title;
        // Null details blank artist, album and genre instead of leaving values from a previous
        // track.
        if (trackDetails != null) {
            this$0.infoArtist= trackDetails.artist;
            this$0.infoAlbum= trackDetails.album;
            this$0.infoGenre= trackDetails.genre;
        } else {
            this$0.infoArtist= "";
            this$0.infoAlbum= "";
            this$0.infoGenre= "";
        }
        // The comment is always blank, even when details are present.
        this$0.infoComment= "";
        this$0.infoLocation= this.val$item.location;
        Audioplayer_1599313925_a638907e83.applyTrackInfo(this$0);
        // Set before updateControls and showDialog(2), unlike the fallback runnable, which calls
        // updateControls before filling fields.
        this$0.showingTrackInfo= true;
        Audioplayer_1599313925_a638907e83.updateControls(this$0);
        this$0.showDialog(2);
    }
}
