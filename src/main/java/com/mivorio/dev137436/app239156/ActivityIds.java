/*
 * Maps the app's screens to positions in the string array R.array.activity_000_classes, which
 * holds activity class names. A title is the manifest label of the activity at a position, and a
 * position is a plain lookup of a class name in that list.
 */
package com.mivorio.dev137436.app239156;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's top-level screens, by their index in R.array.activity_000_classes.
 */
public final class ActivityIds {

    private ActivityIds() {
    }

    /** The title of the screen at the index, or the app's name for an index outside the list. */
    public static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            PackageManager pm = context.getPackageManager();
            try {
                // The component is built from the context's package and the listed class name. A
                // name the manifest does not declare throws NameNotFoundException and falls
                // through to the app's label.
                return pm.getActivityInfo(new ComponentName(context, classes[index]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's name
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The index of the context's own screen in the list, or -1 when it is not listed. */
    public static int getDefaultId(Context context) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // Only the exact runtime class name of the context is compared, so a subclass of a listed
        // activity yields -1.
        return java.util.Arrays.asList(classes).indexOf(context.getClass().getName());
    }

    /** The index of the named screen in the list, or -1 when it is not listed. */
    public static int getIndex(Context context, String className) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        return java.util.Arrays.asList(classes).indexOf(className);
    }
}
