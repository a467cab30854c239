package com.evrofen.jhn.oke;

/**
 * A listener that receives the result of loading the details of an AudioItem.
 */
final class TrackLoadListener implements TrackCommentLoader.Listener {
    final AudioItem item;
    final Audioplayer_1587198966_3ac0aa456f activity;

    /**
     * Create a new instance of TrackLoadListener
     */
    TrackLoadListener(Audioplayer_1587198966_3ac0aa456f activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackComment trackcomment) {
        Audioplayer_1587198966_3ac0aa456f.applyLoadedTrack(this.activity, this.item, trackcomment);
    }

    @Override
    public final void onError(String file, int error) {
        // Only an unreadable or missing file is recorded in errorMessage. A missing comment is not.
        if (error == TrackCommentLoader.ERROR_UNREADABLE
                || error == TrackCommentLoader.ERROR_NO_FILE) {
            this.activity.errorMessage = file;
        }
    }
}
