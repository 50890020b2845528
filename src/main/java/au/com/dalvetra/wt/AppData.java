/*
 * Holds the app-wide state of an offline Wikipedia reader: the cache directories, the catalogue of
 * offline databases per language, and an in-memory store of viewed pages and their requests. The
 * constructor sets up internal caches, and preferExternalCacheFolders can then move the download
 * and index caches to external storage. loadLatestOfflineData fetches a JSON catalogue, saves it
 * to the temp cache and parses it into offlineDataObj and offlineDataItemsMap. The two
 * checkAvailable methods then fill offlineItems and indices per language code. offlineItems and
 * indices are shared by most lookups below and are empty until one of those methods has run.
 */
package au.com.dalvetra.wt;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import au.com.dalvetra.android.AndroidSettings;
import au.com.dalvetra.android.AndroidUtils;
import au.com.dalvetra.android.CommonCache;
import au.com.dalvetra.android.images.utils.BitmapUtils;
import au.com.dalvetra.android.utils.AssetsUtils;
import au.com.dalvetra.android.utils.CacheManager;
import au.com.dalvetra.app.CommonAppData;
import au.com.dalvetra.app.api.JSON;
import au.com.dalvetra.io.IO;
import au.com.dalvetra.json.util.OrderedDataMap;
import au.com.dalvetra.lang.StringUtils;
import au.com.dalvetra.services.HttpConnection;
import au.com.dalvetra.services.HttpPool;
import au.com.dalvetra.wiki.wiki.Request;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wiki.wiki.api.response.MobileViewJson;
import au.com.dalvetra.wt.model.OfflineData;
import au.com.dalvetra.wt.model.OfflineDataItem;
import au.com.dalvetra.wt.model.OfflineDataItems;
import au.com.dalvetra.wt.model.OfflineWikipediaIndex;
import au.com.dalvetra.wt.model.OfflineWikipediaItem;
import au.com.dalvetra.wt.model.WikieTalkieAppDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extends CommonAppData, which supplies getContext() and the HTML cache manager used here.
 */
public class AppData extends CommonAppData {

    public static final String AVAILABLEOFFLINE_FILES_JSON_URL = "https://offline-data.example/offline_files.json";

    /**
     * Name of the downloaded catalogue inside tempCache; its presence decides whether the bundled
     * asset copy is used instead.
     */
    private static final String OFFLINE_DATA_JSON = "offline.json";

    /**
     * Subfolder of sdcardCache that holds the .db files built by the convertToDatabaseFileName
     * methods.
     */
    private static final String FILE_NAME_SDCARD_DATABASE = "database";

    private static final String LOG_TAG = "AppData";

    /**
     * Static and shared by every instance: language code to the package names of that language's
     * offline database apps, with the full package always first. Its installed counts are raised
     * by checkAvailableOfflineWikipediaDatabases.
     */
    public static Map<String, OfflineDataItems> supportedOfflineWikipediaDatabases = new HashMap<>();

    /**
     * Languages whose index is given Atire version 3 when indices are built from installed
     * packages.
     */
    public static Set<String> legacyIndexSet;

    static {
        legacyIndexSet = new HashSet<>();
        legacyIndexSet.add("zh");

        // initialise
        for (String lng : Constants.OFFLINE_LANGUAGES_SUPPORTED) {
            // "es" and "nl" get a full package and two extension packages; every other supported
            // language gets the full package and one extension, e.g. "de" gives "...full.de" and
            // "...ext.de1".
            switch (lng) {
                case "es":
                case "nl":
                    supportedOfflineWikipediaDatabases.put(lng,
                            new OfflineDataItems(new String[]{
                                    "au.com.dalvetra.wiki.offline.full." + lng,
                                    "au.com.dalvetra.wiki.offline.ext." + lng + "1",
                                    "au.com.dalvetra.wiki.offline.ext." + lng + "2"}
                            )
                    );
                    break;
                default:
                    supportedOfflineWikipediaDatabases.put(lng,
                        new OfflineDataItems(new String[]{
                                "au.com.dalvetra.wiki.offline.full." + lng,
                                "au.com.dalvetra.wiki.offline.ext." + lng + "1"}
                    )
                );
            }

        }
    }

