/*
 * Closes the activity's track-info loading dialog, then shows a long toast saying the track info
 * could not be got.
 */
package com.Cyrinix.Musics.Songs;

import android.widget.Toast;

final class NoTrackInfoRunnable implements Runnable {
    final Audio500526 activity;

    NoTrackInfoRunnable(Audio500526 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio500526.DIALOG_LOADING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
