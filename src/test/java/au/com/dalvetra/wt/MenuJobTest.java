/*
 * Robolectric tests drive the main page's menus and its left drawer: the drawer's random-article
 * row opens an article that is then shared from its menu, the rate, donate and about items open
 * their screens, and a lost network brings a warning on search. Each test begins with
 * SearchJobTest.startMainPage, which reads the Wikipedia content that serve sets up once for the
 * class. drawer finds the LeftDrawer in the window's view tree, and its first child is taken as
 * the item list. AppHost.follow returns the activity a click started, and AppHost.settle waits on
 * asynchronous work before the checks.
 */
package au.com.dalvetra.wt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import au.com.dalvetra.AppHost;
import au.com.dalvetra.android.NetworkMonitor;
import au.com.dalvetra.wt.ui.activity.ActivityFullArticle;
import au.com.dalvetra.wt.ui.view.LeftDrawer;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MenuJobTest {
    /**
     * Runs once before any test of the class, so every main-page and article load here has the
     * served content to read.
     */
    @BeforeClass
    public static void serve() throws Exception {
        AppHost.serveWikipedia();
    }

    /**
     * Depth-first search that returns the view itself if it is a LeftDrawer, otherwise the first
     * match among its children in order, or null. Callers take its first child without a null
     * check, so a window with no drawer ends in a NullPointerException.
     */
    static LeftDrawer drawer(View view) {
        if (view instanceof LeftDrawer) {
            return (LeftDrawer) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                LeftDrawer found = drawer(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void randomArticleFromTheDrawerIsSharedFromItsMenu() throws Exception {
        Activity main = SearchJobTest.startMainPage();
        ListView items = (ListView) drawer(main.getWindow().getDecorView()).getChildAt(0);
        // Scans the drawer's adapter from position 0 for the row equal to the random-article
        // string. The loop has no bound, so if no row matches, getItem runs past the end and
        // throws.
        int random = 0;
        while (!main.getString(R.string.random_article).equals(items.getAdapter().getItem(random))) {
            random++;
        }
        // The click is made by position, so the index found above must follow the adapter's order.
        shadowOf(items).performItemClick(random);
        Activity article = AppHost.follow(main);
        assertTrue(article instanceof ActivityFullArticle);
        au.com.dalvetra.wt.ui.view.WikiWebView web = article.findViewById(R.id.wv_full_article);
        // Waits up to 20000 for the web view to hold some loaded HTML before the share is tried.
        AppHost.settle(() -> SearchJobTest.html(web).length() > 0, 20000);

        // The share click is repeated inside settle until an activity start is recorded. peek
        // leaves the intent queued for getNextStartedActivity below.
        AppHost.settle(() -> {
            shadowOf(article).clickMenuItem(R.id.menuItemShare);
            return shadowOf(article).peekNextStartedActivity() != null;
        }, 20000);
        Intent chooser = shadowOf(article).getNextStartedActivity();
        // Share goes through a chooser that carries the ACTION_SEND intent as its EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String title = send.getStringExtra(Intent.EXTRA_SUBJECT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text must hold the lowercased title followed by " is ", and it must end with the
        // article's address. For a subject of Paper kite, that means "paper kite is " in the text
        // and an ending of .wikipedia.org/wiki/Paper_kite, with spaces turned into underscores.
        assertTrue(text, text.contains(title.toLowerCase() + " is "));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(".wikipedia.org/wiki/" + title.replace(' ', '_')));
    }

    @Test
    public void rateDonateAndAboutOpenTheirScreens() throws Exception {
        Activity main = SearchJobTest.startMainPage();
        shadowOf(main).clickMenuItem(R.id.menuItemRate);
        // The rate intent is looked for first on the application's shadow, then on the main
        // activity's, since either may have recorded the start.
        Intent store = shadowOf(AppHost.app()).getNextStartedActivity();
        if (store == null) store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link must carry the app's own package name.
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());

        shadowOf(main).clickMenuItem(R.id.menuItemDonate);
        Activity donation = AppHost.follow(main);
        assertTrue(donation instanceof DonationActivity);
        assertTrue(SearchJobTest.texts(donation.getWindow().getDecorView()).contains(main.getString(R.string.donation_desc)));
        // Goes back from the donation screen so the next menu click is made on the main page.
        AppHost.back();

        shadowOf(main).clickMenuItem(R.id.menuItemAbout);
        // The about screen's texts must include both named credits exactly.
        List<String> about = SearchJobTest.texts(AppHost.follow(main).getWindow().getDecorView());
        assertTrue(about.contains("Antelope Search Engine"));
        assertTrue(about.contains("Twitter4J"));
    }

    @Test
    public void lostNetworkWarnsOnSearchUntilItComesBack() throws Exception {
        // the Spanish offline Wikipedia is installed and Spanish chosen (English has none): the drawer
        // offers the mode, and the user picks online
        android.content.pm.PackageInfo offline = new android.content.pm.PackageInfo();
        // Installing this package in the shadow package manager is what puts the mode row first in
        // the drawer once Spanish is chosen.
        offline.packageName = "au.com.dalvetra.wiki.offline.full.es";
        shadowOf(AppHost.app().getPackageManager()).installPackage(offline);
        Activity main = SearchJobTest.startMainPage();
        SuggestionAndLanguageJobTest.wikiInfoButton(main.getWindow().getDecorView()).performClick();
        SuggestionAndLanguageJobTest.choose(main, "Español");
        ListView items = (ListView) drawer(main.getWindow().getDecorView()).getChildAt(0);
        // The first row offers offline mode at the start; after one click the same row offers
        // online mode.
        assertEquals(main.getString(R.string.offline_mode), items.getAdapter().getItem(0));
        shadowOf(items).performItemClick(0);
        assertEquals(main.getString(R.string.online_mode), items.getAdapter().getItem(0));
        // Toasts are cleared so the check below counts only those raised after the network change.
        ShadowToast.reset();
        // A connectivity broadcast with EXTRA_NO_CONNECTIVITY set to true turns NetworkMonitor's
        // hasInternet false. The same intent is sent again later.
        Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        AppHost.app().sendBroadcast(lost);
        // A settle call with a condition that is already true and no time limit sits between each
        // broadcast or click and the check that depends on it.
        AppHost.settle(() -> true, 0);
        assertFalse(NetworkMonitor.getInstance().hasInternet());
        SearchJobTest.typeAndSearch(main, "Lighthouse");
        // The expected toast is matched exactly: a leading space, the needs-internet string, a
        // space, then the online-mode string.
        assertTrue(ShadowToast.showedToast(" " + main.getString(R.string.needs_internet_connection_for) + " " + main.getString(R.string.online_mode)));
        AppHost.settle(() -> true, 0);

        ShadowToast.reset();
        // A connectivity broadcast without the no-connectivity extra brings hasInternet back to
        // true, after which the same search must raise no toast.
        AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.settle(() -> true, 0);
        assertTrue(NetworkMonitor.getInstance().hasInternet());
        SearchJobTest.typeAndSearch(main, "Lighthouse");
        AppHost.settle(() -> true, 0);
        assertEquals(0, ShadowToast.shownToastCount());

        // offline mode again, network lost: the random article is looked up offline, unwarned
        shadowOf(items).performItemClick(0);
        AppHost.app().sendBroadcast(lost);
        AppHost.settle(() -> true, 0);
        ShadowToast.reset();
        // The random row is found again by its text rather than by reusing an index.
        int random = 0;
        while (!main.getString(R.string.random_article).equals(items.getAdapter().getItem(random))) {
            random++;
        }
        shadowOf(items).performItemClick(random);
        AppHost.settle(() -> true, 0);
        assertEquals(0, ShadowToast.shownToastCount());
    }

}