    private Controller controller;

    private CommonCache sdcardCache;
    private CommonCache appIndexCache;

    /**
     * Assigned only in preferExternalCacheFolders, together with indexCache.
     */
    private CommonCache externalIndexCache;

    // store full wikipedia database
    private CommonCache indexCache;

    // store download temporary files
    private CommonCache downloadCache;

    /**
     * Holds the downloaded catalogue JSON and the temporary bitmap files.
     */
    private CommonCache tempCache;

    private CommonCache imageCache;

    private WikieTalkieAppDatabase appDataSource;

    private MobileViewJson mainPage;

    // map of page titles and their data
    Map<String, WikiPage> pagesMap;

    // cached requests
    List<Request> requestList;

    /**
     * The running app's package, used as the default item key in getOfflineWikipediaItem(lang) and
     * check(lang, ...).
     */
    private String packageName;

    /**
     * Parsed catalogue; its items are sorted by language code once loaded.
     */
    public OfflineData offlineDataObj;
    // offline data items loaded from json
    // key: language code
    public Map<String, OfflineDataItems> offlineDataItemsMap;

    // available offline Wikipedia databases
    private OrderedDataMap availableOfflineWikipediaDatabases;

    // language code, mapped with offlineWikipediaDatabases
    private Map<String, Map<String, OfflineWikipediaItem>> offlineItems;

    // an index for each language, for now
    private Map<String, OfflineWikipediaIndex> indices;

    public AppData(Controller controller, Context context) {
        super(context);

        this.controller = controller;

        packageName = AndroidUtils.getPackageName(context);

        setCacheManager(new CommonCache(context, "html"));

        // The external cache folder key depends on the Android version: below API 30 the fixed
        // subfolder is used.
        String keyForExternalPath = "";
        if (AndroidUtils.getAndroidVersion() < 30)
            keyForExternalPath = "Tyokiie";
        sdcardCache = new CommonCache(context, keyForExternalPath, CacheManager.CacheLocation.EXTERNAL_STORAGE);
        appIndexCache = new CommonCache(context, "index");
        // indexCache starts as an alias of the internal appIndexCache; preferExternalCacheFolders
        // may repoint indexCache, while appIndexCache keeps the internal one.
        indexCache = appIndexCache;
        downloadCache = new CommonCache(context, "Tyokiie", CacheManager.CacheLocation.GLOBAL_CACHE);
        appDataSource = WikieTalkieAppDatabase.getInstance(controller);
        tempCache = new CommonCache(context, "tmp");
        imageCache = new CommonCache(context, "images");
        // downloadCache is not created here; createCacheFolders does that.
        getCacheManager().makeDirectory();
        tempCache.makeDirectory();
        imageCache.makeDirectory();
        indexCache.makeDirectory();
        sdcardCache.makeDirectory(FILE_NAME_SDCARD_DATABASE);

        pagesMap = new HashMap<>();
        requestList = new ArrayList<>();

        availableOfflineWikipediaDatabases = new OrderedDataMap();

        // language code
        offlineItems = new HashMap<>();

        indices = new HashMap<>();
    }

    public String getPackageName() {
        return packageName;
    }

    public void load() {
    }

    /**
     * Creates the directories of whatever caches are current, so calling it after
     * preferExternalCacheFolders makes the external locations exist, since that method creates
     * none.
     */
    public void createCacheFolders() {
        downloadCache.makeDirectory();
        sdcardCache.makeDirectory();
        sdcardCache.makeDirectory(FILE_NAME_SDCARD_DATABASE);
        indexCache.makeDirectory();

    }

