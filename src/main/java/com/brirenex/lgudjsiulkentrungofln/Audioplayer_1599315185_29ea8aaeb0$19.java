/*
 * Removes dialog 3 from its player and then shows the unable_to_get_track_info string as a long
 * toast, using the player as context.
 */
package com.brirenex.lgudjsiulkentrungofln;

import android.widget.Toast;

	final class Audioplayer_1599315185_29ea8aaeb0$19
 implements Runnable
{
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1599315185_29ea8aaeb0 owner;

	 Audioplayer_1599315185_29ea8aaeb0$19(Audioplayer_1599315185_29ea8aaeb0 player)
	{
		owner = player;
	}
}
