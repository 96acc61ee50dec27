/*
 * Maps content URIs to the channels and items tables with a UriMatcher and runs every query and
 * change through one SQLite helper made in onCreate. For a row URI, an "_id = ?" test is put in
 * front of the caller's selection and the id in front of its arguments. Inserts act as upserts
 * keyed by link. Every change notifies observers of the URI it was given, which reaches the
 * cursors that query registered.
 */
package com.mivorio.dev137436.app239156;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Stores the feeds and their items in SQLite, for the RSS screens and RssService.
 */
public class FeedProvider extends ContentProvider {

    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int ITEMS = 3;
    private static final int ITEM_ID = 4;

    /**
     * NO_MATCH makes an unknown URI match -1, which table rejects with IllegalArgumentException.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ChannelsContract.TABLE, CHANNELS);
        // "#" matches only a numeric last segment, so channels/12 is a row URI and channels/abc
        // matches nothing.
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ChannelsContract.TABLE + "/#", CHANNEL_ID);
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ItemsContract.TABLE, ITEMS);
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ItemsContract.TABLE + "/#", ITEM_ID);
    }

    private SQLiteOpenHelper helper;

    static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // The database file is feeds.db at version 1; onCreate below runs only when the
            // database is first created.
            super(context, "feeds.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // link is UNIQUE, so the database also refuses a second channel with the same link;
            // insert looks the link up first and returns the existing row instead.
            db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                    + " link TEXT UNIQUE, last_update TEXT DEFAULT '')");
            // Items are unique per channel and link, the same pair that insert looks up. Text
            // columns default to empty strings rather than null.
            db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,"
                    + " title TEXT DEFAULT '', summary TEXT DEFAULT '', description TEXT DEFAULT '',"
                    + " content TEXT DEFAULT '', link TEXT DEFAULT '', media_link TEXT DEFAULT '',"
                    + " pubdate TEXT DEFAULT '', _data TEXT DEFAULT '', thumb TEXT DEFAULT '',"
                    + " last_update TEXT DEFAULT '', UNIQUE (channel_id, link))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database is opened on the first getReadableDatabase or
        // getWritableDatabase call.
        helper = new Helper(getContext());
        return true;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CHANNELS:
            case CHANNEL_ID:
                return FeedContract.ChannelsContract.TABLE;
            case ITEMS:
            case ITEM_ID:
                return FeedContract.ItemsContract.TABLE;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    private static boolean isRow(Uri uri) {
        int match = MATCHER.match(uri);
        return match == CHANNEL_ID || match == ITEM_ID;
    }

    private static String withId(Uri uri, String selection) {
        if (!isRow(uri)) {
            return selection;
        }
        // The parentheses stop an OR in the caller's selection from escaping the id test. Example:
        // items/7 with "a = 1 OR b = 2" gives "_id = ? AND (a = 1 OR b = 2)".
        return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    /** The selection's arguments, after the row's id for a row uri. */
    private static String[] withIdArgs(Uri uri, String[] selectionArgs) {
        if (!isRow(uri)) {
            return selectionArgs;
        }
        // Example: items/7 with args {"x"} becomes {"7", "x"}, which matches the "_id = ?" that
        // withId puts first.
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = Long.toString(ContentUris.parseId(uri));
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        // Only item queries get a default order; channels come back in no set order when none is
        // given.
        if (sortOrder == null && table.equals(FeedContract.ItemsContract.TABLE)) {
            sortOrder = FeedContract.ItemsContract.DEFAULT_SORT_ORDER;
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        Cursor cursor = builder.query(helper.getReadableDatabase(), projection, withId(uri, selection),
                withIdArgs(uri, selectionArgs), null, null, sortOrder);
        // Ties the cursor to the query URI, so a notifyChange on that URI from insert, update or
        // delete makes the cursor report a change.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Inserts a row. A channel whose link is stored already, or an item whose link its channel
     * holds already, is not added again: the channel is left as it is and the item is updated.
     * The uri of the stored row is returned either way.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        String link = values.getAsString("link");
        long id;
        if (table.equals(FeedContract.ChannelsContract.TABLE)) {
            // The link alone identifies a channel, matching the UNIQUE constraint on that column.
            id = findId(db, table, "link = ?", new String[] {link});
            if (id < 0) {
                id = db.insert(table, null, values);
            }
        } else {
            // The channel id is read as text because selection arguments are strings; the pair
            // matches the UNIQUE (channel_id, link) key.
            String[] key = {values.getAsString("channel_id"), link};
            id = findId(db, table, "channel_id = ? AND link = ?", key);
            if (id < 0) {
                id = db.insert(table, null, values);
            } else {
                // Updating in place keeps the item's _id, so URIs built from it stay valid.
                db.update(table, values, "_id = ?", new String[] {Long.toString(id)});
            }
        }
        // db.insert returns -1 on failure; the method then returns null and sends no notification.
        if (id < 0) {
            return null;
        }
        // Notifies the table URI that was passed in, not the row URI that is returned.
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    private static long findId(SQLiteDatabase db, String table, String selection, String[] args) {
        // Reads only _id; if several rows match, the first one is taken.
        Cursor cursor = db.query(table, new String[] {"_id"}, selection, args, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1L;
        } finally {
            cursor.close();
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // A row URI limits the update to that id. Observers are notified even when no row changed.
        int count = helper.getWritableDatabase().update(table(uri), values, withId(uri, selection), withIdArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // As in update, a row URI limits the delete to that id, and observers are notified
        // whatever the count.
        int count = helper.getWritableDatabase().delete(table(uri), withId(uri, selection), withIdArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Example: items/3 gives "vnd.android.cursor.item/items" and channels gives
        // "vnd.android.cursor.dir/channels"; an unknown URI throws from table.
        return (isRow(uri) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + table(uri);
    }
}