    /**
     * Replaces downloadCache and indexCache with external-storage caches; below API 30 both sit
     * under the fixed subfolder. Paths already handed out from the old caches keep pointing at the
     * old places.
     */
    public void preferExternalCacheFolders(Context context) {

        if (AndroidUtils.getAndroidVersion() >= 30) {
            downloadCache = new CommonCache(context, "tmp", CacheManager.CacheLocation.EXTERNAL_STORAGE);
            indexCache = externalIndexCache = new CommonCache(context, "index", CacheManager.CacheLocation.EXTERNAL_STORAGE);
        } else {
            downloadCache = new CommonCache(context, "Tyokiie" + File.separator + "tmp", CacheManager.CacheLocation.EXTERNAL_STORAGE);
            indexCache = externalIndexCache = new CommonCache(
                    context,
                    "Tyokiie" + File.separator + "index",
                    CacheManager.CacheLocation.EXTERNAL_STORAGE
            );
        }
    }

    public Map<String, OfflineWikipediaIndex> getIndices() {
        return indices;
    }

    /***
     *
     * @param packageName
     * @return -- a two letter language code
     */
    public static String getLanguageCodeByPackageName(String packageName) {
        // Keeps the last dotted segment cut to two characters, e.g.
        // "au.com.dalvetra.wiki.offline.ext.es1" gives "es1", then "es". A name with no dot is taken
        // whole, and a segment shorter than two characters throws StringIndexOutOfBoundsException.
        int i = packageName.lastIndexOf('.');
        packageName = packageName.substring(i + 1);
        if (packageName.length() != 2)
            packageName = packageName.substring(0, 2);
        return packageName;
    }

    /**
     * Prefers counts from the loaded catalogue and falls back to the static package lists.
     * offlineDataItemsMap itself must already exist, as it is read without a null check.
     */
    public int getInstalledOfflineDatabaseCount(String lang) {
        OfflineDataItems got = offlineDataItemsMap.get(lang);
        if (got != null) {
            return got.getInstalled();
        }
        // in case that local data is not yet been loaded
        got = supportedOfflineWikipediaDatabases.get(lang);
        if (got != null) {
            return got.getInstalled();
        }
        return 0;
    }

    public Map<String, OfflineWikipediaItem> getOfflineItems(String languageCode) {
        return offlineItems.get(languageCode);
    }

    /**
     * Recounts installed parts for every language in the loaded catalogue.
     */
    public void checkInstalledDatabases() {
        // check installation status
        for (String lang : offlineDataItemsMap.keySet()) {
            checkInstalledDatabasesByLangCode(lang);
        }
    }

    /**
     * The language must be present in offlineDataItemsMap. Items are zero-indexed but parts are
     * one-based, so an item with index 0 is looked up as part 1. A non-null path counts as
     * installed and is stored on the item, so a second call recounts from zero instead of adding
     * up.
     */
    public void checkInstalledDatabasesByLangCode(String lang) {
        // check installation status

        OfflineDataItems offlineDataItems = offlineDataItemsMap.get(lang);
        // reset before counting
        offlineDataItems.setInstalled(0);
        for (OfflineDataItem item: offlineDataItems.getList()) {
            String indexFile = controller.getOfflineIndexFileFullPath(lang, item.getIndex() + 1);
            if (indexFile != null) {
                offlineDataItems.setInstalled(offlineDataItems.getInstalled() + 1);
                item.setLocalPath(indexFile);
            }
        }
    }

