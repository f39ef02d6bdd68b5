package com.Cyrinix.Musics.Songs;

import android.content.Context;

/**
 * The link that shares the app itself: its store page, by package name.
 */
final class ShareLinks {
    private ShareLinks() {
    }

    static String getAppLink(Context context, int activityIndex) {
        return "market://details?id=" + context.getPackageName();
    }
}
