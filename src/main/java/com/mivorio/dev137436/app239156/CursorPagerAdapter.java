/*
 * Feeds a pager from a cursor. The page count follows the cursor, the subclass builds each page
 * from the row at its position, and swapping the cursor rebuilds every page.
 */
package com.mivorio.dev137436.app239156;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

/**
 * Pages over the rows of a cursor, one fragment a row.
 */
public abstract class CursorPagerAdapter extends FragmentStatePagerAdapter {

    private Cursor cursor;

    public CursorPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /** The page of the row that the cursor is moved to. */
    public abstract Fragment createFragment(Cursor cursor);

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Returns the previous cursor without closing it, so closing it is the caller's job; passing
     * null leaves the pager with no pages.
     */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return old;
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public Fragment getItem(int position) {
        // Moves the one shared cursor, so createFragment must read the row before returning and
        // must not rely on the cursor's position afterwards.
        cursor.moveToPosition(position);
        return createFragment(cursor);
    }

    /** Pages are made anew after the cursor changes. */
    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }
}
