package com.brirenex.lgudjsiulkentrungofln;

/**
 * Opens the same details dialog with every track field blank and only the item's name and
 * description filled. Unlike the $17 listener, it calls updateControls before the fields are set.
 */
final class Audioplayer_1599313779_ed335d4fa2$18
		implements Runnable {
		Audioplayer_1599313779_ed335d4fa2$18(
				Audioplayer_1599313779_ed335d4fa2 player, AudioItem item)
			{
			this.outer = player;
			this.item = item;
		}
          
		@Override
		public final void run()
			{
			this.outer.removeDialog(3);
			Audioplayer_1599313779_ed335d4fa2.clearTrackInfoRequest(this.outer);
			Audioplayer_1599313779_ed335d4fa2.updateControls(this.outer);
			this.outer.itemName = item.name;
			this.outer.trackTitle = "";
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackExtra = "";
			this.outer.itemDescription = item.description;
			
			Audioplayer_1599313779_ed335d4fa2.applyTrackInfo(this.outer);
			this.outer.showDetails = true;
			
			this.outer.showDialog(2);
		}
          
		final Audioplayer_1599313779_ed335d4fa2 outer;
		final AudioItem item;
   	}
