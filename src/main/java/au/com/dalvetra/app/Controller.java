/*
 * Lists what activities, pages, services and the UI layer can ask of the app's controller. This
 * covers two-phase start-up, access to the UI of type T, settings and shared services, activity
 * navigation, and the parcel that hands data between pages. It also covers sending and
 * broadcasting messages, forwarded callbacks of the host activity, and search, suggestion and list
 * events.
 */
package au.com.dalvetra.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;

import au.com.dalvetra.android.services.ImageDownloader;
import au.com.dalvetra.app.model.Searchable;
import au.com.dalvetra.app.ui.UI;
import au.com.dalvetra.app.ui.page.PageFormEx;

import java.util.List;

/**
 * What activities, pages, services and the UI layer ask of the app's controller.
 */
public interface Controller<T extends UI> {

    // initialisation: initializeInMainThread, then initializeInBackgroundThread; isAppReady() after both
    void initializeInMainThread(Context context);

    void initializeInBackgroundThread(Context context);

    /**
     * SplashScreen polls this every 100 ms while resumed and starts the main activity once it
     * returns true.
     */
    boolean isAppReady();

    void createUi();

    /**
     * Typed as T, so callers get the app's own UI class without a cast.
     */
    T getUi();

    CommonAppSettings getSettings();

    Context getContext();

    void setContext(Context context);

    Context getApplicationContext();

    Activity getCurrentActivity();

    void setCurrentActivity(Activity activity);

    Handler getHandler();

    NotificationManager getNotificationManager();

    ImageDownloader getImageDownloader();

    PageFormEx.FormHandler getFormHandler();

    String getAppName();

    String getAppNameWithVersion();

    String getVersion();

    boolean hasAd();

    void setAdStatus(Context context);

    boolean isAppQuit();

    // activities
    Class getSplashScreenClass();

    Class getMainActivityClass();

    void setMainActivityClass(Class cls);

    Class getPreferenceActivityClass();

    void startSplashScreenActivity(Context context);

    void startMainActivity();

    void restart();

    void quitOrRestart(boolean restart);

    /**
     * Data handed from one page to the next (UI.gotoPageWithData)
     */
    Object getParcel();

    /**
     * UIBase sets the parcel just before starting the next activity, both for plain data and for
     * gotoPageWithData values that are not Boolean, Integer, String or Serializable.
     */
    void setParcel(Object parcel);

    // messages
    void sendMessage(int what);

    void sendMessage(int what, Object obj);

    /**
     * CommonProgressService sends its progress percent here under
     * PageBackgroundProgress.MESSAGE_BACKGROUND_PROGRESS.
     */
    void broadcastMessage(int what, Object obj);

    void broadcastMessageBackgroundTaskDone();

    boolean onReceiveBroadcastMessage(String action, int what, Object obj);

    void onBackgroundTaskFinished(int taskCode);

    // lifecycle of the host activity
    void onCreate();

    void onPostCreate(Bundle savedInstanceState);

    void onSaveInstanceState(Bundle outState);

    void onRestoreInstanceState(Bundle savedInstanceState);

    void onPause();

    void onResume();

    void onDestroy();

    void onConfigurationChanged(Configuration newConfig);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    boolean onKeyDown(int keyCode, KeyEvent event);

    boolean onKeyUp(int keyCode, KeyEvent event);

    boolean onKeyLongPress(int keyCode, KeyEvent event);

    boolean onOptionsItemSelected(Activity activity, MenuItem item);

    boolean onSupportNavigateUp();

    // search and lists
    void search(String query);

    void onSearchInputFocused();

    void onSearchInputFocusEscaped();

    List<?> getSuggestions(int listId, String keyword, boolean crosslink, String targetDomain);

    boolean onSuggestionItemClick(String text, int position, Object item);

    void onOpenSearchItemClicked(Searchable item);

    /**
     * Meant for items whose requiresFurtherProcess() returns true, before they are shown.
     */
    void processSearchableItem(Searchable item);

    /**
     * List pages built by UIBase.gotoListPageForResult report item clicks here with the list id
     * they were opened with.
     */
    boolean onListItemClick(int listId, Object item);

    void onDeleteFromList(int id, Object item);

    void displayHistory();

    void loadHistory();
}
