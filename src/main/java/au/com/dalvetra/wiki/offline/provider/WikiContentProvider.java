/*
 * Serves read-only content URIs from offline wiki SQLite databases. onCreate picks this app's
 * authority and database key from its package name and resources, then registers the URI patterns
 * for that authority. When the controller reports data ready, it also opens the databases through
 * initializeDatabase. That method opens the first file of a set as a data source, attaches the
 * remaining files to it and stores it under its key. query turns the URI's lang parameter into
 * that key and dispatches on the matched pattern, while the URL builder methods produce the URIs
 * it parses.
 */
package au.com.dalvetra.wiki.offline.provider;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import au.com.dalvetra.android.AndroidUtils;
import au.com.dalvetra.wiki.db.droid.BasicWikiDBHelper;
import au.com.dalvetra.wiki.db.droid.WikiDataSource;
import au.com.dalvetra.wiki.db.droid.WikiSQLiteHelperAndroid;
import au.com.dalvetra.wiki.offline.R;
import au.com.dalvetra.wt.App;
import au.com.dalvetra.wt.AppData;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.model.OfflineWikipediaItem;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Content provider serving offline wiki articles, math equations and redirect lookups
 * from the local databases.
 **/
public class WikiContentProvider extends ContentProvider {
    private static final String LOG_TAG = "WikiContentProvider";

    /**
     * Authorities are built as PROVIDER_NAME + "." + suffix, e.g. lang "en" with part 2 gives
     * "au.com.dalvetra.wiki.offline.provider.en2".
     */
    public static final String PROVIDER_NAME = "au.com.dalvetra.wiki.offline.provider";
    /**
     * Article ids are matched as numeric segments after this prefix, so the literal "count" path
     * below does not collide with them.
     */
    public static final String URI_PATH_ARTICLE_ID = "articles/";
    public static final String URI_PATH_ARTICLE_NUMBER =  URI_PATH_ARTICLE_ID + "count";

    public static final String URI_PATH_MATH_EQUATION_ID = "math/";
    public static final String URI_PATH_IF_REDIECT_ID = "ifredirect/";
    public static final String URI_PATH_STATUS = "status/";
    /**
     * Match codes returned by the UriMatcher and switched on in getType and query.
     */
    public static final int QUERY_ARTICLE_ID = 1;
    public static final int QUERY_MATH_EQUATION_ID = 3;
    public static final int QUERY_IF_REDIRECT_ID = 4;
    public static final int QUERY_ARTICLE_NUMBER = 2;
    public static final int QUERY_STATUS = 5;

    /**
     * Set by setAuthority before initializeUriMatcher runs, because the matcher registers its
     * patterns under this value; null until then.
     */
    private String authority = null;

    /**
     * Becomes true when the file loop in initializeDatabase finishes, and false when opening the
     * main source throws.
     */
    private boolean initialized;
    /**
     * Holds the provider whose onCreate ran last.
     */
    private static WikiContentProvider instance;
    private UriMatcher matcher;

    private Controller controller;
    /**
     * Key of this app's data source in dataSourceMap, made of the language code plus the part
     * number; stays null for the default app package.
     */
    private String dbName;
    /**
     * Null for the default app package; otherwise the language code derived from the package name.
     */
    private String appLang;
    private int partNum;

    /**
     * For each database key, the files already opened or attached, so a repeated initialization
     * skips them.
     */
    private Map<String, Set<String>> dbFilesMap;
    /**
     * Created on the first initializeDatabase call with a non-null key; maps each key to its open
     * data source and is read by query.
     */
    private Map<String, WikiDataSource> dataSourceMap;

    public static WikiContentProvider getInstance() {
        return instance;
    }

