/*
 * Android UI layer over UIBase, driven by a Controller: it moves between app pages, launches
 * extension apps and the main wiki app by package name, and reacts to broadcast messages.
 * Page-specific work goes to the current page only when it implements UIPageCommon or UIPageMain.
 * The activity classes for wiki content, unpacking and downloads come from static fields that this
 * class reads but never assigns, so they must be set before the matching goto methods run. The
 * offline data status in the controller's AppData decides whether the content page or the download
 * page opens.
 */
package au.com.dalvetra.wt;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import au.com.dalvetra.android.AndroidMarket;
import au.com.dalvetra.android.AndroidUtils;
import au.com.dalvetra.app.ui.UIBase;
import au.com.dalvetra.app.ui.activity.CommonActivitySettings;
import au.com.dalvetra.app.ui.page.Page;
import au.com.dalvetra.json.form.FormGroup;
import au.com.dalvetra.wiki.wiki.Request;
import au.com.dalvetra.wt.model.OfflineWikipediaItem;
import au.com.dalvetra.wt.ui.activity.ActivityFullArticle;
import au.com.dalvetra.wt.ui.i.UIPageCommon;
import au.com.dalvetra.wt.ui.i.UIPageMain;

import java.util.List;

public class AppUI extends UIBase<Controller> implements UI {

    public static Class wikiContentActivityClass;
    public static Class wikiContentUnpackActivityClass;
    public static Class wikiContentDownloadActivityClass;
    public static Class wikiWebDataDownloadAcitivtyClass;

    private static final String TAG = "AppUI";

    static {
        // Registers ActivitySettings as the settings activity once, when AppUI is first loaded.
        CommonActivitySettings.setActivitySettingsClass(ActivitySettings.class);
    }

    public AppUI(Controller controller) {
        super(controller);
    }

    public UIPageCommon getCommonPage() {
        // Returns null when the current page is not a UIPageCommon, so callers must check before
        // use.
        if (getCurrentPage() instanceof UIPageCommon)
            return (UIPageCommon) getCurrentPage();

        return null;
    }

    public UIPageMain getFrontPage() {
        if (getCurrentPage() instanceof UIPageMain)
            return (UIPageMain) getCurrentPage();

        return null;
    }

    public void setUiRecreationRequired(boolean required)
    {
        // After the base class records the flag, a true value warns the common page of recreation
        // and resets the main page; false touches neither.
        super.setUiRecreationRequired(required);

        if (required) {
            UIPageCommon commonPage = getCommonPage();
            if (commonPage != null)
                commonPage.onPrePageRecreation();

            UIPageMain mainPage = getFrontPage();
            if (mainPage != null)
                mainPage.resetPage();
        }

    }

    public boolean isFrontPageReady() {
        return (getFrontPage() != null && getFrontPage().isReady());
    }

    @Override
    public void gotoFullArticlePage(Request request) {
        // Requests of any scope other than 1 are marked to fetch language links before the full
        // article opens.
        if (request.getScope() != 1) {
            request.setRequireLangLinks(true);
        }

        gotoPageWithData(ActivityFullArticle.class, request, null);
    }

    @Override
    public void gotoMainPage() {
       gotoPageWithData((Page) getCurrentPage(), ActivityApp.class, Constants.DATA_PROMPT_SEARCH, true, false, -1, null);
    }

    @Override
    public void gotoWikipediaSelectionPage(int requestCode, String mainDomain, List preferredList) {
        Activity activity = getCurrentPage().getActivity();
        // Lists the ordered Wikipedia names together with the preferred list and a quick-access
        // label; the choice returns under requestCode.
        gotoListPageForResult(
                requestCode,
                mainDomain, null,
                ResourceManager.getOrderedWikipediaNames().getOrderedValues(),
                activity.getString(R.string.quick_access), preferredList,
                null,
                1132, true);
    }

    @Override
    public void gotoWikiContentPage() {
        // While the app is in hiding, the main wiki app opens instead, with this app's language
        // passed as the back-from value.
        if (getController().getAppSettings().isAppInHiding())
            gotoMainApp(getController().getAppLang());
        else
            gotoPage(wikiContentActivityClass);
    }

    @Override
    public void gotoDataDownloadPage() {
        gotoPage(wikiContentDownloadActivityClass);
    }

    @Override
    public void gotoWikiWebDataDownloadPage(String url, String targetPrefix) {
        // The target activity receives the URL at index 0 and the target prefix at index 1.
        String[] data = new String[2];
        data[0] = url;
        data[1] = targetPrefix;
        gotoPageWithData(wikiWebDataDownloadAcitivtyClass, data, getActivity().getString(R.string.offline_web_data_download));
    }

    @Override
    public void gotoDataUnpackPage() {
        gotoPage(wikiContentUnpackActivityClass);
    }

    @Override
    public void onWikiOfflineDataDownloadFinished() {

    }

    @Override
    public void gotoMarket(String packageName) {
        // Builds the store URL for the package from the settings' market helper and opens it.
        openUrl(getController().getAppSettings().getMarket().getMarketUrl(packageName));
    }

    public void openExtensionApp(String packageName) {
        openExtensionApp(packageName, null);
    }

