/*
 * Tests article fetching and parsing against the local Wikipedia server. A request for a missing
 * title runs ArticleParsingThread on the test thread, which reports through the listener into
 * errors. The controller's page-status check and parseArticle then turn the page into the app's
 * notice. Two WikiParser calls with malformed input must throw JSONException.
 */
package au.com.dalvetra.wiki.wiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import au.com.dalvetra.AppHost;
import au.com.dalvetra.wt.Controller;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WikiApiTest {
    /**
     * Collects onParsingError messages; JUnit makes a new instance for each test, so the list
     * starts empty.
     */
    private final List<String> errors = new ArrayList<>();

    @BeforeClass
    public static void serve() throws Exception {
        AppHost.serveWikipedia();
    }

    /** A missing page answers 404; the app's notice for it parses as an article; bad JSON throws. */
    @Test
    public void missingPageAndMalformedJson() throws Exception {
        AppHost.boot();
        Request request = new Request();
        request.setQuery("atlantis");
        WikiPage page = request.getPage();
        // run() is called directly instead of start(), so parsing finishes on this thread and
        // errors is filled before the next assertion.
        new ArticleParsingThread(caller(), "Atlantis", page, "en", null, null).run();
        assertEquals(List.of("No article: Atlantis"), errors);
        assertEquals(404, request.getResponseCode());
        ((Controller) AppHost.controller()).checkPageStatus(page);
        ArticleParsingThread.parseArticle(page);
        assertEquals(2, page.getSectionSize());
        assertEquals("No article was found for: atlantis", page.getAbstract());

        // HTML where JSON is expected, and an error object in place of search results, both throw
        // JSONException.
        assertThrows(JSONException.class, () -> WikiParser.parseJsonArticleText("<html>Tide</html>", page));
        assertThrows(JSONException.class, () -> new WikiParser().parseJsonSearchResult("{\"error\":{\"info\":\"x\"}}", "en"));
    }

    private ArticleParsingInterface caller() {
        return new ArticleParsingInterface() {
            public void onFinishParsing(WikiPage page) {
            }

            public void onParsingError(String message) {
                errors.add(message);
            }
        };
    }
}
