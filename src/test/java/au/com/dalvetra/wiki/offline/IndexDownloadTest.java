package au.com.dalvetra.wiki.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import au.com.dalvetra.AppHost;
import au.com.dalvetra.wt.App;
import au.com.dalvetra.wt.SettingsJobTest;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The settings forms list the index packs of the stand-in's offline list (stubs/server/downloads:
 * en with 2 packs of 4 articles, tr with 1 pack).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class IndexDownloadTest {
    @BeforeClass
    public static void serve() throws Exception {
        AppHost.serveWikipedia();
    }

    private static List<String> form(Activity settings, int row) throws Exception {
        SettingsJobTest.row(settings, settings.getString(row)).performClick();
        List<String> texts = new ArrayList<>();
        AppHost.texts(AppHost.follow(settings).getWindow().getDecorView(), texts);
        AppHost.back();
        return texts;
    }

    @Test
    public void formsListOnlyTheAvailablePartsOfALanguage() throws Exception {
        AppHost.boot();
        Activity activity = AppHost.launchAndFollow();
        shadowOf(activity).clickMenuItem(R.id.menuItemPreferences);
        Activity settings = AppHost.follow(activity);
        String database = settings.getString(R.string.database) + " #";

        // offline Wikipedia: the main language's available packs
        List<String> en = form(settings, R.string.availablity);
        assertTrue(en.contains(database + 2));
        assertFalse(en.contains(database + 3));
        // other Wikipedias: tr, named in the offline list, with its one pack (not the 2 packages it has otherwise)
        List<String> others = form(settings, R.string.others_supported);
        int tr = others.indexOf(((App) AppHost.controller()).getWikiLanguageNameByCode("tr") + " (tr)");
        assertTrue(tr >= 0);
        assertEquals(database + 1, others.get(tr + 1));
        assertFalse((database + 2).equals(others.get(tr + 2)));
    }
}
