/*
 * Follows the featured feed from the local Wikipedia server into the front-page list, into a
 * placed home-screen widget, and into the connectivity broadcast that restarts the feed service.
 * Two tests start from SearchJobTest.startMainPage; the widget test only boots the app and builds
 * the widget's list factory by hand, as a launcher binds it. Each test waits with AppHost.settle
 * until background loading shows the expected titles before asserting.
 */
package au.com.dalvetra.wt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;
import au.com.dalvetra.AppHost;
import au.com.dalvetra.wt.gadget.WikiFeaturedFeedService;
import au.com.dalvetra.wt.gadget.WikiWidgetProvider;
import au.com.dalvetra.wt.gadget.WikieTalkieWidgetService;
import au.com.dalvetra.wt.ui.view.EntryListView;
import au.com.dalvetra.wt.web.WikiFeedLoader;
import java.util.HashSet;
import java.util.Set;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FeaturedFeedJobTest {
    /** The stand-in's English featured feed. */
    private static final Set<String> FEATURED = Set.of("Tide", "Honey bee");

    @BeforeClass
    public static void serve() throws Exception {
        AppHost.serveWikipedia();
    }

    @Test
    public void featuredFeedIsOnTheFrontPage() throws Exception {
        Activity activity = SearchJobTest.startMainPage();
        EntryListView.EntryAdapter entries = ((EntryListView) activity.findViewById(R.id.entry_list_view)).getAdapter();
        Set<String> titles = new HashSet<>();
        // The set is cleared on each poll so it holds only the adapter's current feed entries;
        // other front-page entries are skipped, and waiting ends once two feed titles are found.
        AppHost.settle(() -> {
            titles.clear();
            for (int i = 0; i < entries.getCount(); i++) {
                if (entries.getItem(i).getRequest().isFromTypeFeed()) {
                    titles.add(entries.getItem(i).getRequest().getPage().getTitle());
                }
            }
            return titles.size() == FEATURED.size();
        }, 20000);
        // Comparing the sets checks the titles themselves, not just the count the wait used.
        assertEquals(FEATURED, titles);
        // The texts drawn in the list view must also include a featured title, not only the
        // adapter's data.
        assertTrue(SearchJobTest.texts(activity.findViewById(R.id.entry_list_view)).stream().anyMatch(FEATURED::contains));
    }

    @Test
    public void placedWidgetListsTheFeaturedArticles() throws Exception {
        AppHost.boot();
        // createWidget places a WikiWidgetProvider instance with the widget_featured layout and
        // returns its id.
        int id = shadowOf(AppWidgetManager.getInstance(AppHost.app())).createWidget(WikiWidgetProvider.class, R.layout.widget_featured);
        // the launcher binds the widget's list to its service
        Intent intent = new Intent(AppHost.app(), WikieTalkieWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The service is built through Robolectric and given the same intent, carrying the widget
        // id, that onGetViewFactory receives.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(WikieTalkieWidgetService.class, intent)
                .create().get().onGetViewFactory(intent);
        // onCreate comes before polling; each poll calls onDataSetChanged, the refresh a launcher
        // requests, until there are two rows.
        rows.onCreate();
        AppHost.settle(() -> {
            rows.onDataSetChanged();
            return rows.getCount() == FEATURED.size();
        }, 20000);
        Set<String> titles = new HashSet<>();
        int pictures = 0;
        for (int i = 0; i < rows.getCount(); i++) {
            // Each RemoteViews is applied into a new FrameLayout parent to inflate a real row that
            // can be read.
            View row = rows.getViewAt(i).apply(AppHost.app(), new FrameLayout(AppHost.app()));
            titles.add(((TextView) row.findViewById(R.id.widget_item_title)).getText().toString());
            // Counts rows whose image is visible; at least one row must show a picture.
            pictures += row.findViewById(R.id.widget_item_image).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        assertEquals(FEATURED, titles);
        assertTrue(pictures > 0);
    }

    @Test
    public void freshFeedIsNotFetchedAgainUntilItsCheckIsCleared() throws Exception {
        Activity main = SearchJobTest.startMainPage();
        shadowOf(AppWidgetManager.getInstance(AppHost.app())).createWidget(WikiWidgetProvider.class, R.layout.widget_featured);
        // Waits until the loader holds a non-empty list, then another 500 ms so its service calls
        // have run.
        AppHost.settle(() -> WikiFeedLoader.getList() != null && !WikiFeedLoader.getList().isEmpty(), 20000);
        AppHost.settle(() -> false, 500); // the loader's own service calls run
        // setPackage limits the broadcast to the app's own receivers.
        Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(AppHost.app().getPackageName());

        AppHost.app().sendBroadcast(connected);
        // Idling the main looper runs the receivers before the check; with a fresh feed, no
        // service is started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(AppHost.app()).getNextStartedService());

        // the main language changed (the wiki-info button's Français) clears the check
        SuggestionAndLanguageJobTest.wikiInfoButton(main.getWindow().getDecorView()).performClick();
        // Choosing Français through the wiki-info button changes the main language and clears the
        // check, so the same broadcast now starts WikiFeaturedFeedService with the start action.
        SuggestionAndLanguageJobTest.choose(main, "Français");
        AppHost.app().sendBroadcast(connected);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(WikiFeaturedFeedService.class.getName(), started.getComponent().getClassName());
        assertEquals(Constants.FEED_SERVICE_COMMAND_START, started.getAction());
    }
}
