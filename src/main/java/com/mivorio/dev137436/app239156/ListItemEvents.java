/*
 * Groups the two callbacks a list screen implements for its rows: a tap reports the row's
 * position, and a long press hands over the context menu to fill.
 */
package com.mivorio.dev137436.app239156;

import android.view.ContextMenu;

/**
 * What a list screen hears from the rows of its list.
 */
public final class ListItemEvents {

    private ListItemEvents() {
    }

    /** A tap on the row at the position. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** A long press on the row at the index: fills the row's context menu. */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }
}
