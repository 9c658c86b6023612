/*
 * Offers only static entry points, and the private constructor blocks instances; callers pass
 * their follow-up work to show, which runs it on the calling thread before returning.
 */
package com.mivorio.dev476632.app481810;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ads. load leaves the ad container empty, show runs
 * the given action at once (where an interstitial would come first), refresh does nothing.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void load(Activity activity, LinearLayout container) {
    }

    public static void show(Activity activity, Runnable action) {
        action.run();
    }

    public static void refresh() {
    }
}
