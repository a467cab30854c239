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
        // Only error codes -3 and -1 record the file in errorMessage. All other codes are ignored.
        if (error == -3 || error == -1) {
            this.activity.errorMessage = file;
        }
    }
}
