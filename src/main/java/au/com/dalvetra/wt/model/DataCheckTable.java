/*
 * Keeps one row per domain in featured_check, holding when that domain's feed was last checked,
 * when the feed was last modified and a feed type number, all stored as integers. Readers query
 * the row by domain and return 0 when it is absent. Writers go through updateDate, which first
 * inserts a zeroed row so the update has something to change. dueForCheck compares both timestamps
 * against an eight hour window. Each update method closes the database handle it was given, so
 * callers must not reuse that handle afterwards.
 */
package au.com.dalvetra.wt.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import au.com.dalvetra.android.data.Table;

import java.util.Calendar;

/**
 * This database table is used for saving the time stamps per domain:
 * the last check time, the last feed modified time and the feed type
 */
public class DataCheckTable {
    public static final String TABLE_NAME = "featured_check";

    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_LAST_UPDATE = "last_update";
    public static final String COLUMN_DOMAIN = "domain";
    public static final String COLUMN_FEED_TYPE = "feed_type";

    /**
     * A row matches only when both the check time and the modified time are newer than the given
     * cutoff; dueForCheck passes the same cutoff for both.
     */
    public static final String SELECTIONS_FOR_DUE_CHECK =
        COLUMN_DATE + ">? and " +
        COLUMN_LAST_UPDATE + ">? and " +
        COLUMN_DOMAIN + "=?";

    public static final String[] COLUMNS = {COLUMN_DATE, COLUMN_LAST_UPDATE, COLUMN_DOMAIN, COLUMN_FEED_TYPE};

    public static final String SQL_INSERT_EMPTY_ROW = "insert into " + TABLE_NAME + " values (?)";

    /**
     * With domain as the primary key there is at most one row per domain; SQLiteDatabase.insert
     * reports a duplicate by returning -1 rather than throwing.
     */
    public static final String TABLE_CREATE =
            "create table " + TABLE_NAME + "(" +
                    COLUMN_DATE + " integer," +
                    COLUMN_LAST_UPDATE + " integer," +
                    COLUMN_DOMAIN + " text, " +
                    COLUMN_FEED_TYPE + " integer," +
                    "PRIMARY KEY (" + COLUMN_DOMAIN + ")" +
                    ")";


    /**
     * Zero values make a new row look never checked, so dueForCheck keeps returning true for it
     * until both dates are updated.
     */
    public static void insertOneRow(SQLiteDatabase db, String domain) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(COLUMN_DATE, 0); // initialize to checked 1970
        initialValues.put(COLUMN_LAST_UPDATE, 0);   // initialize to modified 1970
        initialValues.put(COLUMN_DOMAIN, domain);
        initialValues.put(COLUMN_FEED_TYPE, 0);
        db.insert(TABLE_NAME, null, initialValues);
    }

    /**
     * Checks if an update is due for the given domain
     *
     *
     * @param db
     * @return true if a update operation is due, false otherwise
     */
    public static boolean dueForCheck(SQLiteDatabase db, String domain) {
        // Example: at now = 1,000,000,000,000 ms the cutoff is 1,000,000,000,000 - 28,800,000 =
        // 999,971,200,000. Math.abs only changes the result when the clock reads less than eight
        // hours past the epoch.
        long nowTimeStamp = Calendar.getInstance().getTimeInMillis();
        // eight hours ago
        String oldStamp = String.valueOf(Math.abs(nowTimeStamp - 1000L * 60L * 60L * 8L));

        String[] whereClauseArgs = {oldStamp, oldStamp, domain};
        Cursor cursor = db.query(TABLE_NAME, COLUMNS, SELECTIONS_FOR_DUE_CHECK, whereClauseArgs,
                null, null, null);
        // A domain that has no row at all also falls through to the true branch.
        if (Table.cursorHasRecord(cursor)) {
            // checked and modified recently, no need to update now
            return false;
        }
        return true;
    }

    public static long getLastFeedModifiedDate(SQLiteDatabase db, String domain) {
        // Index 1 is last_update in COLUMNS, the projection getRowCursor uses.
        return getDate(db, domain, 1);
    }

    public static Cursor getRowCursor(SQLiteDatabase db, String domain) {
        String whereClause = COLUMN_DOMAIN + "=?";
        String[] whereClauseParams = {domain};

        return db.query(TABLE_NAME, COLUMNS,
                whereClause, whereClauseParams, null, null, null);
    }

    /**
     * Unlike updateDate this does not create a missing row, so for an unknown domain no row
     * changes; the handle is closed afterwards.
     */
    public static void updateFeedType(SQLiteDatabase db, String domain, long value) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_FEED_TYPE, value);
        db.update(TABLE_NAME, cv, COLUMN_DOMAIN + "=?", new String[]{domain});
        db.close();
    }

    public static int getFeedType(SQLiteDatabase db, String domain) {
        int feedType = 0;

        Cursor checkCursor = getRowCursor(db, domain);
        if (checkCursor != null) {
            if (checkCursor.moveToFirst()) {
                // Index 3 is feed_type in COLUMNS; a domain without a row yields 0.
                feedType = checkCursor.getInt(3);
            }
            checkCursor.close();
        }

        return feedType;
    }

    public static long getLastCheckDate(SQLiteDatabase db, String domain) {
        // Index 0 is the date column, the last check time.
        return getDate(db, domain, 0);
    }

    /**
     * Reads only the first row, which is the only one since domain is the key, and returns 0 when
     * the cursor is null or empty.
     */
    private static long getDate(SQLiteDatabase db, String domain, int column) {
        long modifiedTimeStamp = 0;

        Cursor checkCursor = getRowCursor(db, domain);
        if (checkCursor != null) {
             if (checkCursor.moveToFirst()) {
                modifiedTimeStamp = checkCursor.getLong(column);
            }
            checkCursor.close();
        }

        return modifiedTimeStamp;
    }

    public static void updateLastFeedModifiedDate(SQLiteDatabase db, String domain, long modifiedTimeStamp) {
        updateDate(db, domain, modifiedTimeStamp, COLUMN_LAST_UPDATE);
    }

    public static void updateLastCheckDate(SQLiteDatabase db, String domain, long checkTimeStamp) {
        updateDate(db, domain, checkTimeStamp, COLUMN_DATE);
    }

    /**
     * Inserting first guarantees the update below finds a row; without it the first write for a
     * new domain would affect zero rows and the timestamp would be lost.
     */
    private static void updateDate(SQLiteDatabase db, String domain, long date, String target) {
        Cursor cursor = DataCheckTable.getRowCursor(db, domain);
        if (!Table.cursorHasRecord(cursor)) {
            // insert an empty row if the domain has none yet
            insertOneRow(db, domain);
        }

        ContentValues cv = new ContentValues();
        cv.put(target, date);
        db.update(TABLE_NAME, cv, COLUMN_DOMAIN + "=?", new String[]{domain});
        db.close();
    }

    /**
     * Adds feed_type to a table created before that column existed; SQLite raises an error if the
     * column is already there.
     */
    public static void addFeedTypeColumn(SQLiteDatabase db) {
        String alter = "alter table " + TABLE_NAME + " add column " + COLUMN_FEED_TYPE + " integer";
        db.execSQL(alter);
    }
}