    /**
     * Rebuilds the items and the index for every language in offlineDataObj, which must already be
     * loaded. In the main app an existing per-language map is cleared in place so holders of that
     * map see the new contents; an offline app keeps its packages' items there, which its start
     * looks up. Any earlier index for the language is replaced.
     */
    public void checkAvailableOfflineWikipediaDatabases2(Context context) {
        // update available languages
        for (OfflineDataItems item : offlineDataObj.getItems()) {
            String lang = item.getLang();
            Map<String, OfflineWikipediaItem> value = null;
            // The existing map object is reused so any holder of it keeps seeing the current
            // items.
            if (offlineItems.containsKey(lang)) {
                value = offlineItems.get(lang);
                if (controller.isMainApp())
                    value.clear();
            } else {
                value = new HashMap<>();
                offlineItems.put(lang, value);
            }

            // avail sets how many parts the language has. For "de" with avail 2 this builds
            // "dewiki1" and "dewiki2", each pointing at its own index file from the controller.
            // The same files in the same order become the language's index.
            int count = item.getAvail();
            String[] indexFiles = new String[count];
            OfflineWikipediaIndex index = new OfflineWikipediaIndex();
            index.setIdBase(0);
            for (int i = 0; i < count; i++) {
                String name = lang + "wiki" + (i + 1);
                OfflineWikipediaItem wikiItem = new OfflineWikipediaItem(name, false);
                wikiItem.setLangCode(lang);
                wikiItem.setPartNumber(i+1);
                indexFiles[i] = controller.getOfflineIndexFile(lang, i+1);
                wikiItem.setIndexFiles(new String[]{ indexFiles[i] });

                value.put(name, wikiItem);
            }

            index.setOfflineData(item);
            index.setIndexFiles(indexFiles);
            indices.put(lang, index);
        }
    }

    /**
     * Builds items from the static package lists by asking the package manager which apps are
     * installed. A language already in offlineItems is skipped entirely, so repeat calls do not
     * add to the installed counts again.
     */
    public void checkAvailableOfflineWikipediaDatabases(Context context) {
        for (String lang : supportedOfflineWikipediaDatabases.keySet()) {

            // package names
            OfflineDataItems offlineDataItems = supportedOfflineWikipediaDatabases.get(lang);
            String[] packageNames = offlineDataItems.getPackageNames();
            Map<String, OfflineWikipediaItem> value = null;
            if (offlineItems.containsKey(lang)) {
                continue;
            } else {
                value = new HashMap<>();
                offlineItems.put(lang, value);
            }

            for(int i  = 0; i < packageNames.length; i++) {
                String name = packageNames[i];
                // Each installed package is listed under the language taken from its own name,
                // keeping first-seen order, e.g. "...ext.es1" is listed under "es".
                if (AndroidUtils.doesPackageExist2(name, context)) {
                    offlineDataItems.setInstalled(offlineDataItems.getInstalled() + 1);
                    String language = getLanguageCodeByPackageName(name);
                    List<String> installedPackages = (List<String>) availableOfflineWikipediaDatabases.get(language);
                    if (installedPackages == null) {
                        installedPackages = new ArrayList<>();
                        availableOfflineWikipediaDatabases.putInOrder(language, installedPackages);
                    }
                    installedPackages.add(name);
                }

                // An item is made for every package, installed or not, so the full package's item
                // always exists for the index step below.
                OfflineWikipediaItem item = new OfflineWikipediaItem(name, AndroidUtils.doesPackageExist2(name, getContext()));
                item.setLangCode(lang);
                // Part numbers here start at 0 for the full package, unlike the one-based parts in
                // checkAvailableOfflineWikipediaDatabases2.
                item.setPartNumber(i);
                // Only the full database package, part 0, gets index and doclist files, named
                // after the package, e.g. "au.com.dalvetra.wiki.offline.full.es.idx".
                if (i == 0) {
                    String indexFile = getIndexFileByLangCode(lang, name, ".idx");
                    String doclistFile = getIndexFileByLangCode(lang, name, ".dlt");
                    item.setIndexFiles(new String[]{indexFile, doclistFile});
                }

                value.put(name, item);
            }
        }

        // Only languages with at least one installed package get an index. It always uses the full
        // package's .idx and .dlt files, even when only an extension is installed.
        if (availableOfflineWikipediaDatabases.sizeOfOrder() > 0) {
            for (int i = 0; i < availableOfflineWikipediaDatabases.sizeOfOrder(); i++) {
                String key = (String) availableOfflineWikipediaDatabases.getKey(i);
                String name = getSupportedOfflineDatabasePackageName(key);
                OfflineWikipediaItem item = getOfflineItems(key).get(name);

                OfflineWikipediaIndex index = new OfflineWikipediaIndex();
                index.setIndexFiles(item.getIndexFiles());
                index.setOfflineData(supportedOfflineWikipediaDatabases.get(key));
                if (legacyIndexSet.contains(key)) {
                    index.setAtireVersion(3);
                }
                indices.put(key, index);
            }
        }
    }

