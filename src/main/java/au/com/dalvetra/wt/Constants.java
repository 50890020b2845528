/*
 * Collects the shared integer and string constants of this package: page codes, inter-activity and
 * service command strings, complaint, message and broadcast codes, theme, search and app-mode
 * values, offline package names and data file names, and preference and intent-extra keys. Every
 * field is implicitly public, static and final because it sits in an interface, so the fields
 * written without modifiers are constants just like the rest. All ints and strings here are
 * compile-time constants, which the compiler copies into the classes that use them, so changing a
 * value means rebuilding those classes. Only the two arrays are created when the interface is
 * initialized.
 */
package au.com.dalvetra.wt;

/**
 * Implementers see these constants together with every constant of au.com.dalvetra.app.Constants, so a
 * name declared here hides one of the same name there.
 */
public interface Constants extends au.com.dalvetra.app.Constants {

    /**
     * PAGE_NONE is 0 and the two real pages are 1 and 2, so PAGE_ALL (3) is their sum, which also
     * equals their bitwise OR because 1 and 2 occupy separate bits.
     */
    public static final int PAGE_NONE = 0;
    public static final int PAGE_MAIN = 1;
    public static final int PAGE_ARTICLE = 2;
    public static final int PAGE_ALL = 3;
    /**
     * PAGES_NUM counts only the main and article pages. Each *_INDEX value below is its page code
     * minus 1, giving 0 and 1, which is exactly the zero-based range 0 to PAGES_NUM-1.
     */
    public static final int PAGES_NUM = 2;
    public static final int PAGE_MAIN_INDEX = PAGE_MAIN-1;
    public static final int PAGE_FULLARTICLE_INDEX = PAGE_ARTICLE-1;

    String INTER_ACTIVITY_CALL_OPERATION = "OPERATION";
    public static final int INVOKE_NOTHING = 0;
    public static final int INVOKE_LANGUAGE_LIST = 1;
    public static final int INVOKE_TARGET_WIKI_LIST = 2;

    String FEED_SERVICE_COMMAND_START = "FSC_START";
    String FEED_SERVICE_COMMAND_DISPLAY_FEED = "FSC_DF";

    String LOCAL_SERVICE_COMMAND_PULL_FEED = "LSC_PF";
    String LOCAL_SERVICE_COMMAND_REQUEST_DATA = "LSC_RD";

    /**
     * The complaint codes from cache-not-available to share-succeeded run consecutively from 0 to
     * 8.
     */
    public static final int COMPLAINT_CACHE_NOT_AVAILABLE = 0;
    public static final int COMPLAINT_CROSSLINK_IS_NOT_ON = 1;
    public static final int COMPLAINT_NEED_INTERNET_ACCESS = 2;
    public static final int COMPLAINT_NEED_INTERNET_ACCESS_4HOMEPAGE = 3;
    public static final int COMPLAINT_NEED_INTERNET_ACCESS_4WIKIPEDIA = 4;
    public static final int COMPLAINT_NEED_INTERNET_ACCESS_4ONLINEMODE = 5;
    public static final int COMPLAINT_DATA_UNPACK_ERROR = 6;
    public static final int COMPLAINT_SHARE_MESSAGE_FAILED = 7;
    public static final int COMPLAINT_SHARE_MESSAGE_SUCCEEDED = 8;
    public static final int COMPLAINT_AUTHORIZATION_ATTEMPT_FAILED = 0;

    /**
     * Theme and search-mode values each form a 0/1 pair.
     */
    public static final int THEME_LIGHT = 0;
    public static final int THEME_DARK = 1;
    public static final int SEARCH_MODE_WALKIE_TALKIE = 0;
    public static final int SEARCH_MODE_TRADITIONAL = 1;
    /**
     * SEARCH_METHOD_NONE is -1, outside the 0 to 2 range of the real search methods, so it can
     * never collide with one of them.
     */
    public static final int SEARCH_METHOD_NONE = -1;
    public static final int SEARCH_METHOD_WIKIPEDIA = 0;
    public static final int SEARCH_METHOD_LOCAL = 1;
    public static final int SEARCH_METHOD_LOCAL_TITLE = 2;
    String SEARCH_QUERY_STRING = "search_query_string";
    String SEARCH_QUERY_DOMAIN = "search_query_domain";

