package com.brirenex.lgudjsiulkentrungofln;

/**
 * Result callback bound to one AudioItem. onResult hands the item and result to the outer
 * instance.
 */
final class /* synthetic */ Audioplayer_1599313925_a638907e83$16
        implements com.brirenex.lgudjsiulkentrungofln.TrackInfoRequest.ResultListener {

    final /*synthetic*/ Audioplayer_1599313925_a638907e83 this$0;

    final /*synthetic*/ com.brirenex.lgudjsiulkentrungofln.AudioItem val$item;

    Audioplayer_1599313925_a638907e83$16(Audioplayer_1599313925_a638907e83 audioplayer_1599313925_a638907e, com.brirenex.lgudjsiulkentrungofln.AudioItem val$item) {
        super();
        this.this$0 = audioplayer_1599313925_a638907e;
        this.val$item = val$item;
    }

    @Override
    public final void onResult(com.brirenex.lgudjsiulkentrungofln.LoadResult loadResult) {
        Audioplayer_1599313925_a638907e83.onTrackInfoLoaded(this$0, this.val$item, loadResult);
    }

    @Override
    public final void onMessage(java.lang.String string, int n) {
        // Only codes -3 and -1 are kept as lastErrorMessage. Other messages are dropped.
        if (n == -3 || n == -1) {
            this$0.lastErrorMessage= string;
        }
    }
}
