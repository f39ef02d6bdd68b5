package com.Cyrinix.Musics.Songs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad service, which is not part of this app: no ad is fetched or shown. The banner
 * area shows a plain placeholder only when the activity's isAdEnabled() says ads are on.
 */
final class AdManager {
    private AdManager() {
    }

    static void setupBanner(Activity activity, LinearLayout layout) {
        if (null == layout) {
            return;
        }
        layout.removeAllViews();
        if ((activity instanceof AndromoActivity) && ((AndromoActivity)activity).isAdEnabled()) {
            TextView placeholder = new TextView(activity);
            placeholder.setText(R.string.ad);
            layout.addView(placeholder);
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    static void reset() {
        // The stand-in keeps no ad state to reset.
    }
}