    String OFFLINE_PACKAGE_PREFIX_FULL = "au.com.dalvetra.wiki.offline.full.";
    String OFFLINE_PACKAGE_PREFIX_EXT1_ = "au.com.dalvetra.wiki.offline.ext.";
    /**
     * The prefixes end in a dot, so a language code appends directly. This gives
     * "au.com.dalvetra.wiki.offline.full.zh", and the next line gives
     * "au.com.dalvetra.wiki.offline.ext.zh1".
     */
    String OFFLINE_PACKAGE_FULL_CHINESE = OFFLINE_PACKAGE_PREFIX_FULL + "zh";
    String OFFLINE_PACKAGE_EXT1_CHINESE = OFFLINE_PACKAGE_PREFIX_EXT1_ + "zh" + "1";
    String OFFLINE_HOST = "offline.wiki.example";
    /**
     * final fixes only the array reference. The elements are in a set order: the full package
     * first, then the ext package.
     */
    String[] OFFLINE_PACKAGES_CHINESE = new String[] {OFFLINE_PACKAGE_FULL_CHINESE, OFFLINE_PACKAGE_EXT1_CHINESE };
    /**
     * Holds seven language codes.
     */
    String[] OFFLINE_LANGUAGES_SUPPORTED = new String[] {"zh", "tr", "ar", "ko", "nl", "es", "he" };

    /**
     * 0 means no offline data; 1 and 2 name the two kinds of offline data.
     */
    public static final int OFFLINE_DATA_TYPE_NONE = 0;
    public static final int OFFLINE_DATA_TYPE_ABSTRACT = 1;
    public static final int OFFLINE_DATA_TYPE_FULLTEXT = 2;

    String DATABASE_FILE_NAME = "wikipedia.db";
    String INDEX_FILE_NAME = "index.db";
    String DOCLIST_FILE_NAME = "doc.lst";

    /**
     * Message codes follow no ordering, but each MESSAGE_ value differs from every other, so a
     * switch on a message code reaches exactly one case. A new code has to stay distinct from all
     * of them.
     */
    public static final int MESSAGE_TTS_READY = 333;
    public static final int MESSAGE_FEATURED_FEED_LOADED = 222;
    public static final int MESSAGE_LANGUAGE_LINKS_LOADED = 111;
    public static final int MESSAGE_SOCIAL_NETWORK_STATUS = 1111;
    public static final int MESSAGE_SEARCH_SEARCH_FINISHED = 2222;
    public static final int MESSAGE_COMPLAINT = 444;
    public static final int MESSAGE_FULL_ARTICLE_LOADED_IN_WEBVIEW = 555;
    public static final int MESSAGE_FULL_ARTICLE_READY = 666;
    public static final int MESSAGE_SCREEN_PAGE_READY = 777;
    /**
     * The last five message codes are consecutive, from 333337 to 333341.
     */
    public static final int MESSAGE_OPEN_SEARCH = 333337;
    public static final int MESSAGE_SEARCH_RESULT = 333338;
    public static final int MESSAGE_DATABASE_CLOSE = 333339;
    public static final int MESSAGE_DATABASE_OPEN = 333340;
    public static final int MESSAGE_BROADCAST_DOWNLOAD_FINISHED = 333341;

    /**
     * The two list ids are adjacent, 1103 and 1104.
     */
    public static final int LIST_WIKIPEDIA_MAIN = 1103;
    public static final int LIST_WIKIPEDIA_ALTER = 1104;

    /**
     * Like PAGE_ALL, APP_STATE_INITIALIZED_ALL is 1 + 2 = 3, the value both partial states give
     * when combined by addition or by bitwise OR.
     */
    public static final int APP_STATE_NONE = 0;
    public static final int APP_STATE_INITIALIZED_MAIN = 1;
    public static final int APP_STATE_INITIALIZED_BACKGROUND = 2;
    public static final int APP_STATE_INITIALIZED_ALL = APP_STATE_INITIALIZED_MAIN + APP_STATE_INITIALIZED_BACKGROUND;

