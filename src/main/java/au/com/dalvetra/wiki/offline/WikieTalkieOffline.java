/*
 * Application object for the offline Wikipedia reader, used both as the main app and as an
 * extension app that serves one database part. Startup runs in stages: initializeInMainThread
 * stores the settings and reads static database configuration, initializeOnce configures article
 * and math image processing, and initializeInBackgroundThread builds the extension id ranges,
 * locates the data files, creates the offline data source and starts services. Article lookups
 * route each article id to the main SQLite source or to an extension database, which is queried
 * through a content provider URI. A second group of methods drives data download and unpacking,
 * search item clicks and messages between the UI and the services.
 */
package au.com.dalvetra.wiki.offline;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.View;

import au.com.dalvetra.android.AndroidUtils;
import au.com.dalvetra.android.CommonApplicationImpl;
import au.com.dalvetra.android.CommonInitializer;
import au.com.dalvetra.android.services.ServiceRunner;
import au.com.dalvetra.android.utils.ResourceUtils;
import au.com.dalvetra.app.model.Searchable;
import au.com.dalvetra.io.FileUtils;
import au.com.dalvetra.json.android.interfaces.JsonApi;
import au.com.dalvetra.json.form.DataFormEx;
import au.com.dalvetra.wiki.ResourceWiki;
import au.com.dalvetra.wiki.db.droid.WikiDataSource;
import au.com.dalvetra.wiki.db.droid.WikiSQLiteHelperAndroid;
import au.com.dalvetra.wiki.offline.downloader.CommonDownloadsDB;
import au.com.dalvetra.wiki.offline.model.AntelopeSearchableDoc;
import au.com.dalvetra.wiki.offline.provider.WikiContentProvider;
import au.com.dalvetra.wiki.offline.service.AntelopeSearchService;
import au.com.dalvetra.wiki.offline.service.DataUnpackService;
import au.com.dalvetra.wiki.offline.service.WikiContentService;
import au.com.dalvetra.wiki.wiki.Request;
import au.com.dalvetra.wiki.wiki.WikiArticle;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wiki.wiki.WikiSearch;
import au.com.dalvetra.wt.APKExtension;
import au.com.dalvetra.wt.App;
import au.com.dalvetra.wt.AppData;
import au.com.dalvetra.wt.AppSettings;
import au.com.dalvetra.wt.model.OfflineDataItems;
import au.com.dalvetra.wt.model.OfflineWikipediaItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WikieTalkieOffline extends App
{
	/**
	 * Path of the packed data archive, always "<dataPath>/data.pac", set by checkDataFiles.
	 */
	private String dataPackFile;

	/**
	 * Path of the article database, either the expansion file under the obb path or "wikipedia.db"
	 * under the data path, depending on the last checkDataFiles call.
	 */
	private String dbFile;

	/**
	 * hasMathImageInMainDB comes from a boolean resource; hasMathImageExt is only computed in an
	 * extension app whose main database has no math images, and both gate processMathUrl.
	 */
	private boolean
		hasMathImageInMainDB, hasMathImageExt;

	private String
		mathImageExtName;

	/**
	 * Main article database, injected through setWikiDataSource; every method that reads it checks
	 * for null or runs only after a null check.
	 */
	private WikiDataSource
		wikiDBSource;

	private ServiceRunner contentService;

	private AppSettings settings;

	/**
	 * Extension id ranges keyed by language code, rebuilt from scratch on each checkExtList call;
	 * a language that was never processed maps to null, which the lookup methods treat as "no
	 * extensions".
	 */
	private Map<String, List<WikiDataSource.DatabaseRange>> extRangeLists;

    /**
     * Port for the local search service; 8088 holds only until initializeInBackgroundThread reads
     * the port resource and adds the offsets.
     */
    private int
    	port = 8088;

    private WikiOfflineDataSource offlineDataSource;

    /**
     * Leaves contentService null, so init(Context) must not be reached through this constructor in
     * the case where it starts that service.
     */
    public WikieTalkieOffline() {
    }

    /**
     * Prepares the runner for the content service; it is only started later, in init(Context).
     */
    public WikieTalkieOffline(Context appContext)
    {
		super(appContext);
		contentService = new ServiceRunner(WikiContentService.class);
	}



	/**
	 * Resets the ready and downloaded flags; initializeOnce calls this last, so the data checks in
	 * the background initialization begin from a false state.
	 */
	protected void init() {
		setDataReady(false);
		setDataDownloaded(false);
	}

	/**
	 * Copies resource values into static fields of WikiDataSource, so they apply to every data
	 * source in the process, not just this one.
	 */
	protected void init(Context appContext) {
		// The content service is started here only in an extension app, on Android versions below
		// FROYO (API level 8).
		if (!isMainApp() && AndroidUtils.getAndroidVersion() < Build.VERSION_CODES.FROYO)
			contentService.startService(getApplicationContext());

		extPackageName = appContext.getResources().getString(R.string.package_name_part);
		hasMathImageInMainDB = appContext.getResources().getBoolean(R.bool.has_math_image_in_main_db);
		WikiDataSource.version = appContext.getResources().getInteger(R.integer.database_version);
		WikiDataSource.dataType = appContext.getResources().getInteger(R.integer.app_data_type);

		WikiDataSource.DEBUG = AndroidUtils.isAppDebuggable(appContext);
	}

	public WikiOfflineDataSource getOfflineDataSource() {
		return offlineDataSource;
	}

	public void setOfflineDataSource(WikiOfflineDataSource offlineDataSource) {
		this.offlineDataSource = offlineDataSource;
	}

	@Override
	public void checkExtList() {
    	Context appContext = getContext();

    	String partRangeArrayPrefix = "ext_part_range_array", mathImageExtNamePrefix = "ext_part_math_image", extPart, range[];

    	OfflineWikipediaItem item;

    	extRangeLists = new HashMap<String, List<WikiDataSource.DatabaseRange>>();

    	Set<String> langCodes;

    	if (isMainApp()) {
    		langCodes = getAppData().getAvailableOfflineWikipediaDatabases().keySet();
    	}
    	else {
    		langCodes = new HashSet<String>();
    		langCodes.add(getAppLang());
    	}

    	WikiDataSource.DatabaseRange extRange;
    	Map<String, OfflineWikipediaItem> items;

    	List<WikiDataSource.DatabaseRange> extRanges;

    	for (String langCode : langCodes) {
    		items = getAppData().getOfflineItems(langCode);
    		extRanges = new ArrayList<WikiDataSource.DatabaseRange>();

    		String langExt = "_" + langCode;

    		ResourceUtils.getStringByIdName(appContext, mathImageExtNamePrefix + langExt);

    		// The range array resource is looked up by the name "ext_part_range_array_<lang>"; a
    		// missing one aborts the whole scan with an exception.
    		range = ResourceUtils.getStringArrayByIdName(appContext, partRangeArrayPrefix + langExt);

    		if (range == null) {
    			throw new IllegalStateException(partRangeArrayPrefix + " for lang code is not set yet: " + langCode);
    		}

    		// Each entry is "from,to,part[,id[,size]]". For lang "en", "1,5000,0" gives dbName
    		// "en0", index 0 and, because the part starts with '0', the package
    		// au.com.dalvetra.wiki.offline.full.en; "5001,9000,1" gives dbName "en1" and the
    		// package extPackageName + ".en1".
    		for (int i=0; i<range.length; i++) {

    			extPart = range[i];
    			String[] extFields = extPart.split(",");
    			try {
    				int from = Integer.valueOf(extFields[0]);
    				int to = Integer.valueOf(extFields[1]);
    				String partLetters = extFields[2];
    				String dbName = langCode + extFields[2];

    				Integer id, completeSize;

    				if (extFields.length > 3) {
    					try {
    						id = Integer.parseInt(extFields[3]);
    					}
    					catch (Exception ex) {
    					}
    				}
    				else {
    					if (!isMainApp())
    						 id = getApplicationContext().getResources().getInteger(R.integer.wiki_article_version);
    				}

    				if (extFields.length > 4) {
    					try {
    						completeSize = Integer.parseInt(extFields[4]);
    					}
    					catch (Exception ex) {
    					}
    				}

    				// The part field must parse as an integer; otherwise the exception is caught
    				// below and that entry is logged and skipped.
    				int index = Integer.parseInt(extFields[2]);

    				extRange = new WikiDataSource.DatabaseRange(from, to, dbName, index);

    				String packageName ="";
    				if (partLetters.charAt(0) == '0')
    					packageName = "au.com.dalvetra.wiki.offline.full." + langCode;
    				else
    					packageName = extPackageName + "." + dbName;

    				// A range counts as available only when the package that holds it is installed
    				// on the device.
    				extRange.setAvailable(AndroidUtils.doesPackageExist2(packageName, appContext));

					// The range is added to the list and recorded in settings before the item
					// lookup, so an exception on the next lines still leaves it registered.
					extRanges.add(extRange);

					settings.addExtName(dbName, extRange.isAvailable());

					// Offline items are keyed by package name, which links the range to the
					// downloadable item used later by hasThisArticle.
					item = items.get(packageName);

					item.setDatabaseRange(extRange);
    			}
    			catch (Exception ex) {
    				Log.e("App", "reading extension information error.", ex);
    			}
    		}

        	// Only an extension app without math images in its own database checks for a separate
        	// installed math image package.
        	if (!isMainApp() && !hasMathImageInMainDB) {
        		mathImageExtName = appContext.getResources().getString(R.string.ext_part_math_image);
        		hasMathImageExt = AndroidUtils.doesPackageExist2(extPackageName + "." + mathImageExtName, appContext);
        	}

        	extRangeLists.put(langCode, extRanges);
    	}
    }

	@Override
	protected void appSpecificInit() {
		super.appSpecificInit();
    }

	@Override
	public void initializeOnce() {
		super.initializeOnce();

		WikiArticle.version = getContext().getResources().getInteger(au.com.dalvetra.wt.R.integer.wiki_article_version);
		WikiArticle.defaultMode = getContext().getResources().getInteger(au.com.dalvetra.wt.R.integer.wiki_article_default_mode);

		WikiPage.setPageProcessor(new WikiPageOfflineProcessor(this));

		Context appContext = context;

    	String mathImagePatternFrom = appContext.getResources().getString(R.string.math_image_pattern_from);
    	String mathImagePatternTo = appContext.getResources().getString(R.string.math_image_pattern_to);

    	String mathImagePath = settings.getAppMathCachePath();

    	// A blank or whitespace-only "from" pattern resource falls back to the processor's
    	// built-in pattern.
    	if (mathImagePatternFrom.trim().length() == 0) {
    		mathImagePatternFrom = WikiPageOfflineProcessor.MATH_IMAGE_PATTERN_FROM;
    	}

    	WikiPageOfflineProcessor.snippetSize = appContext.getResources().getInteger(R.integer.snippet_size);
    	WikiPageOfflineProcessor.setMathImagePatternFrom(mathImagePatternFrom);
    	// The "to" pattern is the built-in prefix, then the local math cache path, then an
    	// optional suffix from resources, so rewritten image links point into the cache that
    	// processMathUrl fills.
    	WikiPageOfflineProcessor.setMathImagePatternTo(WikiPageOfflineProcessor.MATH_IMAGE_PATTERN_TO + mathImagePath +
    			(mathImagePatternTo.length() > 0 ? mathImagePatternTo : ""));

    	init();
	}

	@Override
	public void initializeInMainThread(Context appContext) {
		super.initializeInMainThread(appContext);

		// settings must be assigned before init and before the background stage, because
		// checkExtList and initializeOnce dereference it.
		settings = getAppSettings();

		init(appContext);
	}

	@Override
	public void initializeInBackgroundThread(Context appContext) {
		super.initializeInBackgroundThread(appContext);

		checkExtList();

		// If the resource gives 8088 and the main language index is 3, the port is 8091, or 18091
		// in the full offline app mode; if the language lookup throws, the port keeps the resource
		// value.
		port = appContext.getResources().getInteger(R.integer.search4m_port);

		try {
			getResourceManager();
			// each wiki language gets its own port offset
			port += ResourceWiki.getWikiLang(settings.getMainLanguageDomain()).getIndex();
			if (settings.getAppMode() == Constants.APP_MODE_WIKIE_TALKIE_OFFLINE_FULL) {
	    		port += 10000;
	    	}

			Log.d("App", "Local search service listen on port: " + port);
		}
		catch (Exception ex) {
			Log.e("App", "setting antelope port error", ex);
		}

		// The resource decides whether the database is expected inside an expansion (obb) file or
		// as a plain file in the data directory.
		boolean isDataObbStored = appContext.getResources().getBoolean(R.bool.is_data_obb_stored);

		String dataPath = getSettings().getAppDataDataPath(), obbPath = getSettings().getDataObbPath();

		checkDataFiles(dataPath, obbPath, isDataObbStored);

		if (!isDataObbStored && !isDataReady()) {
			checkDataFiles(dataPath, obbPath, false);
		}

		// Only when nothing is found in the current storage location are the other storage
		// directories tried, in the order the platform lists them.
		if (!isDataReady() && !isDataDownloaded()) {
			String currentDataPath = getSettings().getDataStoragePath();

			// look for the data on the other storage directories
			for (String p : AndroidUtils.getStorageDirectories(getContext())) {
				if (p.equals(currentDataPath))
					continue;
				settings.updateDataStoragePath(p);
				dataPath = getSettings().getAppDataDataPath();
				// In this loop the obb path comes from getAppObbPath of the candidate directory,
				// and it is saved to settings only when downloaded data was found there.
				obbPath = getSettings().getAppObbPath();

				checkDataFiles(dataPath, obbPath, isDataObbStored);

				if (!isDataObbStored && !isDataReady()) {
					checkDataFiles(dataPath, obbPath, false);
				}

				// The first directory that has ready or downloaded data wins; later directories
				// are not checked.
				if (isDataReady() || isDataDownloaded()) {
					if (isDataDownloaded()) {
						settings.updateDataStoragePath(p);
						settings.setDataObbPath(obbPath);
						settings.saveAppData();
					}
					break;
				}
			}

			// No directory holds the data: the paths point at the current directory again.
			if (!isDataReady() && !isDataDownloaded()) {
				settings.updateDataStoragePath(currentDataPath);
				checkDataFiles(getSettings().getAppDataDataPath(), getSettings().getDataObbPath(), isDataObbStored);
			}
		}

		offlineDataSource = new WikiOfflineDataSource(this);

		initializeServices();
	}

	@Override
	public void onDestroy() {
		// The search service is shut down and the client cleared after the base class cleanup.
		super.onDestroy();

		shutdownSearchService();

		client = null;
	}

	/**
	 * Returns the shared application instance, which must be of this class or the cast throws.
	 */
	public static WikieTalkieOffline getApp() {
		return (WikieTalkieOffline)CommonApplicationImpl.instance;
	}

	/**
	 * Derives dbFile and dataPackFile from the given paths and sets the downloaded flag from
	 * whether the expansion files are present under obbPath. It does not set the ready flag.
	 */
	public void checkDataFiles(String dataPath, String obbPath, boolean obbStored) {
		APKExtension extension = new APKExtension(context);

		dbFile = (obbStored ? obbPath : dataPath) + File.separator + (obbStored ? extension.getPatchExpansionFileName() : "wikipedia.db");
		dataPackFile = dataPath + File.separator + "data.pac";

		setDataDownloaded(extension.expansionFilesDelivered(obbPath));
	}

	@Override
	public void initializeServices() {
		super.initializeServices();

		if (isMainApp()) {
			searchService = new ServiceRunner(AntelopeSearchService.class);
			startSearchService();
		}
	}

	public static void initializeInstance(Context context) {
		CommonInitializer.initializeInstance(WikieTalkieOffline.class, context);
	}

	@Override
	public void onNetworkStateChanged(boolean hasNetwork) {
		if (hasNetwork) {
			super.onNetworkStateChanged(hasNetwork);
		}
	}

	@Override
	public void onPause() {
		disconnectDataSource();

		super.onPause();
	}

	@Override
	public void connectDataSource() {
		if (wikiDBSource != null)
			wikiDBSource.open();
	}

	@Override
	public void disconnectDataSource() {
		if (wikiDBSource != null)
			wikiDBSource.close();
	}

	@Override
	protected void onMessage(Message msg) {
    	int what = msg.what;

    	if (what == Constants.MESSAGE_DATABASE_CLOSE) {
    		disconnectDataSource();
    	}
    	else if (what == Constants.MESSAGE_DATABASE_OPEN) {
    		connectDataSource();
    	}
	}

	@Override
	public boolean needsFullpage() {
		// A full page is requested only when auto-loading is on and the network monitor reports
		// internet.
		return settings.isAutoLoadFullPageOn() && getNetworkMonitor().hasInternet();
	}

	@Override
	public void onPostAbstractLoaded(WikiPage page) {
		// Without internet the base handling is skipped unless the page already has its full text.
		if (page.hasFullText() || getNetworkMonitor().hasInternet())
			super.onPostAbstractLoaded(page);
	}

	@Override
	public String getDataPackFile() {
		return dataPackFile;
	}

	@Override
	public void setWikiDataSource(WikiDataSource source) {
		this.wikiDBSource = source;
	}

	@Override
	public WikiDataSource getWikiDataSource() {
		return wikiDBSource;
	}

	@Override
	public boolean beforeSearchCheck(Request request) {
		String domain = request.getWikiDomains()[0];

		if (domain.length() > 0 && !settings.getDefaultDomain().equalsIgnoreCase(domain))
			return super.beforeSearchCheck(request);

		return true;
	}

	@Override
	public List<WikiDataSource.DatabaseRange> getExtRangeList(String lang) {
		return extRangeLists.get(lang);
	}

	@Override
	public void processMathUrl(String domain, String fileNamePath, int startIndex) {
		// Without any source of math images, nothing is written.
		if (!hasMathImageExt && !hasMathImageInMainDB)
			return;

		String mathFile = null;

		try {
			mathFile = fileNamePath.substring(fileNamePath.lastIndexOf(File.separatorChar) + 1);

			File file = new File(settings.getAppMathCachePath() + fileNamePath.substring(startIndex));

			File parentFile = file.getParentFile();

			if (parentFile != null)
				parentFile.mkdirs();

			// An image that is already cached is never fetched again.
			if (file.exists())
				return;

			// The name is cut at the first '.'; a file name with no '.' makes substring throw, and
			// the catch below only logs it.
			String mathImageName = mathFile.substring(0, mathFile.indexOf('.'));

			Cursor c;

			// An installed math image extension is read through its content provider; otherwise
			// the image blob comes from the main database.
			if (hasMathImageExt) {
				Uri uriProvider =
						Uri.parse(WikiContentProvider.getMathImageUrl(getContentProviderAuthority(domain), mathImageName, domain));
				c = context.getContentResolver().query(uriProvider, null, null, null, null);
			}
			else {
				c = getWikiDataSource().getMathEquationCursor(mathImageName);
			}

			if (c != null) {
				try {
					if (c.moveToFirst()) {
						// Only the first row is used; its first column holds the image bytes.
						FileUtils.copyFile(c.getBlob(0), file);
						c.moveToNext();
					}
				} finally {
					c.close();
				}
			}
		}
		catch (Exception ex) {
			Log.e("App", "can't access " + extPackageName + "." + mathImageExtName + " for " + mathFile);
		}
	}

	@Override
	public void quitOrRestart(boolean restart) {
    	if (restart) {
    		super.quitOrRestart(true);
    	}
    	else {
    		shutdownSearchService();
    		super.quitOrRestart(false);
		}
	}

	@Override
	public boolean hasThisArticle(String domain, long articleId) {
		boolean hasArticleInMainDB = hasThisArticleInMainDB(domain, articleId);

		if (!hasArticleInMainDB) {
			Map<String, OfflineWikipediaItem> items = getAppData().getOfflineItems(domain);

			if (items == null)
				return hasArticleInMainDB;

			OfflineWikipediaItem item;

			for (Iterator<OfflineWikipediaItem> it = items.values().iterator(); it.hasNext();) {
				item = it.next();

				WikiDataSource.DatabaseRange range = item.getDatabaseRange();

				if (range != null && articleId >= range.getFrom() && articleId <= range.getTo()) {
					return range.isAvailable() && item.isAppRunning();
				}
			}
		}

		return hasArticleInMainDB;
	}

	/**
	 * Treats main database ids as running from the first id up to the article count, so any id at
	 * or below the count is taken as present.
	 */
	private boolean hasThisArticleInMainDB(String domain, long articleId) {
		return wikiDBSource != null && articleId <= wikiDBSource.getArticleCount();
	}

	@Override
	public String getSearchResultSnippet(WikiSearch searchResult, String queryString) {
		long articleId = searchResult.getId();

		WikiArticle article = getArticleFromDataSource(searchResult.getDomain(), articleId);

		if (article != null && !article.isRedirect() && article.getStatus() <= 0) {
			searchResult.setSnippet(WikiPageOfflineProcessor.getAbstractAsSnippet(queryString, article.articleToString()));
			searchResult.buildSnippetHtml(queryString);

			return searchResult.getSnippetHtml();
		}
		else
			return "";
	}

	@Override
	public WikiArticle getArticleFromDataSourceFromDb(String lang, int docId, int dbId) {
		return getArticleFromExt(docId, lang);
	}


	@Override
	public WikiArticle getArticleFromDataSource(String lang, long articleId) {
		WikiArticle wikiArticle;

		if (wikiDBSource == null || getExtRangeList(lang) != null || !hasThisArticleInMainDB(lang, articleId)) {
			WikiDataSource.DatabaseRange extRange = getArticleRangeById(lang, articleId);

			if (extRange != null && extRange.isAvailable()) {
				wikiArticle = getArticleFromExt(articleId, extRange);
				if (wikiArticle != null)
					wikiArticle.setFromDb(extRange.getDbName());
			}
			else {
				if (hasThisArticleInMainDB(lang, articleId)) {
					// A main-database fallback for an id whose range has a nonzero id is marked
					// with type 3 and status id + 600, so id 2 gives 602.
					if (extRange != null && extRange.getId() != 0) {
			    		wikiArticle = wikiDBSource.getWikiArticle(articleId);
			    		wikiArticle.setType(3);
			    		wikiArticle.setStatus(extRange.getId() + 600);
			    	}
			    	else
			    		wikiArticle = wikiDBSource.getWikiArticle(articleId);
				}
				else {
					// Nothing holds the article: the empty placeholder gets status id + 700, for
					// example 702, or 700 when no range covers the id.
					wikiArticle = new WikiArticle();
					wikiArticle.setStatus((extRange != null ? extRange.getId(): 0) + 700);
				}
			}
		}
		else {
			wikiArticle = wikiDBSource.getWikiArticle(articleId);
		}

		return wikiArticle;
	}

	/**
	 * Builds the provider URI for one article in database ds, with the authority derived from that
	 * database name.
	 */
	public String createArticleQueryUrl(long articleId, String ds) {
		String authority = getContentProviderAuthority(ds);

		return WikiContentProvider.getArticleUrl(authority, articleId, ds);
	}

	public String createArticleCountQueryUrl(String ds) {
		String authority = getContentProviderAuthority(ds);

		return WikiContentProvider.getArticleCountUrl(authority, ds);
	}

	@Override
	public int getOfflineArticleCountByExtName(
			String extName) {
		Uri uri = Uri.parse(createArticleCountQueryUrl(extName));
		Cursor c = null;
		int count = 0;
		try {
			c = context.getContentResolver().query(uri, null, null, null, null);

			if (c != null && c.moveToFirst()) {
				count = c.getInt(0);
			}
		}
		catch (Exception ex) {
			Log.e("App", "can't access ext " + extName, ex);
		}
		finally {
			if (c != null)
				c.close();
		}
		return count;
	}

	@Override
	public WikiArticle getArticleFromExt(long articleId, String ds) {
		String articleUrl = createArticleQueryUrl(articleId, ds);

		Uri uriProvider = Uri.parse(articleUrl);

		WikiArticle article = null;

		Cursor c = null;

		try {
			c = context.getContentResolver().query(uriProvider, null, null, null, null);

			if (c != null && c.moveToFirst()) {
				article = WikiSQLiteHelperAndroid.cursorToArticle(c);
				article.setArticleUrl(articleUrl);
			}
		}
		catch (Exception ex) {
			Log.e("App", "can't access " + ds, ex);
		}
		finally {
			if (c != null)
				c.close();
		}

		return article;
	}

	/**
	 * Returns the first range in list order whose inclusive bounds contain the id, so if ranges
	 * overlap the earlier one wins.
	 */
	public WikiDataSource.DatabaseRange getArticleRangeById(String lang, long articleId) {
		WikiDataSource.DatabaseRange extRange;

		// A language with no extension range list has no range for any id.
		if (getExtRangeList(lang) == null)
			return null;

		for (Iterator<WikiDataSource.DatabaseRange> it = getExtRangeList(lang).iterator(); it.hasNext();) {
			extRange = it.next();
			if (articleId >= extRange.getFrom() && articleId <= extRange.getTo()) {
				return extRange;
			}
		}

		return null;
	}

	@Override
	public WikiArticle getArticleFromExt(String ds, long articleId) {
		return getArticleFromExt(articleId, getArticleRangeById(ds, articleId));
	}

	/**
	 * An available range is queried by its database name; otherwise a placeholder with status
	 * range id + 700 is returned, with the URL the article would have if the range is known.
	 */
	public WikiArticle getArticleFromExt(long articleId, WikiDataSource.DatabaseRange range) {
		WikiArticle article;

		if (range != null && range.isAvailable())
			article = getArticleFromExt(articleId, range.getDbName());
		else {
			article = new WikiArticle();
			article.setStatus((range != null ? range.getId() : 0) + 700);

			if (range != null)
				article.setArticleUrl(createArticleQueryUrl(articleId, range.getDbName()));
		}

		return article;
	}

	@Override
	public boolean checkIfRedirectFromExt(String ds, long articleId) {
		String authority = getContentProviderAuthority(ds);

		Uri uriProvider = Uri.parse(WikiContentProvider.getIfRedirectUrl(authority, articleId, ds));

		boolean ifRedirect = false;

		Cursor c = null;
		try {
			c = context.getContentResolver().query(uriProvider, null, null, null, null);

			if (c != null) {
				if (c.getCount() > 0)
					ifRedirect = true;
				c.close();
			}
		}
		catch (Exception ex) {
			Log.e("App", "can't access " + ds);
		}

		return ifRedirect;
	}

	@Override
	public String getDBNameById(String lang, long articleId) {

		if (getExtRangeList(lang) != null) {
			for (WikiDataSource.DatabaseRange extRange : getExtRangeList(lang)) {
				if (articleId >= extRange.getFrom() && articleId <= extRange.getTo()) {
					return extRange.getDbName();
				}
			}
		}

		return "main";
	}

	@Override
	public boolean hasMathImageStored() {
		return hasMathImageExt || hasMathImageInMainDB;
	}

	@Override
	public boolean checkRedirectArticle(String domain, long articleId) {
		String dbName = getDBNameById(domain, articleId);

		if (!dbName.equals("main")) {
			return checkIfRedirectFromExt(dbName, articleId);
		}
		else
			return getWikiDataSource().checkRedirectArticle(dbName, articleId);
	}

    @Override
    public void search(Request request) {
    	if (!settings.isOfflineModePreferred() && !getNetworkMonitor().hasInternet()) {
    		complainsWithToast(Constants.COMPLAINT_NEED_INTERNET_ACCESS_4ONLINEMODE);
    	}

    	super.search(request);
    }

// DATA PART

	protected void startDataHandlingActivity() {
		if (isDataDownloaded()) {
	    	getUi().gotoDataUnpackPage();
		}
		else
			getUi().gotoDataDownloadPage();
	}

    @Override
    public void startDataUnpackService() {
		getDataUnpackServiceRunner().startService(getApplicationContext());
	}

	@Override
	public void stopDataUnpackService() {
		getDataUnpackServiceRunner().stopService(getApplicationContext());
	}

	@Override
	public void onBackgroundTaskFinished(int taskCode) {
		getUi().gotoWikiContentPage();
	}

	@Override
	public synchronized ServiceRunner getDataUnpackServiceRunner() {
		if (dataUnpackService == null) {
			dataUnpackService = new ServiceRunner(DataUnpackService.class);
			dataUnpackService.setServiceListener(new ServiceRunner.ServiceListener() {
				@Override
				public void onConnected() {
					WikieTalkieOffline.this.informDataUnpackServiceToStart();
				}

			});
		}

		return dataUnpackService;
	}

	@Override
	public void informDataUnpackServiceToStart() {
		getDataUnpackServiceRunner().sendMessage(Constants.MESSAGE_DU_START);
	}

	@Override
	public String getAppDataCachePathByLang() {
		// The cache directory plus the app language, for example ".../cache/en" when the language
		// is "en".
		return getAppData().getIndexCache().getCacheDir().getAbsolutePath() + File.separator + getAppLang();
	}

	@Override
	public String getOfflineIndexDataPath() {
		return getAppData().getIndexCache().getCacheDir().getAbsolutePath();
	}

	@Override
	public void handleMessage(Message msg) {

		switch (msg.what) {
		case Constants.MESSAGE_BROADCAST_DOWNLOAD_FINISHED:
			broadcastMessage(Constants.MESSAGE_BROADCAST_DOWNLOAD_FINISHED);
			getUi().onWikiOfflineDataDownloadFinished();
			onWikiOfflineDataDownloaded();
			break;
		default:
			Log.e("App", "Unhandled broadcast message: " + msg.what);
		}
	}

	@Override
	public String getDownloaderStringFromState(int downloaderState, String ds, int part) {

		if (getContext() == null)
			return "Unknown status";

		int stringId;
		String lang = getWikiLanguageNameByCode(ds);
		String wikiTitle = getContext().getString(R.string.offline_database);
		String databaseTitle = " #" + part;

		switch (downloaderState) {
		case 1:
			stringId = R.string.state_idle;
			break;
		case 2:
			stringId = R.string.state_fetching_url;
			break;
		case 3:
			stringId = R.string.state_connecting;
			break;
		case 4:
			return getContext().getString(R.string.downloading) + " " + lang + " " + wikiTitle + databaseTitle;
		case 5:
			return getContext().getString(R.string.state_completed) + ": " + lang + " " + wikiTitle + databaseTitle;
		case 6:
			stringId = R.string.state_paused_network_unavailable;
			break;
		case 7:
			stringId = R.string.state_paused_by_request;
			break;
		case 8:
			stringId = R.string.state_paused_wifi_disabled;
			break;
		case 9:
			stringId = R.string.state_paused_wifi_unavailable;
			break;
		case 10:
			stringId = R.string.state_paused_wifi_disabled;
			break;
		case 11:
			stringId = R.string.state_paused_wifi_unavailable;
			break;
		case 12:
			stringId = R.string.state_paused_roaming;
			break;
		case 13:
			stringId = R.string.state_paused_network_setup_failure;
			break;
		case 14:
			stringId = R.string.state_paused_sdcard_unavailable;
			break;
		case 15:
			stringId = R.string.state_failed_unlicensed;
			break;
		case 16:
			stringId = R.string.state_failed_fetching_url;
			break;
		case 17:
			stringId = R.string.state_failed_sdcard_full;
			break;
		case 18:
			stringId = R.string.state_failed_cancelled;
			break;
		default:
			stringId = R.string.state_unknown;
			break;
		}

		return getContext().getString(stringId);
	}

	@Override
	public void onOpenSearchItemClicked(Searchable searchable) {

		Request request;
		if (searchable instanceof AntelopeSearchableDoc) {
			request = buildRequest((AntelopeSearchableDoc)searchable);
		}
		else
			request = buildRequest(searchable);

		getUi().gotoFullArticlePage(request);

		sendCommandToLocalSearchServiceRequestData(request);
	}

	/**
	 * The request is marked as coming from type 1. A document id of -1 or less leaves a title-only
	 * request; otherwise id 42 becomes the query "id:42" with scope 1, query type 5 and no
	 * language links.
	 */
	public Request buildRequest(AntelopeSearchableDoc doc) {
		Request request = buildRequest(doc.getTitle(), doc.domain, 0L, false);
		request.setFromType(1L);

		if (doc.getDocid() > -1) {
			request.setRawQuery(doc.getTitle());
			request.setQuery("id:" + doc.getDocid());
			request.setDocumentId(doc.getDocid());
			request.setScope(1);
			request.setRequireLangLinks(false);
			request.setQueryType(5);
		}

		return request;
	}

	/**
	 * Authority of the provider instance in this process, unlike the overload below, which derives
	 * it from a wiki code.
	 */
	public String getContentProviderAuthority() {
		WikiContentProvider cp = WikiContentProvider.getInstance();
		return cp.getAuthority();
	}

	public String getContentProviderAuthority(String wikiCode) {
		return WikiContentProvider.getAuthorityName(wikiCode);
	}

	@Override
	public void onDataReady() {
		super.onDataReady();

		if (!isMainApp()) {
	    	WikiContentProvider cp = WikiContentProvider.getInstance();

	    	if (cp != null) {
	    		cp.setController(this);
	    		cp.initializeDatabase(getAppData());
	    	}
	    	else
	    		Log.w("App", "WikiContentProvider shouldn't be null: " + WikiContentProvider.getAuthorityName(getContext()));
		}
	}

	@Override
	public void processSearchableItem(Searchable item) {
		AntelopeSearchableDoc doc = (AntelopeSearchableDoc)item;

		if (!doc.isAvailable())
			doc.setAvailable(hasThisArticle(doc.domain, doc.docid));
	}

	@Override
	protected void onBackFromExtensionApp(String extName) {
		getAppData().getOfflineItems(extName);
		initializeDatabasesByLangCode(extName);
	}

	/**
	 * Registers each package's database files for the given language with the content provider,
	 * using the package list of the supported database entry for that language.
	 */
	public void initializeDatabasesByLangCode(String extName) {
		WikiContentProvider cp = WikiContentProvider.getInstance();
		AppData data = getAppData();

		if (data != null) {
			OfflineWikipediaItem item;
			for (String packageName : AppData.supportedOfflineWikipediaDatabases.get(extName).getPackageNames()) {
				if (getAppData().getOfflineItems(extName) != null) {
					item = getAppData().getOfflineItems(extName).get(packageName);
					cp.initializeDatabase(item.getExtName(), item.getDbFiles());
				}
			}
		}
	}

	@Override
	public void bindDataFromOtherApps(Intent intent) {
		if (intent.hasExtra("au.com.dalvetra.wiki.offline.extra.BACK_FROM")) {
			String pkgName = intent.getStringExtra("au.com.dalvetra.wiki.offline.extra.BACK_FROM");

			String extName = AppData.getLanguageCodeByPackageName(pkgName);
			Log.i("App", "Come back from extension app: " + pkgName);
			initializeDatabasesByLangCode(extName);
		}
		else
			super.bindDataFromOtherApps(intent);
	}

	@Override
	public void onSettingsUpdated() {
		super.onSettingsUpdated();
		// The search service is told about the new settings only if it exists, which is only in
		// the main app.
		if (getSearchService() != null)
			getSearchService().sendMessage(4334);
	}

	@Override
	public boolean onReceiveBroadcastMessage(String action, int arg1, Object arg2) {
		// Every broadcast goes to the UI and is reported as not consumed.
		getUi().handleBroadMessage(action, arg1, arg2);
		return false;
	}

	@Override
	protected void downloadOfflineWikipediaItem(OfflineWikipediaItem item) {
		CommonDownloadsDB db = CommonDownloadsDB.getDB(getContext());
		db.setLangCode(item.getLangCode());
		db.setPartNumber(item.getPartNumber());
	}

	@Override
	public boolean isOfflinePossible(String domain) {
		Map<String, OfflineDataItems> offlineableLangs = getAppData().getOfflineDataItemsMap();
		if (offlineableLangs == null || !offlineableLangs.containsKey(domain))
			return super.isOfflinePossible(domain);
		else
			return offlineDataSource != null && offlineDataSource.getAntelopeByDomain(domain) != null && offlineDataSource.getAntelopeByDomain(domain).isReady();
	}

	private void onWikiOfflineDataDownloaded() {
	}

	@Override
	public void attachAPI(String name, JsonApi api) {
	}

	@Override
	public WikiArticle getArticleFromDataSourceFromDb(String lang, int docId) {
		return getArticleFromExt(docId, lang);
	}

	@Override
	public DataFormEx getForm(String formKey) {
		return null;
	}

	@Override
	public void onFormInitialized(String formKey) {
	}

	@Override
	public void onFormResume(String formKey) {
	}

	@Override
	public void onValueUpdated(String formKey, String key, Object value) {
	}

	@Override
	public void setupFormFooter(String formKey, View view) {
	}

	@Override
	public void setupFormHeader(String formKey, View view) {
	}

}
