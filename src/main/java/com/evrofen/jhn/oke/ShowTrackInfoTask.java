/*
 * Fills the activity's track fields from an AudioItem alone, with artist, album, genre and comment
 * left empty, then replaces dialog 3 with dialog 2.
 */
package com.evrofen.jhn.oke;

/**
 * Displays the track info fields.
 */
final class ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audioplayer_1587198966_3ac0aa456f activity;

    /**
     * Create a new instance of ShowTrackInfoTask
     */
    ShowTrackInfoTask(Audioplayer_1587198966_3ac0aa456f activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1587198966_3ac0aa456f.clearDisplay(this.activity);
        Audioplayer_1587198966_3ac0aa456f.refreshTrackView(this.activity);
        this.activity.title = this.item.title;
        this.activity.artist = "";
        this.activity.album = "";
        this.activity.genre = "";
        this.activity.comment = "";
        this.activity.path = this.item.path;
        Audioplayer_1587198966_3ac0aa456f.updateTrackFields(this.activity);
        // Set after the fields are updated and before dialog 2 is shown.
        this.activity.hasInfo = true;
        this.activity.showDialog(2);
    }
}
