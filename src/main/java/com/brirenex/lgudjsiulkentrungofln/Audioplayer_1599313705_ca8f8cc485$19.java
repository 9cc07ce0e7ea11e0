/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.brirenex.lgudjsiulkentrungofln;

import android.widget.Toast;

final class Audioplayer_1599313705_ca8f8cc485$19 implements Runnable {

	final Audioplayer_1599313705_ca8f8cc485 outer;

	Audioplayer_1599313705_ca8f8cc485$19(
			Audioplayer_1599313705_ca8f8cc485 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);
		Toast.makeText(
						outer, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();

	}

}
