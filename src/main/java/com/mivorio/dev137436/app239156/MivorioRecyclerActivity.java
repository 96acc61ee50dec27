/*
 * Builds a grid screen on MivorioActivity. onCreate runs after the base class has set the layout:
 * it finds the RecyclerView, sizes the grid with getSpanCount, spaces the items evenly and
 * installs the subclass's adapter. swapCursor later feeds that adapter its rows, and subclasses
 * tune the grid by overriding the getters.
 */
package com.mivorio.dev137436.app239156;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A screen whose content is a grid of items from a cursor.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {

    /**
     * Kept so swapCursor can reach the adapter made in onCreate; null before that.
     */
    private RecyclerView.Adapter adapter;

    protected abstract RecyclerView.Adapter createAdapter();

    /** Binds one item's views; null when the adapter binds them itself. */
    public ItemBindingUtils getItemBindingUtils() {
        return null;
    }

    /** The space around each item, in dp. */
    protected float getDecorationSize() {
        return 0f;
    }

    protected int getDecorationType() {
        return 0;
    }

    protected int getLayoutColumns() {
        return 1;
    }

    protected boolean getLayoutMatchNaturalSpanSize() {
        return false;
    }

    protected int getLayoutMaxSpansLandscape() {
        return 1;
    }

    protected int getLayoutMaxSpansPortrait() {
        return 1;
    }

    protected float getLayoutMaxSpanSize() {
        return 0f;
    }

    protected int getLayoutMinSpans() {
        return 1;
    }

    /** The narrowest an item may be, in dp. */
    protected float getLayoutMinSpanSize() {
        return 0f;
    }

    protected int getLayoutStyle() {
        return 0;
    }

    /**
     * The number of columns: as many items of the minimum width as the screen holds, but no fewer
     * than the minimum and no more than the maximum for the orientation.
     */
    protected int getSpanCount() {
        Configuration configuration = getResources().getConfiguration();
        int maxSpans = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        int spans = getLayoutMinSpanSize() > 0
                ? (int) (configuration.screenWidthDp / getLayoutMinSpanSize()) : getLayoutMinSpans();
        // Example: minimum width 150 dp on a 600 dp wide portrait screen with a portrait maximum
        // of 3 and a minimum of 1 gives 600 / 150 = 4, capped to 3. With no minimum width, the
        // count is the minimum spans. A maximum below the minimum is raised to it, so the minimum
        // always wins.
        return Math.max(getLayoutMinSpans(), Math.min(spans, Math.max(maxSpans, getLayoutMinSpans())));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come first: the base onCreate calls setContentView, without which R.id.recycler is
        // not found.
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(this, getSpanCount()));
        // Converts dp to pixels, rounded: 4 dp at density 2.0 gives 8 px on every side, so
        // neighbouring items end up 16 px apart.
        final int space = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(space, space, space, space);
            }
        });
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
    }

    /** Hands the cursor to the adapter, which shows its rows. */
    protected void swapCursor(Cursor cursor) {
        // Only an RssItemAdapter is handed the cursor; with any other adapter the call has no
        // effect.
        if (adapter instanceof RssItemAdapter) {
            ((RssItemAdapter) adapter).swapCursor(cursor);
        }
    }
}
