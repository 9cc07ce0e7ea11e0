/*
 * Handles track info for one item: it closes dialog 3, clears the pending request, fills the
 * activity's track fields from the info or with empty strings when info is null, and applies them.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599315344_910ae05adc$17 implements TrackInfoListener
{
  final Audioplayer_1599315344_910ae05adc outer;
  final AudioItem item;

  Audioplayer_1599315344_910ae05adc$17(Audioplayer_1599315344_910ae05adc activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void onInfo(TrackInfo info)
  {
    this.outer.removeDialog(3);
    Audioplayer_1599315344_910ae05adc.clearTrackInfoRequest(this.outer);
    this.outer.trackTitle = this.item.title;
    if (info != null)
    {
      this.outer.trackArtist = info.artist;
      this.outer.trackAlbum = info.album;
      this.outer.trackGenre = info.genre;
    }
    else
    {
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackGenre = "";
    }
    this.outer.trackComment = "";
    this.outer.trackLocation = this.item.location;
    Audioplayer_1599315344_910ae05adc.applyTrackInfo(this.outer);
    this.outer.trackInfoLoaded = true;
    // Runs after trackInfoLoaded is set, so the controls see the loaded state before dialog 2
    // opens.
    Audioplayer_1599315344_910ae05adc.updateControls(this.outer);
    this.outer.showDialog(2);
  }
}