    public static final int SOCIAL_NETWORK_STATUS_AUTHORIZED = 1;

    /**
     * Broadcast codes are consecutive, from 88001 to 88004.
     */
    public static final int BROADCAST_MESSAGE_PAGE = 88001;
    public static final int BROADCAST_MESSAGE_LANG_LINKS = 88002;
    public static final int BROADCAST_MESSAGE_PAGES = 88003;
    public static final int BROADCAST_MESSAGE_DRAWER_RIGHT_CLOSE = 88004;

    /**
     * App modes start at 1, and no zero mode is declared.
     */
    public static final int APP_MODE_WIKIE_TALKIE = 1;
    public static final int APP_MODE_WIKIE_TALKIE_OFFLINE = 2;
    public static final int APP_MODE_WIKIE_TALKIE_OFFLINE_FULL = 3;

    String INTENT_PARAM_WIKI_DOMAIN = "INTENT_PARAM_WIKI_DOMAIN";
    String STATE_HISTORY = "state_history";
    String STATE_PAGE = "state_page";

    /**
     * All three extra keys share the dotted prefix "au.com.dalvetra.wiki.offline.extra.".
     */
    String INTENT_EXTRA_KEY_CHECK_EXTENSION = "au.com.dalvetra.wiki.offline.extra.CHECK_EXTENSION";
    String INTENT_EXTRA_KEY_START_FOR_CONTENT_PROVIDER = "au.com.dalvetra.wiki.offline.extra.FOR_CONTENT_PROVIDER";
    String INTENT_EXTRA_KEY_BACK_FROM = "au.com.dalvetra.wiki.offline.extra.BACK_FROM";

    /**
     * A lookup matches the string value, not the field name, and some values differ from their
     * names. For example, KEY_PREFERENCE_SEARCH_MODE is "key_preference_speech_option" and
     * KEY_PREFERENCE_CACHE_STATUS is "key_preference_clear_status".
     */
    String KEY_PREFERENCE_SEARCH_MODE = "key_preference_speech_option";
    String KEY_PREFERENCE_CACHE_STATUS = "key_preference_clear_status";
    String KEY_PREFERENCE_TTS_STATUS = "key_preference_tts_status";
    String KEY_PREFERENCE_CROSSLINK_STATUS = "key_preference_crosslink_status";
    String KEY_PREFERENCE_CROSSLINK_FALLBACK_STATUS = "key_preference_crosslink_fallback_status";

    String KEY_PREFERENCE_PAGE_FONT_SIZE = "key_preference_page_font_size";
    String KEY_PREFERENCE_TARGET_LIST = "key_preference_target_list";
    String KEY_PREFERENCE_BUTTON_CLEAR_CACHE = "key_preference_button_clear_cache";
    String KEY_PREFERENCE_BUTTON_THEME = "key_preference_button_theme";
    String KEY_PREFERENCE_BUTTON_DONATE = "key_preference_button_donate";
    String KEY_PREFERENCE_LANGUAGE_LIST = "key_preference_language_list";

    /**
     * These offline keys start with "key_settings_", while the SSL and auto-load keys further down
     * keep the "key_preference_" prefix.
     */
    String KEY_PREFERENCE_OFFLINE_MODE = "key_settings_offline_mode";
    String KEY_PREFERENCE_OFFLINE_WIKIPEDIA = "key_settings_offline_wikipedia";
    String KEY_PREFERENCE_OFFLINE_WIKIPEDIA_TOTAL = "key_settings_offline_wikipedia_download";
    String KEY_PREFERENCE_WITH_SSL = "key_preference_with_ssl";
    String KEY_PREFERENCE_AUTO_LOAD_FULL_ARTICLE = "key_preference_auto_load_fullpage";

    String DATA_PROMPT_SEARCH = "DATA_PROMPT_SEARCH";

    String LOCALHOST = "localhost";


}
