package au.com.dalvetra.wiki.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import au.com.dalvetra.AppHost;
import au.com.dalvetra.wiki.offline.ui.WebWikiDataDownloaderActivity;
import au.com.dalvetra.wt.App;
import java.io.File;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** Job: downloading an index pack listed in offline_files.json from the settings form. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class IndexDownloadTest {
    @BeforeClass
    public static void serve() throws Exception {
        AppHost.serveWikipedia();
    }

    @Test
    public void clickOnAListedPartDownloadsItIntoTheIndexCache() throws Exception {
        AppHost.boot();
        Activity activity = AppHost.launch();
        Activity next;
        while ((next = AppHost.follow(activity)) != null) activity = next;
        App app = (App) AppHost.controller();
        assertFalse(app.getAppData().getOfflineWikipediaItem("en", "enwiki1").isAvailable());

        app.onFieldClick("form_settings-key_settings_offline_wikipedia", "enwiki1", "$form_data-enwiki1");
        String path = ((String[]) app.getParcel())[1];
        Activity page = AppHost.follow(activity);
        assertTrue(page instanceof WebWikiDataDownloaderActivity);
        assertTrue(AppHost.settle(() -> new File(path).exists() && page.isFinishing(), 20000));

        byte[] served = Files.readAllBytes(new File("stubs/server/downloads/enwiki/enwiki1.idx").toPath());
        assertArrayEquals(served, Files.readAllBytes(new File(path).toPath()));
        assertTrue(app.isOfflineIndexFileAvailable("en", 1));
        assertTrue(path.equals(app.getOfflineIndexFileFullPath("en", 1)));
    }
}
