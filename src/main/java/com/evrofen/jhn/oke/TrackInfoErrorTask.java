package com.evrofen.jhn.oke;

import android.widget.Toast;

/**
 * Displays track info error message.
 */
final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1587198966_3ac0aa456f activity;

    /**
     * Create a new instance of TrackInfoErrorTask
     */
    TrackInfoErrorTask(Audioplayer_1587198966_3ac0aa456f activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the long error toast is shown.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