    public OrderedDataMap getAvailableOfflineWikipediaDatabases() {
        return availableOfflineWikipediaDatabases;
    }

    /**
     * Counts languages that have items, not database parts.
     */
    public int getAvailableOfflineWikipediaDatabaseCount() {
        return offlineItems.size();
    }

    public int getAvailableOfflineWikipediaDatabaseCountByLangCode(String languageCode) {
        if (offlineItems.get(languageCode) == null)
            return 0;
        return offlineItems.get(languageCode).size();
    }

    /**
     * Drops the directory part and the last three characters, then appends "db", e.g.
     * "/obb/main.1.app.obb" gives "main.1.app.db". It assumes a three-letter extension.
     */
    public static String getDatabaseFileName(String expansionFileName) {
        int i = expansionFileName.lastIndexOf(File.separatorChar);
        String name = expansionFileName;
        if (i > 0) name = name.substring(i + 1);
        return name.substring(0, name.length() - 3) + "db";
    }

    /**
     * E.g. "es" and 2 give "es2.db".
     */
    public static String getDatabaseFileNameByLangCode(String languageCode, int position) {
        return languageCode + position + ".db";
    }

    public WikieTalkieAppDatabase getAppDataSource() {
        return appDataSource;
    }

    public void setAppDataSource(WikieTalkieAppDatabase appDataSource) {
        this.appDataSource = appDataSource;
    }

    public CommonCache getHtmlCache() {
        return getCacheManager();
    }

    /**
     * Paired with onResume, which reopens the same database.
     */
    public void onPause() {
        appDataSource.close();
    }

    public void onResume() {
        if (appDataSource != null)
            appDataSource.open();
    }

    /**
     * Writes one temp file per bitmap, in the same order as the input array.
     */
    public File[] writeBitmapsToTemporaryFiles(Bitmap[] bitmaps) {
        File[] files = new File[bitmaps.length];
        for (int i = 0; i < bitmaps.length; i++) {
            ByteArrayOutputStream stream = BitmapUtils.bitmapToByteArrayOutputStream(bitmaps[i]);
            files[i] = tempCache.outputStreamToFile(stream);
        }
        return files;
    }

    public List<Request> getRequestList() {
        return requestList;
    }

    public int getPageNamesCount() {
        return pagesMap.size();
    }

    /**
     * A page counts as cached if either its title or the title it was redirected from is a key.
     */
    public boolean hasThisPageInMemory(WikiPage page) {
        return hasThisInMemory(page.getTitle()) || hasThisInMemory(page.getRedirectFrom());
    }

    public boolean hasThisInMemory(String title) {
        if (TextUtils.isEmpty(title)) {
            return false;
        } else {
            return pagesMap.containsKey(title);
        }
    }

    /**
     * When the page is cached, the request is switched to the stored instance looked up by title,
     * so all requests share one WikiPage object.
     */
    public WikiPage updatePageIfNeeded(Request request) {
        WikiPage page = request.getPage();
        if (TextUtils.isEmpty(page.getTitle())) {
            return page;
        } else if (hasThisPageInMemory(page)) {
            request.setPage(pagesMap.get(page.getTitle()));
            return request.getPage();
        } else {
            return page;
        }
    }

    public WikiPage getPageFromMemory(String title) {
        return pagesMap.get(title);
    }

    public void addPageToMap(String key, WikiPage page) {
        pagesMap.put(key, page);
    }

    /**
     * Stores the page under its title and, if present, its redirect source, then appends the
     * request. An already cached page adds nothing and returns false.
     */
    public boolean cacheRequest(Request request) {
        WikiPage page = request.getPage();
        if (!hasThisPageInMemory(page)) {
            addPageToMap(page.getTitle(), page);
            if (!TextUtils.isEmpty(page.getRedirectFrom())) {
                addPageToMap(page.getRedirectFrom(), page);
            }
            requestList.add(request);
            return true;
        } else {
            Log.d(LOG_TAG, "Page (" + page.getTitle() + ") is in memory already");
            return false;
        }
    }

