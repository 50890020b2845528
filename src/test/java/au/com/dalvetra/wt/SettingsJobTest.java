/*
 * Robolectric tests of the settings screen and of the theme and font controls, each checking a
 * change against what AppSettings and the page style from WikiPage report afterwards. Tests open
 * settings through the main page's preferences menu item, find rows by the text of their title,
 * and pick dialog items by index. app casts the AppHost controller to App to reach its settings.
 * Many steps call settle so that clicks and recreated screens are handled before the checks read
 * them.
 */
package au.com.dalvetra.wt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import au.com.dalvetra.AppHost;
import au.com.dalvetra.wiki.ResourceWiki;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wt.ui.fragment.FragmentSettings;
import au.com.dalvetra.wt.ui.view.EntryListView;
import au.com.dalvetra.wt.ui.view.WikiWebView;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsJobTest {
    @BeforeClass
    public static void serve() throws Exception {
        AppHost.serveWikipedia();
    }


    /** Picks an item of the single-choice dialog on screen. */
    private static void choose(int index) {
        // Clicks a position in the latest dialog's list; that dialog must be an AlertDialog with a
        // list.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(list).performItemClick(index);
    }

    /** The view of the given class, or the row holding the given text, under the view. */
    static <T extends View> T find(View view, Class<T> cls, String text) {
        // Depth-first search that returns the view itself when it is of the class and, if a text
        // is given, is a TextView whose text equals it exactly. Otherwise it returns the first
        // match among the children, or null. When a text is given but the class is not a TextView
        // type, nothing can match.
        if (cls.isInstance(view) && (text == null || view instanceof TextView && text.equals(((TextView) view).getText().toString()))) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static View row(Activity activity, String title) {
        // The row is taken as the grandparent of the title's text view. If no such text is on
        // screen, find returns null and this line throws.
        return (View) find(activity.getWindow().getDecorView(), TextView.class, title).getParent().getParent();
    }

    static Activity openSettings(Activity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menuItemPreferences);
        return AppHost.follow(activity);
    }

    private static App app() {
        return (App) AppHost.controller();
    }

    /** The preference screen (FragmentSettings) on the settings activity. */
    private static FragmentSettings preferences(Activity settings) throws Exception {
        // Settles first so the fragment is attached before it is looked up by its container id.
        AppHost.settle(() -> true, 0);
        return (FragmentSettings) ((FragmentActivity) settings).getSupportFragmentManager().findFragmentById(R.id.settings_preferences);
    }

    private static int cards(Activity main) {
        return ((EntryListView) main.findViewById(R.id.entry_list_view)).getAdapter().getCount();
    }

    @Test
    public void themesMenuAndSettingsApplyDarkAndLight() throws Exception {
        Activity main = SearchJobTest.startMainPage();
        // The card count is kept so each return to the main page can be checked against it.
        int cards = cards(main);
        shadowOf(main).clickMenuItem(R.id.menuItemThemes);
        // Picks item 1 of the themes dialog, which is checked below as the dark theme; item 0 is
        // checked later as light.
        choose(1);
        Activity settings = openSettings(main);
        assertEquals(R.style.AppTheme_Dark, settings.getThemeResId());
        assertFalse(app().getAppSettings().isLightThemeInUse());
        // Page styles built after the change link the dark stylesheet.
        assertTrue(new WikiPage().createStyleAndScript().contains("/css/dark.css"));
        // back on it, the main page comes back in the chosen theme with its cards
        main = AppHost.back();
        assertEquals(R.style.AppTheme_Dark, main.getThemeResId());
        assertEquals(cards, cards(main));

        settings = openSettings(main);
        row(settings, settings.getString(R.string.theme)).performClick();
        choose(0);
        assertTrue(new WikiPage().createStyleAndScript().contains("/css/light.css"));
        // the settings screen is made again in it, its two Theme rows showing it
        AppHost.settle(() -> true, 0);
        // The held reference is replaced with the activity from AppHost.top for the checks that
        // follow.
        settings = AppHost.top();
        assertEquals(R.style.AppTheme_Light, settings.getThemeResId());
        String light = settings.getResources().getStringArray(R.array.available_themes_default)[0];
        // The light theme's name is taken as item 0 of available_themes_default.
        assertEquals(2, Collections.frequency(SearchJobTest.texts(settings.getWindow().getDecorView()), light));
        main = AppHost.back();
        assertEquals(R.style.AppTheme_Light, main.getThemeResId());
        assertEquals(cards, cards(main));
    }

    /**
     * Builds a MotionEvent with one pointer per x value, with pointer ids counting up from 0 and
     * every pointer at y 100. Both its down time and its event time are now.
     */
    private static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchOnTheFullArticleScalesTheFontSize() throws Exception {
        Activity main = SearchJobTest.startMainPage();
        WikiWebView view = SearchJobTest.openArticle(main, "Lighthouse").findViewById(R.id.wv_full_article);
        int before = app().getAppSettings().getFontSize();

        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300));
        // A second finger goes down, so the action carries pointer index 1 shifted into the index
        // bits.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 600));
        // The gap between the fingers goes 300, 400, then 800, and the test expects the font size
        // to double.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 250, 650));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 850));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 850));
        // The cast truncates the doubled size; for example, a size of 15 becomes 30.
        assertEquals((int) (before * 2f), app().getAppSettings().getFontSize());
    }

    @Test
    public void mainViewStartAppliesTheFontSize() throws Exception {
        SearchJobTest.startMainPage();
        // Starting the main page alone must put the saved font size, in pixels, into the page
        // style.
        assertTrue(new WikiPage().createStyleAndScript().contains("body { font-size: " + app().getAppSettings().getFontSize() + "px; }"));
    }

    @Test
    public void settingsSeekBarSetsThePageFontSize() throws Exception {
        Activity settings = openSettings(SearchJobTest.startMainPage());
        RecyclerView prefs = preferences(settings).getListView();
        SeekBar bar = null;
        // Scrolls the preference list one position at a time, settling after each, until a SeekBar
        // is laid out. If none is found, bar stays null and the next step throws.
        for (int i = 0; bar == null && i < prefs.getAdapter().getItemCount(); i++) {
            prefs.scrollToPosition(i);
            AppHost.settle(() -> true, 0);
            bar = find(prefs, SeekBar.class, null);
        }
        // the row's label
        assertNotNull(find((View) bar.getParent().getParent(), TextView.class, settings.getString(R.string.preference_page_font_size_title)));
        bar.setProgress(19);
        // The change is committed by calling onStopTrackingTouch on the bar's listener, as a
        // released drag would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);

        assertEquals(19, app().getAppSettings().getFontSize());
        assertTrue(new WikiPage().createStyleAndScript().contains("body { font-size: 19px; }"));
    }

    @Test
    public void settingsScreenChangesWhatTheAppReads() throws Exception {
        Activity settings = openSettings(SearchJobTest.startMainPage());
        // Cache must start on, because one click of the cache row's Switch has to leave it off.
        find(row(settings, settings.getString(R.string.cache)), Switch.class, null).performClick();
        assertFalse(app().getAppSettings().isCacheEnabled());

        row(settings, settings.getString(R.string.preference_target_list_title)).performClick();
        Activity list = AppHost.follow(settings);
        // Choosing Deutsch on the list screen must set the target domain to de, and the settings
        // screen must then show the target language's name.
        row(list, "Deutsch").performClick();
        AppHost.settle(() -> true, 0);
        assertEquals("de", app().getAppSettings().getTargetDomain());
        assertTrue(SearchJobTest.texts(settings.getWindow().getDecorView()).contains(app().getTargetWikiLanguageName()));
    }

    @Test
    public void crosslinkFallbackPreferenceLeavesCrosslinkOn() throws Exception {
        Activity settings = openSettings(SearchJobTest.startMainPage());
        AppSettings s = app().getAppSettings();
        // both are on by default
        assertTrue(s.isCrosslinkOn() && s.getCrosslinkFallback());
        // Turning off only the fallback must leave crosslink search on.
        preference(settings, R.string.preference_crosslink_fallback).performClick();
        assertFalse(s.getCrosslinkFallback());
        assertTrue(s.isCrosslinkOn());
    }

    /** The row of the given title that the settings screen shows. */
    private static View preference(Activity settings, int title) throws Exception {
        // Settles first so the row reflects any change just made before its title is searched for.
        AppHost.settle(() -> true, 0);
        return row(settings, settings.getString(title));
    }

    @Test
    public void preferenceCheckBoxesChangeWhatTheAppReads() throws Exception {
        // English is made available to the shadow speech engine before the main page creates it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        Activity main = SearchJobTest.startMainPage();
        // the device's speech engine is ready: the reading-aloud box can be ticked
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Activity settings = openSettings(main);
        AppSettings s = app().getAppSettings();
        // A LinkedHashMap keeps the click order fixed; each entry pairs a preference title with
        // the AppSettings read that its click should flip.
        Map<Integer, BooleanSupplier> reads = new LinkedHashMap<>();
        reads.put(R.string.preference_enable_crosslink_search, s::isCrosslinkOn);
        reads.put(R.string.preference_crosslink_fallback, s::getCrosslinkFallback);
        reads.put(R.string.preference_tts_status_title, s::isTtsOn);
        reads.put(R.string.preference_auto_load_fullpage_title, s::isAutoLoadFullPageOn);
        reads.put(R.string.preference_with_ssl_title, () -> s.getWikiSettings().isSecureConnectionEnabled());
        for (Map.Entry<Integer, BooleanSupplier> read : reads.entrySet()) {
            boolean before = read.getValue().getAsBoolean();
            preference(settings, read.getKey()).performClick();
            // Each click must flip both the app's value and the row's CheckBox; a value that was
            // true before must read false afterwards in both.
            assertEquals(settings.getString(read.getKey()), !before, read.getValue().getAsBoolean());
            assertEquals(!before, find(preference(settings, read.getKey()), CheckBox.class, null).isChecked());
        }
    }

    @Test
    public void speechOptionAndDonateRows() throws Exception {
        Activity settings = openSettings(SearchJobTest.startMainPage());
        // Taking 1 minus the current mode swaps 0 and 1, so the dialog pick always changes the
        // mode.
        int mode = 1 - app().getAppSettings().getSearchMode();
        preference(settings, R.string.preference_speech_option_title).performClick();
        AppHost.settle(() -> true, 0);
        choose(mode);
        AppHost.settle(() -> true, 0);
        assertEquals(mode, app().getAppSettings().getSearchMode());
        // The chosen entry of preference_speech_option must then appear among the screen's texts.
        assertTrue(SearchJobTest.texts(settings.getWindow().getDecorView())
                .contains(settings.getResources().getStringArray(R.array.preference_speech_option)[mode]));

        preference(settings, R.string.donate).performClick();
        assertTrue(AppHost.follow(settings) instanceof DonationActivity);
    }

    @Test
    public void operationTwoOpensTheTargetList() throws Exception {
        SearchJobTest.startMainPage();
        // Settings started with an OPERATION extra of 2 shows a language dialog right away. de is
        // picked by its index in getWikipediaLanguageCodes, so the dialog must list languages in
        // that order. After the choice, the activity must be finishing.
        Activity settings = AppHost.start(new Intent(AppHost.app(), ActivitySettings.class).putExtra("OPERATION", 2));
        AppHost.settle(() -> true, 0);
        choose(Arrays.asList(ResourceWiki.getWikipediaLanguageCodes()).indexOf("de"));
        AppHost.settle(() -> true, 0);
        assertEquals("de", app().getAppSettings().getTargetDomain());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void rowsShowTheLanguageChosenOnTheListPage() throws Exception {
        Activity settings = openSettings(SearchJobTest.startMainPage());
        row(settings, settings.getString(R.string.preference_language_list_title)).performClick();
        // Deutsch is clicked on the list page that the settings row opened.
        row(AppHost.follow(settings), "Deutsch").performClick();
        AppHost.settle(() -> true, 0);
        // back on the settings screen, its two language rows (the page's and the preferences') show it
        assertEquals(2, Collections.frequency(SearchJobTest.texts(settings.getWindow().getDecorView()), "Deutsch"));
    }
}
