package com.cyranex.forouhar.amardig;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here: it loads and shows no ads, so the ad
 * layout stays empty, and refreshing does nothing.
 */
final class AdManager {
    private AdManager() {
    }

    static void load(Activity activity, LinearLayout adLayout) {
    }

    static void refresh() {
    }
}