    public boolean hasThisRequestInMemory(Request request) {
        return hasThisInMemory(request.getQuery()) || hasThisPageInMemory(request.getPage());
    }

    /**
     * Sorts ascending by last viewed time, oldest first. Both branches give the same order.
     */
    public void sortRequestCacheByViewedDate() {
        // compare timestamps
        Collections.sort(requestList, new Comparator<Request>() {
            @Override
            public int compare(Request lhs, Request rhs) {
                long lastViewedTime0 = lhs.getPage().getLastViewedTime();
                long lastViewedTime1 = rhs.getPage().getLastViewedTime();
                if (Build.VERSION.SDK_INT >= 19) {
                    return lastViewedTime0 < lastViewedTime1 ? -1 : (lastViewedTime0 == lastViewedTime1 ? 0 : 1);
                } else {
                    if (lastViewedTime0 > lastViewedTime1) {
                        return 1;
                    } else if(lastViewedTime1 > lastViewedTime0) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            }
        });
    }

    /**
     * Removes through the iterator, because removing from the list inside the loop would throw
     * ConcurrentModificationException.
     */
    public void clearRequestCacheFromHistory() {
        Iterator<Request> iter = requestList.iterator();
        while (iter.hasNext()) {
            Request req = iter.next();
            if (req.isFromHistory()) {
                iter.remove();
            }
        }
    }

    public File getSdcardCachePathFile() {
        return sdcardCache.getCacheDir();
    }

    public CommonCache getSdcardCache() {
        return sdcardCache;
    }

    public CommonCache getIndexCache() {
        return indexCache;
    }

    public String getSdcardDatabasePathName() {
        return sdcardCache.getCacheFilePathName(FILE_NAME_SDCARD_DATABASE);
    }

    /**
     * The downloaded copy in tempCache wins over the bundled conf/offline.json. If reading fails,
     * json stays null and loadLatestOfflineData(String) then changes nothing, so the earlier data
     * is kept.
     */
    public void loadOfflineDataFromCache() {
        String json = null;
        if (tempCache.exists(OFFLINE_DATA_JSON)) {
            try {
                json = tempCache.readText(OFFLINE_DATA_JSON);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Failed to offline data json file from temp cache");
            }
        } else {
            try {
                json = AssetsUtils.loadString(getContext(), "conf/offline.json");
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed to offline data json file from assets");
            }
        }

        loadLatestOfflineData(json);
    }

    /**
     * Entries in offlineDataItemsMap are replaced by language code, but the map is not cleared, so
     * languages missing from the new JSON keep their old entries. If parsing throws, the error is
     * only logged.
     */
    public void loadLatestOfflineData(String json) {
        if (json != null) {
            try {
                offlineDataObj = JSON.getGson().fromJson(json, OfflineData.class);
                // re-order
                Arrays.sort(offlineDataObj.getItems(), new Comparator<OfflineDataItems>() {
                    @Override
                    public int compare(OfflineDataItems lhs, OfflineDataItems rhs) {
                        return lhs.getLang().compareTo(rhs.getLang());
                    }
                });

                if (offlineDataItemsMap == null)
                    offlineDataItemsMap = new HashMap<>();
                for (OfflineDataItems item : offlineDataObj.getItems()) {
                    offlineDataItemsMap.put(item.getLang(), item);
                }

            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed to load offline data config file");
            }
        }
    }

    /**
     * On success the response is saved and then re-read through the cache path, so both outcomes
     * share one parser. Any failure, including a null response, falls back to whatever is cached
     * or bundled.
     */
    public void loadLatestOfflineData() {
        HttpConnection http = HttpPool.getConnection();
        String json;
        try {
            json = http.get(AVAILABLEOFFLINE_FILES_JSON_URL);
            tempCache.save(OFFLINE_DATA_JSON, json.getBytes());
            loadOfflineDataFromCache();
        } catch (Exception e) {
            // fall back to the cached or bundled data
            loadOfflineDataFromCache();
        }

    }

    public OfflineData getOfflineData() {
        return offlineDataObj;
    }

    public Map<String, OfflineDataItems> getOfflineDataItemsMap() {
        return offlineDataItemsMap;
    }

    public OfflineWikipediaItem getOfflineWikipediaItem(String languageCode) {
        return getOfflineWikipediaItem(languageCode, packageName);
    }

    /**
     * The language must already be in offlineItems; the result is null when the package has no
     * item there.
     */
    public OfflineWikipediaItem getOfflineWikipediaItem(String languageCode, String packageName) {
        return offlineItems.get(languageCode).get(packageName);
    }

    public boolean check(String languageCode, AppSettings settings, Context context) {
        return check(offlineItems.get(languageCode).get(packageName), settings, context);
    }

    /**
     * Initializes the item lazily, then checks the configured obb path. If nothing is found there,
     * it tries each obb directory derived from the storage roots and the context. The first
     * directory that has the files is saved to settings, so later calls find it at once.
     */
    public boolean check(OfflineWikipediaItem item, AppSettings settings, Context context) {
        String expDir = settings.getDataObbPath();

        if (item.getApkExt() == null) {
            item.initialize(context);
        }
        item.checkExpansionFiles(expDir);

        if (!item.isAppObbFilesAvailable()) {
            // search the other obb directories, skipping the data storage path
            String oldDir = settings.getDataStoragePath();

            // A set, so a directory reached through both the storage scan and the context is tried
            // once.
            Set<String> baseDirs = new HashSet<>();
            String[] storagePaths = AndroidUtils.getStorageDirectories(getContext());
            for (String path : storagePaths) {
                String p = AndroidSettings.getAppPathFromStorage(context, path, "obb");
                baseDirs.add(p);
            }
            if (Build.VERSION.SDK_INT >= 19) {
                // getObbDirs can hold null entries for storage that is not currently available,
                // hence the null check.
                File[] dirs = context.getObbDirs();
                for (File dir : dirs) {
                    if (dir != null)
                        baseDirs.add(dir.getAbsolutePath());
                }
            }
            else {
                File dir = context.getObbDir();
                baseDirs.add(dir.getAbsolutePath());
            }

            // now, start to search databases
            for (String baseDir : baseDirs) {
                if (baseDir.equals(oldDir)) {
                    continue;
                }

                item.checkExpansionFiles(baseDir);
                if (item.isAppObbFilesAvailable()) {
                    settings.setDataObbPath(baseDir);
                    settings.saveAppData();

                    break;
                }
            }
        }

        return item.isAppObbFilesAvailable();
    }

    /**
     * Full path of the .db file matching an expansion file, inside the sd card database folder.
     */
    public String convertToDatabaseFileNameByExpansion(String expansionFileName) {
        String name = getDatabaseFileName(expansionFileName);
        return getSdcardCache().getCacheFilePathName(FILE_NAME_SDCARD_DATABASE, name);
    }

    public String convertToDatabaseFileNameByLangCode(String languageCode, int position) {
        String name = getDatabaseFileNameByLangCode(languageCode, position);
        return getSdcardCache().getCacheFilePathName(FILE_NAME_SDCARD_DATABASE, name);
    }

    // language code
    public String getIndexFileByLangCode(String lang, boolean useLangCode) {
        return getIndexFileByLangCode(lang, useLangCode, ".idx");
    }

    public String getDoclistFileByLangCode(String lang, boolean useLangCode) {
        return getIndexFileByLangCode(lang, useLangCode, ".dlt");
    }

    /**
     * The full database package is always first in the static lists.
     */
    public String getSupportedOfflineDatabasePackageName(String lang) {
        return supportedOfflineWikipediaDatabases.get(lang).getPackageNames()[0];
    }

    /**
     * For an unsupported language the lookup throws. The error is logged and name stays null,
     * which gives the "<lang>/index.db" path.
     */
    public String getIndexFileByLangCode(String lang, boolean useLangCode, String ext) {
        String name = null;
        if (useLangCode) {
            try {
                name = getSupportedOfflineDatabasePackageName(lang);
            } catch (Exception e) {
                Log.e(LOG_TAG, "The language of offline Wikipedia is not supported: " + lang, e);
            }
        }
        return getIndexFileByLangCode(lang, name, ext);
    }

    /**
     * When name is null, ext is ignored and "<lang>/index.db" is returned. Either way the path is
     * resolved in the current index cache, which may be external.
     */
    public String getIndexFileByLangCode(String lang, String name, String ext) {
        if (name != null)
            return getIndexCache().getCacheFilePathName(name + ext);
        return getIndexCache().getCacheFilePathName(lang, "index.db");
    }

    /**
     * True only when the language's full package is installed; extensions alone do not count.
     */
    public boolean hasOfflineWikipediaDatabase(Context context, String lang) {
        if (supportedOfflineWikipediaDatabases.get(lang) == null)
            return false;
        String[] names = supportedOfflineWikipediaDatabases.get(lang).getPackageNames();

        if (names != null) {
            return AndroidUtils.doesPackageExist2(names[0], context);
        } else
            return false;
    }

    /**
     * Loads the missing part html template for the given language
     */
    public String getMissingPartHtmlTemplate(String lang) {
        String data = null;
        try {
            String template = "templates" + File.separator + lang +
                    File.separator + "missing_part.html";
            data = new String(IO.inputStreamToBytes(getContext().getAssets().open(template)));
        } catch (Exception e) {
            Log.e(LOG_TAG, "failed to load missing part html template", e);
            data = "The full article - '%s' is stored in the <a href=\"%s\">'%s'</a> App, which acts as an extension of this App, to view the Article please make sure that you have <a href=\"%s\">it</a> installed.";
        }
        return StringUtils.escape(data);
    }

    /**
     * offlineItems must hold the language. Each of its packages that has an item is refreshed, and
     * the first one not running gives false. With no items found the result is true.
     */
    public boolean isExtensionAppRunning(String languageCode) {
        if (supportedOfflineWikipediaDatabases.get(languageCode) == null)
            return false;

        String[] names = supportedOfflineWikipediaDatabases.get(languageCode).getPackageNames();
        Map<String, OfflineWikipediaItem> items = offlineItems.get(languageCode);

        for (String name : names) {
            OfflineWikipediaItem item = items.get(name);
            if (item != null) {
                item.checkForUpdates();
                if (!item.isAppRunning())
                    return false;
            }
        }

        return true;
    }

    /**
     * E.g. "es" and 1 give "eswiki1.idx", matching the part names built in
     * checkAvailableOfflineWikipediaDatabases2.
     */
    public String getOfflineDataFileName(String lang, int position) {
        return lang + "wiki" + position + ".idx";
    }

    public String getOfflineDataFileNameFullPath(String lang, int position) {
        return getOfflineDataFileNameFullPath(getOfflineDataFileName(lang, position));
    }

    public String getTempCachePath() {
        return tempCache.getCacheDir().getAbsolutePath();
    }

    public String getOfflineDataFileNameFullPath(String name) {
        return indexCache.getCacheFilePathName(name);
    }

    /**
     * Only an existing file of exactly the expected size counts. When asked, a file of the wrong
     * size is deleted so it can be fetched again; a missing file simply gives false.
     */
    public boolean doesIndexFileExist(String indexFileName, long size, boolean deleteDiscrepancy) {
        String path = getOfflineDataFileNameFullPath(indexFileName);
        File file = new File(path);
        if (file.exists()) {
            if (file.length() == size)
                return true;
            else {
                if (deleteDiscrepancy)
                    file.delete();
            }
        }
        return false;
    }

    public String getDownloadCachePath() {
        return downloadCache.getCacheDir().getAbsolutePath();
    }

    public CommonCache getAppIndexCache() {
        return appIndexCache;
    }

    /**
     * Returns indexCache, the same object as getIndexCache: the internal cache unless
     * preferExternalCacheFolders has run.
     */
    public CommonCache getExternalIndexCache() {
        return indexCache;
    }
}
