/*
 * Builds and runs the app's settings screen as a form of four titled groups: languages, offline
 * Wikipedia, theme and cache. onDataBound assembles the form from AppSettings and Controller
 * values. onFieldClick sends taps on clickable labels to controller dialogs or selection pages.
 * Their results come back through onChangeResultReceived, either directly or via
 * handleBroadcastMessage when a settings-updated message arrives. That method saves the chosen
 * code into AppSettings and refreshes the affected fields in place. A download-finished broadcast
 * turns offline mode on and refreshes the availability text.
 */
package au.com.dalvetra.wt.ui.page;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import au.com.dalvetra.app.CommonApp;
import au.com.dalvetra.json.android.utils.FormHelper;
import au.com.dalvetra.json.form.DataFormEx;
import au.com.dalvetra.json.form.DataJson;
import au.com.dalvetra.json.form.FormField;
import au.com.dalvetra.json.form.FormGroup;
import au.com.dalvetra.wt.AppSettings;
import au.com.dalvetra.wt.Constants;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.R;
import au.com.dalvetra.wt.form.FormSettings;
import au.com.dalvetra.wt.model.WikipediaSite;

public class PageSettings extends au.com.dalvetra.app.ui.page.PageSettings<Controller> {
    private static final String TAG = "PageSetting";

    /**
     * Form id opened when the availability label is tapped; exposed through
     * getSettingOfflineWikipediaFormId.
     */
    public static final String FORM_SETTING_ID_OFFLINE_WIKIPEDIA = "form_settings-key_settings_offline_wikipedia";
    /**
     * Form id opened when the others-supported label is tapped; onFieldClick uses it directly.
     */
    public static final String FORM_SETTING_ID_OFFLINE_WIKIPEDIA_TOTAL = "form_settings-key_settings_offline_wikipedia_download";

    /**
     * Settings captured once in the constructor; onChangeResultReceived saves language and target
     * choices through this reference.
     */
    private AppSettings settings;

    public PageSettings(Controller controller, Activity activity) {
        super(controller, activity);

        settings = controller.getAppSettings();

        // Validation is off, and the page registers for broadcast messages, which
        // handleBroadcastMessage depends on.
        setFormValidationRequired(false);
        setMessageReceiverRequired(true);
    }

