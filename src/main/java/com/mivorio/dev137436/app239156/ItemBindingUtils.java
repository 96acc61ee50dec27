/*
 * Declares the one call that fills a list item's views from the cursor's current row.
 */
package com.mivorio.dev137436.app239156;

import android.database.Cursor;
import android.view.View;

/**
 * Shows one row of a cursor in an item's views.
 */
public interface ItemBindingUtils {

    void bind(View itemView, Cursor cursor, boolean mediaSupported);
}
