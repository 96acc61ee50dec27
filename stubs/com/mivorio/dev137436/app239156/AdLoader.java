package com.mivorio.dev137436.app239156;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: it shows no ads, and an action that
 * would follow an interstitial ad runs at once.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Would load a banner into the layout: shows none. */
    public static void loadAds(Activity activity, LinearLayout layout) {
    }

    /** Would load a banner placed as given: shows none. */
    public static void loadAdsWithOptions(Activity activity, LinearLayout layout,
            AdConfig.AdPlacement placement, boolean suppressAdMob) {
    }

    /** Would release the activity's ads. */
    public static void onActivityStop(Activity activity) {
    }

    /** Would reset the ad state when a screen comes back: does nothing. */
    public static void reset() {
    }

    /** Would show an interstitial first: runs the launch at once. */
    public static void launch(Activity activity, Runnable launchAction) {
        launchAction.run();
    }
}
