/*
 * Loads a wiki feed (featured, on-this-day or picture-of-the-day) for the main language domain.
 * When the local database copy is stale it is refreshed from the wiki API, and the list is then
 * always read back from the database. Static fields shared by all loaders hold the retrieval time,
 * its domain, the current domain and the last list, so for the same domain a reload waits twelve
 * hours. Each loaded page is queued with the local search service, and the result is posted to the
 * controller and the feed service.
 */
package au.com.dalvetra.wt.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import au.com.dalvetra.android.services.ImageDownloader;
import au.com.dalvetra.app.CommonAppInitializer;
import au.com.dalvetra.common.feed.Feed;
import au.com.dalvetra.wiki.wiki.Request;
import au.com.dalvetra.wiki.wiki.WikiApi;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wt.App;
import au.com.dalvetra.wt.AppSettings;
import au.com.dalvetra.wt.Constants;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.DataSource;
import au.com.dalvetra.wt.gadget.WikiFeaturedFeedService;
import au.com.dalvetra.wt.model.WikieTalkieAppDatabase;

import java.util.Calendar;
import java.util.List;

public class WikiFeedLoader extends WikiTask<Void, Integer, Object> {
    public static final String LOG_TAG = "WikiInfoLoader";

	// Avoid re-retrieving a language feature too often
    private static long dateRetrieved;
	private static String dateRetrievedDomain;
	private static String currentFeedDomain;
	
	private long feedInType;
	
	private static List<WikiPage> list;
	
	private AppSettings settings;
	
	public static String getCurrentFeedDomain() {
		return currentFeedDomain;
	}

	public static void setCurrentFeedDomain(String currentFeedDomain) {
		WikiFeedLoader.currentFeedDomain = currentFeedDomain;
	}
	
	/**
	 * Each new loader resets the shared current domain to the main language from the settings.
	 */
	public WikiFeedLoader(DataSource dataSource, long type) {
		super(dataSource, null);
		settings = (AppSettings)controller.getSettings();
		currentFeedDomain = settings.getMainLanguageDomain();
		feedInType = type;
	}
	
	/**
	 * Besides dropping the list, resets the stored last check date for the current domain to 0
	 * when a retrieval was recorded. The next run then asks the database whether an update is
	 * needed.
	 */
	public static void clearList() {
		if (list != null)
			list.clear();
		list = null;
		if (dateRetrieved != 0) {
			WikieTalkieAppDatabase.getInstance().updateLastCheckDate(WikiFeedLoader.currentFeedDomain, 0);
			dateRetrieved = 0;
		}
	}

	@Override
	protected Object doInBackground(Void... params) {
		setWorking(true);

		// 12 hours is 43,200,000 ms. A fetch 13 hours ago is 46,800,000 ms old, above the limit,
		// so the feed is reloaded.
		final long HALF_DAY_TIME = 12 * 60 * 60 * 1000;
		boolean needAsyncUpdate;
		
		// build up a list using the data at hand
		// retrieve from the remote if out of date
		long dateNow = Calendar.getInstance().getTimeInMillis();

		// if not retrieved recently, update the list from cached or parse it from the Wiki Site
		if (dateRetrieved == 0 || !currentFeedDomain.equals(dateRetrievedDomain)) {
			// On the first run or after a domain change, the database decides whether an update is
			// needed.
			needAsyncUpdate = controller.getAppData().getAppDataSource().updateNeeded(currentFeedDomain);
		} else {
			needAsyncUpdate = dateNow - dateRetrieved > HALF_DAY_TIME;
		}

		// The result is kept in the shared list that getList returns.
		list = WikiFeedLoader.getFeedList(controller, dataSource, currentFeedDomain, feedInType, needAsyncUpdate);

		WikiPage page;
		Request request;
		// Each page gets a request of feed type 7002, the value getFeedList treats as the featured
		// feed, and is sent for data lookup. After all requests are queued, the request cache is
		// sorted by viewed date.
		for(int i = 0; i < list.size(); i++) {
			page = list.get(i);
			request = controller.buildRequest(page, 7002L, false);
			
			controller.sendCommandToLocalSearchServiceRequestData(request);
		}
		
		controller.getAppData().sortRequestCacheByViewedDate();

		setWorking(false);
		return list;
	}
	
