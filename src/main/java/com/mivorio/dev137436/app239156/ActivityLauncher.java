/*
 * launch does not start the screen itself. It passes the activity and a launcher to
 * AdLoader.launch, and that launcher's run() is what calls startActivity with the stored intent.
 */
package com.mivorio.dev137436.app239156;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen, as an action that may run after an ad.
 */
public class ActivityLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    /** Starts the screen; throws ActivityNotFoundException when no activity handles the intent. */
    public static void launch(Activity activity, Intent intent) {
        AdLoader.launch(activity, new ActivityLauncher(activity, intent));
    }

    @Override
    public void run() {
        // Uses the activity and intent given at construction, whenever run is called.
        activity.startActivity(intent);
    }
}
