/*
 * Extends RecyclerView so that leaving the window also drops and recycles the adapter's views,
 * with all three standard constructors passed straight to the base class.
 */
package com.mivorio.dev137436.app239156;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView which detaches its adapter when the view is detached from window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This runs after the base detach work, and passing true removes and recycles the current
        // child views instead of keeping them for a later adapter.
        swapAdapter(null, true);
    }
}