	/**
	 * Runs on the main thread. The loaded message is skipped after the app has quit, and the feed
	 * service is asked to display the feed only in the main app.
	 */
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);

		if (!controller.isAppQuit()) {
			controller.sendMessage(Constants.MESSAGE_FEATURED_FEED_LOADED, new App.MessagePackage(feedInType, result));
		}

		if (controller.isMainApp()) {
			WikiFeaturedFeedService.startService(controller.getApplicationContext(), Constants.FEED_SERVICE_COMMAND_DISPLAY_FEED);
		}
	}

	/**
	 * Does nothing while a task is marked as working, so calls made during a load are dropped.
	 * From Honeycomb on, the task goes to the thread pool so it runs alongside other AsyncTasks
	 * rather than in serial order.
	 */
	@SuppressLint("NewApi")
	public static void loadFeaturedFeed(DataSource dataSource, long feedInType) {
		if (!isWorking()) {
			AsyncTask<Void, Integer, Object> feedLoader = new WikiFeedLoader(dataSource, feedInType);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            	feedLoader.execute();
            } else {
                // We want this task to be run concurrently with other async tasks
            	feedLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

		}
	}

	public static List<WikiPage> getList() {
		return list;
	}

	/**
	 * Any exception is logged and yields null, which callers treat as no update.
	 */
	public static Feed loadFeed(String domain, String feedName, long modifiedSince, boolean forceIfModifiedSince) {
		Feed feed = null;
		
		try {
			feed = WikiApi.getInstance().getFeaturedFeed(domain, feedName, modifiedSince, forceIfModifiedSince);
		} catch (Exception e) {
			// TODO Log the date checked or to check again in a period.
			Log.e(LOG_TAG, "getting featured feed error.", e);
		}
		
		return feed;
	}

	/**
	 * Skips null feeds and empty lists, so a failed fetch leaves the previous retrieval time in
	 * place. A last-modified date of 0 is replaced by the current time before it is stored.
	 */
	public static void updateFeed(String domain, Feed feed,
			WikieTalkieAppDatabase appDataSource,
			ImageDownloader imageDownloader) {
		if (feed != null && feed.getList().size() > 0) {
			long lastModifiedDate = feed.getLastModifiedDate();
			dateRetrieved = Calendar.getInstance().getTimeInMillis();
			dateRetrievedDomain = domain;
			if (lastModifiedDate == 0) {
				lastModifiedDate = dateRetrieved;
			}
			appDataSource.updateLastFeedModifiedDate(domain, lastModifiedDate);

			appDataSource.updateFeed(domain, feed, imageDownloader);
			appDataSource.updateLastCheckDate(domain, dateRetrieved);
		}
	}

	// Check if the cached feed is out of date
	public static void check(Context context, DataSource dataSource) {
		setWorking(true);
		
		Controller controller = (Controller)CommonAppInitializer.getController(context);

		AppSettings settings = (AppSettings)controller.getSettings();
		String currentFeedDomain = settings.getMainLanguageDomain();
		getFeedList(controller, dataSource, currentFeedDomain, 7002L, true);
		
		setWorking(false);
	}

	/**
	 * 7003 maps to onthisday, 7001 to potd and anything else to featured. Only a featured feed
	 * with cached rows sets forceIfModifiedSince, so the API can answer with the cached copy. On
	 * reload, an empty or missing list is replaced by random pages before storing. The returned
	 * list always comes from the database, so it reflects the cache even when no reload ran or the
	 * fetch failed.
	 */
	public static List<WikiPage> getFeedList(Controller controller,
			DataSource dataSource, String domain, long feedInType,
			boolean forceReload) {
		WikieTalkieAppDatabase appDataSource = controller.getAppData().getAppDataSource();
		
		boolean forceIfModifiedSince = false;
		String feedName = "featured";
		
		if (feedInType == 7003L) {
			feedName = "onthisday";
		} else if (feedInType == 7001L) {
			feedName = "potd";
		} else {
			// Save one Http request to read the cached one
			if (appDataSource.getFeedCount(domain) > 0) {
				forceIfModifiedSince = true;
			}
		}
		
		if (forceReload) {
			Feed feed = loadFeed(domain, feedName, appDataSource.getLastFeedModifiedDate(domain), forceIfModifiedSince);
			if (feed != null) {
				if (feed.getList() == null || feed.getList().size() == 0) {
					feed.setList(WikiFeedLoader.getRandomListIfEmpty(controller, dataSource, domain));
				}
				updateFeed(domain, feed, appDataSource, controller.getImageDownloader());
				appDataSource.updateFeedType(domain, feedInType);
			}
		}		
		
		List<WikiPage> list = appDataSource.getFeedList(domain);
		
		// TODO: To detect if the type of the feed is different from the current one
		appDataSource.getFeedType(domain);
		
		return list;
	}

	/**
	 * Only delegates to the data source; the controller is not consulted.
	 */
	public static List<WikiPage> getRandomListIfEmpty(
			Controller controller, DataSource dataSource, String domain) {
		return dataSource.getRandomPageList(domain);
	}
}
