package com.Cyrinix.Musics.Songs;

import android.app.Activity;

/**
 * Stand-in for the ad service's hasher, which is not part of this app: there is none, so ads stay
 * off.
 */
final class PodcastUtils {
    private PodcastUtils() {
    }

    static Object getAdHasher(Activity activity) {
        return null;
    }
}
