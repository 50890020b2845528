/*
 * Implements the app's central controller on top of CommonApp. It initializes settings, templates,
 * speech and social-network helpers in two phases, main thread then background, and isAppReady
 * reports true once both have set their flags. Typed, spoken and clicked input becomes Request
 * objects, which go to a local search service through a FIFO queue. Results and events come back
 * as Android messages to a static handler, which looks the controller up again and calls its
 * callbacks, and those update the state watcher and UI. Settings changes arrive through the
 * Observer update method and reach TTS, speech recognition, the API subdomain and page CSS, while
 * the same class also serves offline-extension packages and builds the forms that list offline
 * database parts.
 */
package au.com.dalvetra.wt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import au.com.dalvetra.Debug;
import au.com.dalvetra.android.AndroidUtils;
import au.com.dalvetra.android.AppKey;
import au.com.dalvetra.android.CommonInitializer;
import au.com.dalvetra.android.DialogFactory;
import au.com.dalvetra.android.gesture.PinchListener;
import au.com.dalvetra.android.sensor.ShakeDetectorListener;
import au.com.dalvetra.android.services.HttpAndroid;
import au.com.dalvetra.android.services.ImageDownloader;
import au.com.dalvetra.android.services.ServiceRunner;
import au.com.dalvetra.android.utils.ResourceUtils;
import au.com.dalvetra.app.CommonApp;
import au.com.dalvetra.app.CommonAppInitializer;
import au.com.dalvetra.app.CommonAppLog;
import au.com.dalvetra.app.PageAgent;
import au.com.dalvetra.app.SplashScreen;
import au.com.dalvetra.app.model.Searchable;
import au.com.dalvetra.app.ui.page.PageFormEx;
import au.com.dalvetra.app.ui.view.SuggestionView;
import au.com.dalvetra.io.IO;
import au.com.dalvetra.io.WildcardFileStack;
import au.com.dalvetra.json.android.widgets.TitledImageFactory;
import au.com.dalvetra.json.form.DataFormEx;
import au.com.dalvetra.json.form.FormField;
import au.com.dalvetra.json.form.FormGroup;
import au.com.dalvetra.lang.CJK;
import au.com.dalvetra.services.HttpConnection;
import au.com.dalvetra.services.HttpPool;
import au.com.dalvetra.services.android.auth.Logout;
import au.com.dalvetra.services.android.auth.Resources;
import au.com.dalvetra.services.android.auth.twitter.Twitter4Droid;
import au.com.dalvetra.services.sn.MessageToShare;
import au.com.dalvetra.services.sn.OnShareToSocialNetworkListener;
import au.com.dalvetra.services.sn.SocialNetwork;
import au.com.dalvetra.utils.FileFormatter;
import au.com.dalvetra.web.PageBuilder;
import au.com.dalvetra.wiki.ResourceWiki;
import au.com.dalvetra.wiki.wiki.LoadingState;
import au.com.dalvetra.wiki.wiki.PageHistory;
import au.com.dalvetra.wiki.wiki.PageLang;
import au.com.dalvetra.wiki.wiki.Request;
import au.com.dalvetra.wiki.wiki.WikiAbstract;
import au.com.dalvetra.wiki.wiki.WikiApi;
import au.com.dalvetra.wiki.wiki.WikiApiConfig;
import au.com.dalvetra.wiki.wiki.WikiArticle;
import au.com.dalvetra.wiki.wiki.WikiHtml;
import au.com.dalvetra.wiki.wiki.WikiLang;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wiki.wiki.WikiPageBase;
import au.com.dalvetra.wiki.wiki.WikiSearch;
import au.com.dalvetra.wt.gadget.WidgetManager;
import au.com.dalvetra.wt.model.DataCache;
import au.com.dalvetra.wt.model.DataSettings;
import au.com.dalvetra.wt.model.OfflineData;
import au.com.dalvetra.wt.model.OfflineDataItem;
import au.com.dalvetra.wt.model.OfflineDataItems;
import au.com.dalvetra.wt.model.OfflineWikipediaItem;
import au.com.dalvetra.wt.model.TyokiParser;
import au.com.dalvetra.wt.model.TyokiSearch;
import au.com.dalvetra.wt.model.WikipediaSite;
import au.com.dalvetra.wt.ui.i.StateWatcher;
import au.com.dalvetra.wt.ui.i.UIPageCommon;
import au.com.dalvetra.wt.ui.i.UIPageMain;
import au.com.dalvetra.wt.ui.page.PageInitializer;
import au.com.dalvetra.wt.web.Wiki2Tweet;
import au.com.dalvetra.wt.web.WikiFeedLoader;
import au.com.dalvetra.wt.web.WikiPageLoader;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

/**
 * Extend this class to create your own app
 */
