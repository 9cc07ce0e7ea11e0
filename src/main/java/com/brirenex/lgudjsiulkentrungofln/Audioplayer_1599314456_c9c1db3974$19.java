package com.brirenex.lgudjsiulkentrungofln;

import android.widget.Toast;

final class Audioplayer_1599314456_c9c1db3974$19
implements Runnable {
    final Audioplayer_1599314456_c9c1db3974 outer;

    Audioplayer_1599314456_c9c1db3974$19(Audioplayer_1599314456_c9c1db3974 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is removed first so the message is not hidden behind it.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
