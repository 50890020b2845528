/*
 * Creates and upgrades the app's SQLite database through the platform open helper. On a first run
 * it creates the featured-articles table and the per-domain check table, then seeds one check row
 * for the main language domain taken from the app settings. Upgrading from version 1 to version 2
 * adds the feed-type column to the check table.
 */
package au.com.dalvetra.wt.model;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import au.com.dalvetra.wt.AppSettings;
import au.com.dalvetra.wt.Controller;

public class WikieTalkieDatabaseHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "wikietalkie.db";
    public static final int DB_VERSION = 2;

    public static final String[] TABLE_NAMES = {
            "featured",
            "featured_check"
    };

    /**
     * Entries line up with TABLE_NAMES. Featured rows are keyed by id and title together, and
     * check rows by domain alone, so each domain has at most one check row.
     */
    public static final String[] TABLE_CREATE_SQLS = {
            "create table featured(id integer, title text, image_url text, domain text, date integer, description text, image blob, PRIMARY KEY (id, title) )",
            "create table featured_check(date integer,last_update integer,domain text, feed_type integer,PRIMARY KEY (domain))"
    };

    private Controller controller;

    public WikieTalkieDatabaseHelper(Controller controller) {
        super(controller.getContext(), DB_NAME, null, DB_VERSION);
        this.controller = controller;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        for (String sql: TABLE_CREATE_SQLS) {
            db.execSQL(sql);
        }

        // The settings must already hold the main language domain when the database is first
        // created.
        DataCheckTable.insertOneRow(db, ((AppSettings)controller.getSettings()).getMainLanguageDomain());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only upgrades to version 2 are handled: from version 1 the feed-type column is added,
        // and any other old version passes through unchanged.
        if ( newVersion == DB_VERSION ) {
            switch (oldVersion) {
                case 1:
                    // Add FeedType column into DataCheck Table.
                    DataCheckTable.addFeedTypeColumn(db);
                    break;
            }
        }
    }

    private void dropTables(SQLiteDatabase db) {
        for (String tableName: TABLE_NAMES) {
            db.execSQL("drop table if exists " + tableName);
        }
    }

}
