/*
 * Groups the callbacks a feed list uses for a tapped item and a shared item, each given the list's
 * cursor and the row position.
 */
package com.mivorio.dev137436.app239156;

import android.database.Cursor;

/**
 * What a feed list reports of its items; the cursor is moved to the item's row.
 */
public final class FeedListeners {

    private FeedListeners() {
    }

    public interface ItemClickListener {
        void onItemClick(Cursor cursor, int position);
    }

    public interface ItemShareListener {
        void onItemShare(Cursor cursor, int position);
    }
}
