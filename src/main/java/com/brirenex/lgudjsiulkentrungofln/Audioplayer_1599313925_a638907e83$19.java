package com.brirenex.lgudjsiulkentrungofln;

import android.widget.Toast;

final class /* synthetic */ Audioplayer_1599313925_a638907e83$19
        implements java.lang.Runnable {

    final /*synthetic*/ Audioplayer_1599313925_a638907e83 this$0;

    Audioplayer_1599313925_a638907e83$19(Audioplayer_1599313925_a638907e83 audioplayer_1599313925_a638907e83) {
        super();
        this.this$0 = audioplayer_1599313925_a638907e83;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a toast. The info fields and showingTrackInfo are left
        // untouched.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
