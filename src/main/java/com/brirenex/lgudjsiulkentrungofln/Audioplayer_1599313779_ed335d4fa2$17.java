/*
 * Fills the outer player's item and track fields from the item and the returned details, then
 * applies them, updates the controls and shows dialog 2. Dialog 3 is removed and the pending
 * request is cleared first.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599313779_ed335d4fa2$17
		implements TrackInfoListener {
          final Audioplayer_1599313779_ed335d4fa2 outer;
          final AudioItem item;
          
		Audioplayer_1599313779_ed335d4fa2$17(
				Audioplayer_1599313779_ed335d4fa2 player, AudioItem item)
			{
			outer = player;
			this.item = item;
		}
          
		@Override
		public final void onTrackDetails(TrackDetails trackDetails)
			{
			this.outer.removeDialog(3);
			Audioplayer_1599313779_ed335d4fa2.clearTrackInfoRequest(this.outer);
			
			this.outer.itemName = this.item.name;
			// Null details give empty strings rather than nulls, so the applied fields are never
			// null.
			if (trackDetails != null) {
				this.outer.trackTitle = trackDetails.title;
				this.outer.trackArtist = trackDetails.artist;
				this.outer.trackAlbum = trackDetails.album;
			} else {
				this.outer.trackTitle = "";
				this.outer.trackArtist = "";
				this.outer.trackAlbum = "";
			}
			// trackExtra is always cleared; TrackDetails supplies nothing for it here.
			this.outer.trackExtra = "";
			this.outer.itemDescription = this.item.description;
			
			Audioplayer_1599313779_ed335d4fa2.applyTrackInfo(this.outer);
			this.outer.showDetails = true;
			Audioplayer_1599313779_ed335d4fa2.updateControls(this.outer);
		        
			this.outer.showDialog(2);
	    }
  	}
