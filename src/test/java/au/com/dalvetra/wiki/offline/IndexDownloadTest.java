package au.com.dalvetra.wiki.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;
import au.com.dalvetra.AppHost;
import au.com.dalvetra.json.form.DataFormEx;
import au.com.dalvetra.wiki.offline.ui.WebWikiDataDownloaderActivity;
import au.com.dalvetra.wt.App;
import au.com.dalvetra.wt.SettingsJobTest;
import java.io.File;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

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

        // settings, its offline Wikipedia row, then the part on that form (the row's own click is issue 22's)
        shadowOf(activity).clickMenuItem(R.id.menuItemPreferences);
        Activity settings = AppHost.follow(activity);
        SettingsJobTest.row(settings, settings.getString(R.string.availablity)).performClick();
        Activity form = AppHost.follow(settings);
        app.onFieldClick("form_settings-key_settings_offline_wikipedia", "enwiki1", "$form_data-enwiki1");
        String path = ((String[]) app.getParcel())[1];
        Activity page = AppHost.follow(form);
        assertTrue(page instanceof WebWikiDataDownloaderActivity);
        assertTrue(AppHost.settle(() -> new File(path).exists() && page.isFinishing(), 20000));
        // the form says that the download has finished
        String finished = settings.getString(R.string.download_finished);
        assertTrue(AppHost.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle) != null
                && finished.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString()), 5000));

        byte[] served = Files.readAllBytes(new File("stubs/server/downloads/enwiki/enwiki1.idx").toPath());
        assertArrayEquals(served, Files.readAllBytes(new File(path).toPath()));
        assertTrue(app.isOfflineIndexFileAvailable("en", 1));
        assertTrue(path.equals(app.getOfflineIndexFileFullPath("en", 1)));
        // the status names the language and part (the page's own setState, not the generic text)
        TextView status = page.findViewById(R.id.tv_data_check_info);
        assertEquals(app.getDownloaderStringFromState(5, "en", 1), status.getText().toString());
    }

    @Test
    public void formsListOnlyTheAvailablePartsOfALanguage() throws Exception {
        AppHost.boot();
        App app = (App) AppHost.controller();
        // the start's own load of the offline data list has to be over before ours
        assertTrue(AppHost.settle(() -> app.getAppData().getOfflineData() != null, 10000));
        String part = "{\"index\": 0, \"pack_size\": 50, \"file_size\": 65536}";
        app.getAppData().loadLatestOfflineData("{\"items\": ["
                + "{\"lang\": \"en\", \"avail\": 1, \"total\": 3, \"each\": 50, \"list\": [" + part + "]},"
                + "{\"lang\": \"es\", \"avail\": 1, \"total\": 2, \"each\": 50, \"list\": [" + part + "]}]}");
        app.getAppData().checkAvailableOfflineWikipediaDatabases2(AppHost.app());
        DataFormEx form = new DataFormEx();
        app.initializeForm("form_settings-key_settings_offline_wikipedia", form);
        assertNotNull(form.getField("$form_data-enwiki1"));
        assertNull(form.getField("$form_data-enwiki2"));
        // the download list shows every other language, here es, with its one part
        DataFormEx others = new DataFormEx();
        app.initializeForm("form_settings-key_settings_offline_wikipedia_download", others);
        assertNotNull(others.getField("$form_data-eswiki1"));
        assertNull(others.getField("$form_data-enwiki1"));
    }
}