    @Override
    public void onDataBound() {
        Context context = getActivity();

        AppSettings settings = (AppSettings) getController().getSettings();

        // A new DataFormEx is created on each bind, so the groups below are always added to an
        // empty form built from current settings.
        setDataFormEx(new DataFormEx());
        DataFormEx formEx = getDataFormEx();

        // setting the footer
        formEx.setFooter(R.layout.form_group_divider);

        formEx.setEditable(true);

        FormGroup group = null;

        // An empty group is added ahead of the titled groups.
        formEx.addGroup(new DataJson());

        group = new FormGroup(context.getString(R.string.language));
        group.setShowingTitle(true);

        // The main language label shows the display name looked up from the main language domain,
        // while the target label below takes its name straight from the controller.
        String languageName = getController().getWikiLanguageNameByCode(settings.getMainLanguageDomain());

        group.addTitledJsonFormField("key_preference_language_list", context.getString(R.string.preference_language_list_title), languageName,
                FormHelper.WIDGET_TYPE_TITLED_CLICKABLE_LABEL, 1, 1);

        languageName = getController().getTargetWikiLanguageName();
        group.addTitledJsonFormField("key_preference_target_list", context.getString(R.string.preference_target_list_title), languageName,
                FormHelper.WIDGET_TYPE_TITLED_CLICKABLE_LABEL, 1, 0);

        formEx.addGroup(group);

        group = new FormGroup(context.getString(R.string.offline_wikipedia));
        group.setShowingTitle(true);

        // The switch reads on only when offline mode is preferred and offline use is possible; for
        // example, preferred but with offline impossible it shows off, and the next steps also
        // disable it.
        FormField field = group.addField("pref_offline_mode_status", context.getString(R.string.offline_mode),
                settings.isOfflineModePreferred() && getController().isOfflinePossible());

        boolean offlinePossible = getController().isOfflinePossible();

        field.setEnabled(offlinePossible);
        field.setClickable(offlinePossible);

        // FormSettings builds the availability text from the context, and it is rebuilt the same
        // way after a language change or a finished download.
        String value = FormSettings.getInstance().createDownloadInformationString(context);

        group.addTitledJsonFormField("key_settings_offline_wikipedia", context.getString(R.string.availablity), value,
                FormHelper.WIDGET_TYPE_TITLED_CLICKABLE_LABEL, 1, 1);

        value = FormSettings.getInstance().createOthersSupportedString(context);

        group.addTitledJsonFormField("key_settings_offline_wikipedia_download", context.getString(R.string.others_supported), value,
                FormHelper.WIDGET_TYPE_TITLED_CLICKABLE_LABEL, 1, 1);

        formEx.addGroup(group);

        group = new FormGroup(context.getString(R.string.accessibility));
        group.setShowingTitle(true);

        String[] themes = context.getResources().getStringArray(R.array.available_themes_default);
        int themeIndex = settings.getThemeIndex();
        // The stored theme index must lie within the available_themes_default array, otherwise
        // this lookup throws ArrayIndexOutOfBoundsException.
        value = themes[themeIndex];

        group.addTitledJsonFormField("key_preference_button_theme", context.getString(R.string.theme), value, FormHelper.WIDGET_TYPE_TITLED_CLICKABLE_LABEL,
                1, 1);

        formEx.addGroup(group);

        group = new FormGroup(context.getString(R.string.cache_management));
        group.setShowingTitle(true);

        group.addField("pref_cache_enabled", context.getString(R.string.cache), settings.isCacheEnabled());

        group.addTitledJsonFormField("key_preference_button_clear_cache", context.getString(R.string.clear_cache), context.getString(R.string.clear_cache_desc),
                FormHelper.WIDGET_TYPE_TITLED_CLICKABLE_LABEL, 1);

        // Sets an orientation meta attribute of vertical on the clear-cache field only.
        formEx.setMetaAttribute("key_preference_button_clear_cache", "orientation", "vertical");

        formEx.addGroup(group);

        // The form is installed only after every group is added, and super.onDataBound is called
        // after setForm so the base step runs with the completed form in place.
        setForm(formEx);

        super.onDataBound();
    }

    @Override
    public void onFieldClick(String key, String value) {
        // Each clickable label key maps to one controller action; any other key, including the two
        // switches, goes to the base class.
        switch (key) {
            case "key_preference_button_clear_cache":
                getController().promptClearCacheDialog();
                break;

            case "key_preference_target_list":
                // Target selection opens the Wikipedia list in its alternate mode, titled with the
                // target preference title and with no further argument.
                getController().getUi().gotoWikipediaSelectionPage(Constants.LIST_WIKIPEDIA_ALTER, getActivity().getString(R.string.preference_target_list_title),
                        null);
                break;

            case "key_preference_language_list":
                getController().getUi().gotoMainWikipediaSelectionPage();
                break;

            case "key_settings_offline_wikipedia":
                // Both offline labels open form pages whose titles come from the form handler by
                // key; this one takes its form id from the static getter.
                getController().getUi().gotoFormPage(getSettingOfflineWikipediaFormId(), getController().getFormHandler().getFormTitleByKey(
                        "key_settings_offline_wikipedia"));
                break;

            case "key_settings_offline_wikipedia_download":
                getController().getUi().gotoFormPage(FORM_SETTING_ID_OFFLINE_WIKIPEDIA_TOTAL,
                        getController().getFormHandler().getFormTitleByKey("key_settings_offline_wikipedia_download"));
                break;

            case "key_preference_button_theme":
                getController().showThemeChooser();
                break;

            default:
                super.onFieldClick(key, value);
                break;
        }
    }

