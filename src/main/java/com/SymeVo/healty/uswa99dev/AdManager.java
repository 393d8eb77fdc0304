package com.SymeVo.healty.uswa99dev;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service glue: no ad service exists here, so it shows no ad and leaves the
 * ad layout empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void onRestart() {
    }
}
