/*
 * Holds the app's user settings in memory on top of CommonAppSettings. The constructor fills the
 * shared HTTP pool, opens the private shared preferences and loads them, and
 * loadSettingsIntoMemory copies values from the settings cache into fields, each with a default
 * when nothing is stored. Language state flows from a favourite language code, split into language
 * and country, to voice-recognition lookups in a ResourceManager and on to wiki domains and
 * locales. initialise must be called with a ResourceManager before the voice-language methods are
 * used. Changes are announced to observers with the SETTING_UPDATE codes.
 */
package au.com.dalvetra.wt;

import android.content.Context;
import android.text.TextUtils;

import au.com.dalvetra.android.services.HttpAndroid;
import au.com.dalvetra.app.CommonAppSettings;
import au.com.dalvetra.services.HttpPool;
import au.com.dalvetra.web.PageBuilder;
import au.com.dalvetra.wiki.WikiSettings;
import au.com.dalvetra.wiki.wiki.WikiApi;
import au.com.dalvetra.wt.model.DataCache;
import au.com.dalvetra.wt.model.DataSettings;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class AppSettings extends CommonAppSettings<DataCache, DataSettings> {

    /**
     * Codes passed to informObserver to tell observers which setting changed;
     * SETTING_UPDATE_NOTHING is zero.
     */
    public static final int SETTING_UPDATE_NOTHING = 0;
    public static final int SETTING_UPDATE_FAVORITE_LANGUAGE = 1;
    public static final int SETTING_UPDATE_TTS_STATUS = 2;
    public static final int SETTING_UPDATE_SSL_CONNECTION = 3;
    public static final int SETTING_UPDATE_CACHE_ENABLED = 4;

    public static final int SETTING_UPDATE_TARGET_WIKI = 5;

    public static final int SETTING_UPDATE_CROSSLINK_ENABLED = 6;
    public static final int SETTING_UPDATE_CROSSLINK_FALLBACK_ENABLED = 7;

    public static final int SETTING_UPDATE_PAGE_FONT_SIZE = 8;
    public static final int SETTING_UPDATE_AUTO_LOAD_FULL_ARTICLE = 9;

    /**
     * Favourite language code that matches no listed language; getMainVoiceRecognitionLanguage
     * then falls back to the target domain.
     */
    public static final String OTHER_LANGUAGE_CODE = "xxxx";

    /**
     * Key under which the data OBB path is read by loadAppDataIntoMemory and written by
     * saveAppData.
     */
    public static final String SETTING_DATA_OBB_PATH = "setting_data_obb_path";

    public static final String PREFERENCES_NAME = "WikieTalkiePrerences";

    public static final String PREF_CROSSLINK_STATUS = "pref_crosslink_status";
    public static final String PREF_CROSSLINK_FALLBACK_STATUS = "pref_crosslink_fallback_status";

    public static final String PREF_FAVORITE_LANG = "pref_favorite_lang";

    public static final String PREF_OFFLINE_MODE_STATUS = "pref_offline_mode_status";
    public static final String PREF_ONLINE_MODE_STATUS = "pref_online_mode_status";


    public static final String PREF_TTS_STATUS = "pref_tts_status";

    public static final String PREF_WITH_SSL = "pref_with_ssl";
    public static final String PREF_SEARCH_MODE = "pref_speech_option";

    public static final String PREF_TARGET_WIKI = "pref_target_wiki_code";

    public static final String PREF_AUTO_LOAD_FULLPAGE = "pref_auto_load_fullpage";

    public static final String PREF_FONT_SIZE = "pref_font_size";

    public static final String PREF_APP_IN_HIDING = "pref_app_in_hidding";

    // Misc data

    private String dataObbPath;

    // Settings for Crosslink
    private boolean crosslinkOn;
    private boolean crosslinkFallback;
    private boolean autoLoadFullpage;
    private int fontSize;

    // Settings for WikiAPI
    private WikiSettings wikiSettings;

    /**
     * Wiki domain read from PREF_TARGET_WIKI in initialise; it stays null when nothing was stored.
     */
    private String targetDomain;
    private int searchMode;
    private int appMode;
    private int offlineDataType;
    private boolean ttsStatus;

    // Language information
    private String langCode;
    private String appLangCode; // current default language
    private String appDefaultDomain;
    /**
     * Country part of the favourite language, empty when it has none; for example "en_AU" gives
     * "AU".
     */
    private String voiceLangCountryCode;

    /**
     * Maps an extension name to its installed flag; it is filled only through addExtName.
     */
    private HashMap<String, Boolean> extList;

    private boolean requiresExt = false;

    private ResourceManager resourceManager;

    private boolean appInHiding;
    
    public AppSettings(Context context) {
        super(context);

        // Fills the shared HTTP pool with five HttpAndroid instances only when it is empty, so
        // building another AppSettings does not grow it; getInstance is called before each add.
        if (HttpPool.size() == 0)
            for (int i = 0; i < 5; i++) {
                HttpPool.getInstance();
                HttpPool.addHttpInstance(new HttpAndroid());
            }

        wikiSettings = new WikiSettings();

        // Starts from the device locale's language until setFavoriteVoiceRecognitionLanguage
        // replaces it.
        langCode = getLocale().getLanguage();

        // for checking if we have the extension to load the app
        setExtRequired(context.getResources().getBoolean(R.bool.requiresExtension));

        extList = new HashMap<>();

        prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        setOfflineDataType(context.getResources().getInteger(R.integer.app_data_type));

        // loadPreferences also sets appLangCode and appDefaultDomain, and initialise later calls
        // length() on appDefaultDomain without a null check.
        loadPreferences();

        setPresentationParameters();
    }

    private void setPresentationParameters() {
        // Copies the HTML page parameters resource into a static PageBuilder field, so it applies
        // to every page built afterwards, not only to this instance.
        PageBuilder.html_page_parameters = context.getResources().getString(R.string.html_page_parameters);
    }

    @Override
    public void loadPreferences() {
        super.loadPreferences();

        checkThemeAvailability();

        // Each load re-reads the app language resource and pushes it as the subdomain of the
        // shared WikiApi configuration.
        appLangCode = context.getResources().getString(R.string.app_lang);
        WikiApi.getInstance().getApiConfig().setSubdomain(appLangCode);

        appDefaultDomain = context.getResources().getString(R.string.app_domain);
    }


    public String getDataObbPath() {
        return dataObbPath;
    }

    public void setDataObbPath(String dataObbPath) {
        this.dataObbPath = dataObbPath;
    }

    @Override
    public void loadSettingsIntoMemory() {
        super.loadSettingsIntoMemory();

        // The search mode default depends on the app mode: mode 2 defaults to 1 and any other mode
        // to 0; a stored PREF_SEARCH_MODE wins either way.
        if (getAppMode() == 2)
            setSearchMode(settingsCache.getInt(PREF_SEARCH_MODE, 1));
        else
            setSearchMode(settingsCache.getInt(PREF_SEARCH_MODE, 0));

        // The default favourite language is appLangCode, or the locale's language when appLangCode
        // is empty; the value is then split into language and country.
        setFavoriteVoiceRecognitionLanguage(
                settingsCache.getString(PREF_FAVORITE_LANG,
                        TextUtils.isEmpty(appLangCode) ? locale.getLanguage() : appLangCode));

        setCrosslinkOn(settingsCache.getBoolean(PREF_CROSSLINK_STATUS, true));
        // for Wiki API
        wikiSettings.enableSecureConnection(settingsCache.getBoolean(PREF_WITH_SSL, false));
        setTtsStatus(settingsCache.getBoolean(PREF_TTS_STATUS, false));

        setCrosslinkFallback(settingsCache.getBoolean(PREF_CROSSLINK_FALLBACK_STATUS, true));
        // Auto-loading of full pages defaults to on when the app mode is 1 or the
        // auto_load_full_page resource is true.
        setAutoLoadFullPageOn(settingsCache.getBoolean(PREF_AUTO_LOAD_FULLPAGE,
                getAppMode() == 1 || context.getResources().getBoolean(R.bool.auto_load_full_page)));
        fontSize = settingsCache.getInt(PREF_FONT_SIZE, context.getResources().getInteger(R.integer.page_font_size_default));

        appInHiding = settingsCache.getBoolean(PREF_APP_IN_HIDING, false);
    }

    @Override
    public void loadAppDataIntoMemory() {
        super.loadAppDataIntoMemory();

        setDataObbPath(userData.getString(SETTING_DATA_OBB_PATH));
    }

    @Override
    public void saveAppData() {

        // Puts the OBB path into user data before handing over to the superclass save.
        userData.set(SETTING_DATA_OBB_PATH, getDataObbPath());

        super.saveAppData();
    }

    public void checkThemeAvailability() {
        // Any stored theme other than the light or dark app theme is replaced with the light one
        // through updateThemePreference.
        if (themeId != R.style.AppTheme_Light
                && themeId != R.style.AppTheme_Dark)
            updateThemePreference(R.style.AppTheme_Light);
    }

    public boolean isAppInHiding() {
        return appInHiding;
    }

    public void setAppInHiding(boolean isInHiding) {
        appInHiding = isInHiding;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFavoriteVoiceRecognitionLanguage(String langCode) {
        // Splits on underscore: "en_AU" gives langCode "en" and country "AU", while "en" gives
        // "en" and an empty country; extra pieces are ignored and a null argument throws.
        String [] pieces = langCode.split("_");
        this.langCode = pieces[0];
        if (pieces.length > 1 && pieces[1] != null) {
            voiceLangCountryCode = pieces[1];
        } else {
            voiceLangCountryCode = "";
        }
    }

    public String getMainLanguageCode() {
        return langCode;
    }

    public String getVoiceLangCountryCode() {
        return voiceLangCountryCode;
    }

    public void setVoiceLangCountryCode(String countryCode) {
        voiceLangCountryCode = countryCode;
    }

    public synchronized WikiSettings getWikiSettings() {
        return wikiSettings;
    }

    public void informObserver(int settingsUpdateStatus) {
        // Marks the settings as changed before notifying, because observers are only notified
        // after setChanged; the argument is one of the SETTING_UPDATE values.
        setChanged();
        notifyObservers(settingsUpdateStatus);
    }

    public void setTtsStatus(boolean on) {
        ttsStatus = on;
    }

    public Boolean isCrosslinkOn() {
        return crosslinkOn;
    }

    public void setCrosslinkOn(Boolean crosslinkOn) {
        this.crosslinkOn = crosslinkOn;
    }

    public Boolean getCrosslinkFallback() {
        return crosslinkFallback;
    }

    public void setCrosslinkFallback(Boolean crosslinkFallback) {
        this.crosslinkFallback = crosslinkFallback;
    }

    public boolean isTtsOn() {
        return ttsStatus;
    }

    public int getSearchMode() {
        return searchMode;
    }

    public void setSearchMode(int searchMode) {
        this.searchMode = searchMode;
    }

    public int getAppMode() {
        return appMode;
    }

    public void setAppMode(int appMode) {
        this.appMode = appMode;
    }

    public int getOfflineDataType() {
        return offlineDataType;
    }

    public void setOfflineDataType(int offlineDataType) {
        this.offlineDataType = offlineDataType;
    }


    public void setTargetDomain(String targetDomain) {
        this.targetDomain = targetDomain;
    }

    public String getTargetDomain() {
        return this.targetDomain;
    }

    public Locale getLocaleByTargetDomain() {
        return getLocaleByDomain(this.targetDomain);
    }

    public Locale getLocaleByMainDomain() {
        return getLocaleByDomain(getMainLanguageDomain());
    }

    /**
     * Maps a wiki domain to a Locale. Null or "simple" become "en", and anything after a hyphen is
     * dropped, so "zh-yue" gives "zh". A match with the current locale's language returns that
     * locale itself, and any other code makes a new Locale, falling back to the current locale if
     * that throws.
     */
    public Locale getLocaleByDomain(String domain) {
        Locale l = locale;

        if (domain == null || domain.equalsIgnoreCase("simple"))
            domain = "en";

        if (domain.contains("-"))
            domain = domain.substring(0, domain.indexOf('-'));

        if (domain.equalsIgnoreCase(locale.getLanguage())) {
            l = locale;
        } else {
            try {
                l = new Locale(domain);
            } catch (Exception e) {
                // do nothing, use default instead
                l = locale;
            }
        }

        return l;
    }

    public int getThemeIndex() {
        // Returns index 1 for the dark theme and 0 for every other theme id.
        return getThemeId() == R.style.AppTheme_Dark ? 1 : 0;
    }

    public boolean hasCrosslinkPreferenceBeenSet() {
        // Tells a stored crosslink choice apart from the default true used in
        // loadSettingsIntoMemory.
        return getSettingsCache().contains(PREF_CROSSLINK_STATUS);
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * Looks up the language with its country first, for example "en_AU", then the bare code "en",
     * and returns null when neither is known. resourceManager must already be set, through
     * initialise or setResourceManager.
     */
    public ResourceManager.VoiceLanguage getVoiceRecognitionLanguage() {
        ResourceManager.VoiceLanguage vl = null;
        if (!TextUtils.isEmpty(voiceLangCountryCode)) {
            vl = resourceManager.getVoiceLanguage(
				langCode + "_" + voiceLangCountryCode);
        }

        if (vl == null)
            vl = resourceManager.getVoiceLanguage(langCode);

        return vl;
    }

    /**
     * Uses the target domain when the favourite language is the other-language code or has no
     * voice language; otherwise it uses the first wiki domain of that voice language.
     */
    public String getMainVoiceRecognitionLanguage() {
        if (langCode.equalsIgnoreCase(AppSettings.OTHER_LANGUAGE_CODE)
            || getVoiceRecognitionLanguage() == null) {
            return targetDomain;
        }
	
        return getVoiceRecognitionLanguage().wikiDomains[0];
    }


    public String getMainLanguageDomain() {
        // The domain is the main language code itself, so for example "en" is both.
        return getMainLanguageCode();
    }

    public boolean isAutoLoadFullPageOn() {
        return autoLoadFullpage;
    }

    public void setAutoLoadFullPageOn(boolean autoLoadFullPage) {
        this.autoLoadFullpage = autoLoadFullPage;
    }

    public boolean isExtRequired() {
        return requiresExt;
    }

    public void addExtName(String ext, boolean hasInstalled) {
        extList.put(ext, hasInstalled);
    }

    public boolean hasExtInstalled(String ext) {
        // Names that were never added report false.
        if (extList.containsKey(ext))
            return extList.get(ext);

        return false;
    }

    public void setExtRequired(boolean required) {
        requiresExt = required;
    }

    public String getDefaultDomain() {
        return appDefaultDomain;
    }

    public String getAppLangCode() {
        return appLangCode;
    }

    public String getAppMathCachePath() {
        return getCacheDir().getAbsolutePath() + File.separator + "math" + File.separator;
    }

    @Override
    public boolean isCacheEnabled() {
        // Stored in the settings cache under pref_cache_enabled, defaulting to on.
        return settingsCache.getBoolean("pref_cache_enabled", true);
    }

    @Override
    public void setCacheEnabled(boolean enabled) {
        settingsCache.set("pref_cache_enabled", enabled);
    }

    public boolean isOfflineModePreferred(String domain) {
        // by default, offline mode is preferred
        return getSettingsCache().getBoolean(PREF_OFFLINE_MODE_STATUS + "-" + domain, true);
    }

    public boolean isOfflineModePreferred() {
        // Uses the main language code as the domain.
        return isOfflineModePreferred(getMainLanguageDomain());
    }

    public void setOfflineModePreferred(boolean preferred) {
        setOfflineModePreferred(getMainLanguageDomain(), preferred);
    }

    public void setOfflineModePreferred(String domain, boolean preferred) {
        getSettingsCache().set(PREF_OFFLINE_MODE_STATUS + "-" + domain, preferred);
    }



    @Override
    public DataSettings getSettingsCache() {
        // Creates the cache lazily, so this never returns null.
        if (super.getSettingsCache() == null)
            setSettingsCache(new DataSettings());

        return settingsCache;
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public void initialise(ResourceManager resourceManager) {
        // The resource manager is set first because the voice-language lookup below uses it;
        // appDefaultDomain is only filled when the app_domain resource was empty, using the voice
        // language's first wiki domain or "en".
        setResourceManager(resourceManager);
        ResourceManager.VoiceLanguage vl = getVoiceRecognitionLanguage();
        if (appDefaultDomain.length() == 0) {
            appDefaultDomain = vl != null ? vl.wikiDomains[0] : "en"; // default to be en for the encyclopedia
        }

        // The target domain comes from the stored preference and stays null when none was saved.
        setTargetDomain(getSettingsCache().getString(PREF_TARGET_WIKI, null));
    }
}
