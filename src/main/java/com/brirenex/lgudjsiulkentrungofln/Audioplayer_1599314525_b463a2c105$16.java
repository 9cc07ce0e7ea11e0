package com.brirenex.lgudjsiulkentrungofln;

/** A {@link LoadTask.LoadListener} bound to a specific item in the playlist */
final class TrackLoadListener implements LoadTask.LoadListener {
    final Audioplayer_1599314525_b463a2c105 owner; // Reference to the encapsulating class
    final AudioItem item;

    TrackLoadListener(Audioplayer_1599314525_b463a2c105 owner,
                      AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /** Passes the load result for the item to the encapsulating class */
    @Override
    public final void onLoaded(LoadResult result) {
        // Delegates to a static method on the owner class, which takes the owner explicitly.
        Audioplayer_1599314525_b463a2c105.handleLoadResult(owner, item, result);

    }

    @Override
    public final void onStatus(String statusMsg, int id) {
        // Only ids -3 and -1 record the message in loadErrorMessage; other ids are ignored.
        if (id == -3 || id == -1) {
            owner.loadErrorMessage = statusMsg;

        }
    }
}
