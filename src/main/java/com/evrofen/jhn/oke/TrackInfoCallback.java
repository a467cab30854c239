/*
 * Copies the item's title and path into the activity, plus artist, album and genre when a
 * TrackInfo arrives. It then refreshes the display and replaces dialog 3 with dialog 2. A null
 * trackInfo gives the same screen with those three fields empty.
 */
package com.evrofen.jhn.oke;

/**
 * Shows the track info dialog once the track info has been received.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Audioplayer_1587198966_3ac0aa456f activity;

    TrackInfoCallback(Audioplayer_1587198966_3ac0aa456f activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1587198966_3ac0aa456f.clearDisplay(this.activity);
        this.activity.title = this.item.title;
        // A null result still shows the dialog, with artist, album and genre blanked rather than
        // left from an earlier track.
        if (trackInfo != null) {
            this.activity.artist = trackInfo.artist;
            this.activity.album = trackInfo.album;
            this.activity.genre = trackInfo.genre;
        } else {
            this.activity.artist = "";
            this.activity.album = "";
            this.activity.genre = "";
        }
        this.activity.comment = "";
        this.activity.path = this.item.path;
        Audioplayer_1587198966_3ac0aa456f.updateTrackFields(this.activity);
        this.activity.hasInfo = true;
        // The view is refreshed only after updateTrackFields has applied the new values.
        Audioplayer_1587198966_3ac0aa456f.refreshTrackView(this.activity);
        this.activity.showDialog(2);
    }
}
