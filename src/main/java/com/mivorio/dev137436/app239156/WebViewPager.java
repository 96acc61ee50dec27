/*
 * Lets an ExtendedWebView page take a horizontal drag before the pager turns the page.
 */
package com.mivorio.dev137436.app239156;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A pager whose pages hold web views: a page that can still scroll sideways keeps the swipe.
 */
public class WebViewPager extends ViewPager {

    public WebViewPager(Context context) {
        super(context);
    }

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ExtendedWebView) {
            // The drag delta is negated before asking the web view; true makes the pager leave the
            // drag to it.
            return ((ExtendedWebView) v).canScrollInDirection(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
