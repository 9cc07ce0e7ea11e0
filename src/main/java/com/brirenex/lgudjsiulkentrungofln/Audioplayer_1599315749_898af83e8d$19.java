/*
 * Closes the outer screen's dialog 3 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.brirenex.lgudjsiulkentrungofln;

import android.widget.Toast;

final class Audioplayer_1599315749_898af83e8d$19 implements Runnable {

    final Audioplayer_1599315749_898af83e8d outer;

    Audioplayer_1599315749_898af83e8d$19(Audioplayer_1599315749_898af83e8d outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
