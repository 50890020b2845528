package au.com.dalvetra.android.data;

import android.database.Cursor;

/**
 * Helpers for SQLite tables.
 */
public class Table {

    /**
     * True when the cursor holds at least one row; the cursor is closed.
     */
    public static boolean cursorHasRecord(Cursor cursor) {
        if (cursor == null)
            return false;
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }
}
