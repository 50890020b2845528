/*
 * Robolectric tests search from the main page and open full articles, and this class also holds
 * helpers that the other job tests call. startMainPage boots the app and waits for the featured
 * feed, and typeAndSearch fills the search box and clicks its button. card and cardShows scroll
 * the entry list to find a card by article title or by text, and openArticle chains these to open
 * the full article. html reads what the article's web view last loaded. Search results arrive
 * asynchronously, so checks wait through AppHost.settle.
 */
package au.com.dalvetra.wt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import androidx.test.platform.app.InstrumentationRegistry;
import au.com.dalvetra.AppHost;
import au.com.dalvetra.app.CommonActivity;
import au.com.dalvetra.app.ui.view.SearchView;
import au.com.dalvetra.wt.ui.page.PageMain;
import au.com.dalvetra.wiki.wiki.Request;
import au.com.dalvetra.wt.ui.activity.ActivityFullArticle;
import au.com.dalvetra.wt.ui.view.EntryListView;
import au.com.dalvetra.wt.web.WikiFeedLoader;
import au.com.dalvetra.wt.ui.view.WikiWebView;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SearchJobTest {
    @BeforeClass
    public static void serve() throws Exception {
        // Sets up the served Wikipedia content once, before any test of this class runs.
        AppHost.serveWikipedia();
    }

    public static Activity startMainPage() throws Exception {
        AppHost.boot();
        Activity activity = AppHost.launchAndFollow();
        // the featured feed comes in after the start
        EntryListView list = activity.findViewById(R.id.entry_list_view);
        // Waits up to 20000 for the feed list to exist and for the adapter to hold at least that
        // many entries. The result of settle is not checked, so the activity is returned even if
        // the feed never arrives.
        AppHost.settle(() -> WikiFeedLoader.getList() != null && list.getAdapter().getCount() >= WikiFeedLoader.getList().size(), 20000);
        return activity;
    }

    public static void typeAndSearch(Activity activity, String query) {
        SearchView searchView = ((CommonActivity) activity).getPage().getSearchView();
        searchView.getSearchInputView().setText(query);
        // The search button is taken as the search view's second child, so every helper that
        // searches depends on that child order.
        searchView.getChildAt(1).performClick();
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        AppHost.texts(view, texts);
        return texts;
    }

    @Test
    public void launcherShowsTheMainPageWithItsSearchBox() throws Exception {
        Activity activity = startMainPage();
        assertTrue(((CommonActivity) activity).getPage() instanceof PageMain);
        assertTrue(((CommonActivity) activity).getPage().getSearchView().isShown());
    }

    @Test
    public void typedSearchShowsTheAbstractCard() throws Exception {
        Activity activity = startMainPage();
        typeAndSearch(activity, "Lighthouse");
        EntryListView list = activity.findViewById(R.id.entry_list_view);
        // Waits first for any card to appear, then for the Lighthouse card to show a phrase from
        // its abstract.
        AppHost.settle(() -> list.getAdapter().getCount() > 0, 20000);
        assertTrue(AppHost.settle(() -> card(list, "Lighthouse") != null
                && texts(card(list, "Lighthouse")).toString().contains("guides ships at night"), 20000));
    }

    @Test
    public void aTitleInAnotherCaseByARedirectOrOfNoArticleShowsItsCard() throws Exception {
        Activity activity = startMainPage();
        typeAndSearch(activity, "canal lock");
        // Covers three cases: a title typed in lower case, a redirect, and a title with no
        // article, which shows the page_not_exist message with the title filled in.
        assertCardShows(activity, "walled chamber with gates");
        typeAndSearch(activity, "Greenhouse");
        assertCardShows(activity, "walls and roof of glass");
        typeAndSearch(activity, "Ice palace");
        assertCardShows(activity, activity.getString(R.string.page_not_exist, "Ice palace"));
    }

    @Test
    public void theSearchKeyAndTheArticlesSearchItemPromptTheSearchBox() throws Exception {
        // Touch mode is set before launch; the check below needs the input to start without focus
        // so that the search key is what gives it focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Activity activity = startMainPage();
        View input = ((CommonActivity) activity).getPage().getSearchView().getSearchInputView();
        assertTrue(!input.hasFocus());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        assertTrue(input.hasFocus());

        Activity article = openArticle(activity, "Lighthouse");
        // From the article, the search menu item leads back to a main page whose search box has
        // focus.
        shadowOf(article).clickMenuItem(R.id.menuItemSearch);
        Activity main = AppHost.follow(article);
        assertTrue(((CommonActivity) main).getPage().getSearchView().getSearchInputView().hasFocus());
    }

    @Test
    public void theFirstBackPressLeavesTheMainPage() throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Activity activity = startMainPage();
        AppHost.back();
        // A single back press must be enough to finish the main page.
        assertTrue(activity.isFinishing());
    }

    /** Searches the title, taps its card and returns the full article that opens. */
    public static Activity openArticle(Activity activity, String title) throws Exception {
        // Waits for the title's card, clicks it at its adapter position, and returns the activity
        // the click started.
        typeAndSearch(activity, title);
        EntryListView list = activity.findViewById(R.id.entry_list_view);
        AppHost.settle(() -> card(list, title) != null, 20000);
        View card = card(list, title);
        list.performItemClick(card, list.getPositionForView(card), 0);
        return AppHost.follow(activity);
    }

    /** Waits until one of the front page's cards shows the text. */
    public static void assertCardShows(Activity activity, String text) throws Exception {
        EntryListView entries = activity.findViewById(R.id.entry_list_view);
        assertTrue(text, AppHost.settle(() -> cardShows(entries, text), 20000));
    }

    /** Whether one of the cards, scrolled into view, shows the text. */
    public static boolean cardShows(EntryListView list, String text) {
        // Selects each position in turn and idles the main looper so the list lays that row out.
        // The row is child i minus the first visible position, and it is null when that row is not
        // laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            View card = list.getChildAt(i - list.getFirstVisiblePosition());
            if (card != null && texts(card).toString().contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The card of the article with the given title, scrolled into view. */
    static View card(EntryListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Request request = list.getAdapter().getItem(i).getRequest();
            // Entries whose request has no page are skipped, and the title must match exactly,
            // case included. The method returns null when no entry matches.
            if (request.getPage() != null && title.equals(request.getPage().getTitle())) {
                list.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        return null;
    }

    @Test
    public void tappingTheCardOpensTheFullArticle() throws Exception {
        Activity activity = startMainPage();
        Activity article = openArticle(activity, "Lighthouse");
        assertTrue(article instanceof ActivityFullArticle);
        WikiWebView web = article.findViewById(R.id.wv_full_article);
        AppHost.settle(() -> html(web).contains("Each light flashes"), 20000);
        assertTrue(html(web), html(web).contains("Each light flashes"));
        // The article's web view must refuse mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        // After expand or collapse, a refresh and a 500 wait on a condition that never holds, the
        // article text must still be there.
        shadowOf(article).clickMenuItem(R.id.menuItemExpandOrCollapse);
        shadowOf(article).clickMenuItem(R.id.menuItemRefresh);
        AppHost.settle(() -> false, 500);
        assertTrue(html(web).contains("Each light flashes"));
        AppHost.back();
        assertTrue(article.isFinishing());
    }

    static String html(WikiWebView web) {
        // Returns the data of the last loadDataWithBaseURL call, or an empty string when no call
        // was made or its data is null, so callers can call contains directly.
        String html = shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
        return html == null ? "" : html;
    }

    @Test
    public void emptyQuerySearchesNothing() throws Exception {
        Activity activity = startMainPage();
        EntryListView list = activity.findViewById(R.id.entry_list_view);
        // The count is read only after a 1000 wait so that late feed entries do not change it; a
        // query of spaces must then add no card.
        AppHost.settle(() -> false, 1000);
        int before = list.getAdapter().getCount();
        typeAndSearch(activity, "   ");
        AppHost.settle(() -> false, 1000);
        assertEquals(before, list.getAdapter().getCount());
    }
}
