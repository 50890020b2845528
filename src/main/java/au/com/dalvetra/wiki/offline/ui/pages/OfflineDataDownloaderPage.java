/*
 * Downloads the app's own data files through DataDownloaderService, reusing the download flow and
 * UI of CommonDownloaderPage and moving on to the unpack page once the data is present.
 */
package au.com.dalvetra.wiki.offline.ui.pages;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.pm.PackageManager;

import au.com.dalvetra.wiki.offline.downloader.CommonDownloaderClientMarshaller;
import au.com.dalvetra.wiki.offline.downloader.DataDownloaderService;
import au.com.dalvetra.wt.Controller;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class OfflineDataDownloaderPage extends CommonDownloaderPage {

    public OfflineDataDownloaderPage(Controller controller, Activity activity) {
        super(controller, activity);

    }

    @Override
    protected int startDownloadServiceIfRequired(PendingIntent pendingIntent) {

        try {
            return DownloaderClientMarshaller.startDownloadServiceIfRequired(getActivity(),
                    pendingIntent, DataDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the page is told that no download is required.
            e.printStackTrace();
            return DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED;
        }
    }

    @Override
    protected boolean isDataAvailable() {
        // The data counts as available when the offline item for the current app language reports
        // its obb files as present.
        return controller.getAppData().getOfflineWikipediaItem(controller.getAppLang()).isAppObbFilesAvailable();
    }

    /**
     * Sets up the download UI and creates the client stub for the data downloader service.
     */
    @Override
    protected void initializeDownloadUI() {
        super.initializeDownloadUI();

        // onStart connects the stub created here, and onServiceConnected registers it with the
        // service.
        mDownloaderClientStub = CommonDownloaderClientMarshaller.CreateStub(this, DataDownloaderService.class);
    }


}
