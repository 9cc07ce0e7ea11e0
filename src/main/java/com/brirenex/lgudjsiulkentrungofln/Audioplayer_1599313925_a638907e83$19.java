/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.brirenex.lgudjsiulkentrungofln;

import android.widget.Toast;

final class Audioplayer_1599313925_a638907e83$19
        implements Runnable {

    final Audioplayer_1599313925_a638907e83 outer;

    Audioplayer_1599313925_a638907e83$19(Audioplayer_1599313925_a638907e83 player) {
        this.outer = player;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
