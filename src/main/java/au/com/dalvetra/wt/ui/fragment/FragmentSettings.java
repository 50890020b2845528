/*
 * A settings screen that fills each preference row from the app's settings object and writes the
 * user's changes back to it. onCreatePreferences inflates the layout, fills the rows, wires the
 * button rows, then reads the launching intent's extras. onResume refreshes every row and
 * registers this fragment as the shared-preference listener, and onPause unregisters it, so
 * onSharedPreferenceChanged runs only while the screen is in the foreground. Each handled change
 * updates the settings object, persists it with updatePreference, refreshes its row and notifies
 * the settings observer with a numeric code. When the screen was opened for a specific operation,
 * the first change also closes the activity.
 */
package au.com.dalvetra.wt.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import au.com.dalvetra.android.widget.SeekBarPreference;
import au.com.dalvetra.app.ui.CommonFragmentSettings;
import au.com.dalvetra.wiki.ResourceWiki;
import au.com.dalvetra.wiki.wiki.WikiLang;
import au.com.dalvetra.wt.App;
import au.com.dalvetra.wt.AppSettings;
import au.com.dalvetra.wt.Constants;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.R;
import au.com.dalvetra.wt.ResourceManager;

public class FragmentSettings extends CommonFragmentSettings implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private AppSettings settings;
    private ResourceManager resourceManager;
    private PreferenceScreen settingsScreen;
    private SharedPreferences prefs;
    private ListPreference langList;
    private Controller controller;

    /**
     * Set when the intent requests an operation; the first preference change clears it and
     * finishes the activity, so the user returns to the caller after one choice.
     */
    private boolean exitActivityAfterPrefSet;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);

        controller = App.getInstance();
        exitActivityAfterPrefSet = false;
        settings = (AppSettings) controller.getSettings();
        resourceManager = App.getInstance().getResourceManager();

        // The prefs field, which setPrefFavLang writes to, comes from this named store.
        getPreferenceManager().setSharedPreferencesName("WikieTalkiePrerences");
        prefs = getPreferenceManager().getSharedPreferences();

        settingsScreen = getPreferenceScreen();

        // Must run before receiveInterActivityParameters, because setLanguagePreference assigns
        // langList, which the language-list case uses.
        populatePreferenceSetting();

        setupPreferenceButtons();

        receiveInterActivityParameters();
    }

    private void setupPreferenceButtons() {
        // Show the donation button only when no ads are shown and donation is wanted
        if (settings.hasAd() == false && controller.getSettings().toShowDonation()) {
            Preference pref = settingsScreen.findPreference("key_preference_button_donate");

            if (pref != null) {
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        controller.startDonationActivity();
                        return true;
                    }
                });
            }
        }
        else {
            // When ads are shown or donation is not wanted, the whole support category is removed,
            // not just the donate button.
            PreferenceCategory pref = (PreferenceCategory) settingsScreen.findPreference("key_preference_category_support_us");
            if (pref != null) {
                settingsScreen.removePreference(pref);
            }
        }

        // Setup theme button
        Preference pref = settingsScreen.findPreference("key_preference_button_theme");
        // The theme row must exist in the layout, since the lookup result is used without a null
        // check.
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                controller.showThemeChooser();
                return true;
            }
        });

        // The stored theme index is a position in the theme-name array, so index 2 shows the third
        // name; it must lie within the array's bounds.
        int selectedThemeIndex = settings.getThemeIndex();
        String[] themeNames = getResources().getStringArray(R.array.available_themes_default);
        String selectedThemeName = themeNames[selectedThemeIndex];
        pref.setSummary(selectedThemeName);
    }

    private void receiveInterActivityParameters() {

        /**
         * Handle parameters passed in from intent if any
         */
        int chIndex = 0;

        // With no extras, chIndex stays 0; Bundle.getInt also returns 0 when the key is absent.
        if (getActivity().getIntent().getExtras() != null) {
            chIndex = getActivity().getIntent().getExtras().getInt(Constants.INTER_ACTIVITY_CALL_OPERATION);
        }

        // Any requested operation makes the next preference change close the activity.
        if (chIndex != Constants.INVOKE_NOTHING) {
            exitActivityAfterPrefSet = true;
        }

        switch (chIndex) {
            case Constants.INVOKE_NOTHING:
                // The setting page is not called either by button voice search or button "switch to ..."
                break;
            case Constants.INVOKE_LANGUAGE_LIST:
                // button voice search has been clicked
                langList.getOrder();
                break;
            case Constants.INVOKE_TARGET_WIKI_LIST:
                // target button has been clicked
                ListPreference targetList = (ListPreference) settingsScreen.findPreference("key_preference_target_list");
                // Opens the target wiki chooser straight away; the choice then reaches
                // onSharedPreferenceChanged, which finishes the activity.
                onDisplayPreferenceDialog(targetList);
                break;
        }
    }

    /**
     * Called from onCreatePreferences and from every onResume, so each row is rebuilt from the
     * current settings values each time.
     */
    private void populatePreferenceSetting() {
        // Search Mode
        setSearchModePreference();

        // App Language Preference
        setLanguagePreference();

        // Crosslink Preference
        setCrosslinkPreference();

        setCrosslinkFallbackPreference();

        // Target Wiki Preference
        setTargetWikiPreference();

        // Auto Load Full Page preference
        setAutoLoadFullArticlePreference();

        // Font Size preference
        setPageFontSizePreference();

        //set cache status Preference
        setCacheStatusPreference();

        // Setup Clear Cache Button
        setClearCacheButtonPreference();

        //set tts status Preference
        setTtsStatusPreference();

        //set ssl status Preference
        setSslConnectionPreference();
    }

    private void setAutoLoadFullArticlePreference() {
        Preference pref = settingsScreen.findPreference("key_preference_auto_load_fullpage");
        if (pref != null) {
            CheckBoxPreference checkboxPreference = (CheckBoxPreference) pref;
            checkboxPreference.setChecked(settings.isAutoLoadFullPageOn());

            // The summary becomes the enabled or disabled word, a period, and the fixed
            // description, for example "Enabled. " followed by that description.
            pref.setSummary(getResources().getString(settings.isAutoLoadFullPageOn()?R.string.enabled:R.string.disabled) + ". " + getResources().getString(R.string.preference_auto_load_fullpage_summary));
        }
    }

    private void setPageFontSizePreference() {
        SeekBarPreference pref = (SeekBarPreference) settingsScreen.findPreference("key_preference_page_font_size");
        if (pref != null) {
            // The current font size from settings is passed to the slider as its default value.
            pref.setDefaultValue(settings.getFontSize());
        }
    }

    private void setLanguagePreference() {
        langList = (ListPreference) settingsScreen.findPreference("key_preference_language_list");
        if (langList != null) {
            // Entries are filled only when the layout supplied none, so later refreshes keep the
            // existing lists.
            if (langList.getEntryValues() == null || langList.getEntryValues().length == 0) {
                langList.setEntries(resourceManager.getGvrSupportedLanguageNatives());
                langList.setEntryValues(resourceManager.getGvrSupportedLanguageCodes());
            }

            // set current selected language in speech recognition engine as default.
            String selectedLanguageCode = settings.getMainLanguageCode();

            String selectedCountryCode = settings.getVoiceLangCountryCode();

            setPrefFavLangSummary();

            // A country code is appended when present: main language "en" with country "AU" gives
            // "en_AU". If the resource manager knows no voice language for "en_AU", the value
            // falls back to plain "en".
            if (selectedCountryCode != null && selectedCountryCode.length() > 0) {
                selectedLanguageCode += "_" + selectedCountryCode;
                if (resourceManager.getVoiceLanguage(selectedLanguageCode) == null)
                    selectedLanguageCode = settings.getMainLanguageCode();
            }

            langList.setValue(selectedLanguageCode);
        }
    }

    public void setCrosslinkPreference() {
        Preference pref = settingsScreen.findPreference("key_preference_crosslink_status");

        if (pref != null) {
            CheckBoxPreference checkboxPreference = (CheckBoxPreference) pref;

            checkboxPreference.setChecked(settings.isCrosslinkOn());
        }
    }

    private void setCrosslinkFallbackPreference() {
        Preference pref = settingsScreen.findPreference("key_preference_crosslink_fallback_status");

        if (pref != null) {
            CheckBoxPreference checkboxPreference = (CheckBoxPreference) pref;

            checkboxPreference.setChecked(settings.getCrosslinkFallback());
        }
    }

    public void setTargetWikiPreference() {
        ListPreference targetList = (ListPreference) settingsScreen.findPreference("key_preference_target_list");
        if (targetList != null) {
            String targetLanguageDomain = settings.getTargetDomain();
            // The stored target is written into the list only on the pass that fills the entries;
            // later passes leave the list's own value unchanged.
            if (targetList.getEntryValues() == null || targetList.getEntryValues().length == 0) {
                targetList.setEntries(ResourceWiki.getWikipediaLanguageNatives());
                targetList.setEntryValues(ResourceWiki.getWikipediaLanguageCodes());

                targetList.setValue(targetLanguageDomain);
            }

            // No target, or one in the main language, means no crosslink
            if (targetLanguageDomain == null || targetLanguageDomain.startsWith(settings.getMainLanguageCode())) {
                targetList.setSummary(getString(R.string.none));
            }
            else {
                WikiLang wp = ResourceWiki.getWikiLang(targetLanguageDomain);

                if (wp != null)
                    targetList.setSummary(wp.getName());
                else {
                    // When the domain is not a known wiki language, it is looked up as a
                    // voice-language code and the name of that language's first wiki domain is
                    // shown.
                    wp = ResourceWiki.getWikiLang(resourceManager.getVoiceLanguage(targetLanguageDomain).wikiDomains[0]);
                    targetList.setSummary(wp.getName());
                }
            }
        }
    }

    private void setCacheStatusPreference() {
        Preference pref = settingsScreen.findPreference("key_preference_clear_status");
        if (pref != null) {
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference)pref;
            checkBoxPreference.setChecked(settings.isCacheEnabled());
            // The summary text comes from the settings helper and uses the same cache flag as the
            // checkbox.
            settings.setCheckBoxSummary(checkBoxPreference, settings.isCacheEnabled());
        }
    }

    private void setClearCacheButtonPreference() {
        Preference pref = settingsScreen.findPreference("key_preference_button_clear_cache");
        // This row must exist in the layout, since its lookup is not null-checked. The clear-cache
        // confirmation is left to the controller.
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                controller.promptClearCacheDialog();
                return true;
            }
        });
    }

    private void setSslConnectionPreference() {
        Preference pref = settingsScreen.findPreference("key_preference_with_ssl");

        if (pref != null) {
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) pref;

            checkBoxPreference.setChecked(this.settings.getWikiSettings().isSecureConnectionEnabled());

            this.settings.setCheckBoxSummary(checkBoxPreference, this.settings.getWikiSettings().isSecureConnectionEnabled());
        }
    }

    private void setSearchModePreference() {
        ListPreference ttsList = (ListPreference) settingsScreen.findPreference("key_preference_speech_option");
        if (ttsList != null) {
            // The list stores the search mode as a string, while its integer value is used as an
            // index into the option labels; mode 1 shows the second label.
            ttsList.setValue(String.valueOf(settings.getSearchMode()));
            ttsList.setSummary(getResources().getStringArray(R.array.preference_speech_option)[settings.getSearchMode()]);
        }
    }

    private void setTtsStatusPreference() {
        Preference pref = settingsScreen.findPreference("key_preference_tts_status");
        if (pref != null) {
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) pref;

            checkBoxPreference.setChecked(settings.isTtsOn());

            // If TTS is available, the row is enabled and only the summary for the current state
            // is replaced. If it is not, the row is disabled and all three summaries read "data
            // required", so the row shows that text whatever its checked state.
            if (controller.isTtsServiceAvailable()) {
                checkBoxPreference.setEnabled(true);

                if (settings.isTtsOn())
                    checkBoxPreference.setSummaryOn(R.string.tts_on);
                else
                    checkBoxPreference.setSummaryOff(R.string.tts_off);

            }
            else {
                checkBoxPreference.setEnabled(false);
                checkBoxPreference.setSummary(R.string.tts_data_required);
                checkBoxPreference.setSummaryOff(R.string.tts_data_required);
                checkBoxPreference.setSummaryOn(R.string.tts_data_required);
            }
        }
    }

    private void setPrefFavLangSummary() {
        // Shows the native name of the current recognition language; the summary is left unchanged
        // when either the language or langList is null.
        ResourceManager.VoiceLanguage pr = settings.getVoiceRecognitionLanguage();

        if (pr != null && langList != null) {
            langList.setSummary(pr.langNative);
        }
    }

    private void setPrefFavLang(String langCode) {
        // The settings object is updated first, then the same code is committed synchronously to
        // this screen's store under its own key.
        SharedPreferences.Editor editor = prefs.edit();
        settings.setFavoriteVoiceRecognitionLanguage(langCode);
        editor.putString("pref_favorite_lang", langCode);
        editor.commit();
    }

    /**
     * The event listener of preference selection
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Codes sent to the observer: 1 language, 2 TTS, 3 SSL, 4 cache, 5 target wiki, 6
        // crosslink, 7 crosslink fallback, 8 font size, 9 auto-load full page. A search-mode
        // change, a refused cache change and any unknown key all leave 0.
        int changedItenFlag = 0;

        if (key.equals("key_preference_language_list")) {
            // Falls back to the resource manager's default code if the key holds no string.
            String lang = sharedPreferences.getString(key, resourceManager.getDefaultLangCode());
            setPrefFavLang(lang);
            setPrefFavLangSummary();

            // If crosslink is off, use the voice language preference
            if (!settings.isCrosslinkOn()) {
                settings.setTargetDomain(lang);
                // Refreshes the target row so its summary matches the new target.
                setTargetWikiPreference();
            }

            changedItenFlag = 1;
        } else if (key.equals("key_preference_target_list")) {
            String prefTargetWikiDomain = sharedPreferences.getString(key, resourceManager.getDefaultLangCode());
            settings.setTargetDomain(prefTargetWikiDomain);
            settings.updatePreference("pref_target_wiki_code", prefTargetWikiDomain);
            setTargetWikiPreference();

            changedItenFlag = 5;
        } else if (key.equals("key_preference_tts_status")) {
            boolean ttsOn = sharedPreferences.getBoolean(key, false);
            settings.setTtsStatus(ttsOn);
            settings.updatePreference("pref_tts_status", ttsOn);
            setTtsStatusPreference();

            changedItenFlag = 2;
        } else if (key.equals("key_preference_speech_option")) {
            // List values are strings; a non-numeric value would make parseInt throw
            // NumberFormatException.
            Integer searchMode = Integer.parseInt(sharedPreferences.getString(key, String.valueOf(0)));
            settings.setSearchMode(searchMode);
            settings.updatePreference("pref_speech_option", searchMode);
            setSearchModePreference();
        } else if (key.equals("key_preference_with_ssl")) {
            boolean with_ssl = sharedPreferences.getBoolean(key, true);
            settings.getWikiSettings().enableSecureConnection(with_ssl);
            settings.updatePreference("pref_with_ssl", with_ssl);
            setSslConnectionPreference();

            changedItenFlag = 3;
        }
        else if (key.equals("key_preference_clear_status")) {
            boolean cacheStatus = sharedPreferences.getBoolean(key, false);
            // Turning the cache on is refused when history caching is unavailable. The user gets a
            // complaint, the stored value is forced to false, the flag stays 0, and the refresh
            // below unticks the box.
            if (controller.getHistory().isCacheEnabled() == false && cacheStatus) {
                controller.complains(Constants.COMPLAINT_CACHE_NOT_AVAILABLE);
                cacheStatus = false;
            } else {
                changedItenFlag = 4;
            }
            settings.updatePreference("pref_cache_enabled", cacheStatus);
            settings.setCacheEnabled(cacheStatus);
            setCacheStatusPreference();
        } else if (key.equals("key_preference_crosslink_status")) {
            boolean isCrosslinkChecked = sharedPreferences.getBoolean(key, settings.isCrosslinkOn());
            settings.setCrosslinkOn(isCrosslinkChecked);
            settings.updatePreference("pref_crosslink_status", isCrosslinkChecked);
            setCrosslinkPreference();
            // The target row is refreshed together with the crosslink row.
            setTargetWikiPreference();

            changedItenFlag = 6;
        } else if (key.equals("key_preference_crosslink_fallback_status")) {
            boolean isFallbackChecked = sharedPreferences.getBoolean(key, settings.getCrosslinkFallback());
            settings.setCrosslinkFallback(isFallbackChecked);
            settings.updatePreference("pref_crosslink_fallback_status", isFallbackChecked);
            setCrosslinkFallbackPreference();

            changedItenFlag = 7;
        } else if (key.equals("key_preference_page_font_size")) {
            // Read as an int, falling back to the current setting when the key is missing.
            int fontSize = sharedPreferences.getInt(key, settings.getFontSize());
            settings.setFontSize(fontSize);
            settings.updatePreference("pref_font_size", fontSize);

            changedItenFlag = 8;
        } else if (key.equals("key_preference_auto_load_fullpage")) {
            boolean isAutoLoadFullPageChecked = sharedPreferences.getBoolean(key, false);
            settings.setAutoLoadFullPageOn(isAutoLoadFullPageChecked);
            settings.updatePreference("pref_auto_load_fullpage", isAutoLoadFullPageChecked);
            setAutoLoadFullArticlePreference();

            changedItenFlag = 9;
        }

        // Then invoke the observer
        settings.informObserver(changedItenFlag);

        // The flag is cleared before finishing so that only the first change closes the activity.
        if (exitActivityAfterPrefSet) {
            exitActivityAfterPrefSet = false;
            getActivity().finish();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        // Gives the controller the activity that is now in the foreground before the rows are
        // rebuilt.
        controller.setContext(getActivity());

        // The rows show the values as they are now, changed elsewhere or not.
        populatePreferenceSetting();

        // Registering after the refresh keeps values written by populatePreferenceSetting from
        // being handled as user changes.
        settingsScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();

        // Paired with the registration in onResume, so changes made while the screen is paused are
        // not handled here.
        settingsScreen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
