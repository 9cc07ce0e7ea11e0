/*
 * Runnable that removes dialog 3 on the owner and shows the unable_to_get_track_info string in a
 * long toast, without opening any track dialog.
 */
package com.brirenex.lgudjsiulkentrungofln;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audioplayer_1599314525_b463a2c105 owner; // Reference to the encapsulating class
    TrackInfoErrorTask(Audioplayer_1599314525_b463a2c105 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Show a toast
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
};
