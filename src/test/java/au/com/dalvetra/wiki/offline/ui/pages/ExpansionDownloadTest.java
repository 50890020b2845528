/*
 * Checks the app's expansion-file download when no files are placed: after boot, launches are
 * followed to the downloader page, whose status line must settle on the text of the unlicensed
 * downloader state.
 */
package au.com.dalvetra.wiki.offline.ui.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.TextView;
import au.com.dalvetra.AppHost;
import au.com.dalvetra.wiki.offline.OfflineFullRunner;
import au.com.dalvetra.wiki.offline.R;
import au.com.dalvetra.wiki.offline.ui.OfflineDataDownloaderActivity;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

/** An offline app without its expansion files downloads them from Play, which refuses the licence. */
@RunWith(OfflineFullRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ExpansionDownloadTest {
    @BeforeClass
    public static void serve() throws Exception {
        // The Wikipedia server is started once for the class, before any boot.
        AppHost.serveWikipedia();
    }

    @Test
    public void downloadEndsUnlicensed() throws Exception {
        AppHost.boot();
        // No expansion files are placed, so the launcher leads to OfflineDataDownloaderActivity;
        // followTo gives null if it is not reached within 5000 ms.
        Activity page = AppHost.followTo(AppHost.launch(), OfflineDataDownloaderActivity.class, 5000);
        assertNotNull(page);
        TextView status = page.findViewById(R.id.tv_data_check_info);
        // The expected text comes from the downloader library's mapping of STATE_FAILED_UNLICENSED
        // to a string resource, read from the page's resources.
        String unlicensed = page.getString(Helpers.getDownloaderStringResourceIDFromState(IDownloaderClient.STATE_FAILED_UNLICENSED));
        // settle polls for up to 5000 ms; assertEquals then shows the last status on failure.
        AppHost.settle(() -> unlicensed.equals(status.getText().toString()), 5000);
        assertEquals(unlicensed, status.getText().toString());
    }
}
