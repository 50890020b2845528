/*
 * Checks typing in the main page's search field: a prefix shows suggestions, and tapping the first
 * opens that article's card, while typing only blanks starts no suggestion lookup. Both tests
 * reach the search input and the suggestion view through CommonActivity's page, and the first
 * waits on the suggestion adapter with AppHost.settle.
 */
package au.com.dalvetra.wt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import au.com.dalvetra.AppHost;
import au.com.dalvetra.app.CommonActivity;
import au.com.dalvetra.app.ui.view.SearchInputView;
import au.com.dalvetra.app.ui.view.SuggestionView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SuggestionJobTest {
    @BeforeClass
    public static void serve() throws Exception {
        AppHost.serveWikipedia();
    }

    @Test
    public void typingShowsSuggestionsAndATapOpensTheArticle() throws Exception {
        Activity activity = SearchJobTest.startMainPage();
        SearchInputView input = ((CommonActivity) activity).getPage().getSearchView().getSearchInputView();
        input.requestFocus();
        input.setText("ligh");
        SuggestionView suggestions = ((CommonActivity) activity).getPage().getSuggestionView();
        AppHost.settle(() -> suggestions.getSuggestionAdapter().getCount() > 0, 20000);
        assertTrue(suggestions.isShown());
        // "ligh" must put "Lighthouse" first.
        assertEquals("Lighthouse", suggestions.getAdapter().getItem(0));

        // Builds the list's item views so the click at position 0 has a row.
        shadowOf(suggestions).populateItems();
        shadowOf(suggestions).performItemClick(0);
        SearchJobTest.assertCardShows(activity, "guides ships at night");
    }

    @Test
    public void typingOnlyBlanksAsksForNoSuggestions() throws Exception {
        Activity activity = SearchJobTest.startMainPage();
        // Runs the services already started, so that any service queued after setText comes from
        // the blanks.
        AppHost.runStartedServices();
        SearchInputView input = ((CommonActivity) activity).getPage().getSearchView().getSearchInputView();
        input.requestFocus();
        input.setText("   ");
        // An empty queue means the blanks started no service.
        assertNull(shadowOf(AppHost.app()).peekNextStartedService());
    }
}
