/*
 * Builds summary strings for the settings screen about offline Wikipedia databases. It reads the
 * main language domain from app settings and the database counts from app data, both through the
 * inherited controller. A shared instance is created from the app on the first getInstance call.
 */
package au.com.dalvetra.wt.form;

import android.content.Context;

import au.com.dalvetra.wt.App;
import au.com.dalvetra.wt.AppSettings;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.R;

public class FormSettings extends FormBase {
    private static FormSettings formSettings = null;
    public static FormSettings getInstance(){
        if(formSettings==null){
            formSettings = new FormSettings(App.getApp());
        }
        return formSettings;
    }


    public FormSettings(Controller controller) { super(controller); }

    public String createDownloadInformationString(Context context){
        AppSettings as = getController().getAppSettings();
        String ld = getController().getWikiLanguageNameByCode(as.getMainLanguageDomain());

        // number of offline wikipedia DBs and installed DBs
        int totalNumberOfDownloads = this.getController().getAppData().getAvailableOfflineWikipediaDatabaseCountByLangCode(as.getMainLanguageDomain());
        int installedDBs = getController().getAppData().getInstalledOfflineDatabaseCount(as.getMainLanguageDomain());
        String userDefaultWikiLang = getController().getWikiLanguageNameByCode(as.getMainLanguageDomain());

        String s_download;
        // The status is chosen from the counts, then the language name is appended. For example, 2
        // installed of 5 gives the partially-installed text, " 2/5 ", then " (name)", leaving two
        // spaces before the bracket. All installed gives installed, none installed but some
        // available gives yes, and none available gives no.
        if (installedDBs > 0) {
            if (installedDBs == totalNumberOfDownloads) {
                s_download = context.getString(R.string.installed);
            } else {
                s_download = context.getString(R.string.partially_installed) + " " + installedDBs + "/" + totalNumberOfDownloads + " ";
            }
        } else if (totalNumberOfDownloads > 0) {
            s_download = context.getString(R.string.yes);
        } else {
            s_download = context.getString(R.string.no);
        }
        s_download = s_download + " (" + userDefaultWikiLang + ")";
        return s_download;
    }

    public String createOthersSupportedString(Context context){
        AppSettings as = getController().getAppSettings();
        int selectedDBs = getController().getAppData().getAvailableOfflineWikipediaDatabaseCountByLangCode(as.getMainLanguageDomain());
        // The count is all available databases minus one when the main language has any, e.g. 12
        // in total with 3 for the main language shows (11).
        return context.getString(R.string.see_all) + " (" + (String.valueOf(getController().getAppData().getAvailableOfflineWikipediaDatabaseCount()-((selectedDBs>0)?1:0))) + ")";
    }
}
