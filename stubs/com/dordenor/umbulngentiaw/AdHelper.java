/*
 * Plain stand-in for the ad service: the ad container stays empty, and the calls the screens make
 * at their start, refresh and stop do nothing.
 */
package com.dordenor.umbulngentiaw;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
