/*
 * Names the provider's authority, tables and content URIs, so that FeedProvider and its callers
 * build the same URIs. A row URI is a CONTENT_URI with the row id appended.
 */
package com.mivorio.dev137436.app239156;

import android.net.Uri;

/**
 * The feed provider's tables: channels (feeds) and their items.
 */
public final class FeedContract {

    public static final String AUTHORITY = "com.mivorio.dev137436.app239156.feeds";

    private FeedContract() {
    }

    public static final class ChannelsContract {
        public static final String TABLE = "channels";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

        private ChannelsContract() {
        }
    }

    public static final class ItemsContract {
        public static final String TABLE = "items";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
        /** The one order of the items, shared by the list and the item pager. */
        public static final String DEFAULT_SORT_ORDER = "pubdate DESC, _id ASC";

        private ItemsContract() {
        }
    }
}
