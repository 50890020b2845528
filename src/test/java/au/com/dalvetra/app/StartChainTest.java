/*
 * Follows the app's start: the one controller the process makes and its readiness, the two init
 * phases run by hand on a second controller, the page each activity gets, and settings written and
 * then read back by a new settings object. Waits use AppHost.settle with a limit in milliseconds.
 */
package au.com.dalvetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import au.com.dalvetra.AppHost;
import au.com.dalvetra.android.CommonApplicationImpl;
import au.com.dalvetra.wiki.offline.WikieTalkieOffline;
import au.com.dalvetra.wt.ActivityApp;
import au.com.dalvetra.wt.ActivitySettings;
import au.com.dalvetra.wt.AppSettings;
import au.com.dalvetra.wt.R;
import au.com.dalvetra.wt.model.DataCache;
import au.com.dalvetra.wt.model.DataSettings;
import au.com.dalvetra.wt.ui.page.PageMain;
import au.com.dalvetra.wt.ui.page.PageSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartChainTest {

    /** The chain runs the init phases in order; out of order, the background phase fails and the app never gets ready. */
    @Test
    public void processStartCreatesOneControllerThatBecomesReady() throws Exception {
        Application app = AppHost.app();
        // The controller made at process start is the offline one, the same object that
        // WikieTalkieOffline.getApp returns.
        Controller controller = CommonAppInitializer.getController();
        assertTrue(controller instanceof WikieTalkieOffline);
        assertSame(controller, WikieTalkieOffline.getApp());
        // a component asking again, with its context, gets the same one
        CommonApplicationImpl.createController(app);
        assertSame(controller, CommonAppInitializer.getController(app));
        assertTrue(AppHost.settle(controller::isAppReady, 20000));
    }

    @Test
    public void appIsReadyOnlyAfterBothInitPhases() throws Exception {
        Application app = AppHost.app();
        // Waits for the process's own controller first, then builds a second one and runs the
        // phases by hand: the main-thread phase alone leaves it not ready, and after
        // initializeOnce and the background phase it is ready at once, with no waiting.
        AppHost.settle(AppHost.controller()::isAppReady, 20000);
        WikieTalkieOffline controller = new WikieTalkieOffline(app);
        controller.initializeInMainThread(app);
        assertFalse(controller.isAppReady());
        controller.initializeOnce();
        controller.initializeInBackgroundThread(app);
        assertTrue(controller.isAppReady());
    }

    @Test
    public void activityGetsThePageNamedAfterIt() throws Exception {
        AppHost.boot();
        // PageAgent finds the page class from an activity that has only been built, not set up;
        // ActivitySettings is set up fully and must show the cache management row.
        assertEquals(PageMain.class, new PageAgent(Robolectric.buildActivity(ActivityApp.class).get()).findPageClass());
        CommonActivity settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        assertTrue(settings.getPage() instanceof PageSettings);
        List<String> texts = new ArrayList<>();
        AppHost.texts(settings.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains(settings.getString(R.string.cache_management)));
    }

    @Test
    public void settingsWrittenAreReadBackAfterRestart() throws Exception {
        AppHost.boot();
        AppSettings settings = (AppSettings) AppHost.controller().getSettings();
        settings.updateSetting(AppSettings.PREF_FAVORITE_LANG, "de");
        settings.updateThemePreference(R.style.AppTheme_Dark);

        // A new settings object loads app data and then settings from storage, and must see the
        // language and dark theme written above.
        AppSettings restarted = new AppSettings(AppHost.app());
        restarted.loadAppData(DataCache.class);
        restarted.loadAppSettings(DataSettings.class);
        assertEquals("de", restarted.getMainLanguageCode());
        assertEquals(R.style.AppTheme_Dark, restarted.getThemeId());
    }
}
