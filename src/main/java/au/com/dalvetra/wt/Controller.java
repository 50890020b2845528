/*
 * Declares what the app's controller offers. This covers Android lifecycle, key and configuration
 * callbacks, message passing over a Handler, searching and suggestion lookup, and page, history
 * and feed loading. It also covers offline data packages and their index files, speech recognition
 * and text-to-speech, social-network sharing, settings screens and app-wide getters. Methods
 * marked @Override re-declare members of the generic parent au.com.dalvetra.app.Controller, and
 * the compiler rejects them if the parent's signatures change. The overloads of search, openSearch
 * and buildRequest differ only in which request details the caller supplies.
 */
package au.com.dalvetra.wt;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;

import au.com.dalvetra.android.services.ImageDownloader;
import au.com.dalvetra.android.services.ServiceRunner;
import au.com.dalvetra.app.model.Searchable;
import au.com.dalvetra.app.ui.page.PageFormEx;
import au.com.dalvetra.wiki.db.droid.WikiDataSource;
import au.com.dalvetra.wiki.wiki.LoadingState;
import au.com.dalvetra.wiki.wiki.PageLang;
import au.com.dalvetra.wiki.wiki.Request;
import au.com.dalvetra.wiki.wiki.WikiArticle;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wiki.wiki.WikiSearch;
import au.com.dalvetra.wt.ui.i.StateWatcher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public interface Controller extends au.com.dalvetra.app.Controller<UI> {
    @Override
    void sendMessage(int what);

    /**
     * Overload added here for a MessagePackage payload. App.MessagePackage is more specific than
     * Object, so a call whose second argument is statically typed MessagePackage binds to this
     * method rather than to sendMessage(int, Object).
     */
    void sendMessage(int what, App.MessagePackage messagePackage);

    @Override
    void sendMessage(int what, Object obj);

    /**
     * Declared separately from the inherited getHandler(); nothing in the interface ties the two
     * to the same Handler.
     */
    Handler getMessageHandler();

    void handleMessage(Message msg);

    @Override
    void setMainActivityClass(Class cls);

    @Override
    void startMainActivity();

    AppData getAppData();

    @Override
    String getVersion();

    @Override
    void startSplashScreenActivity(Context context);

    @Override
    void initializeInBackgroundThread(Context context);

    @Override
    void initializeInMainThread(Context context);

    @Override
    void setAdStatus(Context context);

    @Override
    void createUi();

    @Override
    void onCreate();

    void onCreateCheck();

    void connectDataSource();

    void disconnectDataSource();

    @Override
    void onSaveInstanceState(Bundle outState);

    @Override
    void onRestoreInstanceState(Bundle savedInstanceState);

    @Override
    void onPostCreate(Bundle savedInstanceState);

    @Override
    void onSearchInputFocused();

    @Override
    void onSearchInputFocusEscaped();

    boolean onKeyDown(int keyCode, KeyEvent event);

    @Override
    boolean onKeyLongPress(int keyCode, KeyEvent event);

    boolean onKeyUp(int keyCode, KeyEvent event);

    void onMainViewReady();

    void onMainActivityStarted();

    void onVoiceRecognitionLanguageUpdated();

    /**
     * Complaints come in several shapes. onComplaint carries an extra info object, complains takes
     * only the code, and complainsWithToast exists in both shapes.
     */
    void onComplaint(int complaint, Object info);

    void complains(int complaint);

    void updateSettingsOfflineMode(boolean offline);

    @Override
    void onConfigurationChanged(Configuration newConfig);

    void checkExtList();

    /**
     * The element type is the DatabaseRange class nested in WikiDataSource, and the list is
     * selected by language code.
     */
    List<WikiDataSource.DatabaseRange> getExtRangeList(String lang);

    boolean checkRedirectArticle(String lang, long id);

    boolean checkIfRedirectFromExt(String lang, long id);

    String getCurrentPageTitle();

    WikiPage getCurrentPage();

    ServiceRunner getSearchService();

    void sendOpenSearchFinishMessage(Object result);

    /**
     * The widest search form. It carries domain, request method, crosslink flag and scope in one
     * call.
     */
    void search(String query, String domain, long requestMethod, boolean fromTargetInputBox, int scope);

    /**
     * The other search overloads take subsets of the widest form's arguments. The WikiPage form
     * takes a page in place of a query and domain, and search(Request) takes an already built
     * request. Argument types alone pick the overload: search(q, 5L, true) binds to the (String,
     * long, boolean) form, and search(q, d, 2) binds to the (String, String, int) form.
     */
    void search(String query, String domain);

    @Override
    void search(String query);

    void search(String query, long requestMethod, boolean fromTargetInputBox);

    void search(String query, String domain, int scope);

    void search(WikiPage page, long requestMethod, boolean fromTargetInputBox);

    void search(Request request);

    void onSearchSearchFinished(Request request);

    /**
     * The three suggestion overloads return a List of unspecified element type, so callers must
     * cast each element they read.
     */
    List<?> openSearch(String query);

    /**
     * crosslink is a flag; the overload without it passes true.
     */
    List<?> openSearch(String query, boolean crosslink);

    List<?> openSearch(String query, String domain, boolean crosslink);

    @Override
    void displayHistory();

    @Override
    boolean onSuggestionItemClick(String text, int position, Object item);

    void processMathUrl(String url, String title, int index);

    boolean processUrl(String url);

    void showMainWikipediaSetting();

    void startNativeVoiceRecognizer();

    void onSpeechResultsReceived(String result);

    void speakNow();

    void onSpeechRecognitionError();

    void stopSpeechRecognition();

    void startSpeechRecognition();

    void onNetworkStateChanged(boolean connected);

    void promptClearCacheDialog();

    void clearDatabaseAndIndexCache();

    void loginToSocialNetwork(int network);

    void onSocialNetworkStatusUpdated(long status, Object info);

    void shareToSocialNetwork(int network, WikiPage page, Bitmap image);

    void logoutSocialNetwork(int network);

    void onLogout(int network);

    boolean isDataReady();

    @Override
    void onDeleteFromList(int id, Object item);

    @Override
    boolean onOptionsItemSelected(Activity activity, MenuItem item);

    @Override
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void setSuggestionsMessageHandler(Handler handler);

    List<?> getHints();

    void showThemeChooser();

    void showPreference();

    void showPreferenceTargetWiki();

    boolean checkData();

    @Override
    void onPause();

    @Override
    void onResume();

    void onFinishActivityCreation();

    void onFullTextNotFound(WikiPage page);

    void checkPageStatus(WikiPage page);

    boolean isAppReady();

    @Override
    void onDestroy();

    @Override
    void restart();

    @Override
    void quitOrRestart(boolean restart);

    /**
     * The two getArticleFromExt overloads take the same parameters in swapped order, so argument
     * order alone decides which runs. getArticleFromExt("zh", 5L) binds here, and
     * getArticleFromExt(5L, "zh") binds to the next one.
     */
    WikiArticle getArticleFromExt(String lang, long id);

    WikiArticle getArticleFromExt(long id, String lang);

    boolean isThisOfflineFull();

    boolean isThisOfflineExt();

    boolean isMainApp();

    String getExtPackageName();

    boolean isTtsServiceAvailable();

    TextToSpeechManager getTtsManager();

    boolean isInOfflineMode();

    void pushRequestToQueue(Request request);

    @Override
    void loadHistory();

    void onHistoryLoaded(List<WikiPage> pages);

    void loadRandomPage(long requestedFrom);

    void loadPage(WikiPage page);

    Request getFirstRequestFromQueue();

    void onScreenPageReady(int pageId);

    void onLangLinksReady(WikiPage page);

    void onPostAbstractLoaded(WikiPage page);

    boolean beforeSearchCheck(Request request);

    void setDataReady(boolean ready);

    void loadMainPage();

    void playBeep();

    void enableTTS(boolean enabled);

    void setTtsStatus();

    void initializeServices();

    void onTtsReady();

    void initializeTTS();

    void loadFeaturedFeed();

    /**
     * Takes a concrete ArrayList rather than a List, so a caller holding another List
     * implementation must copy it into an ArrayList first.
     */
    void onFeaturedFeedLoaded(long totalPages, ArrayList<WikiPage> pages);

    void startDonationActivity();

    void complainsWithToast(int complaint, Object info);

    void complainsWithToast(int complaint);

    boolean hasThisArticle(String lang, long id);

    /**
     * Takes an int id, unlike getArticleFromDataSource below it. A long id has to be cast down
     * before this method is called, and ids beyond the int range cannot be passed.
     */
    WikiArticle getArticleFromDataSourceFromDb(String lang, int id);

    WikiArticle getArticleFromDataSource(String lang, long id);

    Display getDisplay();

    @Override
    Class getSplashScreenClass();

    @Override
    Class getMainActivityClass();

    @Override
    NotificationManager getNotificationManager();

    @Override
    PageFormEx.FormHandler getFormHandler();

    @Override
    ImageDownloader getImageDownloader();

    @Override
    Handler getHandler();

    void startSearchService();

    /**
     * Offline index files are addressed by a language code plus an int index. The overloads that
     * take only the language omit the index.
     */
    String getOfflineIndexFile(String lang, int index);

    boolean isOfflineIndexFileAvailable(String lang, int index);

    String getWikipediaName();

    @Override
    boolean hasAd();

    @Override
    String getAppName();

    @Override
    String getAppNameWithVersion();

    boolean isOfflineApp();

    void setAppName(String name);

    String getOfflineIndexDataPath();

    String getAppDataCachePathByLang();

    String getAppLang();

    @Override
    Class getPreferenceActivityClass();

    String getDBNameById(String lang, long id);

    String getSearchResultSnippet(WikiSearch search, String query);

    @Override
    Context getApplicationContext();

    @Override
    Context getContext();

    @Override
    Activity getCurrentActivity();

    LoadingState getPageLoadingState();

    History getHistory();

    WikiDataSource getWikiDataSource();

    void setWikiDataSource(WikiDataSource wikiDataSource);

    StateWatcher getStateWatcher();

    void setStateWatcher(StateWatcher stateWatcher);

    @Override
    void setCurrentActivity(Activity activity);

    @Override
    void setContext(Context context);

    void setMaximumAbstractLength(double width, double height);

    String getTargetWikiLanguageName();

    String getWikiLanguageNameByCode(String code);

    AppSettings getAppSettings();

    boolean getOfflineStatus();

    boolean isDatabaseStartRequired();

    boolean isOfflinePossible(String lang);

    boolean isOfflineIndexFileAvailable(String lang);

    int getOfflineArticleCountByExtName(String extName);

    ResourceManager getResourceManager();

    /**
     * The second overload requires its payload to be Serializable; a command without data uses the
     * first.
     */
    void sendCommandToLocalSearchService(String command);

    void sendCommandToLocalSearchService(String command, Serializable data);

    void sendCommandToLocalSearchServiceRequestData(Request request);

    ServiceRunner getDataUnpackServiceRunner();

    void startDataUnpackService();

    boolean isDataUnpackServiceRunning();

    boolean isDataDownloaded();

    void informDataUnpackServiceToStart();

    void stopDataUnpackService();

    void setSearchMethod(int method);

    boolean isOfflinePossible();

    void reloadPage(boolean reloadHistory);

    String getDataPackFile();

    /**
     * The buildRequest overloads parallel the search forms. The (WikiPage, long, boolean),
     * (String, long, boolean) and (String, String, long, boolean, int) forms match search
     * overloads parameter for parameter, and the Request they return is the type search(Request)
     * accepts.
     */
    Request buildRequest(Searchable searchable);

    Request buildRequest(long requestMethod);

    Request buildRequest(WikiPage page, long requestFrom, boolean fromTargetInputBox);

    Request buildRequest(WikiPage page);

    Request buildRequest(String query, String domain, long requestFrom, boolean fromTargetInputBox);

    Request buildRequest(String query, long requestMethod, boolean fromTargetInputBox);

    Request buildRequest(String query, String domain, long requestFrom, boolean fromTargetInputBox, int scope);

    /**
     * Takes only a domain, so the request carries no query string from the caller.
     */
    Request buildEmptyRequest(String domain);

    String getDownloaderStringFromState(int state, String name, int progress);

    boolean hasMathImageStored();

    boolean needsToShowLoadFullArticleMenuItem();

    boolean needsFullpage();

    void onFullArticleReady(WikiPage page);

    void onFullArticleReadyForViewing();

    boolean hasShowedAllSuggestions();

    void onDataReady();

    void onLanguageLinkClick(PageLang pageLang);

    String getExtAppPackageName(String lang, int index);

    String getOfflineIndexFileFullPath(String lang, int index);

    String getOfflineIndexFileFullPath(String lang);
}
