/*
 * Checks, through Robolectric, the search suggestions, the choice of main and target Wikipedia
 * languages, crosslinked voice search and an article's language links, as a user drives them.
 * Tests start the main page through SearchJobTest, reach language and settings pages with
 * AppHost.follow, and pick entries by searching the view tree for a TextView with matching text.
 * choose and wikiInfoButton are package-visible for other tests, and choose requires the list page
 * to finish once an item is tapped. Work that arrives over the network, such as suggestions,
 * drawer links and article HTML, is awaited with AppHost.settle.
 */
package au.com.dalvetra.wt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import au.com.dalvetra.AppHost;
import au.com.dalvetra.app.CommonActivity;
import au.com.dalvetra.app.ui.page.Page;
import au.com.dalvetra.app.ui.view.SearchInputView;
import au.com.dalvetra.app.ui.view.SuggestionView;
import au.com.dalvetra.wt.ui.view.WikiWebView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SuggestionAndLanguageJobTest {
    @BeforeClass
    public static void serve() throws Exception {
        AppHost.serveWikipedia();
    }

    private static Page page(Activity activity) {
        return ((CommonActivity) activity).getPage();
    }

    /** Clicks the row showing the text (a form row or a list row). */
    private static void clickText(View root, String text) {
        // Climbs from the matching TextView to the nearest ancestor with a click listener. It
        // stops at a direct child of an AdapterView, so a list row is clicked as itself. If no
        // view shows the text, find returns null and this throws.
        View row = find(root, text);
        while (!row.hasOnClickListeners() && row.getParent() instanceof View && !(row.getParent() instanceof android.widget.AdapterView)) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    private static View find(View view, String text) {
        // contentEquals compares characters, so a styled CharSequence still matches plain text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Depth-first, returning the first match in child order, or null when the subtree holds
        // none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks an item from the list page that the activity opened and hands the result back. */
    static void choose(Activity from, String item) throws Exception {
        // The activity that from just started; picking an item must finish it and hand the choice
        // back.
        Activity list = AppHost.follow(from);
        clickText(list.getWindow().getDecorView(), item);
        assertTrue(list.isFinishing());
        AppHost.settle(() -> true, 0);
    }

    /** The wiki-info button: the action view of the action bar's menu. */
    static View wikiInfoButton(View view) {
        // Returns the first AppCompatButton, depth-first, whose parent is an ActionMenuView.
        if (view instanceof androidx.appcompat.widget.AppCompatButton && view.getParent() instanceof androidx.appcompat.widget.ActionMenuView) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = wikiInfoButton(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static SuggestionView suggest(Activity activity, String prefix) throws Exception {
        SearchInputView input = page(activity).getSearchView().getSearchInputView();
        // Focus is requested before the text is set.
        input.requestFocus();
        input.setText(prefix);
        SuggestionView suggestions = page(activity).getSuggestionView();
        // Returns once suggestions arrive or 20000 ms pass; callers then read item 0.
        AppHost.settle(() -> suggestions.getSuggestionAdapter().getCount() > 0, 20000);
        return suggestions;
    }

    @Test
    public void wikiInfoButtonSwitchesTheMainWikipedia() throws Exception {
        Activity activity = SearchJobTest.startMainPage();
        AppSettings settings = (AppSettings) AppHost.controller().getSettings();
        // The info button opens a language list; "Français" makes the main Wikipedia French.
        wikiInfoButton(activity.getWindow().getDecorView()).performClick();
        choose(activity, "Français");
        assertEquals("fr", settings.getMainLanguageDomain());
        // suggestions now come from the French Wikipedia, and with no target chosen a picked one is found there
        assertNull(settings.getTargetDomain());
        SuggestionView suggestions = suggest(activity, "moul");
        assertEquals("Moulin à vent", suggestions.getAdapter().getItem(0));
        shadowOf(suggestions).performItemClick(0);
        // The card shows text from the French article.
        SearchJobTest.assertCardShows(activity, "la force du vent");
    }

    @Test
    public void targetListChoosesTheTargetWikipedia() throws Exception {
        Activity activity = SearchJobTest.startMainPage();
        AppSettings settings = (AppSettings) AppHost.controller().getSettings();
        // Opens the settings through the options menu item.
        shadowOf(activity).clickMenuItem(R.id.menuItemPreferences);
        Activity prefs = AppHost.follow(activity);
        String target = prefs.getString(R.string.preference_target_list_title);
        clickText(prefs.getWindow().getDecorView(), target);
        choose(prefs, "Français");
        assertEquals("fr", settings.getTargetDomain());
        // The settings page now shows the chosen language.
        assertTrue(SearchJobTest.texts(prefs.getWindow().getDecorView()).contains("Français"));

        // the main language is no target: choosing it leaves the target as it was
        clickText(prefs.getWindow().getDecorView(), target);
        // English is the main language here, so choosing it as a target is ignored and "fr" stays.
        choose(prefs, "English");
        assertEquals("fr", settings.getTargetDomain());
    }

    @Test
    public void crosslinkedVoiceSearchShowsTheTargetLanguageCard() throws Exception {
        // Gives the device a recogniser service so the speak button can start one.
        SpeechAndHistoryJobTest.installRecogniserService();
        Activity activity = SearchJobTest.startMainPage();
        // settings: the target list's Français (crosslink is on by default)
        shadowOf(activity).clickMenuItem(R.id.menuItemPreferences);
        Activity prefs = AppHost.follow(activity);
        clickText(prefs.getWindow().getDecorView(), prefs.getString(R.string.preference_target_list_title));
        choose(prefs, "Français");
        // Back on the main page, now with "fr" as the target.
        activity = AppHost.back();
        // the speak button held down, and the recogniser hears "Tides"
        View speak = activity.findViewById(R.id.btn_speak);
        long t = android.os.SystemClock.uptimeMillis();
        speak.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        // A 500 ms press and release; the recogniser's result is injected afterwards.
        speak.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 500, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer())
                .triggerOnResults(SpeechAndHistoryJobTest.spoken("Tides"));
        // "Tides" was spoken in English, but the card shows French text because crosslink leads to
        // the target-language article.
        SearchJobTest.assertCardShows(activity, "marée est la montée");
    }

    @Test
    public void languageLinksFillTheRightDrawerAndATapOpensThatArticle() throws Exception {
        Activity activity = SearchJobTest.startMainPage();
        Activity article = SearchJobTest.openArticle(activity, "Lighthouse");
        DrawerLayout drawers = article.findViewById(R.id.tyodroid_drawers);
        // The drawer's first child is the list of language links.
        ListView links = (ListView) ((ViewGroup) article.findViewById(R.id.right_drawer)).getChildAt(0);
        // The listener is set once the links are loaded, so the test waits for that before reading
        // the list.
        AppHost.settle(() -> links.getOnItemClickListener() != null, 20000);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawers.getDrawerLockMode(GravityCompat.END));
        assertEquals(1, links.getAdapter().getCount());
        // On failure, the message shows the item's actual text.
        assertTrue(links.getAdapter().getItem(0).toString(), links.getAdapter().getItem(0).toString().endsWith(": Phare"));

        // Builds the item views so performItemClick has a row to click.
        shadowOf(links).populateItems();
        shadowOf(links).performItemClick(0);
        WikiWebView web = article.findViewById(R.id.wv_full_article);
        // Waits for the web view to hold the French article the link points at.
        AppHost.settle(() -> SearchJobTest.html(web).contains("guide les navires"), 20000);
        assertTrue(SearchJobTest.html(web), SearchJobTest.html(web).contains("guide les navires"));
    }
}
