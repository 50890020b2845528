/*
 * Drives the app under Robolectric to check reading aloud, voice search, and the saved-page
 * history and cache, acting as a user would. Each test starts the main page through SearchJobTest,
 * then works on real views and on the shadows of TextToSpeech, SpeechRecognizer and the package
 * manager. Because results arrive asynchronously, it waits on them with AppHost.settle. Private
 * helpers find a title's card in the entry list and walk the history's cache directory for saved
 * page files. installRecogniserService and spoken are package-visible, and
 * SuggestionAndLanguageJobTest reuses them.
 */
package au.com.dalvetra.wt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;
import au.com.dalvetra.AppHost;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wt.ui.view.EntryListView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Reading aloud, voice search and history, each from where the user starts it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SpeechAndHistoryJobTest {
    @BeforeClass
    public static void serve() throws Exception {
        // Runs once for the class, before the first test, so every search, card and article below
        // comes from what AppHost serves.
        AppHost.serveWikipedia();
    }

    private static App app() {
        // The tests read settings, history and text-to-speech availability from this cast
        // controller.
        return (App) AppHost.controller();
    }

    private static EntryListView cards(Activity activity) {
        return activity.findViewById(R.id.entry_list_view);
    }

    /**
     * Scans the adapter in order and returns the first page whose title equals the given one
     * exactly, case included. It returns null when none matches, so an empty list also gives null.
     */
    private static WikiPage card(Activity activity, String title) {
        EntryListView list = cards(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            WikiPage page = list.getAdapter().getItem(i).getRequest().getPage();
            if (title.equals(page.getTitle())) {
                return page;
            }
        }
        return null;
    }

    /** The card of the title, once the search has shown it (the featured feed adds others). */
    private static WikiPage waitForCard(Activity activity, String title) throws Exception {
        // Polls for up to 20000 ms. If the card never appears, the assert fails with the title in
        // its message. The card is then looked up again rather than carried out of the lambda.
        AppHost.settle(() -> card(activity, title) != null, 20000);
        assertNotNull("no card for " + title, card(activity, title));
        return card(activity, title);
    }

    private static ShadowTextToSpeech engine() {
        // This always shadows the most recently created engine, so after the app replaces its
        // engine, later calls see the new one.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /** An in-app recogniser (a RecognitionService) installed on the device. */
    static void installRecogniserService() {
        // The two names only need to be distinct. Registering the component with a filter for
        // RecognitionService.SERVICE_INTERFACE lets package-manager queries for that interface
        // find a recogniser service.
        ComponentName service = new ComponentName("com.example.recogniser", "com.example.recogniser.Service");
        shadowOf(AppHost.app().getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForService(service,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    /** A recogniser activity answering RECOGNIZE_SPEECH installed on the device. */
    private static void installRecogniserActivity() {
        // With this filter, a RECOGNIZE_SPEECH intent resolves to an activity. The assist test
        // needs that to see the app start a recogniser for a result.
        ComponentName activity = new ComponentName("com.example.recogniser", "com.example.recogniser.Listen");
        shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(activity,
                new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
    }

    /**
     * Builds the bundle a recogniser passes to onResults: a one-element list under
     * RESULTS_RECOGNITION. For example, spoken("sundial") gives ["sundial"].
     */
    static Bundle spoken(String text) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return results;
    }

    /** The history's files of pages whose names end with the given text ("" for all). */
    private static List<File> savedPages(String name) {
        List<File> files = new ArrayList<>();
        // Gathers matches from every folder level below the history's cache directory, not just
        // its top level.
        collect(app().getHistory().getCacheDirectoryFromLocation(), name, files);
        return files;
    }

    /**
     * Walks the tree depth-first. listFiles gives null for a missing or unreadable directory, and
     * the loop condition treats that as empty. A file counts only if its name holds the history's
     * domain-title separator and ends with name, so "__Lighthouse" keeps only the Lighthouse file
     * and "" keeps every page file.
     */
    private static void collect(File dir, String name, List<File> out) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                collect(files[i], name, out);
            } else if (files[i].getName().contains(History.DOMAIN_TITLE_SEPARATOR) && files[i].getName().endsWith(name)) {
                out.add(files[i]);
            }
        }
    }

    // ---- reading aloud ----

    @Test
    public void withReadingAloudOnTheAbstractOfTheUsersSearchIsSpoken() throws Exception {
        // English is registered before the app builds its engine, so that engine can speak English
        // once initialised.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        Activity activity = SearchJobTest.startMainPage();
        // The test reports SUCCESS to the app's own init listener itself; the availability check
        // two lines down depends on it.
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // An always-true condition with zero wait, so the init result is handled before
        // availability is asserted.
        AppHost.settle(() -> true, 0);
        assertTrue(app().isTtsServiceAvailable());

        // the reading-aloud toggle of the main page's toolbar
        View toggle = activity.findViewById(R.id.tb_tts_status);
        // One tap flips the reading-aloud setting; the second tap further down flips it back.
        toggle.performClick();
        assertTrue(app().getAppSettings().isTtsOn());

        SearchJobTest.typeAndSearch(activity, "Lighthouse");
        WikiPage page = waitForCard(activity, "Lighthouse");
        assertTrue(page.getAbstract().startsWith("A lighthouse is a tower"));
        // The engine must have spoken the card's whole abstract, not just its opening words.
        assertEquals(page.getAbstract(), engine().getLastSpokenText());

        // switched off: the next search is shown but not read
        toggle.performClick();
        assertFalse(app().getAppSettings().isTtsOn());
        // Clearing first means that a null afterwards can only come from the second search
        // speaking nothing.
        engine().clearLastSpokenText();
        SearchJobTest.typeAndSearch(activity, "Paper kite");
        waitForCard(activity, "Paper kite");
        assertNull(engine().getLastSpokenText());
    }

    @Test
    public void readingAloudFollowsTheTargetLanguageAndCopesWithoutAnEngine() throws Exception {
        // Only German is available, so the engine made for the German target below can speak.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        Activity activity = SearchJobTest.startMainPage();
        AppSettings settings = app().getAppSettings();
        // Kept so the engine made after the target change can be compared with it by reference.
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // no engine on the device: initialisation fails
        shadowOf(first).getOnInitListener().onInit(TextToSpeech.ERROR);
        AppHost.settle(() -> true, 0);
        assertFalse(app().isTtsServiceAvailable());
        // the main page's reading-aloud switch goes
        assertEquals(View.GONE, activity.findViewById(R.id.tb_tts_status).getVisibility());
        SearchJobTest.typeAndSearch(activity, "Lighthouse");
        waitForCard(activity, "Lighthouse");

        // a new target language (settings' target list: Deutsch; crosslink is on by default) gives a new engine that speaks it
        Activity prefs = SettingsJobTest.openSettings(activity);
        AppHost.settle(() -> true, 0);
        SettingsJobTest.row(prefs, prefs.getString(R.string.preference_target_list_title)).performClick();
        // follow moves to the language list that the target row opened; tapping "Deutsch" there
        // sets the target domain to "de".
        SettingsJobTest.row(AppHost.follow(prefs), "Deutsch").performClick();
        AppHost.settle(() -> true, 0);
        assertEquals("de", settings.getTargetDomain());
        TextToSpeech second = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // A distinct instance: the target change built a new engine rather than reconfiguring the
        // first.
        assertTrue(second != first);
        // The new engine already matches the locale of the "de" target, so the manager reports no
        // change left to make.
        assertFalse(app().getTtsManager().hasLocaleChanged(settings.getLocaleByTargetDomain()));
        shadowOf(second).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Once its init succeeds, the second engine's language is German.
        assertEquals("de", shadowOf(second).getCurrentLanguage().getLanguage());
    }

    @Test
    public void readingAloudTurnedOnInTheSettingsShowsOnTheMainPagesSwitch() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        Activity activity = SearchJobTest.startMainPage();
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Activity prefs = SettingsJobTest.openSettings(activity);
        // Tapping the reading-aloud row in the settings turns it on, the same as the toolbar
        // switch.
        SettingsJobTest.row(prefs, prefs.getString(R.string.preference_tts_status_title)).performClick();
        assertTrue(app().getAppSettings().isTtsOn());

        // back returns the main page again, whose switch must now show the "on" label.
        activity = AppHost.back();
        assertEquals(activity.getString(R.string.tts_toggle_on), ((TextView) activity.findViewById(R.id.tb_tts_status)).getText().toString());
        // a tap turns it off
        activity.findViewById(R.id.tb_tts_status).performClick();
        assertFalse(app().getAppSettings().isTtsOn());
    }

    // ---- voice search ----

    @Test
    public void pushToTalkSearchesWhatTheRecogniserHeard() throws Exception {
        // Without a recogniser service, the speak button creates no recogniser; see the last voice
        // test.
        installRecogniserService();
        Activity activity = SearchJobTest.startMainPage();

        // the speak button, held down
        View buttons = activity.findViewById(R.id.button_view);
        // Both events share down time t; the up event is 500 ms later, modelling a held press.
        long t = SystemClock.uptimeMillis();
        buttons.findViewById(R.id.btn_speak).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The recogniser and its intent must already exist after ACTION_DOWN alone, so listening
        // starts on press, not on release.
        ShadowSpeechRecognizer recogniser = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertNotNull(recogniser.getLastRecognizerIntent());
        buttons.findViewById(R.id.btn_speak).dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 0, 0, 0));

        // The recogniser hears lowercase "sundial" and the test expects the "Sundial" card, so the
        // search runs on the recognised text.
        recogniser.triggerOnResults(spoken("sundial"));
        waitForCard(activity, "Sundial");
    }

    @Test
    public void assistIntentOpensTheRecogniserAndItsAnswerIsSearched() throws Exception {
        installRecogniserActivity();
        Activity activity = SearchJobTest.startMainPage();

        // The ASSIST intent reaches the running activity through onNewIntent, not through a new
        // launch.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity,
                new Intent("android.intent.action.ASSIST"));
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        // The request code must be App.VOICE_INPUT; receiveResult below answers that same request.
        assertEquals(App.VOICE_INPUT, asked.requestCode);

        Intent answer = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("Paper kite")));
        // Hands back RESULT_OK with "Paper kite" under EXTRA_RESULTS; the app must search it.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        waitForCard(activity, "Paper kite");
    }

    @Test
    public void withoutAnyRecogniserTheSpeakButtonAndLongPressDoNothing() throws Exception {
        // installed from the Play Store: the first start asks for the voice search package
        shadowOf(AppHost.app().getPackageManager()).setInstallSourceInfo(AppHost.app().getPackageName(), "com.android.vending", "com.android.vending");
        Activity activity = SearchJobTest.startMainPage();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.needs_google_voice_search_package), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(() -> true, 0);
        // The positive button starts a view intent for the voice search package's store page.
        assertEquals("market://details?id=com.google.android.voicesearch", shadowOf(AppHost.app()).getNextStartedActivity().getDataString());
        long t = SystemClock.uptimeMillis();
        // A press on the speak button with no recogniser installed.
        activity.findViewById(R.id.btn_speak).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // the search key held down: its first event, then the repeat that the system marks as a long press
        View decor = activity.getWindow().getDecorView();
        // The first event has repeat count 0; the second has repeat count 1 with FLAG_LONG_PRESS,
        // 600 ms later; the third releases the key.
        decor.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH, 0));
        decor.dispatchKeyEvent(new KeyEvent(t, t + 600, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        decor.dispatchKeyEvent(new KeyEvent(t, t + 700, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH, 0));
        // Drains every activity started for a result; none of them may be a speech recognition
        // request.
        for (ShadowActivity.IntentForResult asked; (asked = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            assertFalse(RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(asked.intent.getAction()));
        }
        // No SpeechRecognizer was created at all, by the button or by the key.
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    // ---- history and cache ----

    @Test
    public void aSearchIsSavedListedInHistoryAndClearedWithTheCache() throws Exception {
        Activity activity = SearchJobTest.startMainPage();
        SearchJobTest.typeAndSearch(activity, "Lighthouse");
        waitForCard(activity, "Lighthouse");
        // Waits for exactly one saved file of the page, then asserts it so that a timeout fails
        // here.
        AppHost.settle(() -> savedPages("__Lighthouse").size() == 1, 10000);
        assertEquals(1, savedPages("__Lighthouse").size());
        // as if cached two days ago: the file in that day's folder
        File saved = savedPages("__Lighthouse").get(0);
        // Two days back in milliseconds: 2 × 86400000.
        long before = System.currentTimeMillis() - 2 * 86400000L;
        // The saved file's grandparent plus a folder named yyyy-MM-dd for that earlier day,
        // keeping the file name, so the file sits where a page cached two days ago would be.
        File moved = new File(new File(saved.getParentFile().getParentFile(), new java.text.SimpleDateFormat("yyyy-MM-dd").format(before)), saved.getName());
        // The && chain stops at the first step that fails, and any failure fails the assert.
        assertTrue(moved.getParentFile().mkdirs() && saved.renameTo(moved) && moved.setLastModified(before));

        // what the next start lists
        AppHost.restart();
        activity = AppHost.launchAndFollow();
        History next = app().getHistory();
        // next is a separate final local so the lambda can capture it after the restart.
        AppHost.settle(() -> next.hasPage("Lighthouse"), 10000);
        WikiPage listed = next.getPage("Lighthouse");
        assertTrue(next.getSearchHistory().contains(listed));
        // The listed page carries its article text, read back from the moved file.
        assertTrue(listed.getText().contains("is a tower with a bright lamp"));
        // looked up again: that file's time is renewed
        SearchJobTest.typeAndSearch(activity, "lighthouse");
        // Renewed means the file's time is more than one day after before, that is, later than a
        // day ago. The lowercase search still matches the saved page.
        assertTrue(AppHost.settle(() -> moved.lastModified() > before + 86400000L, 10000));

        // settings: clear the cache, OK
        Activity prefs = SettingsJobTest.openSettings(activity);
        AppHost.settle(() -> true, 0);
        SettingsJobTest.row(prefs, prefs.getString(R.string.clear_cache)).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirms the clear-cache dialog; without OK, nothing is deleted.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(() -> true, 0);
        // The moved Lighthouse file is gone too, so clearing reaches the dated folders.
        assertTrue(savedPages("__Lighthouse").isEmpty());
    }

    @Test
    public void withTheCacheOffOrAnEmptyHistoryNothingIsSavedOrListed() throws Exception {
        Activity activity = SearchJobTest.startMainPage();
        // a first start: the history loaded and listed nothing
        assertTrue(app().getHistory().getSearchHistory().isEmpty());
        assertEquals(0, app().getHistory().getAdapter().getCount());

        // settings: cache off, then back to the main page
        Activity prefs = SettingsJobTest.openSettings(activity);
        AppHost.settle(() -> true, 0);
        // The click goes to the Switch inside the cache row, not to the row itself.
        SettingsJobTest.find(SettingsJobTest.row(prefs, prefs.getString(R.string.cache)), android.widget.Switch.class, null).performClick();
        assertFalse(app().getAppSettings().isCacheEnabled());
        activity = AppHost.back();
        SearchJobTest.typeAndSearch(activity, "Paper kite");
        waitForCard(activity, "Paper kite");
        // This condition never holds, so the full 1000 ms passes, giving any save time to happen
        // before the test checks that none did.
        AppHost.settle(() -> false, 1000);
        // The file suffix has an underscore where the title has a space.
        assertTrue(savedPages("__Paper_kite").isEmpty());
    }
}
