/*
 * Stores featured feed entries for the list widget, keyed by page id together with title, each
 * tagged with a domain, a timestamp and an optional image blob. Entries arrive as WikiPage lists
 * through insert. Both cursor methods project the five COLUMNS_FOR_WIKI_PAGE columns newest first,
 * limited either to the last seven days of a domain or to one id and title. Cleanup removes rows
 * without an image, or a domain's rows whose ids fall outside a supplied list. The insert and
 * delete methods close the handle they are given.
 */
package au.com.dalvetra.wt.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import au.com.dalvetra.android.data.Table;
import au.com.dalvetra.wiki.wiki.WikiPage;

import java.util.List;

/**
 * database helper for feed list widget
 */
public class FeaturedListTable {
    public static final String TABLE_NAME = "featured";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_IMAGE_URL = "image_url";
    public static final String COLUMN_DOMAIN = "domain";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_IMAGE = "image";


    /**
     * This order fixes cursor indexes for readers: 0 title, 1 domain, 2 image_url, 3 image, 4
     * date.
     */
    public static final String[] COLUMNS_FOR_WIKI_PAGE = { COLUMN_TITLE, COLUMN_DOMAIN, COLUMN_IMAGE_URL, COLUMN_IMAGE, COLUMN_DATE };

    private static final String LOG_TAG = "FeaturedListTable";

    /**
     * Binds a cutoff timestamp first and a domain second; the date bound is inclusive.
     */
    public static final String SQL_WHERE_DATE_AND_DOMAIN =
            COLUMN_DATE + ">=? and " +
                    COLUMN_DOMAIN + "=?";

    public static final String SQL_WHERE_ID_AND_TITLE =
            COLUMN_ID + "=? and " +
            COLUMN_TITLE + "=?";

    /**
     * Names six columns without image; insert below does not use it and writes through
     * ContentValues instead.
     */
    public static final String SQL_INSERT_FEED =
            "insert into " + TABLE_NAME + " (" +
                    COLUMN_ID + ", " +
                    COLUMN_TITLE + ", " +
                    COLUMN_IMAGE_URL + ", " +
                    COLUMN_DOMAIN + ", " +
                    COLUMN_DATE + ", " +
                    COLUMN_DESCRIPTION +
                    ") values (?, ?, ?, ?, ?, ?)";

    public static final String SQL_GET_TODAY_FEATURED_FEED =
            "select * from " + TABLE_NAME + " where " + SQL_WHERE_DATE_AND_DOMAIN;

    public static final String SQL_GET_TODAY_FEATURED_COUNT =
            "select count(*) from " + TABLE_NAME + " where " + SQL_WHERE_DATE_AND_DOMAIN;

    /**
     * The composite id and title key means a page stored again with the same pair conflicts with
     * its existing row instead of adding a copy.
     */
    public static final String TABLE_CREATE =
            "create table " + TABLE_NAME + "(" +
                    COLUMN_ID + " integer, " +
                    COLUMN_TITLE + " text, " +
                    COLUMN_IMAGE_URL + " text, " +
                    COLUMN_DOMAIN + " text, " +
                    COLUMN_DATE + " integer, " +
                    COLUMN_DESCRIPTION + " text, " +
                    COLUMN_IMAGE + " blob, " +
                    "PRIMARY KEY (" + COLUMN_ID + ", " + COLUMN_TITLE + ") " +
                    ")";


    public static Cursor getFeedListCursor(SQLiteDatabase db, String domain) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE_NAME);
        // feeds of the last seven days
        long weekAgo = System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 7;
        final String[] feedListQueryParams = {String.valueOf(weekAgo), domain };
        return builder.query(db, COLUMNS_FOR_WIKI_PAGE, SQL_WHERE_DATE_AND_DOMAIN, feedListQueryParams, null, null, COLUMN_DATE + " DESC");
    }

    public static Cursor getFeedCursorById(SQLiteDatabase db, int id, String title) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE_NAME);
        final String[] feedListQueryParams = {String.valueOf(id), title };
        return builder.query(db, COLUMNS_FOR_WIKI_PAGE, SQL_WHERE_ID_AND_TITLE, feedListQueryParams, null, null, COLUMN_DATE + " DESC");
    }

    /**
     * Relies on the same seven day window, so older entries for the domain do not count.
     */
    public static boolean hasFeed(SQLiteDatabase db, String domain) {
        return Table.cursorHasRecord(getFeedListCursor(db, domain));
    }

    /**
     * Walks the list from last to first inside one transaction, stamping every row with the same
     * ts. A duplicate id and title makes insert return -1 without stopping the loop.
     * setTransactionSuccessful must precede endTransaction, or all rows are rolled back.
     */
    public static void insert(SQLiteDatabase db, List<WikiPage> result, long ts) {
        db.beginTransaction();
        for (int i = result.size() - 1; i > -1; --i) {
            WikiPage wikiPage = result.get(i);
            ContentValues cv =  new ContentValues();
            cv.put(COLUMN_ID, wikiPage.toId());
            cv.put(COLUMN_DATE, ts);
            cv.put(COLUMN_DOMAIN, wikiPage.getDomain());
            cv.put(COLUMN_TITLE, wikiPage.getTitle());
            cv.put(COLUMN_IMAGE_URL, wikiPage.getThumbnailLink());
            cv.put(COLUMN_IMAGE, wikiPage.getImgBytes());
            db.insert(TABLE_NAME, null, cv);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    public static void deleteFeedWithoutImage(SQLiteDatabase db) {
        // remove all the feeds without image
        db.delete(TABLE_NAME, "image is null", null);
        db.close();
    }

    /**
     * Deletes the feeds of the domain whose ids are not in the given comma separated id list
     */
    public static void deleteOldFeed(SQLiteDatabase db, String endingId, String domain) {
        // endingId is placed into the SQL text as the kept list, so "12,34" keeps ids 12 and 34
        // and deletes the domain's other rows; only the domain is bound.
        String deleteQuery = "delete from " + FeaturedListTable.TABLE_NAME + " where " + FeaturedListTable.COLUMN_ID + " not in (" + endingId + ") and " + FeaturedListTable.COLUMN_DOMAIN + "=?";
        long count = 0;
        db.execSQL(deleteQuery, new Object[]{domain});
        Log.d(LOG_TAG, "removed " + count + " old feeds.");
        db.close();
    }

    /**
     * Matches on the table's primary key with no date limit, unlike the domain overload.
     */
    public static boolean hasFeed(SQLiteDatabase db, WikiPage page) {
        return Table.cursorHasRecord(getFeedCursorById(db, page.toId(), page.getTitle()));
    }

}