public abstract class App extends CommonApp<UI, Controller, AppSettings>
        implements Controller, PageFormEx.FormHandler, ShakeDetectorListener, PinchListener, OnShareToSocialNetworkListener {
    public static final String LOG_TAG = "App";

    static {
        // Runs once when the class loads, before any instance exists, so every HttpPool connection
        // made afterwards uses the Android connection class, and page lookups by name resolve
        // inside the ui.page package.
        HttpPool.setHttpConnectionClass(HttpAndroid.class);
        PageAgent.setPagesPackage("au.com.dalvetra.wt.ui.page");
    }


    /**
     * Request code passed to startActivityForResult for the system speech recognizer;
     * onActivityResult reads results only when the returned code equals this value.
     */
    public static final int VOICE_INPUT = 23;

    private static final int ACTIVITY_PREFERENCES = 1;
    private static final int ACTIVITY_WIKIE_TALKIE = 2;

    /**
     * Cached connectivity flag: makeSureNetworkIsConnected re-queries the settings only while it
     * is false, so once true it stays true until setNetworkConnected(false) is called.
     */
    public boolean networkConnected = false;

    /**
     * Bit set of initialization phases. Each init path ORs in its own flag inside a synchronized
     * block, because |= is a read followed by a write that volatile alone does not make atomic;
     * isAppReady reads it without locking.
     */
    private volatile int appState;

    private StateWatcher stateWatcher;
    private LoadingState loadingState;
    private UI ui;
    private WikiPage currentPage;
    protected ServiceRunner searchService;
    protected ServiceRunner dataUnpackService;
    /**
     * True from the moment the system recognizer activity is launched until the next onResume;
     * onPause uses it to keep TTS and receivers alive while that activity covers this one.
     */
    private boolean nativeVoiceRecognizerOnTop;
    /**
     * Language code the current recognizer was built for; onVoiceRecognitionLanguageUpdated
     * compares it with the settings to decide whether to rebuild the recognizer.
     */
    private String currentVoiceRecognitionLangCode;
    /**
     * Last request started through the search overloads that store it.
     */
    private Request currentRequest;

    /**
     * Notification-sound player; MediaPlayer.create returns null when the sound can't be prepared,
     * which is why each use checks for null.
     */
    private MediaPlayer player;
    private History history;
    private InputManager inputManager;
    private List<TyokiSearch> hints;
    private ImageDownloader imageDownloader;
    /**
     * Flavor flags set once in initNow from the package-name prefix; the main-app flag is true
     * only when neither offline prefix matched.
     */
    private boolean isThisMainApp;
    private boolean isThisOfflineExt;
    private boolean isThisOfflineFull;
    /**
     * Language of an extension package, derived from its package name; stays null in the main app.
     */
    private String appLang;
    private AppData appData;

    /**
     * Both start true in initNow; for extension packages checkData may replace dataReady with the
     * result of the offline item's file check.
     */
    private boolean dataReady;
    private boolean dataDownloaded;

    protected String extPackageName;
    protected AppSettings settings;
    private Services services;
    private SocialNetwork sn;
    private SpeechRecognition speech;
    private TextToSpeechManager ttsManager;


    public App(){

    }

    /**
     * Runs the synchronous part of setup right after the base constructor, so the package flavor,
     * the handler and the suggestion list exist before either initialize phase runs.
     */
    public App(Context context) {
        super(context);

        initNow(context);
    }

    /**
     * Only cheap work happens here; settings, history and services come later from the two
     * initialize phases.
     */
    protected void initNow(Context context) {
        appData = new AppData(this, context);

        String packageName = appData.getPackageName();
        // The package-name prefix decides the flavor: a full offline package, an extension
        // package, or, when neither prefix matches, the main app.
        isThisOfflineFull = packageName.startsWith("au.com.dalvetra.wiki.offline.full");
        isThisOfflineExt = packageName.startsWith("au.com.dalvetra.wiki.offline.ext");
        isThisMainApp = !(isThisOfflineExt || isThisOfflineFull);

        appLang = null;
        // Only extension packages have a fixed language; the main app keeps appLang null, and
        // checkData then walks all supported offline languages instead.
        if( !isMainApp()){
            appLang = AppData.getLanguageCodeByPackageName(getAppData().getPackageName());
        }

        this.logoResId = R.drawable.app_icon_no_bg_dark;

        //ensure that the Android loads the android.os.AsyncTask class before
        //calling Class.forName in the onDraw method.
        try {
            Class.forName( "android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "couldn't load android.os.AsyncTask");
        }

        // Defaults are installed only when nothing has set these static classes yet, so a subclass
        // or an earlier call can choose its own.
        if (CommonInitializer.splashScreenClass == null) {
            this.setSplashScreenClass(SplashScreen.class);
        }

        if (CommonInitializer.preferenceActivityClass == null) {
            this.setPreferenceActivityClass(ActivitySettings.class);
        }

        this.ui = null;

        setDataReady(true);
        dataDownloaded = true;

        // A handler is created here and again in initializeInMainThread; a Handler built with no
        // arguments attaches to the looper of the thread that constructs it.
        msgHandler = new MessageHandler();
        suggestionsList = new ArrayList();
    }

    /**
     * Background-phase setup called from initializeInBackgroundThread. It reads resources,
     * configures the API and social-network clients, and ends by setting the background flag that
     * isAppReady needs together with the main-thread flag.
     */
    private void init(Context context) {
        String[] themes = context.getResources().getStringArray(
                R.array.available_themes_default);

        // The theme name array must hold at least two entries: index 0 labels the light theme and
        // index 1 the dark one, the same array showThemeChooser offers as choices.
        ThemeInfo themeInfoLight = new ThemeInfo(R.style.AppTheme_Light, themes[0]);
        ThemeInfo themeInfoDark = new ThemeInfo(R.style.AppTheme_Dark, themes[1]);

        List<ThemeInfo> availableThemes = Arrays.asList(themeInfoLight,
                themeInfoDark);

        this.setAvailableThemes(availableThemes);

        // Back presses are counted from zero; goBackOnePageOrQuit raises the count and
        // quitOrRestart clears it.
        backKeyCount = 0;

        loadingState = new LoadingState();
        inputManager = new InputManager();

        nativeVoiceRecognizerOnTop = false;

        this.sn = SocialNetwork.getInstance();
        // Every API call identifies itself with the app name and version, the API library tag and
        // version, a project link and the mobile browser agent string, joined by spaces.
        WikiApi.setUserAgent(getAppNameWithVersion() + " "
                + "TyokiWikiApi/" + "2.0.0"
                + " (http://wikiapp.example/) "
                + HttpConnection.BROWSER_USER_AGENT_MOBILE);

        AppKey.setPublicKey(context.getResources().getString(
                R.string.app_public_key));

        this.version = AndroidUtils.getPackageVersionName(context);

        // Configures the shared WikiApi singleton with the known wikis and the app's parser.
        WikiApi.getInstance().setWikipedias(ResourceWiki.getWikipedias());
        WikiApi.getInstance().setParser(new TyokiParser());

        // Template loading failures are only logged, so the app keeps running with the abstract
        // templates unset.
        try {
            WikiAbstract.loadTemplate(context.getAssets().open("template.html"));
            WikiAbstract.loadImageTemplate(context.getAssets().open("image_template.html"));
            WikiAbstract.setImageWidth(context.getResources().getInteger(R.integer.abstract_image_width));
        } catch (IOException e) {
            Log.e(LOG_TAG, "can't read the template html file");
        }

        // Uses the device's default notification sound as the beep played by playBeep and
        // startSpeechRecognition.
        this.player = MediaPlayer.create(context, android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);

        // Services reports share results to this class, and the social-network client reports to
        // Services, so events from the client end up in the share callbacks further down.
        services = new Services(this);

        services.setOnShareToSocialNetworkListener(this);

        Twitter4Droid twitter4Droid = new Twitter4Droid(context);

        twitter4Droid.setListener(services);
        
        String callbackScheme = context.getResources().getString(R.string.app_callback_scheme);
        String callbackHost = context.getResources().getString(R.string.app_callback_host);
        String callbackPath = context.getResources().getString(R.string.app_callback_path);
        // The callback path from resources is only a prefix and the client's type string is
        // appended with no separator; for a path p and a type string t the path becomes pt.
        au.com.dalvetra.services.android.auth.Callback callback = new au.com.dalvetra.services.android.auth.Callback(
                callbackScheme, callbackHost, callbackPath + twitter4Droid.getTypeString());
        twitter4Droid.setCallback(callback);

        sn.setTwitter(twitter4Droid);

        // Hook for subclasses, run after the shared clients exist and before the initializer is
        // created.
        appSpecificInit();

        createInitializer();

        synchronized (this) {
            appState |= Constants.APP_STATE_INITIALIZED_BACKGROUND;
        }
    }

    /**
     * Returns the controller registered with CommonAppInitializer, cast to Controller;
     * MessageHandler uses it to reach the live instance without holding a reference to one.
     */
    public static Controller getInstance() {
        return (Controller) CommonAppInitializer.getController();
    }

    public static Controller getInstance(Context context){
        return (Controller) CommonAppInitializer.getController(context );
    }

    private DataFormEx dataForm;


    public DataFormEx getDataForm() {
        return dataForm;
    }

    public void setDataForm(DataFormEx dataForm) {
        this.dataForm = dataForm;
    }

    @Override
    public String getExtPackageName(){
        return extPackageName;
    }

    @Override
    public String getExtAppPackageName(String lang, int partId){
        // partId indexes the language's package-name array directly, so lang must be a key of the
        // supported-database map and partId must lie within that array.
        return AppData.supportedOfflineWikipediaDatabases.get(lang).getPackageNames()[partId];
    }

    @Override
    public String getAppLang(){
        return appLang;
    }

    @Override
    public AppData getAppData(){
        return appData;
    }

    @Override
    public void loadFeaturedFeed() {

    }

    private List suggestionsList;
    private Handler suggestionsMessageHandler;

    /**
     * Creates the initializer named in the resources, falling back to the default one
     */
    protected void createInitializer() {
        boolean ok = false;
        String initializerName = context.getResources().getString(R.string.app_initializer);
        boolean hasName = initializerName != null && initializerName.length() > 0;
        try {
            // Class.forName throws for an unknown or empty name, and the class must offer a public
            // constructor taking a Controller; every reflective failure is swallowed and leaves ok
            // false.
            Class<?> clazz = Class.forName(initializerName);

            clazz.getConstructor(Controller.class).newInstance(this);
            // Success counts only when a non-empty name was configured; the created object is not
            // kept here.
            ok = hasName;
        } catch (ClassNotFoundException cnfe) {

        } catch (InstantiationException ie) {

        } catch (IllegalAccessException iae) {

        } catch (NoSuchMethodException nsme) {

        } catch (IllegalArgumentException iae) {

        } catch (InvocationTargetException ite) {

        }

        // The default Initializer is built whenever the named one could not be.
        if (!ok) {
            new Initializer(this);
        }
    }

    @Override
    public void initializeInBackgroundThread(Context context) {
        // Base setup runs first, then init. The code below reads settings, history and
        // resourceManager, which initializeInMainThread assigns, so the main-thread phase must
        // have run before this one.
        super.initializeInBackgroundThread(context);

        init(context);

        // Offline data is loaded and checked here, before settings are read, and checkData further
        // down relies on it.
        appData.load();
        appData.checkAvailableOfflineWikipediaDatabases(context);
        appData.loadLatestOfflineData(); // for initializing the extension data at extension start
        appData.checkAvailableOfflineWikipediaDatabases2(context); // to be called after the data loaded

        try {
            // index.html becomes the page shell for PageBuilder; a missing asset is only logged.
            PageBuilder.setHtmlTemplate(new String(IO.inputStreamToBytes(context.getAssets().open("index.html"))));
        } catch (IOException ioe) {
            Log.e(LOG_TAG, "Can't load index.html from assets", ioe);
        }

        try {
            // Both section fragments share one try block, so when the opening fragment fails to
            // load the closing one is not loaded either.
            WikiHtml.setHtmlSectionDiv(new String(IO.inputStreamToBytes(context.getAssets().open("templates/section.html"))));
            PageBuilder.setHtmlSectionDivEnd(new String(IO.inputStreamToBytes(context.getAssets().open("templates/section_end.html"))));
        } catch (IOException ioe) {
            Log.e(LOG_TAG, "Can't load templates/section.html from assets", ioe);
        }

        // Settings load their persisted data and preferences, then this controller registers as
        // observer, so later changes arrive in update().
        this.settings.loadAppData(DataCache.class);
        this.settings.loadAppSettings(DataSettings.class);

        this.settings.initialise(resourceManager);
        this.settings.addObserver(this);
        this.settings.setAppMode(context.getResources().getInteger(R.integer.app_mode));

        // When history can't use a cache but the preference still claims one, the preference is
        // turned off both in memory and in the stored preferences.
        if (!history.isCacheEnabled() && this.settings.isCacheEnabled()) {
            this.settings.setCacheEnabled(false);
            this.settings.updatePreference("pref_cache_enabled", Boolean.FALSE);
        }

        // Remembers the language the recognizer will be built for;
        // onVoiceRecognitionLanguageUpdated compares against this value.
        currentVoiceRecognitionLangCode = this.settings.getMainLanguageCode();

        // checkData runs after the settings are loaded because the extension check reads them.
        checkData();

        // set themes
        if( !isMainApp() ){
            this.settings.setThemeId(R.style.AppTheme_Dark);
            this.settings.setLightThemeInUse(false);
            this.settings.updateThemePreference(R.style.AppTheme_Dark);

            au.com.dalvetra.app.ui.page.PageInitializer.setInstance(new PageInitializer());
        }else{
            OfflineWikipediaItem.drawableRunning = context.getResources().getDrawable(R.drawable.ic_available);
            OfflineWikipediaItem.drawableAvailable = context.getResources().getDrawable(R.drawable.ic_cloud_done);
            OfflineWikipediaItem.drawableUnavailable = context.getResources().getDrawable(R.drawable.ic_cloud_download);
        }
    }

    @Override
    public void initializeInMainThread(Context context) {
        super.initializeInMainThread(context);

        this.setAppName( context.getResources().getString( R.string.app_name));

        msgHandler = new MessageHandler();

        imageDownloader = new ImageDownloader(context, "images");

        this.resourceManager = new ResourceManager(context);
        // Keeps settings already assigned through setSettings, creating new ones only when none
        // exist.
        if (this.getSettings() == null) {
            settings = new AppSettings(context);
        } else {
            settings = this.getSettings();
        }

        history = new History(this);

        // A stored id of -1 falls back to the light theme before the light or dark flag is derived
        // from it.
        int themeId = settings.getThemeId();
        if (themeId == -1) {
            themeId = R.style.AppTheme_Light;
        }
        checkLightDarkThemeUsage(themeId);
        synchronized (this) {
            appState |= Constants.APP_STATE_INITIALIZED_MAIN;
        }
    }

    @Override
    public boolean isAppReady(){
        // ready once both main thread and background initialization are done
        return (appState & Constants.APP_STATE_INITIALIZED_ALL) == Constants.APP_STATE_INITIALIZED_ALL;
    }

    @Override
    public void onCreate() {
        // When the activity is created before main-thread initialization ran, that phase runs here
        // with the current activity as context, so settings exist for the theme call below.
        if (this.context == null) {
            initializeInMainThread(getCurrentActivity());
        }

        setThemeByIndex(settings.getThemeId());

        // then call Base onCreate()
        super.onCreate();
    }

    public SpeechRecognition getSpeechRecognition() {
        return speech;
    }

    /**
     * FIFO hand-off to the local search service: requests are offered at the tail and polled from
     * the head, and poll returns null once the queue is empty.
     */
    private LinkedList<Request> queueRequest = new LinkedList();

    @Override
    public void pushRequestToQueue(Request r) {
        queueRequest.offer(r);
    }

    @Override
    public Request getFirstRequestFromQueue() {
        return queueRequest.poll();
    }

    @Override
    public void setSettings(AppSettings settings) {
        this.settings = settings;
    }

    protected int searchMethod;

    protected ResourceManager resourceManager = null;

    @Override
    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    protected AntelopeDataClient client;

    /**
     * Installs ActivitySettings as the default preference screen the first time it is asked for,
     * when nothing else was set.
     */
    @Override
    public Class getPreferenceActivityClass() {
        if (CommonInitializer.preferenceActivityClass == null) {
            CommonInitializer.preferenceActivityClass = ActivitySettings.class;
        }

        return CommonInitializer.preferenceActivityClass;
    }

    public int getSearchMethod() {
        return searchMethod;
    }

    @Override
    public void setSearchMethod(int searchMethod) {
        this.searchMethod = searchMethod;
    }

    protected int expansionVersion;

    public int getExpansionVersion() {
        return expansionVersion;
    }

    public void setExpansionVersion(int expansionVersion) {
        this.expansionVersion = expansionVersion;
    }

    @Override
    public LoadingState getPageLoadingState() {
        return loadingState;
    }

    private void resetTTS() {
        if (ttsManager != null) {
            ttsManager.destroyTts();
        }
    }

    /**
     * The manager is created once; the TTS service underneath is rebuilt only when it is not ready
     * yet or the locale of the target domain changed, and the old one is destroyed first.
     */
    @Override
    public void initializeTTS() {
        if (ttsManager == null) {
            ttsManager = new TextToSpeechManager(this);
        }

        if (!ttsManager.isTtsInitialized()
                || ttsManager.hasLocaleChanged(settings.getLocaleByTargetDomain())) {
            resetTTS();

            ttsManager.createTtsService();
        }
    }

    public boolean isNetworkConnected() {
        return networkConnected;
    }

    public boolean makeSureNetworkIsConnected() {
        if (!networkConnected) {
            networkConnected = settings.checkNetworkState();
        }

        return networkConnected;
    }

    public void setNetworkConnected(boolean net) {
        this.networkConnected = net;
    }

    @Override
    public void startSpeechRecognition() {
        // With an in-app recognizer, listening starts and the notification sound plays as a cue;
        // without one, the system recognizer activity is launched instead.
        if (speech != null) {
            speech.startListening();
            if (player == null) return; // no notification sound on this device

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {

                }
            });

            player.start();
        } else {
            startNativeVoiceRecognizer();
        }
    }

    @Override
    public void stopSpeechRecognition() {
        if (speech != null) {
            try {
                // Waits 200 ms on the calling thread before ending listening; an interrupt only
                // ends the wait early.
                Thread.sleep(200);
            } catch (InterruptedException ie) {

            }

            speech.endListening();
        }
    }

    @Override
    public void search(WikiPage page, long requestMethod, boolean fromTargetInputBox) {
        // The page-based request is stored as currentRequest, and its origin type is set after
        // building because buildRequest here is given 0.
        currentRequest = buildRequest(page, 0, fromTargetInputBox);

        currentRequest.setFromType(requestMethod);

        search(currentRequest);
    }

    @Override
    public void search(String query) {
        // Plain text queries use request method 128 and the non-crosslink domain choice.
        search(query, 128L, false);
    }

    @Override
    public void search(String query, long requestMethod, boolean fromTargetInputBox) {
        // Here fromTargetInputBox selects the main-language domain; otherwise the target domain is
        // used, or the main-language domain while no target is chosen.
        String domain = fromTargetInputBox || settings.getTargetDomain() == null ? settings.getMainLanguageDomain() : settings.getTargetDomain();

        search(query, domain, requestMethod, fromTargetInputBox, 0);
    }

    @Override
    public Request buildRequest(Searchable searchable){
        // Searchables with a non-negative id are looked up by id: for id 42 titled Paris, the
        // query becomes id:42 while the raw query keeps Paris.
        Request r = buildRequest(searchable.getTitle(), 0, false);
        r.setFromType(1L);
        if( searchable.getId() > -1 ) {
            r.setRawQuery(searchable.getTitle());
            r.setQuery("id:" + searchable.getId());
        }

        return r;
    }

    /**
     * override this function to set the extra parameters for the specific data
     * source. For example, for RESTful API, you can set pageSize, entityNumber and
     * typeSelector.
     */
    @Override
    public Request buildRequest(long requestMethod) {
        // Requests built in this class start from here with the main-language domain; the
        // overloads below may add another domain after it.
        Request r = new Request((int) requestMethod);

        r.addWikiDomain(settings.getMainLanguageDomain());

        return r;
    }

    @Override
    public Request buildRequest(String query, long requestMethod, boolean fromTargetInputBox) {
        // Unlike search(String, long, boolean), a true flag here picks the target domain and false
        // the main-language domain.
        String domain = fromTargetInputBox?settings.getTargetDomain():settings.getMainLanguageDomain();

        return buildRequest(query, domain, requestMethod, fromTargetInputBox);
    }

    @Override
    public Request buildRequest(String query, String domain, long requestFrom, boolean fromTargetInputBox) {
        return buildRequest(query, domain, requestFrom, fromTargetInputBox, 0);
    }

    @Override
    public Request buildRequest(WikiPage page) {
        return buildRequest(page, 0, false);
    }

    @Override
    public Request buildEmptyRequest(String domain) {
        // Builds a request with a null query for the given domain, origin 0 and no crosslink.
        return buildRequest(null, domain, 0, false);
    }

    /**
     * Resolves the page for the query in a fixed order: history first, then the app's in-memory
     * pages, and only when both miss a new WikiPage for this domain with the query as both title
     * and anchor.
     */
    @Override
    public Request buildRequest(String query, String domain, long requestFrom, boolean fromTargetInputBox, int scope) {
        Request r = buildRequest(requestFrom);
        r.setQuery(query);
        r.addWikiDomain(domain);

        r.setToCrosslink(fromTargetInputBox);
        r.setScope(scope);

        WikiPage page = null;
        if (history.hasPage(query)) {
            page = history.getPage(query);
        } else if( !getAppData().hasThisInMemory(query) ){
            page = new WikiPage();
            page.setDomain(domain);
            page.setTitle(query);
            page.setFromAnchor(query);
        }else{
            page = getAppData().getPageFromMemory(query);
        }

        r.setPage(page);

        // Page and request point at each other, so code holding either one can reach the other.
        page.setRequest(r);

        // A page is given an index only once: when the request is newly cached and the page still
        // has index -1, it takes the size of the request list as it stands after caching.
        if( getAppData().cacheRequest(r) ) {
            if(page.getIndex() == -1) {
                page.setIndex(getAppData().getRequestList().size());
            }
        }

        return r;
    }

    /**
     * The request link is set on the given page before the memory check; when an equal page is
     * already in memory, that stored page becomes the request's page instead and is linked back
     * too.
     */
    @Override
    public Request buildRequest(WikiPage page, long requestFrom, boolean fromTargetInputBox) {
        Request r = buildRequest(0L);

        page.setRequest(r);

        WikiPage requestPage = page;
        if( !getAppData().hasThisPageInMemory(page) ) {
            r.setPage(page);

            if( getAppData().cacheRequest(r) ) {
                if( page.getIndex() == -1 ) {
                    page.setIndex(getAppData().getRequestList().size());
                }
            }
        } else {
            requestPage = getAppData().getPageFromMemory(page.getTitle());
            r.setPage(requestPage);
            requestPage.setRequest(r);
        }

        String query = null;
        if ( requestPage.getTitle() != null) {
            // The query is the title lower-cased in the target domain's locale, so Paris becomes
            // paris, while the anchor below keeps the original case.
            query = requestPage.getTitle().toLowerCase(settings.getLocaleByTargetDomain());
        }
        r.setQuery(query);

        r.setAnchor(requestPage.getTitle());

        r.setToCrosslink(fromTargetInputBox);

        // The domain comes from the page passed in, not from the in-memory page.
        r.addWikiDomain(page.getDomain());

        r.setFromType(requestFrom);

        // Pages that are already loaded get response code 200, which marks the request as
        // answered.
        if (requestPage.isLoaded()) {
            r.setResponseCode(200);
        }

        return r;
    }

    @Override
    public void search(String query, String domain){
        search(query, domain, 0);
    }

    @Override
    public void search(String query, String domain, int scope){
        // The crosslink setting decides the domain choice for these overloads.
        search(query, domain, 0L, settings.isCrosslinkOn(), scope);
    }

    @Override
    public void search(String query, String domain, long requestMethod, boolean fromTargetInputBox, int scope){
        currentRequest = buildRequest(query, domain, 0, fromTargetInputBox, scope);

        currentRequest.setFromType(requestMethod);

        search(currentRequest);
    }

    /**
     * Runs only when the visible page implements UIPageCommon: the page is told about the search
     * and currentPage is cleared, then, if the network check passes, the request is queued for the
     * local search service.
     */
    @Override
    public void search(Request r){
        if( this.ui.getCurrentPage() instanceof UIPageCommon ) {
            UIPageCommon frontPage = this.ui.getCommonPage();
            frontPage.onSearch(r);

            currentPage = null;
            if (beforeSearchCheck(r)) {
                sendCommandToLocalSearchServiceRequestData(r);

                // Requests other than full-text searches are handed to the page to display;
                // full-text searches only notify it, and their results arrive later through
                // onSearchSearchFinished.
                if (!r.isFullTextSearch()) {
                    frontPage.handleRequest(r);
                }else{
                    frontPage.onSearchSearch();
                }

            } else {
                CommonAppLog.makeToast(this.getCurrentActivity(), "Unable to perform your request: " + r.getQuery());
            }
        }else{
            Log.w(LOG_TAG, "The current page is not implemented with UIPageCommon interface: " + this.ui.getCurrentPage().getClass().getName());
        }
    }

    @Override
    public boolean onOptionsItemSelected(Activity activity, MenuItem item) {

        // Base handling wins; only unhandled items are matched here, and an unknown id returns
        // false so other handlers can try it.
        boolean handled = super.onOptionsItemSelected( activity, item);

        if( !handled ) {
            int id = item.getItemId();
            if (id == R.id.menuItemPreferences) {
                showPreferences(activity);
            } else if (id == R.id.menuItemThemes) {
                showThemeChooser();
            } else if (id == R.id.menuItemRate) {
                settings.getMarket().goToMarketById(context.getPackageName());
            } else if (id == R.id.menuItemDonate) {
                startDonationActivity();
            } else if (id == R.id.menuItemLoadFullArticle || id == R.id.menuItemTweet) {
            } else {
                return false;
            }

            return true;
        }

        return handled;
    }

    @Override
    @SuppressLint({"NewApi", "ResourceType"})
    public void showThemeChooser() {
        // The current theme index preselects the choice, and the dialog style follows the light or
        // dark theme in use.
        int id = settings.getThemeIndex();
        boolean lightTheme = this.getSettings().isLightThemeInUse();

        AlertDialog.Builder builder = DialogFactory.getBuilder(context,
                lightTheme ? R.style.WikieTalkieAlertDialog_Light
                        : R.style.WikieTalkieAlertDialog_Dark).setTitle(
                R.string.choose_theme).setSingleChoiceItems(
                R.array.available_themes_default, id,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        AlertDialog ad = ((AlertDialog) dialog);
                        ListView listView = ad.getListView();
                        int index = listView
                                .getCheckedItemPosition();

                        // Picking the same theme only closes the dialog; a new one first starts a
                        // background thread that drops the rendered html of each cached request's
                        // page, so those pages are rebuilt with the new theme.
                        if (settings.getThemeIndex() != index) {
                            // drop the rendered html of the cached pages
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    List<Request> requests = getAppData().getRequestList();
                                    for (Request r : requests) {
                                        r.getPage().setHtml(null);
                                    }
                                }
                            });

                            t.start();

                            setThemeByIndex(index);
                        }

                        dialog.dismiss();
                    }
                });

        // Icon attributes are set only from API 11; older versions show no icon.
        if (AndroidUtils.getAndroidVersion() >= 11) {
            builder.setIconAttribute(android.R.drawable.ic_menu_manage);
        }

        AlertDialog alert = builder.create();

        ui.showDialog(alert);
    }

    protected void showPreferences(Activity activity) {
        // The activity becomes the current context before navigating, so the preference page is
        // opened from it.
        this.context = activity;
        showPreference(Constants.INVOKE_NOTHING);
    }

    @Override
    public void onSpeechRecognitionError() {
        // Does nothing when there is no in-app recognizer.
        if (speech != null) {
            ui.getFrontPage().showErrorInfo(speech.getErrorInfo());

            // A busy recognizer is replaced by a fresh one; on API 7 and lower
            // createNewSpeechRecognition returns null.
            if (speech.getErrorCode() == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
                // recognizer is busy, need to reconnect
                speech = createNewSpeechRecognition();
            }

            // Falls back to the system recognizer activity when there is no result and either the
            // device is below API 11 or the error is anything other than a speech timeout.
            if ((AndroidUtils.getAndroidVersion() < 11 && !speech.hasResult())
                    || (speech.getErrorCode() != SpeechRecognizer.ERROR_SPEECH_TIMEOUT && !speech.hasResult())) {
                startNativeVoiceRecognizer();
            }
        }
    }

    @Override
    public void onSpeechResultsReceived(String result) {

        // The heard text is shown, recorded by the input manager and searched with origin 32,
        // using the crosslink setting for the domain choice.
        if (this.getStateWatcher() != null) {
            this.getStateWatcher().showInput(result);
        }

        inputManager.insert(result);

        search(result, 32L, settings.isCrosslinkOn());
    }

    @Override
    public void onPause() {
        services.onPause();

        appData.onPause();

        // Skipped while the system recognizer is on top, because launching it pauses this activity
        // and its results come back here through onActivityResult.
        if (nativeVoiceRecognizerOnTop == false) {
            resetTTS();

            deregisterMessageReceiver();
        }
    }

    @Override
    public void onResume() {
        // onDestroy sets the UI's recreation flag; when recreationRequired reports true, the app
        // restarts instead of resuming.
        if (ui.recreationRequired()) {
            this.quitOrRestart(true);
        } else {
            appData.onResume();

            if (this.services != null) {
                this.services.onResume();
            }

            nativeVoiceRecognizerOnTop = false;
        }
    }

    @Override
    public void reloadPage(final boolean reloadHistory) {
        // Nothing is reloaded until the UI and the state watcher exist.
        if (ui == null || this.getStateWatcher() == null) {
            return;
        }

        // The Runnable runs at once on the calling thread; it is not posted anywhere.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // A missing page, a page without a request, or one whose request got 404 is
                // replaced by the previous page in history, or by null when there is none.
                if (currentPage == null || currentPage.getRequest() == null
                        || currentPage.getRequest().getResponseCode() == 404) {
                    WikiPage prev = history.getPageHistory().getPrev();

                    if (prev != null) {
                        currentPage = prev;
                    } else {
                        currentPage = null;
                    }
                } else {
                    // Only the main page is reloaded, by URL, and only when not reloading from
                    // history, the page has a URL and the watchdog reports internet.
                    if (!reloadHistory && currentPage.getTitle().equals("Main Page")) {
                        if (currentPage.getUrl() != null
                                && watchDog.hasInternet()) {
                            if (getStateWatcher() != null) {
                                getStateWatcher().loadUrl(currentPage.getUrl());
                            }
                        }
                    }
                }
            }
        };

        r.run();
    }

    @Override
    public void setMaximumAbstractLength(double abstractWidth, double abstractHeight) {
        Log.e(LOG_TAG, "container size: (" + abstractWidth
                + ", " + abstractHeight + ")");

        int length = (int) (abstractWidth * abstractHeight);
        setMaximumAbstractLength(length);
    }

    public void setMaximumAbstractLength(int length) {
        int fontSize = settings.getFontSize();

        // For a 400 by 300 container the area is 120000, and with font size 20 the result is
        // 120000 × 0.8 / 400 = 240; the value is only logged.
        double maximumAbsractLength = length * 0.8D // 80% before 2nd paragraph
                // comes in
                / (fontSize * fontSize);
        Log.e(LOG_TAG, "Maximum abstract text length: (" + (int) maximumAbsractLength + ")");
    }

    @Override
    public String getWikipediaName() {
        // Falls back to the plain Wikipedia name when the resource table has none for the
        // main-language domain.
        String wikipediaName = ResourceManager.getWikipediaName(settings.getMainLanguageDomain());

        if (wikipediaName == null) {
            wikipediaName = "Wikipedia";
        }

        return wikipediaName;
    }

    @Override
    public void onCreateCheck() {
        // Checks only on the first run without a voice service, and only for installs from the
        // market where neither voice search package is present.
        if (!settings.hasVoiceRecognitionService()
                && settings.isFirstTimeRun()) {
            if (settings.getMarket().isFromGooglePlayStore()
                    && !AndroidUtils.doesPackageExist2(
                    "com.google.android.voicesearch", context)
                    && !AndroidUtils.doesPackageExist2(
                    "com.google.android.voicesearch.x", context)) {
                final Uri uri;

                // The package to offer depends on the API level: 7 gets the .x package, higher
                // levels the other one, and lower levels none, which leads to the incompatibility
                // dialog below.
                if (AndroidUtils.getAndroidVersion() == 7) {
                    uri = Uri.parse("market://details?id=com.google.android.voicesearch.x");
                } else if (AndroidUtils.getAndroidVersion() > 7) {
                    uri = Uri.parse("market://details?id=com.google.android.voicesearch");
                } else {
                    uri = null;
                }

                if (uri != null) {
                    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {

                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                            // A device with no market app gets an alert instead of an uncaught
                            // exception.
                            try {
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                ui.showAlertDialog(
                                        resourceManager
                                                .getString(R.string.alert_dialog_title),
                                        resourceManager
                                                .getString(R.string.unable_to_launch_market_app),
                                        DialogFactory.dismissMeListener, null,
                                        false);
                            }

                        }
                    };

                    String message = "";
                    // API 7 devices get an extra note appended to the message.
                    if (AndroidUtils.getAndroidVersion() == 7) {
                        message = resourceManager
                                .getString(R.string.needs_google_voice_search_package)
                                + " "
                                + resourceManager
                                .getString(R.string.additional_info_for_android_21);
                    } else {
                        message = resourceManager
                                .getString(R.string.needs_google_voice_search_package);
                    }

                    ui.showAlertDialog(
                            resourceManager
                                    .getString(R.string.alert_dialog_title),
                            message, okListener,
                            DialogFactory.dismissMeListener, true);
                } else {
                    ui.showAlertDialog(
                            resourceManager
                                    .getString(R.string.alert_dialog_title),
                            resourceManager
                                    .getString(R.string.google_voice_package_incompatible),
                            DialogFactory.dismissMeListener, null, false);
                }
            }
        }
    }

    @Override
    public void onMainActivityStarted() {
        Log.i(LOG_TAG, "On main activity started.");
    }

    @Override
    public void onDestroy() {
        // Marks the UI for recreation, then releases TTS and the recognizer.
        if (this.ui != null) {
            this.ui.setUiRecreationRequired(true);
        }

        resetTTS();

        if (speech != null) {
            speech.destroyRecognizer();

            speech = null;
        }

        deregisterMessageReceiver();
    }

    private void deregisterMessageReceiver() {

    }

    /**
     * Empty hook for subclasses; init calls it after the social-network client is set and before
     * the initializer is created.
     */
    protected void appSpecificInit() {

    }

    @Override
    public void playBeep() {
        if (player == null) return; // no notification sound on this device
        // The completion listener only sleeps 10 ms; the sound starts after the listener is set.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ie) {
                }
            }
        });

        player.start();
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof AppSettings) {
            // Settings notify with an Integer code; a missing or non-Integer payload leaves code
            // at 0.
            int code = 0;
            try {
                if (data != null) {
                    code = (Integer) data;
                }
            } catch (Exception e) {
            }

            // The crosslink case falls through on purpose, so each change reaches
            // onTargetWikiUpdated once: with crosslink turned off the target is reset to the main
            // language here and the next case skips; with it turned on this case skips and the
            // next one makes the call.
            switch (code) {
                case AppSettings.SETTING_UPDATE_CROSSLINK_ENABLED:
                    if (!settings.isCrosslinkOn()) {
                        settings.setTargetDomain(settings.getMainLanguageCode());
                        onTargetWikiUpdated();
                    }
                    // falls through
                case AppSettings.SETTING_UPDATE_TARGET_WIKI:
                    if (settings.isCrosslinkOn()) {
                        onTargetWikiUpdated();
                    }
                    break;
                // A new favorite language retargets the wiki when crosslink is off, then rebuilds
                // voice recognition.
                case AppSettings.SETTING_UPDATE_FAVORITE_LANGUAGE:
                    if (!settings.isCrosslinkOn()) {
                        onTargetWikiUpdated();
                    }
                    onVoiceRecognitionLanguageUpdated();
                    break;
                case AppSettings.SETTING_UPDATE_TTS_STATUS:
                    onTtsStatusUpdated();
                    break;
                case AppSettings.SETTING_UPDATE_PAGE_FONT_SIZE:
                    onPageFontSizeChanged();
                    break;
                case AppSettings.SETTING_UPDATE_AUTO_LOAD_FULL_ARTICLE:
                    // Asks the activity to rebuild its options menu, since the auto-load setting
                    // feeds needsToShowLoadFullArticleMenuItem.
                    this.getCurrentActivity().invalidateOptionsMenu();
                    break;
                default:
                    break;
            }
        }
    }

    private void onPageFontSizeChanged() {
        int smallFontSize = settings.getFontSize();
        // The CSS template takes five sizes derived from the base font size: with 14 they are 14,
        // 15, 16, 11 and 17, in that order.
        String css = String.format(
                resourceManager.loadFontCssTemplate(),
                smallFontSize, smallFontSize + 1,
                smallFontSize + 2, smallFontSize - 3,
                smallFontSize + 3);

        WikiPageBase.setInlineCss(css);
    }

    /**
     * Rebuilds TTS for the new target locale, then points the API's subdomain at the target
     * domain.
     */
    private void onTargetWikiUpdated() {
        initializeTTS();

        WikiApi.getInstance().getApiConfig()
                .setSubdomain(settings.getTargetDomain());
    }

    private void onTtsStatusUpdated() {
        if( this.getStateWatcher() != null ){
            this.getStateWatcher().setTtsStatus(settings.isTtsOn());
        }
    }

    @Override
    public void onVoiceRecognitionLanguageUpdated() {
        // Acts only when the main language code differs, ignoring case, from the one the
        // recognizer was built for.
        String currentVoiceLangCode = settings.getMainLanguageCode();

        if (!currentVoiceRecognitionLangCode
                .equalsIgnoreCase(currentVoiceLangCode)) {
            if (speech != null) { // exist, need disconnect
                speech.destroyRecognizer();
            }

            speech = createNewSpeechRecognition();

            currentVoiceRecognitionLangCode = currentVoiceLangCode;

            // Only the main front page shows the language in its menu bar.
            if (getUi().getFrontPage() instanceof UIPageMain) {
                this.getUi().getFrontPage().updateMenuBarLanguageInfo();
            }

            WikiFeedLoader.clearList(); // when voice recognition language changes, clear the featured article list
        }
    }

    public void checkNetworkState() {
        // Connected: the monitor is marked online and its job reset to 0. Offline: it is marked
        // offline, and the ready status is cleared unless the app mode is 2 or there is no state
        // watcher.
        if (settings.checkNetworkState()) {
            getNetworkMonitor().setNetworkConnected(true);
            getNetworkMonitor().setJob(0);
        } else {
            getNetworkMonitor().setNetworkConnected(false);
            if( settings.getAppMode() != 2 && this.getStateWatcher() != null) {
                this.getStateWatcher().setReadyStatus(false);
            }
        }
    }

    private SpeechRecognition createNewSpeechRecognition() {
        SpeechRecognition newSpeechRecognition = null;

        // API 7 and lower gets no in-app recognizer, and startSpeechRecognition then uses the
        // system recognizer activity.
        if (AndroidUtils.getAndroidVersion() <= 7) {
            newSpeechRecognition = null;
        } else {
            String languageCode = settings.getMainLanguageCode();
            String country = settings.getVoiceLangCountryCode();

            newSpeechRecognition = new SpeechRecognition(this, getCurrentActivity());
            newSpeechRecognition.updateVoiceRecognitionLanguage(languageCode, country);

        }

        return newSpeechRecognition;
    }

    /**
     * Joins language and country with an underscore: en and GB give en_GB, while an empty or null
     * country gives just en.
     */
    public String getLocaleString() {
        String langCode = settings
                .getMainLanguageCode();

        String country = settings.getVoiceLangCountryCode();

        StringBuffer sb = new StringBuffer(langCode);
        if (country != null && country.length() > 0) {
            sb.append("_" + country);
        }

        return sb.toString();
    }

    @Override
    public void onNetworkStateChanged(boolean internetConnected) {
        if (internetConnected) {
            if (services != null) {
                services.onNetworkBackOn();
            }
        } else {
            if (services != null) {
                services.onNetworkOffline();
            }
        }

        // The new state goes out as code 88888 or 99999, the same two codes MessageHandler turns
        // into onNetworkStateChanged calls.
        broadcastMessage(internetConnected ? 88888 : 99999);
    }

    @Override
    public Handler getMessageHandler() {
        return msgHandler;
    }

    @Override
    public Display getDisplay() {
        // Returns null unless the current context is an Activity.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return activity.getWindowManager().getDefaultDisplay();
        }

        return null;
    }

    /**
     * Runs once the main view is ready: builds TTS, syncs the recognizer language and, when a
     * voice service exists, builds a recognizer for the current language before refreshing the UI.
     */
    @Override
    public void onMainViewReady() {
        if (this.getStateWatcher() == null) {
            return;
        }

        initializeTTS();

        onVoiceRecognitionLanguageUpdated();

        if (this.settings.hasVoiceRecognitionService()) {
            speech = createNewSpeechRecognition();
        }

        refreshUI();
    }

    public void refreshUI() {

    }

    @Override
    public void sendMessage(int code, MessagePackage data) {
        // Message.obtain reuses a pooled message; the code and payload travel as what and obj, and
        // the handler casts obj to MessagePackage.
        Message msg = Message.obtain();
        msg.what = code;
        msg.obj = data;

        sendMessage(msg);
    }

    @Override
    public void onSocialNetworkStatusUpdated(long status, Object info) {
        // info must be the Integer id of the social network; only the authorized status is
        // handled.
        int socialNetworkTypeId = (Integer) info;

        // 1: the social network has been authorized
        if (status == Constants.SOCIAL_NETWORK_STATUS_AUTHORIZED) {
            // if message handler is not running, start it to handle cached messages
            if (services.getQueueSize() > 0) {
                services.startMessageHandlingTask();
            }

            if (this.getStateWatcher() != null) {
                this.getStateWatcher().getDrawers().getLeftDrawer()
                        .updateProfile(sn.getSocialNetwork(socialNetworkTypeId));
            }

            final DialogInterface.OnClickListener followMeTwitterClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Adding the app to the user's network runs on an AsyncTask off the main
                    // thread; failures are only logged.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                sn.getSocialNetwork(socialNetworkTypeId).addPeopleInNetwork();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(LOG_TAG,
                                        "Error in adding the app to user's social network");
                            }
                            return null;
                        }
                    }.execute();

                    dialog.dismiss();
                }
            };

            String appName = context.getResources().getString(R.string.app_name);
            String message = appName
                    + " "
                    + context.getResources().getString(
                    R.string.app_authorized);

            AlertDialog.Builder b = DialogFactory.createDialogBuilder(
                    this.context,
                    -1,
                    SocialNetwork.SOCIAL_NETWORKS.get(socialNetworkTypeId).toUpperCase(settings.getLocale()),
                    message);
            // From API 11 the icon is set as a theme attribute, below that directly as a drawable
            // resource.
            if (AndroidUtils.getAndroidVersion() > 10) {
                b.setIconAttribute(Resources.getIconResourceId(socialNetworkTypeId, settings.isLightThemeInUse()));
            } else {
                b.setIcon(Resources.getIconResourceId(socialNetworkTypeId, settings.isLightThemeInUse()));
            }
            b.setPositiveButton(R.string.follow_me, followMeTwitterClick);
            b.setNegativeButton(R.string.alert_dialog_ok, DialogFactory.dismissMeListener);
            AlertDialog alertDialog = b.create();

            ui.showDialog(alertDialog);
        }
    }

    @Override
    public void onComplaint(int status, Object info) {
        complainsWithToast(status, info);
    }

    @Override
    public void onFullArticleReady(WikiPage page) {
        // Reloads the abstract only when the current one is too short.
        if (!page.isAbstractLongEnough()) {
            page.loadAbstract();
        }
    }

    @Override
    public void onTtsReady() {
        setTtsStatus();
    }

    @Override
    public void onFeaturedFeedLoaded(long totalPages, ArrayList<WikiPage> pageList) {
        broadcastMessage(Constants.BROADCAST_MESSAGE_PAGES);

        // Home-screen widgets are refreshed only by the main app.
        if( isMainApp() ) {
            Context context = this.getApplicationContext();

            WidgetManager wm = WidgetManager.getInstance(context);
            wm.sendWidgetDataChangeMessage(context);
        }
    }

    @Override
    public void onFullArticleReadyForViewing() {
        // full article is ready for viewing
        loadingState.setLoading(false);
        if (this.getStateWatcher() != null) {
            this.getStateWatcher().setFullArticleReadyHintStatus(true);
        }

        if (this.getStateWatcher() != null) {
            this.getStateWatcher().showFullArticleReadyHint();
        }
    }

    @Override
    public void onScreenPageReady(int pageId) {
        // Screen page 0 is the main view: it triggers onMainViewReady and moves the watcher to
        // page state 1, while page 1 moves it to state 2.
        switch (pageId) {
            case 0:
                onMainViewReady();

                if (getStateWatcher() != null) {
                    this.getStateWatcher().setPageState(1);
                }

                break;
            case 1:
                if (this.getStateWatcher() != null) {
                    this.getStateWatcher().setPageState(2);
                }
                break;
            default:
                break;
        }
        // Re-sending the three setting codes makes update() reapply the target wiki, the favorite
        // language and the font CSS now that a watcher exists; after that the current page is
        // reloaded.
        if (getStateWatcher() != null) {
            this.settings.informObserver(AppSettings.SETTING_UPDATE_TARGET_WIKI);
            this.settings.informObserver(AppSettings.SETTING_UPDATE_FAVORITE_LANGUAGE);
            this.settings.informObserver(AppSettings.SETTING_UPDATE_PAGE_FONT_SIZE);
            onPagesReady();

            if (this.getStateWatcher() != null) {
                this.getStateWatcher().showTitle();
            }

            if (this.getStateWatcher() != null) {
                this.getStateWatcher().onMainViewShowing();
            }
        }
    }

    private void onPagesReady() {
        reloadPage(false);
    }

    @Override
    public void speakNow() {
        if (this.getStateWatcher() != null) {
            this.getStateWatcher().showSpeakNowInfo(
                    resourceManager.getString(R.string.speak_now));
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only a back key whose down event started tracking and that was not canceled counts as a
        // press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
            onBackKeyPressed();

            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean repeat = true;

        // From API 12 the back key is tracked only without modifiers; older versions always track
        // it.
        if (AndroidUtils.getAndroidVersion() > 11) {
            repeat = event.hasNoModifiers();
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                if (repeat) {
                    event.startTracking();
                }

                // Returns false so the activity's default handling still sees the key down.
                return false;

            case KeyEvent.KEYCODE_SEARCH:

                if (this.getStateWatcher() != null) {
                    this.getStateWatcher().promptSearch();
                }
                // tracked, so that holding the key reaches onKeyLongPress
                event.startTracking();

                return true;
        }

        return false;
    }

    protected void quit() {
        // Quitting first goes back one page when possible and only quits after repeated presses.
        goBackOnePageOrQuit();
    }

    protected void goBackOnePageOrQuit() {
        // Moves to the previous page when it differs from the current one; otherwise the back
        // count decides between quitting and counting.
        WikiPage backPage = history.getPageHistory().getPrev();

        if (backPage != null && backPage != currentPage) {
            loadPage(backPage);
        } else if (backKeyCount > 1) {
            quitOrRestart(false);
        } else {
            // With no earlier page, the first two presses only raise the count, and the third
            // quits through quitOrRestart, which resets the count to 0.
            backKeyCount++;
        }
    }

    @Override
    public void loadPage(WikiPage page) {
        // Loading a page here only caches it in history and announces its language links.
        onLangLinksReady(page);
    }

    @Override
    public void enableTTS(boolean on) {
        settings.setTtsStatus(on);
        settings.updatePreference(AppSettings.PREF_TTS_STATUS, on);
    }

    @Override
    public boolean isTtsServiceAvailable() {
        if (ttsManager == null) {
            return false;
        }

        return ttsManager.isTtsServiceAvailable();
    }

    @Override
    public void setTtsStatus() {
        if (ui != null && this.getStateWatcher() != null) {
            if (this.getStateWatcher() != null) {
                this.getStateWatcher().showTtsStatus();
            }

            onTtsStatusUpdated();
        }
    }

    @Override
    public void onFinishActivityCreation() {
        if (settings.isFirstTimeRun()) {
            settings.hasRunFirstTime();
        }

        this.checkNetworkState();
    }

    @Override
    public boolean needsToShowLoadFullArticleMenuItem() {
        // The menu item shows only for a titled page other than the main page whose full html
        // isn't loaded yet, while auto-loading is off and the watchdog reports internet.
        return currentPage != null && currentPage.getTitle() != null
                && currentPage.getHtml() == null
                && !currentPage.getTitle().equals("Main Page")
                && !settings.isAutoLoadFullPageOn()
                && this.watchDog != null
                && this.watchDog.hasInternet();
    }

    @Override
    public void showPreference() {
        showPreference(Constants.INVOKE_NOTHING);
    }

    /**
     * Opens the preference screen with the operation code as an inter-activity extra, for example
     * INVOKE_TARGET_WIKI_LIST to open the target-wiki list.
     */
    public void showPreference(int operation) {
        this.getUi().gotoPageWithData(this.getPreferenceActivityClass(),
                Constants.INTER_ACTIVITY_CALL_OPERATION, operation,
                this.getContext().getString(R.string.settings));
    }

    @Override
    public String getWikiLanguageNameByCode(String langCode) {
        WikiLang wl = ResourceWiki.getWikiLang(langCode);

        String name = null;

        // Unknown wiki codes fall back to the voice language table, taking the name of its first
        // wiki domain; the result is null when both lookups fail.
        if (wl != null) {
            name = wl.getName();
        } else {
            ResourceManager.VoiceLanguage voiceLang = resourceManager.getVoiceLanguage(langCode);
            if (voiceLang != null) {
                name = ResourceWiki.getWikiLang(voiceLang.wikiDomains[0]).getName();
            }
        }

        return name;
    }

    @Override
    public String getTargetWikiLanguageName() {
        String targetLangCode = settings.getTargetDomain();
        String mainLanguageCode = settings.getMainLanguageCode();

        String name = null;
        // Returns null when there is no target or it equals the main language, so callers show a
        // name only for a distinct target.
        if (targetLangCode != null && !targetLangCode.equals(mainLanguageCode)) {
            name = getWikiLanguageNameByCode(targetLangCode);
        }

        return name;
    }

    @Override
    public void showMainWikipediaSetting() {
        getUi().gotoMainWikipediaSelectionPage();
    }


    @Override
    public void showPreferenceTargetWiki() {
        // With crosslink off, the complaint dialog offers to enable it; its OK button turns it on
        // and calls back into this method, which then opens the list.
        if (settings.isCrosslinkOn()) {
            showPreference(Constants.INVOKE_TARGET_WIKI_LIST);
        } else {
            complains(Constants.COMPLAINT_CROSSLINK_IS_NOT_ON);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VOICE_INPUT && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> phrases = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // The recognizer was asked for one result, so only the first phrase is used.
            if (phrases.size() >= 1) {
                onSpeechResultsReceived(phrases.get(0));
            }
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        // A long press on either volume key or the search key opens the system recognizer;
        // onKeyDown starts tracking the search key so its long press is reported.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_SEARCH:
                startNativeVoiceRecognizer();
                return true;

            default:
                return false;

        }
    }

    @Override
    public void startNativeVoiceRecognizer() {
        // Nothing happens when the device has no recognizer activity.
        if (!settings.hasVoiceRecoginitionActivity()) {
            return;
        }

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        // The language uses the lang_COUNTRY form built by getLocaleString.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getLocaleString());

        // set the speech recogniser up so that the "Please start speaking"
        // screen closes sooner.
        intent.putExtra(
                "android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS",
                Long.valueOf(600));
        intent.putExtra(
                "android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS",
                Long.valueOf(800));

        // start the speech recogniser activity
        getCurrentActivity().startActivityForResult(intent, App.VOICE_INPUT);
        // Set right after launching, so the onPause that follows as the recognizer covers this
        // activity keeps TTS alive.
        nativeVoiceRecognizerOnTop = true;
        Log.d(LOG_TAG, getCurrentActivity().getLocalClassName());
    }

    @Override
    public String getCurrentPageTitle() {
        // With crosslink on, the title names the language as well as the wiki.
        if (settings.isCrosslinkOn()) {
            return getLanguageWikipediaName(false);
        }

        return getWikipediaName();
    }

    private String getLanguageWikipediaName(boolean force) {
        String wikipediaName = getWikipediaName();
        String langCode = settings.getMainLanguageDomain();
        StringBuffer sb = new StringBuffer();
        String localeLangName = ResourceWiki.getWikiLangLocalName(langCode);

        // The language name is also prefixed without force when the voice recognition language
        // maps to the same wiki name.
        if (!force) {
            String voiceRecognitionWikipediaName = ResourceManager.getWikipediaName(currentVoiceRecognitionLangCode);
            if (voiceRecognitionWikipediaName != null && voiceRecognitionWikipediaName.equalsIgnoreCase(wikipediaName)) {
                force = true;
            }
        }
        if (force) {
            sb.append(localeLangName);

            // Only the first two letters of the domain are tested: CJK names are joined to the
            // wiki name without a space, others get one.
            String prefix = langCode.substring(0, 2);
            if (!CJK.isCJKLangCode(prefix)) {
                sb.append(" ");
            }
        }

        sb.append(wikipediaName);

        return sb.toString();
    }

    @Override
    public void onLangLinksReady(WikiPage page) {
        getHistory().cache(page);
        broadcastMessage(Constants.BROADCAST_MESSAGE_LANG_LINKS, page.getTitle());
    }

    @Override
    public void onLanguageLinkClick(PageLang pl) {
        // Following a language link searches that title in the link's language with origin 2,
        // scope 0 and no crosslink.
        search(pl.getTitle(), pl.getLangCode(), 2L, false, 0);
    }

    @Override
    public History getHistory() {
        return history;
    }

    @Override
    public List<?> getHints() {
        return hints;
    }

    @Override
    public List<?> getSuggestions(int listId, String keyword, boolean crosslink, String targetDomain) {
        // Id -1 runs an open search, whose results come later through the suggestions handler, so
        // null is returned.
        if (-1 == listId) { //openSearch
            return openSearch(keyword, settings.getMainLanguageDomain(), crosslink);
        }
        // The same list object is cleared and refilled on each call, so a caller still holding an
        // earlier result sees it change.
        suggestionsList.clear();

        if (listId == Constants.LIST_WIKIPEDIA_MAIN || listId == Constants.LIST_WIKIPEDIA_ALTER) {
            List sites = ResourceManager.getOrderedWikipediaNames().getOrderedValues();
            WikipediaSite site = null;
            for (int i = 0; i < sites.size(); i++) {
                site = (WikipediaSite) sites.get(i);

                String siteName = site.getName().toLowerCase();
                keyword = keyword.toLowerCase();

                try {
                    String localeSiteName = "";
                    if ( site.getWikiLang()!= null ) {
                        localeSiteName = site.getWikiLang().getEnglish().toLowerCase();
                    }

                    // A site matches when its lower-cased name, its code or its lower-cased
                    // English language name starts with the lower-cased keyword; for keyword de, a
                    // site with code de matches.
                    if (siteName.startsWith(keyword) || site.getCode().startsWith(keyword) || localeSiteName.startsWith(keyword) ) {
                        suggestionsList.add(site);
                    }
                }catch(Exception e){
                    // A site whose comparison throws is logged and left out.
                    Log.e(LOG_TAG, "failed to compare wiki site: " + site.getName(), e);
                }
            }
        }

        return suggestionsList;
    }

    @Override
    public List<?> openSearch(String prompt) {
        return openSearch(prompt, true);
    }

    @Override
    public List<?> openSearch(String prompt, boolean crosslink) {

        // Crosslink on searches the main-language domain, otherwise the target domain.
        String targetDomain = settings.isCrosslinkOn()? settings.getMainLanguageDomain(): settings.getTargetDomain();

        return openSearch(prompt, targetDomain, crosslink);
    }

    @Override
    public List<?> openSearch(String prompt, String targetDomain, boolean crosslink) {
        Request r = buildRequest(prompt, targetDomain, 3L, false, 0);

        r.setQuery(prompt);

        // When offline is preferred, the search moves to scope 1.
        if( settings.isOfflineModePreferred() ) {
            r.setScope(1);
        }

        sendCommandToLocalSearchServiceRequestData(r);

        // results are delivered later through the suggestions message handler
        return null;
    }

    @Override
    public void loadRandomPage(long requestedFrom) {
        Request r = buildRequest(9L);
        r.setFromType(requestedFrom);
        r.setPage(new WikiPage());//For random page loading, we have to assign something first
        // the page points back at its request, as the pages that buildRequest makes do
        r.getPage().setRequest(r);
        r.addWikiDomain(settings.getMainLanguageDomain());

        if( settings.isOfflineModePreferred() && isOfflinePossible() ) {
            r.setScope(1);//for issuing search request to local search engine
        }else{
            r.setScope(0);
        }
        // The page's domain is the first domain on the request, which buildRequest(long) set to
        // the main language.
        r.getPage().setDomain(r.getWikiDomains()[0]);

        // The full-article page is shown before the search starts.
        this.getUi().gotoFullArticlePage(r);
        search(r);
    }

    @Override
    public boolean isOfflinePossible(){
        return isOfflinePossible(getAppSettings().getMainLanguageCode());
    }

    @Override
    public boolean isOfflinePossible(String lang){
        return getAppData().hasOfflineWikipediaDatabase(getApplicationContext(), lang);
    }

    @Override
    public void loadMainPage() {
        // Needs internet; the main page is loaded by its mobile URL from the API config and kept
        // as currentPage.
        if (this.watchDog.hasInternet()) {
            currentPage = new WikiPage();
            currentPage.setTitle("Main Page");
            currentPage.setUrl(WikiApi.getInstance().getApiConfig().buildMobileMainPageUrl());

            if (this.getStateWatcher() != null) {
                getStateWatcher().loadUrl(currentPage.getUrl());
            }
        } else {
            this.complainsWithToast(Constants.COMPLAINT_NEED_INTERNET_ACCESS_4HOMEPAGE);
        }
    }

    @Override
    public WikiPage getCurrentPage() {
        return currentPage;
    }

    @Override
    public ImageDownloader getImageDownloader() {
        return imageDownloader;
    }

    @Override
    public void startDonationActivity() {
        Intent intent = new Intent(this.context, DonationActivity.class);
        this.context.startActivity(intent);
    }

    @Override
    public void loadHistory() {
        // History loading is started only by the main app.
        if (this.isMainApp()) {
            history.startHistoryLoadingTask();
        }
    }

    @Override
    public void onHistoryLoaded(List<WikiPage> pages) {
        this.showHistory(pages);

        // After the history pages are queued, one more request with origin 7 and scope 0 is sent
        // to the local service.
        Request r = buildRequest(7L);

        r.setScope(0);

        sendCommandToLocalSearchServiceRequestData(r);
    }

    private void showHistory(List<WikiPage> pages) {
        for (int i = 0; i < pages.size(); i++) {
            WikiPage page = pages.get(i);
            Request r = page.getRequest();
            // Pages without a request, or whose request isn't from a feed, get a new one marked
            // answered with 200 and origin 8; pages whose source is 1 are searched in scope 1.
            if (r == null || !r.isFromTypeFeed()) {
                r = buildRequest(page, 0, false);
                r.setResponseCode(200);
                r.setFromType(8L);
            }

            if( page.getFromSource() == 1){
                r.setScope(1);
            }

            sendCommandToLocalSearchServiceRequestData(r);
        }
    }

    @Override
    public void promptClearCacheDialog() {
        Dialog dialog = DialogFactory.createClearCacheDialog(this.context,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming clears history and the request cache, then broadcasts that
                        // the page list changed.
                        history.clear();
                        
                        getAppData().clearRequestCacheFromHistory(); 

                        broadcastMessage(Constants.BROADCAST_MESSAGE_PAGES);
                    }
                });
        ui.showDialog(dialog);
    }

    @Override
    public void complains(int status) {
        DialogInterface.OnClickListener onClickOk = null;
        DialogInterface.OnClickListener onClickCancel = null;
        String title = "";
        String message = "";
        // Only two statuses are handled; any other builds a dialog with an empty title and message
        // and no listeners.
        switch (status) {
            case Constants.COMPLAINT_CACHE_NOT_AVAILABLE:
                title = context.getString(R.string.cache);
                message = context.getString(R.string.cache_unavailable)
                        + " "
                        + context.getString(R.string.write_disk_warining);
                onClickOk = DialogFactory.dismissMeListener;
                break;
            case Constants.COMPLAINT_CROSSLINK_IS_NOT_ON:
                title = context.getString(R.string.preference_enable_crosslink_search);
                message = context.getString(R.string.setting_not_on);
                onClickOk = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settings.setCrosslinkOn(Boolean.TRUE);
                        settings.updatePreference(AppSettings.PREF_CROSSLINK_STATUS, Boolean.TRUE);
                        dialog.dismiss();
                        showPreferenceTargetWiki();
                    }
                };
                onClickCancel = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settings.setCrosslinkOn(Boolean.FALSE);
                        settings.updatePreference(AppSettings.PREF_CROSSLINK_STATUS, Boolean.FALSE);

                        dialog.dismiss();
                    }
                };
                break;
        }

        AlertDialog.Builder b = DialogFactory.createDialogBuilder(this.context, -1, title,
                message, onClickOk, onClickCancel);
        AlertDialog alert = b.create();
        ui.showDialog(alert);
    }

    @Override
    public void complainsWithToast(int status) {
        complainsWithToast(status, null);
    }

    @Override
    public void complainsWithToast(int status, Object info) {
        // The toast text is prefix, status text and extra detail joined by spaces; for
        // COMPLAINT_NEED_INTERNET_ACCESS_4HOMEPAGE the prefix is empty, so it reads a space, the
        // internet message, a space and the home-page label.
        String prefix = "";
        String additionalMessage;
        switch (status) {
            case Constants.COMPLAINT_NEED_INTERNET_ACCESS_4HOMEPAGE:
                additionalMessage = context.getResources().getString(
                        R.string.wikipedia_home);
                break;
            case Constants.COMPLAINT_NEED_INTERNET_ACCESS_4WIKIPEDIA:
                additionalMessage = getLanguageWikipediaName(true);
                break;
            case Constants.COMPLAINT_NEED_INTERNET_ACCESS_4ONLINEMODE:
                additionalMessage = context.getResources().getString(
                        R.string.online_mode);
                break;
            default:
                additionalMessage = "";
                break;
        }

        int resourceId;
        switch (status) {
            case Constants.COMPLAINT_AUTHORIZATION_ATTEMPT_FAILED:
                resourceId = R.string.authorization_attempt_failed;
                break;
            case Constants.COMPLAINT_NEED_INTERNET_ACCESS:
            case Constants.COMPLAINT_NEED_INTERNET_ACCESS_4HOMEPAGE:
            case Constants.COMPLAINT_NEED_INTERNET_ACCESS_4WIKIPEDIA:
                resourceId = R.string.needs_internet_connection;
                break;
            case Constants.COMPLAINT_NEED_INTERNET_ACCESS_4ONLINEMODE:
                resourceId = R.string.needs_internet_connection_for;
                break;
            case Constants.COMPLAINT_DATA_UNPACK_ERROR:
                resourceId = R.string.unpack_data_error;
                additionalMessage = context.getResources().getString(
                        R.string.write_disk_warining);
                break;
            case Constants.COMPLAINT_SHARE_MESSAGE_FAILED:
                resourceId = R.string.share_message_failed;
                break;
            case Constants.COMPLAINT_SHARE_MESSAGE_SUCCEEDED:
                // info must be non-null here; its text is quoted after the article label.
                prefix = context.getResources().getString(
                        R.string.article) + " \"" + info.toString() + "\"";
                resourceId = R.string.share_message_succeeded;
                break;
            default:
                resourceId = 0;
                break;
        }

        // Statuses without a text resource show only the extra detail, which is empty for unknown
        // statuses.
        String message = resourceId > 0
                ? prefix + " " + context.getResources().getString(resourceId) + " " + additionalMessage
                : additionalMessage;

        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void quitOrRestart(boolean restart) {
        // Clears the back-press count before quitting or restarting, so counting starts from zero
        // again.
        backKeyCount = 0;

        super.quitOrRestart(restart);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // History is saved only together with a current page.
        if (currentPage != null) {
            outState.putSerializable(Constants.STATE_PAGE, currentPage);
            outState.putSerializable(Constants.STATE_HISTORY,
                    history.getPageHistory());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // A bundle without these keys gives null for both reads, so currentPage and the page
        // history are set to null.
        currentPage = (WikiPage) savedInstanceState
                .getSerializable(Constants.STATE_PAGE);
        history.setPageHistory((PageHistory) savedInstanceState
                .getSerializable(Constants.STATE_HISTORY));
    }

    @Override
    public void onShakeDetected() {
        Log.d(LOG_TAG, "shake deteced.");
    }


    public void onScaleChanged(int orientation, float scaleFactor) {
        // Scales the font and truncates: 16 at factor 1.25 gives 20, and 16 at 0.9 gives 14.
        int size = (int) (settings.getFontSize() * scaleFactor);

        settings.setFontSize(size);
    }

    @Override
    public boolean processUrl(String url) {
        // Picks a domain and scope from the host, then searches the title taken from the URL with
        // origin 4096.
        Uri u = Uri.parse(url);

        String domain = null;
        boolean useOffline = false;

        String urlHost = u.getHost();
        // The localhost host and the fixed offline host name mean offline content in the
        // main-language domain.
        if( urlHost != null && (urlHost.equals("localhost") || urlHost.equals("offline.wikiapp.example")) ){
            useOffline = true;
            domain = getAppSettings().getMainLanguageDomain();
        }else {
            // An empty host or a known wiki host yields a domain: the domain derived from the
            // host, or the main-language domain when the host is empty.
            if (urlHost != null && (urlHost.length() == 0 || WikiApi.getInstance().getApiConfig().isWikipediaDomain(urlHost))) {
                domain = urlHost.length() > 0 ? WikiApiConfig.linkToDomain(urlHost) : settings.getMainLanguageDomain();
            } else if( settings.isOfflineModePreferred() && getAppData().hasOfflineWikipediaDatabase(getContext(), settings.getMainLanguageCode()) ){
                useOffline = true;
            }else{
                domain = settings.getMainLanguageDomain();
            }
        }

        String title = WikiApiConfig.linkToTitle(url);
        // URLs with no title are left unhandled and return false.
        if (title.length() > 0) {
            search(title, domain, 4096L, false, useOffline?1:0);
            return true;
        }

        return false;
    }

    @Override
    public boolean needsFullpage(){
        return settings.isAutoLoadFullPageOn();
    }

    @Override
    public void onPostAbstractLoaded(WikiPage page) {
        if( this.getStateWatcher() != null ){
            this.getStateWatcher().onAbstractedLoaded(page);
        }
    }

    @Override
    public void setDataReady(boolean ready) {
        this.dataReady = ready;
    }

    @Override
    public boolean isDataReady(){
        return dataReady;
    }

    @Override
    public boolean isDataDownloaded() {
        return dataDownloaded;
    }

    public void setDataDownloaded(boolean donwloaded) {
        this.dataDownloaded = donwloaded;
    }

    @Override
    public void onDataReady() {

    }

    @Override
    public boolean beforeSearchCheck(Request r) {
        // Offline-scope (1) requests need no network; the others need the network monitor's
        // connection.
        if (r.getScope() != 1 && !getNetworkMonitor().isNetworkConnected()) {
            complainsWithToast(Constants.COMPLAINT_NEED_INTERNET_ACCESS);

            return false;
        }

        return true;
    }

    @Override
    public void loginToSocialNetwork(int socialNetworkId) {
        // Authorization is tried only when not logged in yet; a failure is posted as a complaint
        // message rather than shown directly, since shareToSocialNetwork calls this from a
        // background task.
        if (!SocialNetwork.getInstance().hasLogedInSocialNetwork(socialNetworkId)) {
            try {
                SocialNetwork.getInstance().getSocialNetworkAuthenticated(socialNetworkId);
            } catch (Exception ie) {
                Log.e(LOG_TAG, "Error in authorizing the app");
                sendMessage(Constants.MESSAGE_COMPLAINT, new MessagePackage(Constants.COMPLAINT_AUTHORIZATION_ATTEMPT_FAILED, null));
            }
        }
    }

    @Override
    public void shareToSocialNetwork(int socialNetworkId, WikiPage page, Bitmap image) {
        if (page == null) {
            return;
        }

        // Binds the sharing service when it is neither bound nor in the middle of binding.
        if (services.getSocialNetworkService() == null
                && !services.isServiceInitializing()) {
            services.bindSocialNetworkService();
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                Thread.currentThread().setName("MessagePreSharingTask");
            }

            @Override
            protected Void doInBackground(Void... params) {
                // In the background: log in, then build and queue the message only when the login
                // succeeded.
                loginToSocialNetwork(socialNetworkId);

                if (SocialNetwork.getInstance().hasLogedInSocialNetwork(socialNetworkId)) {
                    Wiki2Tweet w2t = new Wiki2Tweet();

                    w2t.setHashtag("tyokiie");

                    String lang = page.getDomain();

                    String langName = ResourceManager.getWikipediaName(lang);

                    w2t.create(lang, langName, page.getTitle(), "");

                    MessageToShare messageToShare = new MessageToShare(page.getTitle(), w2t);

                    // Image URLs are fetched only when the page has images but none is known yet.
                    if (page.getFirstImageUrl() == null
                            && page.hasImage()) {
                        WikiPageLoader.retrieveFirstTwoImageUrls(page);
                    }

                    if (image != null) {
                        // A supplied bitmap is written to temporary files and attached as media.
                        messageToShare.setMediaFiles(appData.writeBitmapsToTemporaryFiles(new Bitmap[]{image}));
                    }

                    messageToShare.setImageUrl(page.getFirstImageUrl());

                    messageToShare.setSocialNetworkToShare(socialNetworkId);
                    // Queued on Services, which reports the outcome back through the share
                    // callbacks.
                    services.addMessage(messageToShare);
                }

                return null;
            }
        }.execute();
    }

    @Override
    public void onShareToSocialNetworkError() {
        // Share outcomes go through the message handler as complaints, which ends in
        // complainsWithToast.
        sendMessage(Constants.MESSAGE_COMPLAINT, new MessagePackage(Constants.COMPLAINT_SHARE_MESSAGE_FAILED, null));
    }

    @Override
    public void onShareToSocialNetworkSuccessfully(String message) {
        sendMessage(Constants.MESSAGE_COMPLAINT, new MessagePackage(Constants.COMPLAINT_SHARE_MESSAGE_SUCCEEDED, message));
    }

    /**
     * Static so it holds no reference to an App; each message looks the live controller up through
     * App.getInstance(). obj is cast to MessagePackage up front, so every message sent here must
     * carry one or null.
     */
    private static class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Log.d(LOG_TAG, String.format("Handler.handleMessage(): msg=%s", msg));
            MessagePackage pkg = (MessagePackage) msg.obj;
            int what = msg.what;
            switch (what) {
                case Constants.MESSAGE_LANGUAGE_LINKS_LOADED:
                    WikiPage page = (WikiPage) pkg.getObj();
                    App.getInstance().onLangLinksReady(page);
                    break;
                case Constants.MESSAGE_FEATURED_FEED_LOADED:
                    App.getInstance().onFeaturedFeedLoaded(pkg.getMsgId(), (ArrayList) pkg.getObj());
                    break;
                case Constants.MESSAGE_TTS_READY:
                    App.getInstance().onTtsReady();
                    break;
                case Constants.MESSAGE_COMPLAINT:
                    // For complaints, msgId carries the status code and obj any detail.
                    int status = (int) pkg.getMsgId();
                    App.getInstance().onComplaint(status, pkg.getObj());
                    break;
                case Constants.MESSAGE_FULL_ARTICLE_LOADED_IN_WEBVIEW:
                    // Acts only while a page is loading, so further messages after loading
                    // finished are ignored.
                    if (App.getInstance().getPageLoadingState().isLoading()) {
                        App.getInstance().onFullArticleReadyForViewing();
                    }
                    break;
                case Constants.MESSAGE_FULL_ARTICLE_READY:
                    WikiPage fullPage = (WikiPage) pkg.getObj();
                    App.getInstance().onFullArticleReady(fullPage);
                    break;
                case Constants.MESSAGE_SCREEN_PAGE_READY:
                    int pageId = (Integer) pkg.getObj();
                    App.getInstance().onScreenPageReady(pageId);
                    break;
                case Constants.MESSAGE_SOCIAL_NETWORK_STATUS:
                    App.getInstance().onSocialNetworkStatusUpdated(pkg.getMsgId(), pkg.getObj());
                    break;
                case Constants.MESSAGE_SEARCH_SEARCH_FINISHED:
                    Request r = (Request) pkg.getObj();
                    App.getInstance().onSearchSearchFinished(r);
                    break;
                case 88888:
                    App.getInstance().onNetworkStateChanged(true);
                    break;
                case 99999:
                    App.getInstance().onNetworkStateChanged(false);
                    break;
                // Unknown codes go to the controller's own handleMessage.
                default:
                    App.getInstance().handleMessage(msg);
                    break;
            }

            super.handleMessage(msg);
        }
    }

    /**
     * Payload carried in Message.obj: msgId holds a number such as a status or a total page count,
     * and obj the object.
     */
    public static class MessagePackage {
        long msgId;
        Object obj;

        public MessagePackage(Object obj) {
            this(0L, obj);
        }

        public MessagePackage(long msgId, Object obj) {
            this.msgId = msgId;
            this.obj = obj;
        }

        public long getMsgId() {
            return msgId;
        }

        public void setMsgId(long msgId) {
            this.msgId = msgId;
        }

        public Object getObj() {
            return obj;
        }

        public void setObj(Object obj) {
            this.obj = obj;
        }
    }

    @Override
    public boolean hasShowedAllSuggestions() {
        // Returns false only without a state watcher; otherwise it asks the watcher to check
        // whether the suggestions fit and reports true.
        if (this.getStateWatcher() != null) {
            this.getStateWatcher().doSuggestionsFitScreen();
        }else{
            return false;
        }

        return true;
    }

    @Override
    public void onSearchInputFocusEscaped() {
        if (this.getStateWatcher() != null) {
            this.getStateWatcher().setSearchInputing(false);
        }
        // Leaving the search box switches the window to pan mode for the soft keyboard.
        this.getCurrentActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onSearchInputFocused() {
        super.onSearchInputFocused();

        if (this.getStateWatcher() != null) {
            this.getStateWatcher().setSearchInputing(true);
        }
    }

    @Override
    public void onSearchSearchFinished(Request localRequest) {
        this.ui.getCommonPage().displaySearchSearchResult(localRequest);
    }


    @Override
    public void displayHistory() {
        if (ui != null) {
            ArrayList<WikiPage> searchHistory = history
                    .getSearchHistory();

            if (this.getStateWatcher() != null) {
                this.getStateWatcher().showHistoryItems(searchHistory);
            }
        }
    }

    @Override
    public void setAdStatus(Context context) {
        super.setAdStatus(context);

        // Ads are dropped when the resources say installed extensions remove them, the app
        // requires extensions, and every listed extension package is installed.
        if( hasAd ){
            if( context.getResources().getBoolean(R.bool.extension_installed_then_no_ad)
                    && context.getResources().getBoolean(R.bool.requiresExtension) ) {
                // Each package name is the prefix, a dot and the list entry, so prefix p with
                // entries a,b checks p.a and p.b.
                String[] packages = context.getResources().getString(R.string.app_ext_list).split(",");
                String namePrefix = context.getResources().getString(R.string.package_name_part);

                if (packages != null && packages.length > 0) {
                    for (String name : packages) {
                        if (!AndroidUtils.doesPackageExist2(namePrefix + "." + name, context)) {
                            // an extension app is missing, keep the current ad status
                            return;
                        }
                    }

                    hasAd = false;
                }
            }
        }

        if( hasAd && !Debug.debugging ){
            hasAd = false;
        }
    }

    @Override
    public void onLogout(int socialNetworkId) {
        if (this.getStateWatcher() != null) {
            this.getStateWatcher().getDrawers().getLeftDrawer()
                    .afterLogout(socialNetworkId);
        }
    }

    @Override
    public void logoutSocialNetwork(int socialNetworkId) {
        Logout.popupWarningDialog(this.getContext(),
                sn.getSocialNetwork(socialNetworkId));
    }

    @Override
    public boolean isOfflineApp() {
        return !isMainApp();
    }

    public static Controller getApp() {
        return getInstance();
    }

    @Override
    public void onOpenSearchItemClicked(Searchable item){
        super.onOpenSearchItemClicked(item);

        // Builds the request for the clicked item, queues it for the local service and shows the
        // full-article page.
        Request r = buildRequest(item);

        sendCommandToLocalSearchServiceRequestData(r);

        getUi().gotoFullArticlePage(r);
    }

    @Override
    protected void checkLightDarkThemeUsage(int resourceId) {
        // Only the dark style counts as dark; any other id, including the default light style,
        // sets the light flag and the light page theme.
        if (resourceId == R.style.AppTheme_Dark) {
            settings.setLightThemeInUse(false);
        } else {
            settings.setLightThemeInUse(true);
        }

        if (settings.isLightThemeInUse()) {
            WikiPageBase.setThemeName("light");
        } else {
            WikiPageBase.setThemeName("night");
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        return super.onSupportNavigateUp();
    }

    @Override
    public TextToSpeechManager getTtsManager() {
        return this.ttsManager;
    }

    @Override
    public AppSettings getAppSettings() {
        return this.settings;
    }

    @Override
    public String getSearchResultSnippet(WikiSearch result, String key) {
        return "";
    }

    public void setTitle(){
        if( this.getStateWatcher() != null ) {
            this.getStateWatcher().setTitle(resourceManager.getString(R.string.app_name));
        }
    }

    public void setLanguageInfo() {
        String langCode = this.currentVoiceRecognitionLangCode;
        getUi().getFrontPage().setLanguageInfo(langCode);
    }

    @Override
    public void createUi() {
        super.createUi();

        // Caches the UI created by the base class; search, dialogs and reload use this field.
        ui = this.getUi();
    }

    @Override
    public void bindDataFromOtherApps(Intent intent){
        processExtras(intent);
    }

    protected void processExtras(Intent intent) {
        String action = intent.getAction();
        // An assist intent opens the system recognizer; its action is cleared so handling the same
        // intent again doesn't reopen it.
        if( action != null && action.equalsIgnoreCase("android.intent.action.ASSIST") ){
            Log.d(LOG_TAG, "starting native voice recognizer from main activity");
            intent.setAction("");
            startNativeVoiceRecognizer();
        }else {
            Bundle extras = intent.getExtras();
            // Without extras, a data URL is processed as a link and then removed from the intent.
            if (extras == null) {
                String url = intent.getDataString();
                if (url != null && url.length() > 0) {
                    processUrl(url);
                    intent.setData(null);
                }
            } else {
                if (extras.containsKey(Constants.INTENT_EXTRA_KEY_BACK_FROM) ) {
                    onBackFromExtensionApp(extras.getString(Constants.INTENT_EXTRA_KEY_BACK_FROM));
                }

                // Extras are dropped after handling so the same intent isn't processed twice.
                intent.replaceExtras((Bundle) null);
            }
        }
    }

    protected abstract void onBackFromExtensionApp(String backFrom);

    @Override
    public String toKey(String formName, String fieldKey){
        return null;
    }

    @Override
    public String toTitle(String formName, String fieldKey){
        return null;
    }

    @Override
    public StateWatcher getStateWatcher() {
        return stateWatcher;
    }

    @Override
    public void setStateWatcher(StateWatcher stateWatcher) {
        this.stateWatcher = stateWatcher;
    }

    @Override
    public ServiceRunner getSearchService() {
        return searchService;
    }

    @Override
    public void startSearchService(){
        searchService.startService(getApplicationContext());
    }

    public void shutdownSearchService(){
        if (searchService != null)
            searchService.stopService(getApplicationContext());
    }

    @Override
    public void sendCommandToLocalSearchServiceRequestData(Request r){
        // Queued first so the service finds the request when it handles the command; status 1 is
        // set after the command is sent. Without a search service the command is skipped and the
        // request stays queued.
        pushRequestToQueue(r);

        sendCommandToLocalSearchService(Constants.LOCAL_SERVICE_COMMAND_REQUEST_DATA);
        r.setStatus(1);
    }

    @Override
    public void sendCommandToLocalSearchService(String command) {
        sendCommandToLocalSearchService(command, null);
    }

    @Override
    public void sendCommandToLocalSearchService(String command, Serializable data) {
        if( searchService != null ) {
            searchService.sendCommand(getApplicationContext(), command, data);
        }
    }

    @Override
    public void sendOpenSearchFinishMessage(Object obj){
        // Does nothing until a suggestions handler is registered through
        // setSuggestionsMessageHandler.
        if( suggestionsMessageHandler != null ) {
            Message m = Message.obtain();
            m.what = SuggestionView.MESSAGE_SUGGESTIONS;
            m.obj = obj;

            suggestionsMessageHandler.sendMessage(m);
        }
    }

    @Override
    public void setSuggestionsMessageHandler(Handler h){
        this.suggestionsMessageHandler = h;
    }

    @Override
    public boolean isThisOfflineFull(){
        return isThisOfflineFull;
    }

    @Override
    public boolean isThisOfflineExt(){
        return isThisOfflineExt;
    }

    @Override
    public boolean isMainApp(){
        return isThisMainApp;
    }

    public void startMainApp(){
        // Only extension packages launch the main app; in the main app this does nothing.
        if( !isMainApp() ){
            Intent i = new Intent("au.com.dalvetra.wiki.android");
            // started from the application context, so in a task of its own
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(i);
        }
    }

    /**
     * Assigns database file names to the offline items, then, for extension packages, checks the
     * single language's files and reports whether its data is ready.
     */
    @Override
    public boolean checkData(){
        boolean ready = true;

        Context context = this.getApplicationContext();

        String[] languages;
        // The main app covers every supported offline language, an extension only its own.
        if( this.isMainApp() ) {
            languages = Constants.OFFLINE_LANGUAGES_SUPPORTED;
        }else{
            languages = new String[]{getAppLang()};
        }

        for(String lang:languages){
            if( lang != null ) {
                int index = 0;
                OfflineDataItems supported = AppData.supportedOfflineWikipediaDatabases.get(lang);
                for (String packageName : supported.getPackageNames()) {
                    OfflineWikipediaItem item = appData.getOfflineItems(lang).get(packageName);
                    if (item != null) {
                        // File numbers run in order across a language's packages: part 0 gets one
                        // file and a null second slot, any other part two; with parts 0 and 1
                        // present, they get files 0, then 1 and 2.
                        if (item.getPartNumber() == 0) {
                            item.setDbFiles(new String[]{appData.convertToDatabaseFileNameByLangCode(lang, index++), null});
                        } else {
                            item.setDbFiles(new String[]{appData.convertToDatabaseFileNameByLangCode(lang, index++), appData.convertToDatabaseFileNameByLangCode(lang, index++)});
                        }
                    }
                }
            }
        }

        if( !this.isMainApp() ) {
            String chosenLanguage = getAppLang();
            OfflineWikipediaItem item = appData.getOfflineWikipediaItem(chosenLanguage);

            boolean itemReady = false;
            // dataReady changes only when the item passes the check; otherwise it keeps its
            // earlier value while this method still returns false.
            if( appData.check(item, this.getAppSettings(), context) ){
                item.checkFilesSize();
                itemReady = item.isDataReady();

                setDataReady(itemReady);
            }
            ready = itemReady;
        }

        // onDataReady runs only when ready, which for the main app is always the case.
        if( ready ){
            onDataReady();
        }

        return ready;
    }

    @Override
    public void clearDatabaseAndIndexCache(){
        try{
            WildcardFileStack deleteStack = null;

            // Removes each file in the database directory whose name ends in this package's name
            // plus .db, then the index file and one or two database files of this app's language;
            // any failure is logged and stops the rest.
            deleteStack = new WildcardFileStack(getAppData().getSdcardDatabasePathName(), "*" + getAppData().getPackageName() + ".db");

            deleteStack.listFiles();
            File deleteFile = null;
            while( (deleteFile = deleteStack.next()) != null ){
                deleteFile.delete();
            }

            //now delete index file
            OfflineWikipediaItem item = getAppData().getOfflineWikipediaItem(getAppLang());
            new File(item.getIndexFiles()[0]).delete();
            new File(item.getDbFiles()[0]).delete();
            if( item.getDbFiles()[1] != null ){
                new File(item.getDbFiles()[1]).delete();
            }
        }catch(Exception e){
            Log.e(LOG_TAG, "clearing app's index and database cache error", e);
        }
    }

    @Override
    public void onClick(String formName, String key, String title) {

    }

    @Override
    public void onFieldValueClear(String formName, String fieldName) {

    }

    @Override
    public void onFieldClick(String formName, String fieldName, String value) {
        if (formName.equals("form_settings-key_settings_offline_wikipedia")) {
            // Values starting with the form-data prefix name a database part; any other value is
            // handled below as a package name.
            if (value.startsWith("$form_data")) {
                // skip the "$form_data-" prefix
                String lang = value.substring(11, value.indexOf("wiki"));//cs, it
                String itemId = value.substring(11);//cswiki1

                OfflineWikipediaItem selectedItem = getAppData().getOfflineWikipediaItem(lang, itemId);

                // An unavailable part starts downloading, and the download page saves its index as
                // lang, wiki and part number plus .idx in the offline index folder, so cs part 1
                // becomes cswiki1.idx.
                if(!selectedItem.isAvailable() ) {
                    // start downloading
                    downloadOfflineWikipediaItem(selectedItem);

                    OfflineData offlineData = getAppData().getOfflineData();
                    OfflineDataItems item = getAppData().getOfflineDataItemsMap().get(selectedItem.getLangCode());

                    // The base URL is copied from the language's entry only when the offline data
                    // has none yet.
                    if (offlineData.getBaseurl() == null) {
                        offlineData.setBaseurl(item.getBaseUrl());
                    }

                    String url = item.toURL(selectedItem.getPartNumber());

                    String fileName = selectedItem.getLangCode() + "wiki" + selectedItem.getPartNumber();

                    String localFileName = fileName + ".idx";

                    String localFolderPath = getOfflineIndexDataPath();

                    String localFilePath = localFolderPath + File.separator + localFileName;

                    getUi().gotoWikiWebDataDownloadPage(url, localFilePath);
                }
            } else { //start package name
                AppData.getLanguageCodeByPackageName(value);
                boolean appInstalled = AndroidUtils.doesPackageExist2(value, this.getApplicationContext());
                // Installed packages are opened, others are shown in the market.
                if (appInstalled) {
                    getUi().openExtensionApp(value);
                } else {
                    getUi().gotoMarket(value);
                }
            }
        }
    }

    @Override
    public String getFormTitleByKey(String formName) {
        String formTitle = null;
        // Unknown form names give a null title.
        switch( formName ){
            case "key_settings_offline_wikipedia_download":
                formTitle = getApplicationContext().getString(R.string.others_supported_wikipedia_list);
                break;
            case "key_settings_offline_wikipedia":
                formTitle = getApplicationContext().getString(R.string.download_offline_wikipedia_databases);
                break;
        }

        return formTitle;
    }

    @Override
    public void initializeForm(String formName, DataFormEx dataForm) {
        if( formName == null ){
            return;
        }

        // reset data form.
        setDataForm(null);

        // Each call first clears the current form, then fills the given dataForm, which also
        // becomes the current form.
        switch (formName){
            case "form_settings-key_settings_offline_wikipedia":
                if( dataForm.getFormData() == null ) {
                    dataForm.createFormData();
                }

                setDataForm(dataForm);

                dataForm.setHeader(R.layout.form_header);

                OfflineDataItems[] items = getAppData().getOfflineData().getItems();
                Set<String> uniqueLangList = new HashSet();
                String mainLang = null;
                String userLang = null;

                mainLang = getSettings().getMainLanguageCode();
                userLang = getSettings().getTargetDomain();
                FormGroup mainGroup = null;
                FormGroup userGroup = null;
                // Each language with offline data is recorded, but only the main language gets a
                // group listing its available parts.
                for (OfflineDataItems langItem : items) {
                    String lang = langItem.getLang();
                    uniqueLangList.add(lang);

                    Map<String, OfflineWikipediaItem> data = getAppData().getOfflineItems(lang);//map of format: dbname:OfflineWikipediaItem

                    String languageName = getWikiLanguageNameByCode(lang);

                    String title = languageName + " (" + lang + ")";
                    FormGroup langGroup = new FormGroup(title, true);

                    if(lang.equalsIgnoreCase(mainLang)) {
                        String key;
                        // Items exist only for the available parts, so the available count is used.
                        int totalItems = langItem.getAvail();
                        // Parts are numbered from 1: an available count of 2 for cs builds cswiki1
                        // and cswiki2, keyed $form_data-cswiki1 and so on, each followed by its
                        // article count and file size rows.
                        for(int kki = 0; kki < totalItems; kki++) {

                            int j = kki + 1;

                            String dbname = lang + "wiki" + String.valueOf(j);
                            key = "$form_data" + "-" + dbname;

                            OfflineWikipediaItem item = data.get(dbname);

                            // Available here means the part's index file exists in one of the
                            // index cache folders.
                            item.setAvailable(isOfflineIndexFileAvailable(lang, j));

                            FormField itemField = new FormField(key, getApplicationContext().getString(R.string.database) + " #" + j, item);
                            itemField.setClickable(2);//only parent has click listener
                            itemField.setType(TitledImageFactory.class.getSimpleName());
                            langGroup.putInOrder(key, itemField);

                            OfflineDataItem dbItem = langItem.getList()[kki];
                            //add here, the articles number, the file size
                            key = dbname + "-articles_count";
                            // The count uses grouping separators of the default locale, so 1234567
                            // shows as 1,234,567 in English.
                            FormField articlesCountField = new FormField(key, context.getString(R.string.total_articles), String.format("%,d", dbItem.getPackSize()));
                            articlesCountField.setClickable(2);//only parent has click listener
                            langGroup.putInOrder(key, articlesCountField);

                            key = dbname + "-file_size";
                            FormField fileSizeField = new FormField(key, context.getString(R.string.file_size), FileFormatter.byteSizeToMegabyteString(dbItem.getFileSize()));
                            fileSizeField.setClickable(2);//only parent has click listener
                            langGroup.putInOrder(key, fileSizeField);
                        }

                        mainGroup = langGroup;
                    }
                }

                // add other (available and unavailable) items not in the items array to form group
                for (Map.Entry<String, OfflineDataItems> sentry : AppData.supportedOfflineWikipediaDatabases.entrySet()) {
                    String lang = sentry.getKey();
                    // Supported languages without offline data get a group only for the main
                    // language, when none was built above, or for the target language; the rest
                    // are skipped.
                    if (!uniqueLangList.contains(lang)) {
                        String languageName = getWikiLanguageNameByCode(lang);

                        String title = languageName + " (" + lang + ")";
                        FormGroup langGroup = new FormGroup(title, true);
                        if (mainGroup == null && lang.equalsIgnoreCase(mainLang)) {
                            mainGroup = langGroup;
                        } else if (userGroup == null && userLang != null && lang.equalsIgnoreCase(userLang)) {
                            userGroup = langGroup;
                        } else {
                            continue;
                        }

                        OfflineDataItems item = sentry.getValue();
                        int i = 0;
                        for (String dbname : item.getPackageNames()) {
                            i++;

                            OfflineWikipediaItem selectedItem = getAppData().getOfflineItems(lang).get(dbname);

                            if (selectedItem != null) {
                                selectedItem.setPackageName(dbname);

                                // Here availability means the part's package is installed, not
                                // that an index file exists.
                                boolean available = AndroidUtils.doesPackageExist2(dbname, this.getApplicationContext());
                                selectedItem.setAvailable(available);
                                selectedItem.checkForUpdates();

                                FormField itemField = new FormField(dbname, getApplicationContext().getString(R.string.database) + " #" + i, selectedItem);
                                itemField.setClickable(2);//only parent has click listener
                                itemField.setType(TitledImageFactory.class.getSimpleName());
                                langGroup.putInOrder(dbname, itemField);
                            }
                        }
                    }
                }

                // The target-language group is added before the main one, so it comes first when
                // both exist.
                if (userGroup != null) {
                    dataForm.addGroup(userGroup, true);
                }

                if (mainGroup != null) {
                    dataForm.addGroup(mainGroup, true);
                }


                dataForm.setFooter(R.layout.form_footer);
                break;

            case "form_settings-key_settings_offline_wikipedia_download":
                if( dataForm.getFormData() == null ) {
                    dataForm.createFormData();
                }

                setDataForm(dataForm);

                dataForm.setHeader(R.layout.form_header);

                // The download form lists every language except the main one, with all entries
                // disabled.
                OfflineDataItems[] availableItemList = getAppData().getOfflineData().getItems();
                Set<String> availableLangList = new HashSet();
                for (OfflineDataItems langItem : availableItemList) {
                    String lang = langItem.getLang();
                    availableLangList.add(lang);

                    Map<String, OfflineWikipediaItem> data = getAppData().getOfflineItems(lang);//map of format: dbname:OfflineWikipediaItem

                    String languageName = getWikiLanguageNameByCode(lang);

                    String title = languageName + " (" + lang + ")";
                    FormGroup group = new FormGroup(title, true);

                    if(!lang.equalsIgnoreCase(getSettings().getMainLanguageCode())) {
                        String key;

                        int totalItems = langItem.getAvail();
                        for(int kki = 0; kki < totalItems; kki++) {
                            int j = kki + 1;

                            String dbname = lang + "wiki" + String.valueOf(j);
                            key = "$form_data" + "-" + dbname;

                            OfflineWikipediaItem item = data.get(dbname);

                            item.setAvailable(isOfflineIndexFileAvailable(lang, j));

                            FormField itemField = new FormField(key, getApplicationContext().getString(R.string.database) + " #" + j, item);
                            itemField.setClickable(2);//only parent has click listener
                            itemField.setType(TitledImageFactory.class.getSimpleName());
                            itemField.setEnabled(false);//show it but disable it. To download offline database, you have to change language by yourself in preference.
                            group.putInOrder(key, itemField);
                        }
                        dataForm.addGroup(group, true);
                    }
                }

                // add other (available and unavailable) items not in the items array to form group
                for (Map.Entry<String, OfflineDataItems> sentry : AppData.supportedOfflineWikipediaDatabases.entrySet()) {
                    String lang = sentry.getKey();
                    if (!availableLangList.contains(lang) && !lang.equalsIgnoreCase(getSettings().getMainLanguageCode())) {
                        String languageName = getWikiLanguageNameByCode(lang);

                        String title = languageName + " (" + lang + ")";
                        FormGroup group = new FormGroup(title, true);

                        OfflineDataItems item = sentry.getValue();
                        int i = 0;
                        for (String dbname : item.getPackageNames()) {
                            i++;

                            OfflineWikipediaItem selectedItem = getAppData().getOfflineItems(lang).get(dbname);
                            if (selectedItem == null) continue;
                            selectedItem.setPackageName(dbname);

                            boolean available = AndroidUtils.doesPackageExist2(dbname, this.getApplicationContext());
                            selectedItem.setAvailable(available);
                            selectedItem.checkForUpdates();

                            FormField itemField = new FormField(dbname, getApplicationContext().getString(R.string.database) + " #" + i, selectedItem);
                            itemField.setClickable(2);//only parent has click listener
                            itemField.setType(TitledImageFactory.class.getSimpleName());
                            itemField.setEnabled(false);//show it but disable it. To download offline database, you have to change language by yourself in preference.
                            itemField.setClickable(0);
                            group.putInOrder(dbname, itemField);
                        }

                        dataForm.addGroup(group, true);
                    }
                }

                // A final note group tells when downloads become possible.
                FormGroup noteGroup = new FormGroup(context.getString(R.string.note), true);

                noteGroup.addField(context.getString(R.string.available_for_download_when), "");

                dataForm.addGroup(noteGroup, true);

                dataForm.setFooter(R.layout.form_footer);

                break;
        }
    }

    protected void downloadOfflineWikipediaItem(OfflineWikipediaItem selectedItem){
        throw new RuntimeException("Needed to be implemented");
    }

    @Override
    public void saveForm(String formName, Object form) {

    }

    @Override
    public boolean isDataUnpackServiceRunning(){
        return dataUnpackService != null && dataUnpackService.isRunning();
    }

    @Override
    public void checkPageStatus(WikiPage wikiPage) {
        // Only pages whose request got a code other than 200 are changed; a page without a request
        // is left alone.
        if( wikiPage.getRequest() != null && wikiPage.getRequest().getResponseCode() != 200 ) {
            int responseCode = wikiPage.getRequest().getResponseCode();

            String notes;
            // A 404 becomes a loaded page whose abstract and text carry a not-found note in a
            // two-section JSON body.
            if (responseCode == 404) {
                notes = String.format(getResourceManager().getString(R.string.page_not_exist), wikiPage.getRequest().getQuery());

                wikiPage.setAbstract(notes);
                // the notice is shown as the page's card
                wikiPage.setLoaded(true);
                wikiPage.setText("{\"mobileview\":{\"sections\":[{\"id\":0},{\"level\":\"2\",\"text\":\"<h3>" + getApplicationContext().getString(R.string.missing_part) + "</h3><br>" + notes + "\"}]}}");
            } else if (responseCode >= 600 && responseCode < 800) {
                int partNumber = responseCode%100;
                AppSettings settings = getSettings();
                Context context = getApplicationContext();
                String imageUrl = "file:///android_asset/images/en_generic_rgb_wo_45.png";
                wikiPage.setImageUrl("Market", imageUrl);

                String missingPartImageUrl = ResourceUtils.getStringByIdName(context, "offline_app_full_" + wikiPage.getDomain() + partNumber);
                String downloadLink = getExtAppInMarketUrl(wikiPage.getDomain(), partNumber);
                // Clicking the page image opens the market entry for that part's package.
                wikiPage.setOnImageClickLink(downloadLink);
                notes = String.format(getResourceManager().getString(R.string.page_ext_part_required), wikiPage.getTitle(), partNumber + 1);
                // 7xx codes replace the text with the missing-part HTML template wrapped in JSON,
                // while 6xx codes build an HTML abstract with the notice as info block and mark it
                // as full text.
                if( responseCode >= 700 ) {
                    wikiPage.setAbstract(notes);
                    wikiPage.setText("{\"mobileview\":{\"sections\":[{\"id\":0,\"text\":\"" + String.format(getAppData().getMissingPartHtmlTemplate(getAppSettings().getMainLanguageDomain()), wikiPage.getTitle(), downloadLink, missingPartImageUrl, downloadLink) + "\"}]}}");
                }else {
                    WikiAbstract wa = new WikiAbstract(wikiPage);
                    wa.setWithHeaderInfo(false);
                    wa.setInfoBlockText(notes);
                    String htmlString = wa.createHtmlContent("", "center", -1);
                    wikiPage.setTextFormat(2);
                    wikiPage.setText(htmlString);
                    wikiPage.setHasFullText(true);

                    wikiPage.setNotes(notes);
                }
            } else if (responseCode >= 800 && responseCode < 900) {
                notes = getResourceManager().getString(R.string.error_search_engine);
                wikiPage.setAbstract(notes);
            }
        }
    }

    public String getExtAppInMarketUrl(String lang, int partNumber){
        return getAppSettings().getMarket().getMarketUrl(getExtAppPackageName(lang, partNumber));
    }

    public boolean onListItemClick(int listId, Object item) {
        int message = -1;
        boolean processed = true;

        // Picking the current main language, or a target equal to the current target or the main
        // language, changes nothing and returns false.
        switch( listId ){
            case Constants.LIST_WIKIPEDIA_MAIN:
                if (!((WikipediaSite)item).getCode().equals(settings.getMainLanguageCode())) {
                    settings.setFavoriteVoiceRecognitionLanguage(((WikipediaSite)item).getCode());
                    settings.updateSetting(AppSettings.PREF_FAVORITE_LANG, ((WikipediaSite)item).getCode());
                    message = AppSettings.SETTING_UPDATE_FAVORITE_LANGUAGE;
                }else{
                    processed = false;
                }
                break;

            case Constants.LIST_WIKIPEDIA_ALTER:
                if( !((WikipediaSite)item).getCode().equals(settings.getTargetDomain()) && !((WikipediaSite)item).getCode().equals(settings.getMainLanguageCode()) ) {
                    settings.setTargetDomain(((WikipediaSite) item).getCode());
                    settings.updateSetting(AppSettings.PREF_TARGET_WIKI, ((WikipediaSite) item).getCode());
                    message = AppSettings.SETTING_UPDATE_TARGET_WIKI;
                }else{
                    processed = false;
                }
                break;

            default:
                processed = false;
        }

        // Changes are committed, then observers are told, which runs update() here, and finally
        // the item is broadcast.
        if( processed ) {
            settings.commit();
            settings.informObserver(message);

            broadcastMessage(MESSAGE_SETTINGS_UPDATED, item);
        }

        return processed;
    }

    @Override
    public boolean isDatabaseStartRequired() {
        // True only when the main domain has a supported database, offline mode is preferred and
        // the extension for that domain isn't already running.
        return AppData.supportedOfflineWikipediaDatabases.containsKey(settings.getMainLanguageDomain()) &&
               getAppSettings().isOfflineModePreferred() && !getAppData().isExtensionAppRunning(settings.getMainLanguageDomain());
    }

    @Override
    public boolean isInOfflineMode() {
        return getAppSettings().isOfflineModePreferred() && isOfflinePossible();
    }

    @Override
    public String getOfflineIndexFile(String lang, int partNumber) {
        // For cs and part 2 the name is cswiki2.idx.
        String fileName = lang + "wiki" + String.valueOf(partNumber);
        fileName = fileName + ".idx";

        return fileName;
    }

    // the following function set is related to dynamic loading of index file
    @Override
    public boolean isOfflineIndexFileAvailable(String lang, int partNumber){
        String fileName = getOfflineIndexFile(lang, partNumber);

        return isOfflineIndexFileAvailable(fileName);
    }

    @Override
    public boolean isOfflineIndexFileAvailable(String fileName){
        String fullPathName = getOfflineIndexFileFullPath(fileName);
        boolean available = false;
        // A null path, or an error while checking, counts as unavailable.
        if( fullPathName != null ) {
            try {
                available = (new File(fullPathName)).exists();
            }catch(Exception e){
                Log.e(LOG_TAG, "Checking index file: " + fileName, e);
            }
        }

        return available;
    }

    @Override
    public String getOfflineIndexFileFullPath(String lang, int partNumber){
        return getOfflineIndexFileFullPath(getOfflineIndexFile(lang, partNumber));
    }

    @Override
    public String getOfflineIndexFileFullPath(String fileName){
        // Both the external and the app index cache folders are passed to AppHelpers, which builds
        // the full path.
        return AppHelpers.getIndexFileFullPath(fileName, getAppData().getExternalIndexCache().getCacheDir().getAbsolutePath(), getAppData().getAppIndexCache().getCacheDir().getAbsolutePath());
    }

    @Override
    public boolean getOfflineStatus(){
        return settings.isOfflineModePreferred()
                && isOfflinePossible();
    }

    @Override
    public void updateSettingsOfflineMode(boolean offline){
        // Stores, persists and commits the flag before notifying listeners.
        settings.setOfflineModePreferred(offline);
        settings.updateSetting(AppSettings.PREF_OFFLINE_MODE_STATUS, offline);
        settings.commit();

        onSettingsUpdated();
    }

    public WikiArticle getArticleFromDataSourceFromDb(String title, int partNumber, int index) {
        return null;
    }

    @Override
    public PageFormEx.FormHandler getFormHandler() {
        return this;
    }

    @Override
    public void getFormOnClickListenerByKey(String formName, String key, String title) {

    }

    @Override
    public void getFormOnClickListenerByName(String formName, String name) {

    }

    @Override
    public void handleFormValidationFailure(String message) {

    }

    @Override
    public void initializeServices() {

    }

    @Override
    public void onFullTextNotFound(WikiPage page) {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void processMathUrl(String url, String domain, int scope) {

    }
}
