package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599315344_910ae05adc$17 implements TrackInfoListener
{
  final Audioplayer_1599315344_910ae05adc this$0;
  final AudioItem val$item;

  Audioplayer_1599315344_910ae05adc$17(Audioplayer_1599315344_910ae05adc activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onInfo(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown at the end.
    this.this$0.removeDialog(3);
    Audioplayer_1599315344_910ae05adc.clearTrackInfoRequest(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    // A null info clears artist, album and genre so they never keep the previous track's values.
    if (info != null)
    {
      this.this$0.trackArtist = info.artist;
      this.this$0.trackAlbum = info.album;
      this.this$0.trackGenre = info.genre;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackGenre = "";
    }
    this.this$0.trackComment = "";
    this.this$0.trackLocation = this.val$item.location;
    Audioplayer_1599315344_910ae05adc.applyTrackInfo(this.this$0);
    // This is set before showDialog(2), so it is already true when the dialog is created.
    this.this$0.trackInfoLoaded = true;
    Audioplayer_1599315344_910ae05adc.updateControls(this.this$0);
    this.this$0.showDialog(2);
  }
}
