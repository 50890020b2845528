/*
 * Decides whether a page's download must run and, if so, starts the given service with the URL,
 * the target path and the notification intent as extras. The return value is one of the two status
 * constants. Stub creation is handed straight to the Play expansion downloader library.
 */
package au.com.dalvetra.wiki.offline.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import au.com.dalvetra.wt.Controller;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.File;

/**
 * Connects download pages to a web download service. The file to fetch is the page parcel
 * {url, local file path} that AppUI.gotoWikiWebDataDownloadPage passes.
 */
public class CommonDownloaderClientMarshaller {

    public static final int NO_DOWNLOAD_REQUIRED = 0;

    public static final int DOWNLOAD_REQUIRED = 2;

    public static IStub CreateStub(IDownloaderClient client, Class<?> serviceClass) {
        return DownloaderClientMarshaller.CreateStub(client, serviceClass);
    }

    /**
     * Starts the service unless the target file is there already.
     */
    public static int startDownloadServiceIfRequired(Controller controller, Context context,
            PendingIntent notificationClient, Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        // Any parcel that is not a String[] means there is nothing to fetch. Element 0 is the URL
        // and element 1 the path, so the array needs at least two entries.
        Object parcel = controller.getParcel();
        if (!(parcel instanceof String[]))
            return NO_DOWNLOAD_REQUIRED;
        String[] data = (String[]) parcel;
        if (new File(data[1]).exists())
            return NO_DOWNLOAD_REQUIRED;

        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient);
        intent.putExtra(WikiOfflineDataDownloaderService.EXTRA_URL, data[0]);
        intent.putExtra(WikiOfflineDataDownloaderService.EXTRA_FILE_PATH, data[1]);
        // startService returns null when no such service can be found. That case is reported as
        // NameNotFoundException carrying the class name.
        if (context.startService(intent) == null)
            throw new PackageManager.NameNotFoundException(serviceClass.getName());
        return DOWNLOAD_REQUIRED;
    }
}
