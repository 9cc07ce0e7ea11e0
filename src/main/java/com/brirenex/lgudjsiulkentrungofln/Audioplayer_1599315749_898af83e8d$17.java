/*
 * Fills the outer screen's tag fields from a finished track-info lookup and then shows its tag
 * dialog 2.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599315749_898af83e8d$17 implements TrackInfoListener {

    final Audioplayer_1599315749_898af83e8d outer;
    final AudioItem item;

    Audioplayer_1599315749_898af83e8d$17(Audioplayer_1599315749_898af83e8d outer,
            AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackDetails details) {
      outer.removeDialog(3);
      outer.clearTrackInfoRequest();
      outer.tagTitle = item.title;
      // A null result still opens the dialog, with artist, album and year set to empty strings.
      if (details != null) {
          outer.tagArtist = details.artist;
          outer.tagAlbum = details.album;
          outer.tagYear = details.year;
      } else {
          outer.tagArtist = "";
          outer.tagAlbum = "";
          outer.tagYear = "";
      }
      outer.tagComment = "";
      outer.tagFilePath = item.filePath;
      outer.setupCheckboxes();
      outer.tagsLoaded = true;
      // All tag fields are assigned before prepareTagDialog runs.
      outer.prepareTagDialog();
      outer.showDialog(2);
    }
}
