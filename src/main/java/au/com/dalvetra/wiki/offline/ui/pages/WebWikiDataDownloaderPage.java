/*
 * Downloads wiki offline data through WikiOfflineDataDownloaderService, tracking the language code
 * and part number kept in CommonDownloadsDB. The data counts as available when the controller
 * finds the offline index file for that language and part. No unpacking follows, and completion is
 * announced by a broadcast message rather than a page change. Status texts also name the language
 * and part.
 */
package au.com.dalvetra.wiki.offline.ui.pages;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.pm.PackageManager;

import au.com.dalvetra.wiki.offline.Constants;
import au.com.dalvetra.wiki.offline.downloader.CommonDownloaderClientMarshaller;
import au.com.dalvetra.wiki.offline.downloader.CommonDownloadsDB;
import au.com.dalvetra.wiki.offline.downloader.WikiOfflineDataDownloaderService;
import au.com.dalvetra.wt.Controller;

public class WebWikiDataDownloaderPage extends CommonDownloaderPage {

    public WebWikiDataDownloaderPage(Controller controller, Activity activity) {
        super(controller, activity);

    }

    @Override
    protected int startDownloadServiceIfRequired(PendingIntent pendingIntent) {

        try {
            return CommonDownloaderClientMarshaller.startDownloadServiceIfRequired(getController(), getActivity(),
                    pendingIntent, WikiOfflineDataDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the page is told that no download is required.
            e.printStackTrace();
            return CommonDownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED;
        }
    }

    @Override
    protected boolean isDataAvailable() {

        // The language and part number are read from the downloads database, so availability
        // follows whichever part it currently records.
        CommonDownloadsDB db = CommonDownloadsDB.getDB(getActivity());
        String langCode = db.getLangCode();
        int partNo = db.getPartNumber();
        return controller.isOfflineIndexFileAvailable(langCode, partNo);
    }

    /**
     * Sets up the download UI and creates the client stub for the wiki data downloader service.
     */
    @Override
    protected void initializeDownloadUI() {
        super.initializeDownloadUI();

        mDownloaderClientStub = CommonDownloaderClientMarshaller.CreateStub(this, WikiOfflineDataDownloaderService.class);
    }

    @Override
    protected void onDataDownloadFinished() {
        // Completion is broadcast to the controller instead of opening the unpack page.
        controller.sendMessage(Constants.MESSAGE_BROADCAST_DOWNLOAD_FINISHED);
    }

    @Override
    protected boolean isDataUnpackNecessary() {
        return false;
    }

    /**
     * Replaces the base status text with one built from the state, language and part; the database
     * is read on every call, even when the state is unchanged and no text is set.
     */
    protected void setState(int newState) {
        CommonDownloadsDB db = CommonDownloadsDB.getDB(getActivity());
        String langCode = db.getLangCode();
        int partNo = db.getPartNumber();

        if (mState != newState) {
            mState = newState;
            mStatusText.setText(controller.getDownloaderStringFromState(newState, langCode, partNo));
        }
    }
}
