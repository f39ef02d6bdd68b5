package com.Cyrinix.Musics.Songs;

import android.os.Handler;

/**
 * Runs a task on the main thread every interval milliseconds while running is set. The owner
 * starts it by posting runnable to handler and clears running (and removes the callback) to stop.
 */
final class BlinkTimer {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable runnable;

    BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
