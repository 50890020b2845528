/*
 * Builds the settings screen from the preferences XML, stored in its own named shared-preferences
 * file, and fills each widget from AppSettings. It also wires the donate, theme and clear-cache
 * buttons to the controller. While resumed, it listens for changes to that file. Each change is
 * copied into AppSettings and its matching stored entry, the widget is refreshed, and observers
 * get a numeric code. An OPERATION intent extra of 1 or 2 opens the language or target-wiki list
 * at start. Any non-zero OPERATION makes the activity close after the first change. onCreate has
 * to apply the theme before super.onCreate and fill the widgets before reading the extra.
 */
package au.com.dalvetra.wt;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import au.com.dalvetra.wiki.ResourceWiki;
import au.com.dalvetra.wiki.wiki.WikiLang;

/**
 * An activity that provides user with preferences that affect how the program works.
 *
 */
public class ActivitySettingsOld extends PreferenceActivity
									implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Keys used both to find widgets on the screen and to tell which entry changed in
     * onSharedPreferenceChanged.
     */
    public static final String KEY_PREFERENCE_LANGUAGE_LIST = "key_preference_language_list";
    public static final String KEY_PREFERENCE_TARGET_LIST = "key_preference_target_list";
    public static final String KEY_PREFERENCE_TTS_STATUS = "key_preference_tts_status";
    public static final String KEY_PREFERENCE_CACHE_STATUS = "key_preference_clear_status";
    public static final String KEY_PREFERENCE_CROSSLINK_STATUS = "key_preference_crosslink_status";
    public static final String KEY_PREFERENCE_CROSSLINK_FALLBACK_STATUS = "key_preference_crosslink_fallback_status";
    public static final String KEY_PREFERENCE_SEARCH_MODE = "key_preference_speech_option";
    public static final String KEY_PREFERENCE_BUTTON_CLEAR_CACHE = "key_preference_button_clear_cache";
    public static final String KEY_PREFERENCE_BUTTON_THEME = "key_preference_button_theme";
    public static final String KEY_PREFERENCE_WITH_SSL = "key_preference_with_ssl";
    public static final String KEY_PREFERENCE_PAGE_FONT_SIZE = "key_preference_page_font_size";
    public static final String KEY_PREFERENCE_AUTO_LOAD_FULL_ARTICLE = "key_preference_auto_load_fullpage";
    public static final String KEY_PREFERENCE_BUTTON_DONATE = "key_preference_button_donate";

    private SharedPreferences preferences;
    private PreferenceScreen settingsScreen;
    private ResourceManager resourceManager;
    private AppSettings settings;
	/**
	 * Assigned in setLanguagePreference; stays null until that runs, and
	 * receiveInterActivityParameters reads its order for OPERATION 1.
	 */
	private ListPreference langList;
	/**
	 * Set when the activity is started with a non-zero OPERATION and cleared by the first handled
	 * change, so the activity finishes at most once for it.
	 */
	private boolean exitActivityAfterPrefSet;
	private Controller controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		controller = App.getInstance();
	    ((UI) controller.getUi()).setupTheme(this);
		super.onCreate(savedInstanceState);

		exitActivityAfterPrefSet = false;

		settings = (AppSettings) controller.getSettings();

		resourceManager = App.getInstance().getResourceManager();

		// The file name must be set before getSharedPreferences and addPreferencesFromResource, so
		// that reads and widget writes go to this named store.
		getPreferenceManager().setSharedPreferencesName("WikieTalkiePrerences");
		preferences = getPreferenceManager().getSharedPreferences();
		addPreferencesFromResource(R.xml.preferences);
		settingsScreen = getPreferenceScreen();

		// Widgets are filled before the intent extra is read, because OPERATION 1 needs langList,
		// which setLanguagePreference assigns.
		populatePreferenceSetting();
		setupPreferenceButtons();

		receiveInterActivityParameters();
	}

	private void setupPreferenceButtons() {
		// The support category is removed when settings report an ad or say not to show donation;
		// only otherwise does the donate button get a click handler.
		if (settings.hasAd() || !controller.getSettings().toShowDonation()) {
			PreferenceCategory prefCat = (PreferenceCategory) settingsScreen.findPreference("key_preference_category_support_us");
			if (prefCat != null) {
				settingsScreen.removePreference(prefCat);
			}
		}
		else {
			Preference donatePreference = settingsScreen.findPreference(KEY_PREFERENCE_BUTTON_DONATE);
			if (donatePreference != null) {
				donatePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
					@Override
					public boolean onPreferenceClick(Preference preference) {
						controller.startDonationActivity();
						return true;
					}
				});
			}
		}

		Preference btn_theme = (Preference) settingsScreen.findPreference(KEY_PREFERENCE_BUTTON_THEME);
		btn_theme.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				controller.showThemeChooser();
				return true;
			}
		});


		// The summary is the theme name at the saved theme index, so that index must lie within
		// the available_themes_default array.
		btn_theme.setSummary(getResources().getStringArray(R.array.available_themes_default)[settings.getThemeIndex()]);
	}

	private void receiveInterActivityParameters() {
		// get parameter
		int operation = 0;
		// With no extras, OPERATION stays 0, so the screen behaves normally and does not
		// auto-close.
		if (getIntent().getExtras() != null) {
			operation = getIntent().getExtras().getInt("OPERATION");
		}
		if (operation != 0) {
			// Any non-zero value sets the exit flag, including values other than 1 and 2 that open
			// no list.
			exitActivityAfterPrefSet = true;
		} // if

		int whichPref = -1;
		switch (operation) {
			case 1: { // language setting
                whichPref = langList.getOrder();
				break;
			}
			case 2: { // target wiki setting
                ListPreference target = (ListPreference) settingsScreen.findPreference(KEY_PREFERENCE_TARGET_LIST);
                whichPref = target.getOrder();
                break;
			}
		} // switch

		if (whichPref > -1) {
			// The following code simulates a click event on the preference
			settingsScreen.onItemClick(null, null, whichPref + 1, 0);
		}
	}

	private void populatePreferenceSetting() {
		setSearchModePreference();

		setLanguagePreference();

		setCrosslinkPreference();

		setCrosslinkFallbackPreference();

		setTargetWikiPreference();
		
		setAutoLoadFullArticlePreference();
		
		setPageFontSizePreference();

		setCacheStatusPreference();

		setClearCacheButtonPreference();

		setTtsStatusPreference();

		setSslConnectionPreference();

	}

	private void setAutoLoadFullArticlePreference() {
		CheckBoxPreference autoLoadFullArticlePref = (CheckBoxPreference)settingsScreen.
				findPreference(KEY_PREFERENCE_AUTO_LOAD_FULL_ARTICLE);

		if(autoLoadFullArticlePref != null) {
			autoLoadFullArticlePref.setChecked(settings.isAutoLoadFullPageOn());
			String summary = getResources().getString(
					settings.isAutoLoadFullPageOn() ?
							R.string.enabled : R.string.disabled) + ". " +
					getResources().getString(R.string.preference_auto_load_fullpage_summary);
			autoLoadFullArticlePref.setSummary(summary);
		}
	}


	private void setLanguagePreference() {
        langList = (ListPreference) settingsScreen.findPreference(KEY_PREFERENCE_LANGUAGE_LIST);
        if (langList != null) {

			// Entries from the resource manager are used only when the XML gave the list none.
			if (langList.getEntryValues() == null || langList.getEntryValues().length == 0) {
				langList.setEntries(resourceManager.getGvrSupportedLanguageNatives());
				langList.setEntryValues(resourceManager.getGvrSupportedLanguageCodes());
			}

			String lang = settings.getMainLanguageCode();
            String localeCode = settings.getVoiceLangCountryCode();

			setPrefFavLangSummary();

            // When a country code exists, the list value becomes language_country, but only if the
            // resource manager knows that voice language. For example, "en" and "AU" give "en_AU"
            // if known, otherwise "en".
            if (localeCode != null && localeCode.length() > 0) {
                String tmpLang = lang + '_' + localeCode;
                if (resourceManager.getVoiceLanguage(tmpLang) != null) {
                    lang = tmpLang;
                }
            }

            langList.setValue(lang);
        }
	}

	public void setCrosslinkPreference() {
		CheckBoxPreference cbp = (CheckBoxPreference) settingsScreen.findPreference(KEY_PREFERENCE_CROSSLINK_STATUS);

		if (cbp != null) {
			cbp.setChecked(settings.isCrosslinkOn());
		}
	}

	private void setCrosslinkFallbackPreference() {
		CheckBoxPreference cbp = (CheckBoxPreference) settingsScreen.findPreference(KEY_PREFERENCE_CROSSLINK_FALLBACK_STATUS);

		if (cbp != null) {
			cbp.setChecked(settings.getCrosslinkFallback());
		}
	}

	public void setTargetWikiPreference() {
        ListPreference target = (ListPreference) settingsScreen.findPreference(KEY_PREFERENCE_TARGET_LIST);

        if (target != null) {
        	String targetWiki = settings.getTargetDomain();

        	// The value is set only on this first fill; later calls, for example after a change,
        	// only refresh the summary.
        	if (target.getEntryValues() == null || target.getEntryValues().length == 0) {
        		target.setEntries(ResourceWiki.getWikipediaLanguageNatives());
				target.setEntryValues(ResourceWiki.getWikipediaLanguageCodes());
				target.setValue(targetWiki);
        	}

			// The summary is the wiki language name for the target code. If the code is not a wiki
			// language, it is looked up as a voice language, and the name of that language's first
			// wiki domain is shown.
			WikiLang lang = ResourceWiki.getWikiLang(targetWiki);
        	if (lang != null) {
				target.setSummary(lang.getName());
			} else {
        		ResourceManager.VoiceLanguage vl = resourceManager.getVoiceLanguage(targetWiki);
				target.setSummary(ResourceWiki.getWikiLang(vl.wikiDomains[0]).getName());
			}
		}
	}

	private void setPageFontSizePreference() {
	}

	private void setCacheStatusPreference() {
		CheckBoxPreference cbp = (CheckBoxPreference) settingsScreen.findPreference(KEY_PREFERENCE_CACHE_STATUS);

		if (cbp != null) {
			cbp.setChecked(settings.isCacheEnabled());
		}
	}

	private void setClearCacheButtonPreference() {
		Preference btn_clear_cache = (Preference) settingsScreen.findPreference(KEY_PREFERENCE_BUTTON_CLEAR_CACHE);
		btn_clear_cache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				controller.promptClearCacheDialog();
				return true;
			}
		});
	}

	private void setSslConnectionPreference() {
		CheckBoxPreference cbp = (CheckBoxPreference) settingsScreen.findPreference(KEY_PREFERENCE_WITH_SSL);

		if (cbp != null) {
			cbp.setChecked(settings.getWikiSettings().isSecureConnectionEnabled());
		}
	}

	/**
	 * Set the value and summary of the search mode preference.
	 */
    private void setSearchModePreference() {

        ListPreference targetSearchModePreference =
            (ListPreference) settingsScreen.findPreference(KEY_PREFERENCE_SEARCH_MODE);

        if (targetSearchModePreference != null) {
            // The mode is kept as an int but the list stores strings, and the summary indexes
            // preference_speech_option by the mode, so mode 1 shows the second entry.
            targetSearchModePreference.setValue(String.valueOf(settings.getSearchMode()));
            targetSearchModePreference.setSummary(
                getResources().
                getStringArray(R.array.preference_speech_option)[settings.getSearchMode()]);
        }
    }
    
    private void setTtsStatusPreference() {
        CheckBoxPreference ttsStatusCheckbox =
            (CheckBoxPreference) settingsScreen.findPreference(KEY_PREFERENCE_TTS_STATUS);

        if (ttsStatusCheckbox != null) {
            ttsStatusCheckbox.setChecked(settings.isTtsOn());

            // With TTS available, the box is enabled and only the summary for the current state is
            // set. Without it, the box is disabled and every summary says data is required.
            if (controller.isTtsServiceAvailable()) {
            	ttsStatusCheckbox.setEnabled(true);
            	
            	if (settings.isTtsOn()) {
            		ttsStatusCheckbox.setSummaryOn(R.string.tts_on);
            	} else {
            		ttsStatusCheckbox.setSummaryOff(R.string.tts_off);
            	}
            } else {
            	ttsStatusCheckbox.setEnabled(false);
            	ttsStatusCheckbox.setSummary(R.string.tts_data_required);
            	ttsStatusCheckbox.setSummaryOff(R.string.tts_data_required);
            	ttsStatusCheckbox.setSummaryOn(R.string.tts_data_required);
            }
        }
    }

	private void setPrefFavLangSummary() {
		ResourceManager.VoiceLanguage lang = settings.getVoiceRecognitionLanguage();
		if (lang != null && langList != null) {
			langList.setSummary(lang.langNative);
		}
	}

    /**
     * The language code goes both into AppSettings and into the "pref_favorite_lang" entry of this
     * activity's store.
     */
    private void setPrefFavLang(String langCode) {
		SharedPreferences.Editor editor = preferences.edit();
		settings.setFavoriteVoiceRecognitionLanguage(langCode);
		editor.putString("pref_favorite_lang", langCode);
		editor.commit();
	}

    // To keep track of preference changes
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Code given to informObserver: 1 language, 2 TTS, 3 SSL, 4 cache, 5 target, 6 crosslink,
		// 7 fallback, 8 font size, 9 auto-load. It is 0 for search mode, an unmatched key or a
		// refused cache change.
		int info = 0;

        if (key.equals(KEY_PREFERENCE_LANGUAGE_LIST)) {
			String langCode = prefs.getString(key, resourceManager.getDefaultLangCode());
			setPrefFavLang(langCode);
			setPrefFavLangSummary();

			// With crosslink off, the target wiki follows the chosen language and its summary is
			// refreshed.
			if (!settings.isCrosslinkOn()) {
				settings.setTargetDomain(langCode);
				setTargetWikiPreference();
			}

			info = 1;

        } else if (key.equals(KEY_PREFERENCE_TARGET_LIST)) {
			String wikiCode = prefs.getString(key, resourceManager.getDefaultLangCode());

			settings.setTargetDomain(wikiCode);
			settings.updatePreference("pref_target_wiki_code", wikiCode);
            setTargetWikiPreference();

			info = 5;

        } else if (key.equals(KEY_PREFERENCE_TTS_STATUS)) {
            boolean status = prefs.getBoolean(key, false);

			settings.setTtsStatus(status);
			settings.updatePreference("pref_tts_status", status);
        	setTtsStatusPreference();

			info = 2;

        } else if (key.equals(KEY_PREFERENCE_SEARCH_MODE)) {
        	String mode = prefs.getString(key, String.valueOf(0));
        	// ListPreference stores the mode as a string, so it is parsed here; a non-numeric
        	// value would throw NumberFormatException.
        	Integer modeNum = Integer.parseInt(mode);

        	settings.setSearchMode(modeNum);
			settings.updatePreference("pref_speech_option", modeNum);
        	setSearchModePreference();

			info = 0;

        } else if (key.equals(KEY_PREFERENCE_WITH_SSL)) {
			boolean status = prefs.getBoolean(key, true);

			settings.getWikiSettings().enableSecureConnection(status);
			settings.updatePreference("pref_with_ssl", status);
			setSslConnectionPreference();

			info = 3;

        } else if (key.equals(KEY_PREFERENCE_CACHE_STATUS)) {
        	boolean cacheStatus = prefs.getBoolean(key, false);

        	// Turning the cache on is refused when history reports its cache disabled. The
        	// controller complains with code 0, and false is stored in settings and shown in the
        	// checkbox. info stays 0.
        	if (!controller.getHistory().isCacheEnabled() && cacheStatus) {
        		controller.complains(0);
				cacheStatus = false;
			} else {
				info = 4;
			}

			settings.updatePreference("pref_cache_enabled", cacheStatus);

			settings.setCacheEnabled(cacheStatus);
        	setCacheStatusPreference();

        } else if (key.equals(KEY_PREFERENCE_CROSSLINK_STATUS)) {
			// The current settings value is the default, so a missing entry leaves crosslink
			// unchanged.
			boolean status = prefs.getBoolean(key, settings.isCrosslinkOn());

			settings.setCrosslinkOn(status);
			settings.updatePreference("pref_crosslink_status", status);
			setCrosslinkPreference();

			setTargetWikiPreference();

			info = 6;

        } else if (key.equals(KEY_PREFERENCE_CROSSLINK_FALLBACK_STATUS)) {
			boolean status = prefs.getBoolean(key, settings.getCrosslinkFallback());

			settings.setCrosslinkFallback(status);
			settings.updatePreference("pref_crosslink_fallback_status", status);
			setCrosslinkFallbackPreference();

			info = 7;

        } else if (key.equals(KEY_PREFERENCE_PAGE_FONT_SIZE)) {
			int fontSize = prefs.getInt(key, settings.getFontSize());

			settings.setFontSize(fontSize);
			settings.updatePreference("pref_font_size", fontSize);

			info = 8;
        } else if (key.equals(KEY_PREFERENCE_AUTO_LOAD_FULL_ARTICLE)) {
			 boolean autoLoadFullPage = prefs.getBoolean(key, false);
			settings.setAutoLoadFullPageOn(autoLoadFullPage);
			settings.updatePreference("pref_auto_load_fullpage", autoLoadFullPage);
			setAutoLoadFullArticlePreference();
			info = 9;
		}

		settings.informObserver(info);

		// The flag is cleared before finish so a later change cannot call finish again.
		if (exitActivityAfterPrefSet) {
			exitActivityAfterPrefSet = false;
			finish();
		}

	} // onSharedPreferenceChanged

    @Override
	protected void onPause() {
		super.onPause();
		// Unregistering on pause and registering on resume means only changes made while the
		// screen is in front reach the handler. Widget values written during onCreate, before
		// registration, are not handled as user changes.
		settingsScreen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The controller is pointed at this activity while it is in front.
		controller.setContext(this);
		settingsScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
}