    public void openExtensionAppThenExit(String packageName) {
        // Opens a custom-scheme URL naming the package with a start_only path, instead of
        // launching it through the package manager.
        openUrl("tyokiie://" + packageName + "/start_only");
    }

    public void openExtensionApp(String packageName, Bundle extras) {
        Activity activity = getCurrentPage().getActivity();
        Intent intent = null;

        try {
            intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            // A missing launch intent is turned into NameNotFoundException, so it takes the same
            // log-and-toast path as an uninstalled package.
            if (intent == null) {
                throw new PackageManager.NameNotFoundException();
            }

            intent.setAction(Intent.ACTION_MAIN);
            // Marks the launch as a content-provider start; any extras are added after this flag.
            intent.putExtra(Constants.INTENT_EXTRA_KEY_START_FOR_CONTENT_PROVIDER, true);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | // & everything above
                    Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK); // in case that this Activity was leftover
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            if (extras != null) {
                intent.putExtras(extras);
            }

            activity.startActivity(intent);

        } catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "Unable to start App", e);

            Toast.makeText(getCurrentPage().getActivity(),
                    "Unable to start App",
                    Toast.LENGTH_LONG).show();
        }
    }

    public void gotoMainApp(String backFrom) {
        Activity activity = getCurrentPage().getActivity();
        // Starts the main wiki app with the extension-check flag and the back-from value; if that
        // package is not installed, its store page opens instead.
        try {
            Bundle extras = new Bundle();
            extras.putBoolean(Constants.INTENT_EXTRA_KEY_CHECK_EXTENSION, true);
            extras.putString(Constants.INTENT_EXTRA_KEY_BACK_FROM, backFrom);
            AndroidUtils.startApp(activity, "au.com.dalvetra.wiki.android",
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT, extras);

        } catch (PackageManager.NameNotFoundException e) {
            AndroidUtils.gotoMarket(activity, new AndroidMarket(activity).getMarketUrl("au.com.dalvetra.wiki.android"));
        }
    }

    @Override
    public void gotoMainWikipediaSelectionPage() {
        gotoWikipediaSelectionPage(
                Constants.LIST_WIKIPEDIA_MAIN,
                getCurrentPage().getActivity().getString(R.string.preference_language_list_title),
                null);
    }

    public void openExtensionAppThenExit() {
        // Tries at most one offline-database package for the main language domain. Packages that
        // are running or were already tried are skipped, and the first other one is opened with
        // its try count and time recorded, so repeated calls move through the list. Returns early
        // when the domain has no supported database.
        String mainDomain = getController().getAppSettings().getMainLanguageDomain();
        String[] packageNames;
        if (AppData.supportedOfflineWikipediaDatabases.get(mainDomain) == null) {
            return ;
        }

        packageNames = AppData.supportedOfflineWikipediaDatabases.get(mainDomain).getPackageNames();
        for (String package_name : packageNames) {
            OfflineWikipediaItem item = getController().getAppData().getOfflineItems(mainDomain).get(package_name);
            // Called before the running and tried checks.
            item.checkForUpdates();
            if (item.isAppRunning()) {
                continue; // don't bother with running app
            }

            if (item.getTried() != 0) {
                continue; // don't bother with tried app
            }

            openExtensionAppThenExit(package_name);
            item.setTried(item.getTried() + 1);
            item.setLastTry(System.currentTimeMillis());

            break;
        }
    }

    public void decideWhatPageToOpenByDataStatus() {
        OfflineWikipediaItem item = getController().getAppData().getOfflineWikipediaItem(getController().getAppLang());
        // Opens the content page only when both the OBB files and the data are ready for the app
        // language; otherwise it opens the download page.
        if (item.isAppObbFilesAvailable() && item.isDataReady()) {
            gotoWikiContentPage();
        } else {
            gotoDataDownloadPage();
        }
    }

    @Override
    protected void addAboutPageAcknowledgementFields(FormGroup moreInfoGroup) {
        super.addAboutPageAcknowledgementFields(moreInfoGroup);

        // Links the Wikipedia for the main language code, which forms the subdomain of
        // wikipedia.org.
        moreInfoGroup.addField(getController().getWikipediaName(), "https://" + getController().getAppSettings().getMainLanguageCode() + ".wikipedia.org");
        moreInfoGroup.addField("Antelope Search Engine", "https://github.com/tyolab/antelope");
        moreInfoGroup.addField("Twitter4J", "http://twitter4j.org");
        moreInfoGroup.addField("TyoDroid", "https://github.com/tyolab/tyodroid");
    }

    @Override
    public void handleBroadMessage(String message, int code, Object data) {
        // Only the offline-Wikipedia settings form message with the download-finished code is
        // handled; the dialog's OK button finishes the current activity.
        if (message.equals("form_settings-key_settings_offline_wikipedia")) {
            final Context c = getCurrentPage().getActivity();
            // download finished
            if (code == Constants.MESSAGE_BROADCAST_DOWNLOAD_FINISHED) {
                showDialog(c.getString(R.string.download_finished), c.getString(R.string.press_ok_to_continue), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                }, null);
            }
        }
    }
}
