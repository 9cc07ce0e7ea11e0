package com.brirenex.lgudjsiulkentrungofln;

/** A {@link TrackInfoListener} that shows the track info dialog for a specific item in the playlist */
final class TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1599314525_b463a2c105 owner; // Reference to the encapsulating class
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1599314525_b463a2c105 owner,
                      AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackDetails) {
        // Remove the pending dialog and display the track info dialog in its place
        owner.removeDialog(3);
        // Cleared first so fields not set below do not keep the previous track's values.
        Audioplayer_1599314525_b463a2c105.clearTrackState(owner);
        owner.title = item.title;
        // Without details, artist, album and genre are shown empty rather than left from before.
        if (trackDetails != null) {
            owner.artist = trackDetails.artist;
            owner.album = trackDetails.album;
            owner.genre = trackDetails.genre;
        } else {
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
        }
        owner.notes = "";
        owner.subtitle = item.subtitle;
        Audioplayer_1599314525_b463a2c105.updateDisplay(owner);
        // Set after updateDisplay and before prepareTrackDialog and showDialog(2).
        owner.trackInfoLoaded = true;
        Audioplayer_1599314525_b463a2c105.prepareTrackDialog(owner);
        owner.showDialog(2);
    }
}