    @Override
    public Object getNullValueReplacement(String key) {
        // The same localized none text replaces a null value for every key; the key is not
        // consulted.
        return getActivity().getString(R.string.none);
    }

    @Override
    protected boolean onChangeResultReceived(String key, Object result) {
        // A null result is logged and reported as unhandled without calling the base class.
        if (result == null) {
            Log.e(TAG, "empty result for key: " + key);
            return false;
        }

        // The base handler runs first, and its answer is what this method returns; the switch
        // below only updates settings and fields.
        boolean handled = super.onChangeResultReceived(key, result);

        Context context = getUi().getContext();

        WikipediaSite site = null;

        switch (key) {
            case "key_preference_language_list":
                site = (WikipediaSite) result;

                // The new main language code is saved both as the favorite voice recognition
                // language and as the pref_favorite_lang setting, then each field that depends on
                // the main language is refreshed.
                settings.setFavoriteVoiceRecognitionLanguage(site.getCode());
                settings.updateSetting("pref_favorite_lang", site.getCode());

                updateTargetWikiLanguageName();

                // The offline switch is re-evaluated for the new code: its value comes from the
                // per-code preference and its enabled state from whether offline use is possible
                // for that code.
                boolean status = settings.isOfflineModePreferred(site.getCode());
                updateFormField("pref_offline_mode_status", status);

                boolean hasDatabase = getController().isOfflinePossible(site.getCode());
                enableFormField("pref_offline_mode_status", hasDatabase);

                String value = FormSettings.getInstance().createDownloadInformationString(context);
                String other = FormSettings.getInstance().createOthersSupportedString(context);

                updateFormField("key_settings_offline_wikipedia", value);
                updateFormField("key_settings_offline_wikipedia_download", other);
                break;

            case "key_preference_target_list":
                site = (WikipediaSite) result;
                // A target equal to the main language code is ignored, leaving the previous target
                // and label unchanged; for example, with main code en, choosing en does nothing.
                if (!site.getCode().equals(settings.getMainLanguageCode())) {
                    settings.setTargetDomain(site.getCode());
                    settings.updateSetting("pref_target_wiki_code", site.getCode());
                    updateTargetWikiLanguageName();
                }
                break;

            default:
                break;
        }

        return handled;
    }

    /**
     * Refreshes only the target label, using the controller's current name; used after either the
     * main or the target language changes.
     */
    private void updateTargetWikiLanguageName() {
        String languageName = getController().getTargetWikiLanguageName();

        getJsonFormFragment().updateForm("key_preference_target_list", languageName);
    }

    @Override
    protected boolean handleBroadcastMessage(Message message) {
        int msgId = message.what;

        switch (msgId) {
            case CommonApp.MESSAGE_SETTINGS_UPDATED:
                // The message carries only a result, so the key is taken from the form fragment's
                // current key and the result is handled as if it came back for that field.
                String selectedKey = getJsonFormFragment().getCurrentKey();
                onChangeResultReceived(selectedKey, message.obj);
                break;

            case Constants.MESSAGE_BROADCAST_DOWNLOAD_FINISHED:
                // Installed databases are re-checked for the main language code before the
                // availability text is rebuilt from FormSettings.
                String code = getController().getAppSettings().getMainLanguageCode();
                getController().getAppData().checkInstalledDatabasesByLangCode(code);

                String value = FormSettings.getInstance().createDownloadInformationString(getActivity());
                // After a download the switch is set on, and offline mode is saved as on through
                // the controller.
                updateFormField("pref_offline_mode_status", true);

                getController().updateSettingsOfflineMode(true);
                updateFormField("key_settings_offline_wikipedia", value);
                break;

            default:
                break;
        }

        // The base class also receives every message, whichever case matched, and its result is
        // returned.
        return super.handleBroadcastMessage(message);
    }

    public static String getSettingOfflineWikipediaFormId() {
        return FORM_SETTING_ID_OFFLINE_WIKIPEDIA;
    }
}
