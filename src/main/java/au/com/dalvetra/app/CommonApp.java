package au.com.dalvetra.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.com.dalvetra.android.CommonInitializer;
import au.com.dalvetra.android.NetworkMonitor;
import au.com.dalvetra.android.R$bool;
import au.com.dalvetra.android.R$id;
import au.com.dalvetra.app.model.Searchable;
import au.com.dalvetra.app.ui.activity.CommonActivitySettings;
import au.com.dalvetra.app.ui.UI;
import au.com.dalvetra.app.ui.UIBase;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Observer;

/**
 * Base of the app's controller: holds the context, settings, UI, handler and activity classes,
 * and carries the controller contract the app does not implement itself.
 */
public abstract class CommonApp<T extends UI, C extends Controller, S extends CommonAppSettings>
        implements Controller<T>, Observer {

    private static final String TAG = "CommonApp";

    /**
     * Broadcast action of framework messages; the Message is in extra Constants.MESSAGE_BROADCAST.
     */
    public static final String ACTION_MESSAGE_BROADCAST = "au.com.dalvetra.app.MESSAGE_BROADCAST";

    /**
     * Message sent when a background task (e.g. a progress service) has finished.
     */
    public static final int MESSAGE_BACKGROUND_TASK_DONE = 77794;
    /**
     * Message sent when the settings changed.
     */
    public static final int MESSAGE_SETTINGS_UPDATED = 77795;

    public static class ThemeInfo {
        public final int themeResId;
        public final String name;

        public ThemeInfo(int themeResId, String name) {
            this.themeResId = themeResId;
            this.name = name;
        }
    }

    protected Context context;
    protected Handler msgHandler;
    protected NetworkMonitor watchDog;
    protected int backKeyCount;
    protected int logoResId;
    protected boolean hasAd;
    protected String version;

    private S settings;
    private T ui;
    private Activity currentActivity;
    private String appName;
    private Class splashScreenClass;
    private Class mainActivityClass;
    private Class preferenceActivityClass;
    private List<ThemeInfo> availableThemes;
    private Object parcel;
    private volatile boolean appQuit;

    public CommonApp() {
    }

    public CommonApp(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public void initializeInMainThread(Context context) {
        if (this.context == null) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        if (msgHandler == null) {
            msgHandler = new Handler(Looper.getMainLooper());
        }
        watchDog = NetworkMonitor.getInstance();
        appQuit = false;
        if (settings == null) {
            settings = createSettings(this.context);
        }
    }

    /**
     * A settings object of the app's settings class (the S of CommonApp&lt;T, C, S&gt;), made with
     * its (Context) constructor.
     */
    private S createSettings(Context context) {
        for (Class<?> c = getClass(); c != null && c != CommonApp.class; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType
                    && ((ParameterizedType) type).getRawType() == CommonApp.class) {
                Type s = ((ParameterizedType) type).getActualTypeArguments()[2];
                if (s instanceof Class) {
                    try {
                        return (S) ((Class<?>) s).getConstructor(Context.class).newInstance(context);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("can't create the settings " + s, e);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs once per process, after initializeInMainThread and before initializeInBackgroundThread.
     */
    public void initializeOnce() {
    }

    @Override
    public void initializeInBackgroundThread(Context context) {
        setAdStatus(context);
    }

    @Override
    public void setAdStatus(Context context) {
        try {
            hasAd = context.getResources().getBoolean(R$bool.showAd);
        } catch (Resources.NotFoundException e) {
            hasAd = false;
        }
    }

    @Override
    public boolean hasAd() {
        return hasAd;
    }

    @Override
    public void createUi() {
        Class cls = CommonInitializer.clsUi;
        if (cls == null) {
            Log.e(TAG, "no UI class registered");
            return;
        }
        try {
            for (Constructor<?> c : cls.getConstructors()) {
                Class<?>[] types = c.getParameterTypes();
                if (types.length == 1 && types[0].isInstance(this)) {
                    ui = (T) c.newInstance(this);
                    // a new session's screens start from the saved history
                    loadHistory();
                    return;
                }
            }
            Log.e(TAG, "UI class " + cls.getName() + " has no constructor taking the controller");
        } catch (Exception e) {
            Log.e(TAG, "can't create the UI", e);
        }
    }

    @Override
    public T getUi() {
        return ui;
    }

    @Override
    public S getSettings() {
        return settings;
    }

    public void setSettings(S settings) {
        this.settings = settings;
    }

    public void setAvailableThemes(List<ThemeInfo> themes) {
        this.availableThemes = themes;
    }

    /**
     * Switches to a theme given by its index in the available themes, or by its style id.
     */
    public void setThemeByIndex(int indexOrId) {
        int themeId = indexOrId;
        if (availableThemes != null && indexOrId >= 0 && indexOrId < availableThemes.size()) {
            themeId = availableThemes.get(indexOrId).themeResId;
        }
        CommonAppSettings s = getSettings();
        if (s == null || s.getThemeId() == themeId) {
            return;
        }
        s.setThemeId(themeId);
        s.updateThemePreference(themeId);
        checkLightDarkThemeUsage(themeId);
        if (ui != null) {
            ui.setUiRecreationRequired(true);
        }
        // the settings screen, where the theme can be chosen, is made again in it at once
        if (currentActivity instanceof CommonActivitySettings) {
            currentActivity.recreate();
        }
    }

    protected void checkLightDarkThemeUsage(int themeResId) {
    }

    public void onSettingsUpdated() {
        broadcastMessage(MESSAGE_SETTINGS_UPDATED);
    }

    @Override
    public void update(java.util.Observable observable, Object data) {
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public Context getApplicationContext() {
        return context == null ? null : context.getApplicationContext();
    }

    @Override
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    @Override
    public Handler getHandler() {
        return msgHandler;
    }

    @Override
    public NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public NetworkMonitor getNetworkMonitor() {
        return watchDog;
    }

    @Override
    public String getAppName() {
        return appName;
    }

    public void setAppName(String name) {
        this.appName = name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getAppNameWithVersion() {
        return getAppName() + "/" + getVersion();
    }

    @Override
    public Class getSplashScreenClass() {
        return splashScreenClass != null ? splashScreenClass : CommonInitializer.splashScreenClass;
    }

    public void setSplashScreenClass(Class cls) {
        this.splashScreenClass = cls;
    }

    @Override
    public Class getMainActivityClass() {
        return mainActivityClass;
    }

    @Override
    public void setMainActivityClass(Class cls) {
        this.mainActivityClass = cls;
    }

    @Override
    public Class getPreferenceActivityClass() {
        return preferenceActivityClass != null ? preferenceActivityClass : CommonInitializer.preferenceActivityClass;
    }

    public void setPreferenceActivityClass(Class cls) {
        this.preferenceActivityClass = cls;
    }

    @Override
    public void startSplashScreenActivity(Context context) {
        Intent intent = new Intent(context, getSplashScreenClass());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Starts the main activity: the registered one, else the package's launcher activity.
     */
    @Override
    public void startMainActivity() {
        Intent intent;
        if (getMainActivityClass() != null) {
            intent = new Intent(context, getMainActivityClass());
        } else {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent == null) {
                Log.e(TAG, "no main activity");
                return;
            }
        }
        Activity activity = currentActivity;
        if (activity != null && !activity.isFinishing()) {
            activity.startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public void restart() {
        quitOrRestart(true);
    }

    /**
     * Restart recreates the current activity with a fresh UI; quit finishes it.
     */
    @Override
    public void quitOrRestart(boolean restart) {
        Activity activity = currentActivity;
        if (restart) {
            if (ui != null) {
                ui.setUiRecreationRequired(false);
            }
            if (activity != null) {
                activity.recreate();
            }
        } else {
            appQuit = true;
            if (activity != null) {
                activity.finish();
            }
        }
    }

    @Override
    public boolean isAppQuit() {
        return appQuit;
    }

    @Override
    public Object getParcel() {
        return parcel;
    }

    @Override
    public void setParcel(Object parcel) {
        this.parcel = parcel;
    }

    @Override
    public void sendMessage(int what) {
        sendMessage(what, null);
    }

    @Override
    public void sendMessage(int what, Object obj) {
        msgHandler.sendMessage(msgHandler.obtainMessage(what, obj));
    }

    public void sendMessage(Message msg) {
        msgHandler.sendMessage(msg);
    }

    /**
     * Messages to the controller's own handler that the app does not handle itself.
     */
    protected void onMessage(Message msg) {
    }

    public void broadcastMessage(int what) {
        broadcastMessage(what, null);
    }

    /**
     * Sends a message to every page that listens for framework broadcasts.
     */
    @Override
    public void broadcastMessage(int what, Object obj) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = obj;
        Intent intent = new Intent(ACTION_MESSAGE_BROADCAST);
        intent.putExtra(Constants.MESSAGE_BROADCAST, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void broadcastMessageBackgroundTaskDone() {
        broadcastMessage(MESSAGE_BACKGROUND_TASK_DONE);
    }

    @Override
    public boolean onReceiveBroadcastMessage(String action, int what, Object obj) {
        return false;
    }

    @Override
    public void onBackgroundTaskFinished(int taskCode) {
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onStop() {
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Handles the framework's own menu items (About).
     */
    @Override
    public boolean onOptionsItemSelected(Activity activity, MenuItem item) {
        if (item.getItemId() == R$id.menuItemAbout && ui instanceof UIBase) {
            ((UIBase) ui).gotoAboutPage();
            return true;
        }
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        Activity activity = currentActivity;
        if (activity != null) {
            activity.onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * The back key went up on the main screen: go back from the current activity.
     */
    public void onBackKeyPressed() {
        Activity activity = currentActivity;
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    @Override
    public void search(String query) {
    }

    @Override
    public void onSearchInputFocused() {
    }

    @Override
    public void onSearchInputFocusEscaped() {
    }

    @Override
    public List<?> getSuggestions(int listId, String keyword, boolean crosslink, String targetDomain) {
        return null;
    }

    @Override
    public boolean onSuggestionItemClick(String text, int position, Object item) {
        if (item instanceof Searchable) {
            onOpenSearchItemClicked((Searchable) item);
            return true;
        }
        search(text);
        return true;
    }

    @Override
    public void onOpenSearchItemClicked(Searchable item) {
    }

    @Override
    public void processSearchableItem(Searchable item) {
    }

    @Override
    public boolean onListItemClick(int listId, Object item) {
        return false;
    }

    @Override
    public void onDeleteFromList(int id, Object item) {
    }

    @Override
    public void displayHistory() {
    }

    @Override
    public void loadHistory() {
    }

    /**
     * Data or a command sent to this app by another app's intent.
     */
    public void bindDataFromOtherApps(Intent intent) {
    }

    /**
     * An API the forms may call, registered by name.
     */
    public void attachAPI(String name, au.com.dalvetra.json.android.interfaces.JsonApi api) {
    }
}
