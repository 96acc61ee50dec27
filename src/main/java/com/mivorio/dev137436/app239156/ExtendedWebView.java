package com.mivorio.dev137436.app239156;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {
    public ExtendedWebView(Context context) {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Check if the view can be scrolled horizontally
     * @param direction Negative to check scrolling left, positive for right
     */
    public final boolean canScrollInDirection(int direction) {
        int x = computeHorizontalScrollOffset();
        int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        // Content no wider than the view cannot scroll either way.
        if (range == 0) {
            return false;
        }
        if(direction < 0) {
            return x > 0;
        } else {
            // With range 500, x of 499 can still scroll one pixel right.
            return x < range;
        }
    }
}
