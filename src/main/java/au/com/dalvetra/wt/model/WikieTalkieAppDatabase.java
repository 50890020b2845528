/*
 * Stores, reads and prunes featured-article feeds for each wiki domain, and records for each
 * domain when its feed was last checked, when it was last modified and what type it is. Callers
 * share one instance through getInstance. The featured-list and data-check tables run the SQL, and
 * this class only takes a readable or writable database from the helper on each call. updateFeed
 * is the main write path: it skips pages already stored, downloads missing thumbnails as image
 * bytes and inserts the rest with the feed's last-modified date. Reads return a cursor, which
 * cursorToFeedList turns into WikiPage objects before closing it.
 */
package au.com.dalvetra.wt.model;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import au.com.dalvetra.android.images.utils.BitmapUtils;
import au.com.dalvetra.android.services.ImageDownloader;
import au.com.dalvetra.common.feed.Feed;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wt.Controller;

import java.util.ArrayList;
import java.util.List;

public class WikieTalkieAppDatabase {
    private static final String LOG_TAG = WikieTalkieAppDatabase.class.getSimpleName();

    private WikieTalkieDatabaseHelper dbHelper;
    /**
     * Changed only through setReady and read only through isReady, both synchronized on this
     * object.
     */
    private boolean ready;
    /**
     * Starts true, so close() does nothing until open() has cleared it.
     */
    private boolean closed;

    /**
     * Shared instance handed out by both getInstance overloads.
     */
    private static WikieTalkieAppDatabase instance;

    public WikieTalkieAppDatabase(Controller controller) {
        dbHelper = new WikieTalkieDatabaseHelper(controller);
        ready = false;
        closed = true;
    }

    /**
     * Returns null until createInstance or the synchronized overload has run.
     */
    public static WikieTalkieAppDatabase getInstance() {
        return instance;
    }

    /**
     * Creates the instance on the first call only; later calls ignore the given controller and
     * return the existing instance.
     */
    public static synchronized WikieTalkieAppDatabase getInstance(Controller controller) {
        if ( instance == null ) {
            createInstance(controller);
        }

        return getInstance();
    }

    /**
     * Replaces any existing instance without checking and without synchronizing, unlike the
     * getInstance overload.
     */
    public static void createInstance(Controller controller) {
        instance = new WikieTalkieAppDatabase(controller);
    }

    /**
     * Only marks the wrapper open; the helper opens the database lazily when a readable or
     * writable database is first requested.
     */
    public void open() throws SQLException {
        closed = false;
    }

    public void close() {
        if ( !closed) {
            dbHelper.close();
            closed = true;
        }
    }

    public synchronized boolean isReady() {
        return ready;
    }

