package com.Cyrinix.Musics.Songs;

import android.widget.Toast;

final class NoTrackInfoRunnable  implements Runnable {
    final Audio500526 this$0;

    NoTrackInfoRunnable(Audio500526 audio500526) {
        this.this$0 = audio500526;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
