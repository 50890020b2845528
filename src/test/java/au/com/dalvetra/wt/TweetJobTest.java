/*
 * Checks tweeting an article, a refused post and logging out of Twitter, against a local
 * TwitterServer that twitter4j is configured to reach. signIn boots the app, follows its start-up
 * activities to the main page and taps the drawer's login item. It then fetches the authorisation
 * URL the app opened in the browser and hands the redirect's callback back to the app. tweet
 * searches a title, taps Tweet in the card's popup menu and returns the toast text. A default
 * uncaught-exception handler collects exceptions from any thread for the whole class, and tweet
 * asserts that this list stays empty.
 */
package au.com.dalvetra.wt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import au.com.dalvetra.AppHost;
import au.com.dalvetra.services.sn.SocialNetwork;
import au.com.dalvetra.stubs.TwitterServer;
import au.com.dalvetra.wt.ui.view.EntryListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Tweeting an article through the Twitter stand-in, signing in and out from the drawer. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TweetJobTest {
    private static TwitterServer twitter;
    /** What would end the app's process on a device: exceptions no thread caught. */
    private static final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    /**
     * The previous default handler, put back once all tests have run.
     */
    private static Thread.UncaughtExceptionHandler before;

    @BeforeClass
    public static void serve() throws Exception {
        AppHost.serveWikipedia();
        twitter = TwitterServer.start(0);
        twitter.configureTwitter4j();
        before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions from any thread are recorded here instead of going to the previous handler,
        // so background failures show up in the tweet assertions.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @AfterClass
    public static void stop() {
        // Restores the handler before the server stops.
        Thread.setDefaultUncaughtExceptionHandler(before);
        twitter.stop();
    }

    /** The position of the main page's drawer item with this label, or -1. */
    private static int drawerItem(Activity main, int label) {
        // The drawer's first child is its item list.
        ListView list = (ListView) MenuJobTest.drawer(main.getWindow().getDecorView()).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            // Compares by prefix because an item's text may carry more after the label.
            // String.valueOf turns a null item into "null" instead of throwing.
            if (String.valueOf(list.getItemAtPosition(i)).startsWith(AppHost.app().getString(label))) {
                return i;
            }
        }
        return -1;
    }

    private static void drawer(Activity main, int label) {
        int i = drawerItem(main, label);
        // The label must be present; a -1 would make the click meaningless.
        assertTrue(i >= 0);
        ((ListView) MenuJobTest.drawer(main.getWindow().getDecorView()).getChildAt(0)).performItemClick(null, i, i);
    }

    /**
     * Opens the main screen and signs in from the drawer: the browser shows Twitter's page, which
     * approves at once and sends it to the app's callback.
     */
    private static Activity signIn() throws Exception {
        // The server outlives each test, so every sign-in puts the refusal setting back to 0
        // before a test may change it.
        twitter.refusePosts(0);
        AppHost.boot();
        Activity main = AppHost.launch();
        Intent next;
        // Follows each activity the app starts with an explicit component until the main page
        // starts none; a browser view intent has no component and ends the loop.
        while ((next = shadowOf(main).peekNextStartedActivity()) != null && next.getComponent() != null) {
            main = AppHost.follow(main);
        }
        drawer(main, R.string.login_twitter);
        // A one-element array so the lambda can hand the found intent out.
        Intent[] browser = new Intent[1];
        assertTrue(AppHost.settle(() -> {
            Intent i;
            // Drains every started activity and keeps the last VIEW intent, which is the browser
            // page.
            while ((i = shadowOf(AppHost.app()).getNextStartedActivity()) != null) {
                if (Intent.ACTION_VIEW.equals(i.getAction())) {
                    browser[0] = i;
                }
            }
            return browser[0] != null;
        }, 10000));
        HttpURLConnection page = (HttpURLConnection) new URL(browser[0].getDataString()).openConnection();
        // Redirects are not followed, so the Location header, which holds the app's callback URL,
        // can be read.
        page.setInstanceFollowRedirects(false);
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolves which activity handles the BROWSABLE callback, then starts it explicitly, as
        // the browser would.
        String receiver = AppHost.app().getPackageManager().resolveActivity(callback, 0).activityInfo.name;
        AppHost.start(callback.setClassName(AppHost.app(), receiver));
        // authorised: the "follow me" dialog
        assertTrue(AppHost.settle(() -> ShadowDialog.getLatestDialog() != null, 10000));
        // Dismissed so the popup and toast checks in tweet see no leftover dialog.
        ShadowDialog.getLatestDialog().dismiss();
        return main;
    }

    /** Searches the title and taps Tweet in its card's article menu. */
    private static String tweet(Activity main, String title) throws Exception {
        SearchJobTest.typeAndSearch(main, title);
        EntryListView list = main.findViewById(R.id.entry_list_view);
        // Waits until the searched title has a card; its menu button is tapped next.
        AppHost.settle(() -> SearchJobTest.card(list, title) != null, 20000);
        SearchJobTest.card(list, title).findViewById(R.id.btn_article_menu).performClick();
        // The Tweet entry lives in the popup window that the menu button opened.
        shadowOf(AppHost.app()).getLatestPopupWindow().getContentView().findViewById(R.id.popup_tweet).performClick();
        assertTrue(AppHost.settle(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        // The toast alone is not enough; no thread may have thrown an uncaught exception along the
        // way.
        assertEquals(Collections.emptyList(), crashes);
        return ShadowToast.getTextOfLatestToast().trim();
    }

    @Test
    public void tweetOfAnArticleReachesTwitterWithTheTextTheAppBuilt() throws Exception {
        Activity main = signIn();
        // The media count before tweeting; exactly one media post must follow.
        int media = twitter.getMediaPosts();
        String toast = tweet(main, "Paper kite");
        List<String> posted = twitter.getStatuses();
        // The newest status must carry the title, the article URL and the hashtag that the app
        // built.
        assertEquals("Paper kite, http://en.wikipedia.org/wiki/Paper_kite #EnglishWikipedia", posted.get(posted.size() - 1));
        assertEquals(media + 1, twitter.getMediaPosts());
        assertEquals("Article \"Paper kite\" " + AppHost.app().getString(R.string.share_message_succeeded), toast);
    }

    @Test
    public void refusedPostReportsTheFailure() throws Exception {
        Activity main = signIn();
        twitter.refusePosts(189);
        // With posts refused, the toast shows the failure message.
        assertEquals(AppHost.app().getString(R.string.share_message_failed), tweet(main, "Sundial"));
    }

    @Test
    public void logoutClearsTheLogin() throws Exception {
        Activity main = signIn();
        drawer(main, R.string.logout_twitter);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog is what logs out.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(() -> true, 0);
        assertFalse(SocialNetwork.getInstance().hasLogedInSocialNetwork(SocialNetwork.TWITTER));
        // The drawer shows the login item again after logout.
        assertTrue(drawerItem(main, R.string.login_twitter) >= 0);
    }
}