    public synchronized void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Walks the cursor from the first row to the last and builds one page per row. Any exception
     * stops the walk and returns the pages read so far, and the cursor is closed in every case. An
     * empty cursor yields an empty list.
     */
    public List<WikiPage> cursorToFeedList(Cursor cursor) {
        List<WikiPage> list = new ArrayList<WikiPage>();
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                WikiPage page = cursorToPage(cursor);
                list.add(page);
                cursor.moveToNext();
            }
        } catch (Exception e) {

        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Reads columns by position as title, domain, thumbnail link, image bytes and retrieved
     * timestamp, so the feed query must select them in that order.
     */
    private WikiPage cursorToPage(Cursor cursor) {
        WikiPage page = new WikiPage();
        page.setTitle(cursor.getString(0));
        page.setDomain(cursor.getString(1));
        page.setThumbnailLink(cursor.getString(2));
        page.setImgBytes(cursor.getBlob(3));
        page.setRetrievedTimestamp(cursor.getLong(4));
        return page;
    }

    /*****************************
     * Featured Articles.
     *****************************/

    public void insertFeed(List<WikiPage> list, long lastModifiedDate) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // Hands the whole list and the feed's last-modified date to the featured table in one
        // call.
        FeaturedListTable.insert(database, list, lastModifiedDate);
    }

    public boolean updateNeeded(String domain) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // True when the check table says the domain is due, or when no featured rows exist for it
        // yet; either condition alone triggers an update.
        return (DataCheckTable.dueForCheck(database, domain) || !FeaturedListTable.hasFeed(database, domain));
    }

    public List<WikiPage> getFeedList(String domain) {
        return cursorToFeedList(getFeedCursor(domain));
    }

    private Cursor getFeedCursor(String domain) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        return FeaturedListTable.getFeedListCursor(database, domain);
    }

    public int getFeedCount(String domain) {
        // Runs the full feed query only to count its rows, then closes the cursor at once.
        Cursor c = getFeedCursor(domain);
        int count = c.getCount();
        c.close();
        return count;
    }

    public boolean hasFeed(WikiPage feed) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        return FeaturedListTable.hasFeed(database, feed);
    }

    public void clearFeedWithoutImage() {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        FeaturedListTable.deleteFeedWithoutImage(database);
    }

    public void clearOldFeed(String domain, String date) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        FeaturedListTable.deleteOldFeed(database, domain, date);
    }


    /*****************************
     * Data Check Table.
     *****************************/

    public long getLastFeedModifiedDate(String domain) {
        return DataCheckTable.getLastFeedModifiedDate(dbHelper.getReadableDatabase(), domain);
    }

    public void updateLastFeedModifiedDate(String domain, long lastModifiedDate) {
        DataCheckTable.updateLastFeedModifiedDate(dbHelper.getWritableDatabase(), domain, lastModifiedDate);
    }

    /**
     * Store the pages of the given feed that are not in the database yet,
     * downloading their thumbnails if a downloader is given
     *
     * @param domain
     * @param feed
     * @param downloader
     */
    public void updateFeed(String domain, Feed feed, ImageDownloader downloader) {
        // A null feed leaves the database untouched.
        if (feed == null) {
            return;
        }

        List list = feed.getList();

        // A null or empty list also skips the insert entirely.
        if (list != null && list.size() > 0) {
            StringBuffer newFeed = new StringBuffer();

            /**
             * Download images and generate new Article records which
             * will be inserted into database.
             *
             * There is no check of existing articles' images. If there is a
             *             registered article, it won't overwrite the existing record.
             */
            ArrayList<WikiPage> aList = new ArrayList<WikiPage>();
            for (int i = 0; i < list.size(); i++) {
                WikiPage feedItem = (WikiPage) list.get(i);
                // One lookup per item. A page already stored gets no download and no new row.
                if (!hasFeed(feedItem)) {
                    String imgUrl = feedItem.getThumbnailLink();
                    // Downloads only when there is a downloader and a non-empty link. If the
                    // bitmap comes back null, imgBytes is left unset but the page is still added.
                    // For example, a new page with an empty link is stored without an image.
                    if (downloader != null && imgUrl != null && imgUrl.length() > 0) {
                        Bitmap img = downloader.downloadFileWithUrl(imgUrl);
                        if (img != null) {
                            byte[] bytes = BitmapUtils.bitmapToBytes(img);
                            feedItem.setImgBytes(bytes);
                        }
                    }
                    aList.add(feedItem);
                }
                if (newFeed.length() > 0) {
                    newFeed.append(',');
                }
                newFeed.append(feedItem.toId());
            }

            // Still called when every page was already stored, in which case aList is empty.
            insertFeed(aList, feed.getLastModifiedDate());

        }
    }


    /**
     * Return the time of last update attempt in ms.
     */
    public long getLastCheckDate(String domain) {
        return DataCheckTable.getLastCheckDate(dbHelper.getReadableDatabase(), domain);
    }

    public void updateLastCheckDate(String domain, long now) {
        DataCheckTable.updateLastCheckDate(dbHelper.getWritableDatabase(), domain, now);
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        // Sets the flag without closing the helper; setting it to true makes a later close() skip
        // dbHelper.close().
        this.closed = closed;
    }

    public void updateFeedType(String domain, long feedType) {
        // The feed type is written as a long here, but getFeedType reads it back as an int.
        DataCheckTable.updateFeedType(dbHelper.getWritableDatabase(), domain, feedType);
    }

    public int getFeedType(String domain) {
        return DataCheckTable.getFeedType(dbHelper.getReadableDatabase(), domain);
    }
}
