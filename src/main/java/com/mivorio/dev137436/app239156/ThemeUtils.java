/*
 * Resolves theme attributes against a context's theme, with wrapTheme supplying an overlay context
 * to read from, and falls back to given defaults when an attribute is absent.
 */
package com.mivorio.dev137436.app239156;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from themes, such as the toolbar's theme overlay named by R.attr.toolbar_theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource that the theme attribute names, or 0 when the theme lacks it. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references, so resourceId is the final resource rather than an
        // attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getForegroundColor(Context context) {
        // Black when the theme does not define the colour.
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's colour for controls, or the given colour when the theme has none. */
    public static int getTintColor(Context context, int color) {
        return getColor(context, R.attr.colorControlNormal, color);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        // A one-attribute array, so the colour is at index 0; recycle in finally returns the array
        // even when getColor throws.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, defaultColor);
        } finally {
            array.recycle();
        }
    }
}
