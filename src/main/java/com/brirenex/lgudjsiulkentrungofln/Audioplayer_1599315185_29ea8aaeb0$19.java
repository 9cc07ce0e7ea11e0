package com.brirenex.lgudjsiulkentrungofln;

import android.widget.Toast;

	final class Audioplayer_1599315185_29ea8aaeb0$19
 implements Runnable
{
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audioplayer_1599315185_29ea8aaeb0 owner;

	 Audioplayer_1599315185_29ea8aaeb0$19(Audioplayer_1599315185_29ea8aaeb0 player)
	{
		owner = player;
	}
}