    public static void setInstance(WikiContentProvider instance) {
        WikiContentProvider.instance = instance;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public void setAuthority(Context context) {
        this.authority = getAuthorityName(context);
    }

    public String getAuthority() {
        return authority;
    }

    /**
     * Reads the part number and language from app resources; a part of -1 means the resources were
     * not configured, and it is rejected before any name is built.
     */
    public static String getAuthorityName(Context context) {
        int part = context.getResources().getInteger(R.integer.app_part);

        if (-1 == part) {
            throw new IllegalArgumentException("The extension part number is not set yet.");
        }

        return getAuthorityName(context.getResources().getString(R.string.app_lang), part);
    }

    /**
     * Concatenates language and part into one suffix, so lang "de" and part 1 give the suffix
     * "de1".
     */
    public static String getAuthorityName(String lang, int part) {
        return getAuthorityName(lang + part);
    }

    public static String getAuthorityName(String suffix) {
        return WikiContentProvider.PROVIDER_NAME + "." + suffix;
    }

    /**
     * Register the supported content paths with the UriMatcher
     */
    private void initializeUriMatcher() {
        // In these patterns "#" matches one numeric segment and "*" any text segment, so article
        // and redirect ids must be digits while an equation can be any single segment.
        matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(authority, URI_PATH_ARTICLE_ID + "#", QUERY_ARTICLE_ID);
        matcher.addURI(authority, URI_PATH_ARTICLE_NUMBER, QUERY_ARTICLE_NUMBER);
        matcher.addURI(authority, URI_PATH_MATH_EQUATION_ID + "*", QUERY_MATH_EQUATION_ID);
        matcher.addURI(authority, URI_PATH_IF_REDIECT_ID + "#", QUERY_IF_REDIRECT_ID);
    }

    /**
     * Maps each matched pattern to a MIME type; any URI the matcher does not recognize throws
     * instead of returning null.
     */
    @Override
    public String getType(Uri uri) {
        // switch based on the uri matching path
        switch (matcher.match(uri)) {
            case QUERY_ARTICLE_ID:
                // return a ContentResolver.CURSOR_ITEM_BASE_TYPE type resource
                return "vnd.android.cursor.item/vnd.wikietalkieoffline.article";

            case QUERY_ARTICLE_NUMBER:
                // return a ContentResolver.CURSOR_DIR_BASE_TYPE ResourceType Cursor
                return "vnd.android.cursor.dir/vnd.wikietalkieoffline.articles";

            case QUERY_IF_REDIRECT_ID:
                return "vnd.android.cursor.item/vnd.wikietalkieoffline.ifredirect";

            case QUERY_MATH_EQUATION_ID:
                return "vnd.android.cursor.item/vnd.wikietalkieoffline.math";

            case QUERY_STATUS:
                return "vnd.android.cursor.item/vnd.wikietalkieoffline.status";

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        // Order matters here: the authority must be set before initializeUriMatcher, and the
        // matcher must exist before any query can dispatch.
        setInstance(this);
        initialized = false;
        dbFilesMap = new HashMap<>();

        Context context = getContext();
        partNum = context.getResources().getInteger(R.integer.app_part);
        String packageName = AndroidUtils.getPackageName(context);
        // The default app serves the shared "all" authority and leaves dbName null, so the
        // two-argument initializeDatabase refuses to open anything for it.
        if ((packageName.equals("au.com.dalvetra.wiki.android"))) {
            // This is the default app
            appLang = null;
            setAuthority(getAuthorityName("all"));
        } else {
            appLang = AppData.getLanguageCodeByPackageName(packageName);
            // For a package mapped to language "en" and resource part 2, dbName is "en2", and that
            // becomes the map key.
            dbName = appLang + partNum;
            setAuthority(getAuthorityName(appLang, partNum));
        }
        controller = App.getInstance();
        initializeUriMatcher();

        // Without a controller, or before its data is ready, no database is opened here; a later
        // initializeDatabase call opens it, and query returns null until then.
        if (controller != null) {
            controller.checkData();
            if(controller.isDataReady()) {
                initializeDatabase(controller.getAppData());
            }
        }

        return true;
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    /**
     * Looks up this app's offline item and opens its database files under this provider's dbName.
     */
    public synchronized boolean initializeDatabase(AppData appData) {
        OfflineWikipediaItem offlineWikipediaItem = appData.getOfflineWikipediaItem(appLang);

        return initializeDatabase(dbName, offlineWikipediaItem.getDbFiles());
    }

    /**
     * Returns false for a null key or when opening the first file throws, and true when a source
     * for the key already exists or the loop completes. If the first file is missing or already
     * recorded, no source is stored, later files are skipped and true is still returned, so a
     * later call can try again.
     */
    public synchronized boolean initializeDatabase(String dbName, String[] dbFiles) {
        synchronized (this) {
            if (dbName == null) return false;

            Context context = getContext();
            if (dataSourceMap == null) {
                synchronized (this) {
                    dataSourceMap = Collections.synchronizedMap(new HashMap<String, WikiDataSource>());
                }
            }

            WikiDataSource dataSource = dataSourceMap.get(dbName);
            // An existing source means this key was initialized before; its files are not
            // reattached.
            if (dataSource != null) return true;

            Set<String> dbFileSet = dbFilesMap.get(dbName);
            if (dbFileSet == null) {
                dbFileSet = new HashSet<String>();
                dbFilesMap.put(dbName, dbFileSet);
            }

            try {
                for (int m = 0; m < dbFiles.length; m++) {
                    // The first file becomes the main read-only database, and every later file is
                    // attached to it, so attaching needs the source opened in this call.
                    if (m == 0) {
                        String dbFileName = dbFiles[m];

                        if (dbFileName != null && !dbFileSet.contains(dbFileName) && new File(dbFileName).exists()) {
                            dataSource = new WikiDataSource(new WikiSQLiteHelperAndroid(context, null, dbFileName));
                            dataSource.setOpenMode(BasicWikiDBHelper.DATABASE_SOURCE_N_MODE_ANDROID_EXTERNAL_READONLY);
                            dataSource.open();
                            dataSourceMap.put(dbName, dataSource);

                            // Recorded only after open succeeds, so a failed open leaves the file
                            // eligible for a retry.
                            dbFileSet.add(dbFileName);
                        }
                    } else {
                        String dbFileName = dbFiles[m];

                        if (dataSource != null && dbFileName != null) {
                            // An attach failure is logged and skipped, so the remaining files are
                            // still tried and the main source stays usable.
                            try {
                                if (!dbFileSet.contains(dbFileName) && new File(dbFileName).exists()) {
                                    dataSource.attacheDatabase(dbFileName);
                                    dbFileSet.add(dbFileName);
                                }
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "Failed to attache database file: " + dbFileName, e);
                            }
                        }
                    }
                }
                this.initialized = true;
            } catch (Exception e) {
                this.initialized = false;

                Log.e(LOG_TAG, "Failed to create database instance", e);
                return false;
            }
        }

        return true;
    }

    @Override
    @SuppressLint("NewApi")
    public void shutdown() {
        super.shutdown();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // The lang value is the dataSourceMap key, the dbName used at initialization. No lang, or
        // this app's bare language code (as the instance URL builders append), means this app's
        // own dbName, e.g. "en2".
        String wikiLang = uri.getQueryParameter("lang");
        if (wikiLang == null || wikiLang.equals(appLang)) {
            wikiLang = dbName;
        }

        // No map yet, or no source for the key, yields a null cursor rather than an error.
        WikiDataSource dataSource = dataSourceMap == null ? null : dataSourceMap.get(wikiLang);
        Cursor c = null;

        if (dataSource != null) {
            try {
                // A URI matching no pattern falls through the switch and leaves the cursor null.
                int uriFlag = matcher.match(uri);

                switch (uriFlag) {
                    case WikiContentProvider.QUERY_ARTICLE_ID:
                        // parseId reads the last path segment as a long, which is narrowed to the
                        // int id the data source takes.
                        c = dataSource.getWikiArticleCursor((int) ContentUris.parseId(uri));

                        break;

                    case WikiContentProvider.QUERY_ARTICLE_NUMBER:
                        c = dataSource.getWikiArticleNumberCursor();

                        break;

                    case WikiContentProvider.QUERY_MATH_EQUATION_ID:
                        // getLastPathSegment returns the decoded segment, so an escaped equation
                        // arrives unescaped.
                        String equession = uri.getLastPathSegment();

                        c = dataSource.getMathEquationCursor(equession);

                        break;

                    case WikiContentProvider.QUERY_IF_REDIRECT_ID:
                        c = dataSource.getIfRedirectCoursor((int) ContentUris.parseId(uri));

                        break;
                }

                if (c != null) {
                    // Registers the URI for change notifications on the returned cursor.
                    c.setNotificationUri(getContext().getContentResolver(), uri);
                }
            } catch (Exception e) {
                // The exception is logged with its stack trace, and the method returns null.
                Log.e(LOG_TAG, "error in executing query " + uri, e);
            }
        }

        return c;
    }

    /**
     * These instance builders pass appLang as lang, which query maps back to dbName; with appLang
     * "en" the URI carries lang=en and resolves to this app's key, such as "en2".
     */
    public String getArticleUrl(String currentAuthority, long id) {
        return getContentUrl(currentAuthority, URI_PATH_ARTICLE_ID + id, appLang);
    }

    public String getArticleCountUrl(String currentAuthority) {
        return getContentUrl(currentAuthority, URI_PATH_ARTICLE_NUMBER, appLang);
    }

    public String getMathImageUrl(String currentAuthority, String equation) {
        return getContentUrl(currentAuthority, URI_PATH_MATH_EQUATION_ID + equation, appLang);
    }

    public String getIfRedirectUrl(String currentAuthority, long id) {
        return getContentUrl(currentAuthority, URI_PATH_IF_REDIECT_ID + id, appLang);
    }

    /**
     * Static builders take lang explicitly; it must be a dataSourceMap key, or the serving
     * provider's language code, to resolve to a source.
     */
    public static String getArticleUrl(String currentAuthority, long id, String lang) {
        return getContentUrl(currentAuthority, URI_PATH_ARTICLE_ID + id, lang);
    }

    public static String getArticleCountUrl(String currentAuthority, String lang) {
        return getContentUrl(currentAuthority, URI_PATH_ARTICLE_NUMBER, lang);
    }

    public static String getMathImageUrl(String currentAuthority, String equation, String lang) {
        return getContentUrl(currentAuthority, URI_PATH_MATH_EQUATION_ID + equation, lang);
    }

    public static String getIfRedirectUrl(String currentAuthority, long id, String lang) {
        return getContentUrl(currentAuthority, URI_PATH_IF_REDIECT_ID + id, lang);
    }

    /**
     * These builders use this provider's own authority.
     */
    public String getArticleUrl(long id) {
        return getContentUrl(authority, URI_PATH_ARTICLE_ID + id);
    }

    public String getArticleCountUrl() {
        return getContentUrl(authority, URI_PATH_ARTICLE_NUMBER);
    }

    public String getMathImageUrl(String equation) {
        return getContentUrl(authority, URI_PATH_MATH_EQUATION_ID + equation);
    }

    /**
     * Delegates to the instance overload that takes an authority, which adds appLang.
     */
    public String getIfRedirectUrl(long id) {
        return getIfRedirectUrl(authority, id);
    }

    public String getContentUrl(String currentAuthority,String contentPath) {
        return getContentUrl(currentAuthority, contentPath, appLang);
    }

    public static String getContentUrl(String currentAuthority,String contentPath, String lang) {
        return "content://" + currentAuthority + "/" + contentPath + "?lang=" + lang;
    }

    /**
     * Context overloads derive the authority from resources and throw when the part number is -1.
     */
    public String getArticleCountUrl(Context context) {
        return getArticleCountUrl(getAuthorityName(context));
    }

    public String getMathImageUrl(Context context, String equation) {
        return getMathImageUrl(getAuthorityName(context), equation);
    }

    public String getIfRedirectUrl(Context context, int id) {
        return getIfRedirectUrl(getAuthorityName(context), id);
    }

    public static String getArticleCountUrl(Context context, String lang) {
        return getArticleCountUrl(getAuthorityName(context), lang);
    }

    public static String getMathImageUrl(Context context, String equation, String lang) {
        return getMathImageUrl(getAuthorityName(context), equation, lang);
    }

    public static String getIfRedirectUrl(Context context, int id, String lang) {
        return getIfRedirectUrl(getAuthorityName(context), id, lang);
    }

    /**
     * Asks the controller to clear its database and index caches; this method leaves the data
     * sources in dataSourceMap untouched, and it does nothing without a controller.
     */
    public void clearDatabasesAndOthers() {
        if (controller != null) {
            controller.clearDatabaseAndIndexCache();
        }
    }

    /**
     * The provider is read-only: delete and update report zero rows and insert returns null.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // nothing to do
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
