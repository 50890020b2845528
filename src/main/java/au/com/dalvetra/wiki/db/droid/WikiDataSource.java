/*
 * Fronts a WikiDBHelper with an open/closed flag, a reentrant lock and a mapping from article ids
 * to the database alias that holds them. open counts the id span of the main database once and
 * stores it in numberOfRecords. Each attacheDatabase call attaches another file as WIKI1, WIKI2
 * and so on, stores its inclusive id range in rangeList and adds its span to the count. Id lookups
 * binary-search rangeList to pick the alias and fall back to main. Random articles are drawn from
 * ids 1 to the total count.
 */
package au.com.dalvetra.wiki.db.droid;

import android.database.Cursor;

import au.com.dalvetra.wiki.wiki.WikiArticle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WikiDataSource
{
    /**
     * Static, so every instance shares it; checkRedirectArticle returns false when it equals
     * DATABASE_VERSION_1.
     */
    public static int version = 2;
    public static int dataType = 2;

    private WikiDBHelper dbHelper;

    /**
     * Ranges in attach order; idToDBName binary-searches this list, so ids must rise from one
     * attached database to the next. The list is also the monitor for attaching and for picking
     * the alias of the last attached database.
     */
    private ArrayList<DatabaseRange> rangeList;
    private HashMap<String, DatabaseRange> rangeMap;

    /**
     * Stays -1 until open counts the main database; the spans of attached databases are added on
     * top of it.
     */
    private int numberOfRecords;
    private int attachedDatabaseCount;
    private int openMode;

    private WikiArticle currentArticle;

    /**
     * Reentrant, so getWikiArticle can hold it while getWikiArticleCursor, and open called from
     * there, take it again.
     */
    private Lock accessLock;
    private boolean dbStatus;

    public static boolean DEBUG = false;  // if not opened already, force opening it!

    public void lock()
    {
        accessLock.lock();
    }

    public void unlock()
    {
        accessLock.unlock();
    }

    public boolean isReady()
    {
        return dbStatus;
    }

    public WikiDBHelper getDbHelper()
    {
        return dbHelper;
    }

    public void setDbHelper(WikiDBHelper dbHelper)
    {
        this.dbHelper = dbHelper;
    }

    public WikiDataSource(WikiDBHelper dbHelper)
    {
        this.dbHelper = dbHelper;

        dbStatus = false;
        attachedDatabaseCount = 0;

        rangeMap = new HashMap<>();
        rangeList = new ArrayList<>();

        accessLock = new ReentrantLock();

        openMode = BasicWikiDBHelper.DATABASE_SOURCE_N_MODE_ANDROID_EXTERNAL_READONLY;

        numberOfRecords = -1;
    }

    public void connect(String path)
    {
        dbHelper.onConnection(path);
    }

    /**
     * Exceptions from onOpen or from counting records are swallowed and leave dbStatus false, so
     * callers check isReady. Each branch releases the lock once.
     */
    public void open()
    {
        lock();
        if(dbStatus == false) {
            try{
                dbHelper.onOpen(openMode);
                dbStatus = true;

                // Counted only on the first successful open, so reopening keeps the totals added
                // by attached databases.
                if(numberOfRecords == -1)
                    numberOfRecords = getNumberOfRecords("main");

            }catch (Exception e){
                dbStatus = false;
            }finally{
                unlock();
            }
        }
        else
            unlock();
    }

    public void close()
    {
        // The flag is tested before the lock is taken; dbStatus is cleared even when onClose
        // throws.
        if(dbStatus == true) {
            try{
                lock();
                dbHelper.onClose();
            }catch (Exception e){
            }
            finally {
                dbStatus = false;
                unlock();
            }
        }
    }

    /**
     * Returns null when no cursor is available, for example when the source is not open.
     */
    public WikiArticle getWikiArticle(long id)
    {
        lock();

        try {
            Cursor cursor = getWikiArticleCursor(id);

            return (cursor != null) ? dbHelper.getWikiArticle(cursor) : null;
        }finally {
            unlock();
        }
    }

    public Cursor getWikiArticleNumberCursor()
    {
        synchronized (rangeList){
            // Uses the most recently attached database, or main when none is attached.
            String dbName = (attachedDatabaseCount > 0) ?
                    rangeList.get(attachedDatabaseCount - 1).dbName : "main";

            return dbHelper.getWikiArticleNumberCursor(dbName);
        }
    }

    /**
     * Binary search over ranges sorted by id. With WIKI1 = 1..500 and WIKI2 = 501..900, id 700
     * starts with i0=0 and i1=1. The middle index i=0 misses, and 700 > 500 sets i0=1, which ends
     * the loop. The check after the loop then matches rangeList[1] and returns WIKI2. Ids outside
     * every range, or a source with no ranges, give main.
     */
    public String idToDBName(long id)
    {
        if(attachedDatabaseCount > 0){
            int i0 = 0;
            int i1 = attachedDatabaseCount - 1;

            while(i1 > i0){
                int i = (i0 + i1) / 2;
                DatabaseRange range = rangeList.get(i);
                if( id >= range.from && id <= range.to)
                    return range.dbName;

                if(id > range.to)
                    i0 = i + 1;
                else
                    i1 = i;
            }

            // now from == to
            DatabaseRange range = rangeList.get(i0);
            if( id >= range.from && id <= range.to)
                return range.dbName;
        }

        return "main";
    }

    public Cursor getWikiArticleCursor(long id)
    {
        // !!! make sure dbHelper is opened!
        if(dbStatus == false) {
            // if not open yet, force to fully open!
            if(DEBUG == true)
                open();

            // Without DEBUG, a closed source returns null here instead of opening.
            if(dbStatus == false)
                return null;
        }

        lock();

        try {
            return dbHelper.getWikiArticleCursor(idToDBName(id), id);
        }finally {
            unlock();
        }
    }

    /**
     * Attaches the file under the next alias, WIKI1 when none is attached yet, then reads its id
     * bounds through that alias.
     */
    public void attacheDatabase(String path)
    {
        synchronized (rangeList) {
            int index = attachedDatabaseCount + 1;
            String dbName = WikiDBHelper.ATTACHED_DB_AS_NAME + index;

            dbHelper.attacheDatabase(path, dbName);

            int from = dbHelper.getMinId(dbName);
            int to = dbHelper.getMaxId(dbName);

            // Ids are assumed contiguous. A database with from=1 and to=500 adds 500 records. An
            // empty table or a failed query (0 or -1) adds no range.
            if (to > 0 && from > 0) {
                numberOfRecords += (to - from + 1);
                rangeList.add(new DatabaseRange(from, to, dbName, index));
                attachedDatabaseCount++;
            }
        }
    }

    public int getRandomId()
    {
        // With 500 records, (int)(r*500) is 0..499; adding 1 gives 1..500, and mod 501 leaves the
        // value unchanged. With 0 records the result is 1 % 1 = 0, which the check below turns
        // into 1.
        int id = (((int) (Math.random() * numberOfRecords)) + 1) % (numberOfRecords + 1);

        return (id >=1 && id <= numberOfRecords) ? id : 1;
    }

    private int getNumberOfRecords(String dbName)
    {
        int from = dbHelper.getMinId(dbName);
        int to = dbHelper.getMaxId(dbName);

        // Example: min 1 and max 500 give 500. A min or max below 1 (an empty table) gives 0.
        return (to > 0 && from > 0) ? (to - from + 1) : 0;
    }

    /**
     * Stores the result in currentArticle, which getRandomArticleTitle reads afterwards; returns
     * null when the source is not open.
     */
    public WikiArticle getRandomArticle()
    {
        if(dbStatus == false)
            return null;

        currentArticle = getWikiArticle(getRandomId());

        return currentArticle;
    }

    public String getRandomArticleTitle()
    {
        getRandomArticle();
        return (currentArticle != null) ? currentArticle.getTitle() : null;
    }

    public int getArticleCount()
    {
        return numberOfRecords;
    }

    public Cursor getMathEquationCursor(String eqautionKey)
    {
        return dbHelper.getMathEquationCursor(eqautionKey);
    }

    public Cursor getDocumentTitleCursor( String dbName, String title)
    {
        return dbHelper.getDocumentTitleCursorById(dbName, title);
    }


    public Cursor getIfRedirectCoursor(long id)
    {
        return dbHelper.getIfRedirectCursor(idToDBName(id), id);
    }

    public int getOpenMode() {
        return openMode;
    }

    public void setOpenMode(int openMode) {
        this.openMode = openMode;
    }

    /**
     * dbName is used as given here, not derived from the article id.
     */
    public boolean checkRedirectArticle(String dbName, long articleId)
    {
        // no redirect article in version 1 DB
        if(version == BasicWikiDBHelper.DATABASE_VERSION_1)
            return false;

        return dbHelper.isRedirectArticle(dbName, articleId);
    }

    public String getWikiArticleTitleById(long id)
    {
        return dbHelper.getWikiArticleTitle(id);
    }

    /**
     * Inclusive id span from..to held by the database attached as dbName; id is the attach index,
     * 1 for WIKI1. The one-argument constructor fills the bounds and the index with -1.
     */
    public static class DatabaseRange
    {
        int from;
        int to;
        int id;
        boolean available;
        String dbName;

        public DatabaseRange(String dbName)
        {
            this(-1, -1, dbName, -1);
        }

        public DatabaseRange(int from, int to, String dbName, int id)
        {
            this.from = from;
            this.to = to;
            this.dbName = dbName;
            this.id = id;

            available = false;
        }

        public int getFrom() {
            return from;
        }

        public void setFrom(int from) {
            this.from = from;
        }

        public int getTo() {
            return to;
        }

        public void setTo(int to) {
            this.to = to;
        }

        public String getDbName() {
            return dbName;
        }

        public void setDbName(String dbName) {
            this.dbName = dbName;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public void setAvailable(boolean available) {
            this.available = available;
        }

        public boolean isAvailable() {
            return available;
        }
    }
}
