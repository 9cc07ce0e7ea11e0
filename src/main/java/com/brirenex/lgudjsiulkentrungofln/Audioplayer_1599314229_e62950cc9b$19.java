package com.brirenex.lgudjsiulkentrungofln;

import android.widget.Toast;

final class Audioplayer_1599314229_e62950cc9b$19 implements Runnable {
    final Audioplayer_1599314229_e62950cc9b this$0;
    
    Audioplayer_1599314229_e62950cc9b$19(Audioplayer_1599314229_e62950cc9b this$0) {
    	this.this$0 = this$0;
    }
    @Override
    public final void run()
	{
		// This path changes no track fields and leaves trackInfoReady as it was.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
