/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.brirenex.lgudjsiulkentrungofln;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1599315823_3611055af7 outer;

    TrackInfoErrorTask(Audioplayer_1599315823_3611055af7 player)
    {
        outer = player;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
