/*
 * Robolectric tests cover full-text search results and the opening of articles from links, both a
 * Wikipedia URL sent by another app and a link tapped inside a full article. searchFullText types
 * into the search box, clicks the suggestion list's full-text row and returns the result list of
 * the mixed tab view. The two search tests then read that list or click one of its hits.
 */
package au.com.dalvetra.wt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;
import au.com.dalvetra.AppHost;
import au.com.dalvetra.app.CommonActivity;
import au.com.dalvetra.app.ui.page.Page;
import au.com.dalvetra.app.ui.view.SuggestionView;
import au.com.dalvetra.wt.ui.view.MixedTabView;
import au.com.dalvetra.wt.ui.view.WikiWebView;
import android.webkit.WebViewClient;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SearchResultsAndLinksJobTest {
    @BeforeClass
    public static void serve() throws Exception {
        AppHost.serveWikipedia();
    }

    /** Types the words in the front page's search box and chooses the suggestion list's full-text row. */
    private static ListView searchFullText(Activity activity, String words) throws Exception {
        Page page = ((CommonActivity) activity).getPage();
        page.getSearchView().getSearchInputView().requestFocus();
        page.getSearchView().getSearchInputView().setText(words);
        SuggestionView suggestions = page.getSuggestionView();
        // Populates the suggestion rows so that the full-text row exists. It is taken as the last
        // child, and its text is checked so that no other row is clicked by mistake.
        shadowOf(suggestions).populateItems();
        TextView row = (TextView) suggestions.getChildAt(suggestions.getChildCount() - 1);
        assertEquals(activity.getString(R.string.search_full_text), row.getText().toString());
        assertTrue(row.isShown());
        row.performClick();
        MixedTabView results = activity.findViewById(R.id.mixed_tab_view);
        assertTrue(results.isShown());
        ListView list = results.findViewById(R.id.search_result_list);
        // Waits for the result list to get an adapter, then waits 300 more on a condition that
        // never holds.
        AppHost.settle(() -> list.getAdapter() != null, 20000);
        AppHost.settle(() -> false, 300);
        return list;
    }

    @Test
    public void fullTextSearchListsTheHitsAndATapOpensOne() throws Exception {
        Activity activity = SearchJobTest.startMainPage();
        ListView list = searchFullText(activity, "sticks");
        shadowOf(list).populateItems();
        String shown = SearchJobTest.texts(list).toString();
        assertTrue(shown, shown.contains("Paper kite") && shown.contains("sticks"));

        // Tapping the first hit shows that article as a card on the main page.
        shadowOf(list).performItemClick(0);
        SearchJobTest.assertCardShows(activity, "flown on a long string");
    }

    @Test
    public void fullTextSearchWithoutHitsShowsAnEmptyList() throws Exception {
        Activity activity = SearchJobTest.startMainPage();
        // A query with no hits leaves an adapter with zero rows, not a missing adapter.
        assertEquals(0, searchFullText(activity, "qwzx").getAdapter().getCount());
    }

    @Test
    public void wikipediaUrlFromAnotherAppOpensTheArticle() throws Exception {
        AppHost.boot();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://fr.wikipedia.org/wiki/Phare"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        Activity activity = AppHost.start(view);
        // Follows each started activity in turn until none is started; the card is then looked for
        // on the last activity reached, in the French article's words.
        for (Activity next; (next = AppHost.follow(activity)) != null; ) activity = next;
        SearchJobTest.assertCardShows(activity, "navires");
    }

    @Test
    public void articleLinkOpensTheLinkedArticle() throws Exception {
        Activity activity = SearchJobTest.startMainPage();
        Activity article = SearchJobTest.openArticle(activity, "Lighthouse");
        // a link tapped in the article: the web view asks its client
        WikiWebView web = article.findViewById(R.id.wv_full_article);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The client is asked about the link as the web view would ask on a tap. A true answer
        // means the app takes the link itself and loads the linked French article into the same
        // web view.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://fr.wikipedia.org/wiki/Abeille_domestique"));
        AppHost.settle(() -> SearchJobTest.html(web).contains("butine les fleurs"), 20000);
        assertTrue(SearchJobTest.html(web), SearchJobTest.html(web).contains("butine les fleurs"));

        // a Wikipedia address that names no page is left to the web view
        assertFalse(client.shouldOverrideUrlLoading(web, "https://en.wikipedia.org/"));
        // The address handed back to the web view must be the one it last loaded.
        assertEquals("https://en.wikipedia.org/", shadowOf(web).getLastLoadedUrl());
    }
}
