package au.com.dalvetra.wiki.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import au.com.dalvetra.AppHost;
import au.com.dalvetra.app.CommonActivity;
import au.com.dalvetra.app.ui.view.SearchInputView;
import au.com.dalvetra.app.ui.view.SuggestionView;
import au.com.dalvetra.wiki.offline.provider.WikiContentProvider;
import au.com.dalvetra.wiki.offline.ui.WebWikiDataDownloaderActivity;
import au.com.dalvetra.wiki.wiki.WikiArticle;
import au.com.dalvetra.wt.AppData;
import au.com.dalvetra.wt.model.OfflineWikipediaIndex;
import au.com.dalvetra.wt.ui.view.MixedTabView;
import au.com.dalvetra.wt.ui.view.WikiWebView;

import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * Offline Wikipedia in the main app as a user reaches it: packs downloaded from
 * settings → offline Wikipedia, served by the stand-in (stubs/server/downloads/enwiki: Tide and
 * Lighthouse in pack 1, Lightship and Harbour in pack 2), then searched from the launcher's page;
 * then the extension and package databases that the offline data source reads.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OfflineSearchJobTest {
    /** Texts of the served packs' articles; the online articles of the same titles read otherwise. */
    private static final String PACK_TEXTS = ".*(slow rise and fall|past rocks|past sandbanks|lie safely).*";

    @BeforeClass
    public static void serve() throws Exception {
        AppHost.serveWikipedia();
    }

    private static WikieTalkieOffline app() {
        return (WikieTalkieOffline) AppHost.controller();
    }

    private static Activity launch() throws Exception {
        AppHost.boot();
        return AppHost.launchAndFollow();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        AppHost.texts(view, texts);
        return texts;
    }

    /** The row (of a form or list) whose title is the text. */
    private static View row(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (View) view.getParent().getParent();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = row(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Settings → offline Wikipedia: the form listing the main language's packs. */
    private static Activity offlineForm(Activity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.menuItemPreferences);
        Activity settings = AppHost.follow(main);
        row(settings.getWindow().getDecorView(), settings.getString(R.string.availablity)).performClick();
        return AppHost.follow(settings);
    }

    /** Taps pack n (not yet downloaded) on the offline form, waits until its download page has saved it and returns that page. */
    private static Activity download(Activity main, int n) throws Exception {
        Activity form = offlineForm(main);
        row(form.getWindow().getDecorView(), form.getString(R.string.database) + " #" + n).performClick();
        Activity page = AppHost.follow(form);
        assertTrue(String.valueOf(page), page instanceof WebWikiDataDownloaderActivity);
        assertTrue(AppHost.settle(() -> page.isFinishing() && app().isOfflineIndexFileAvailable("en", n), 20000));
        // the user goes back from the form and the settings to the main page
        while (AppHost.back() != main) {
            continue;
        }
        return page;
    }

    /** Types the prefix in the search box and waits until the suggestions show the title. */
    private static SuggestionView suggest(Activity main, String prefix, String title) throws Exception {
        SearchInputView input = ((CommonActivity) main).getPage().getSearchView().getSearchInputView();
        SuggestionView suggestions = ((CommonActivity) main).getPage().getSuggestionView();
        input.requestFocus();
        input.setText(prefix);
        assertTrue(title, AppHost.settle(() -> {
            shadowOf(suggestions).populateItems();
            return texts(suggestions).contains(title);
        }, 20000));
        return suggestions;
    }

    /** The text of the full article page that the main page opened, once it is one of the packs'. */
    private static String article(Activity main) throws Exception {
        Activity article = AppHost.follow(main);
        WikiWebView web = article.findViewById(R.id.wv_full_article);
        AppHost.settle(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null
                && shadowOf(web).getLastLoadDataWithBaseURL().data.matches("(?s)" + PACK_TEXTS), 20000);
        String html = shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
        AppHost.back();
        return html;
    }

    @Test
    public void offlineFormShowsArticleCountsAndATapOpensThePacksDownloadPage() throws Exception {
        Activity main = launch();
        List<String> rows = texts(offlineForm(main).getWindow().getDecorView());
        // each served pack holds 2 articles
        assertEquals("2", rows.get(rows.indexOf(main.getString(R.string.total_articles)) + 1));
        Activity page = download(main, 1);
        // the form said that the download has finished
        String finished = main.getString(R.string.download_finished);
        assertTrue(AppHost.settle(() -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog()
                .getWindow().getDecorView()).contains(finished), 5000));
        // the saved pack is the served one, and the page's status names the language and part
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/downloads/enwiki/enwiki1.idx").toPath()),
                Files.readAllBytes(new File(app().getOfflineIndexFileFullPath("en", 1)).toPath()));
        TextView status = page.findViewById(R.id.tv_data_check_info);
        assertEquals(app().getDownloaderStringFromState(IDownloaderClient.STATE_COMPLETED, "en", 1), status.getText().toString());
    }

    @Test
    public void downloadedPacksAnswerSuggestionsArticlesAndTheRandomArticle() throws Exception {
        Activity main = launch();
        download(main, 1);
        suggest(main, "ligh", "Lighthouse");
        // pack 2 is downloaded once the engine has started on pack 1
        download(main, 2);
        SuggestionView suggestions = suggest(main, "lights", "Lightship");
        assertEquals("Lightship", texts(suggestions).get(0));
        shadowOf(suggestions).performItemClick(0);
        assertTrue(article(main).contains("past sandbanks"));

        ListView drawer = (ListView) app().getStateWatcher().getDrawers().getLeftDrawer().getChildAt(0);
        int random = 0;
        while (!main.getString(R.string.random_article).equals(drawer.getAdapter().getItem(random))) random++;
        shadowOf(drawer).performItemClick(random);
        assertTrue(article(main).matches("(?s)" + PACK_TEXTS));
    }

    @Test
    public void aNewInstallWithoutPacksSuggestsFromWikipedia() throws Exception {
        Activity main = launch();
        assertEquals("Lighthouse", suggest(main, "ligh", "Lighthouse").getAdapter().getItem(0));
    }

    @Test
    public void offlineFullTextHitsAreListedWithSnippets() throws Exception {
        Activity main = launch();
        download(main, 1);
        // the words typed, then the suggestion list's full-text row
        SuggestionView suggestions = suggest(main, "ships", main.getString(R.string.search_full_text));
        suggestions.getChildAt(suggestions.getChildCount() - 1).performClick();
        ListView list = ((MixedTabView) main.findViewById(R.id.mixed_tab_view)).findViewById(R.id.search_result_list);
        AppHost.settle(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 20000);
        shadowOf(list).populateItems();
        AppHost.settle(() -> false, 300);
        assertEquals(List.of("Lighthouse", "A lighthouse is a tower with a bright lamp that guides ships past rocks at night."),
                texts(list));
    }

    /** An extension app's article provider, answering every article with one row. */
    public static class ExtensionProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "article_id", "article", "redirect"});
            c.addRow(new Object[] {5, 1005, "{\"title\":\"Faro\"}".getBytes(StandardCharsets.UTF_8), 0});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void extensionAndPackageDatabasesAreReadable() throws Exception {
        AppHost.boot();
        // the random article of an extension database
        Robolectric.buildContentProvider(ExtensionProvider.class).create(WikiContentProvider.getAuthorityName("eswiki_ext1"));
        WikiArticle article = app().getOfflineDataSource().getRandomWikiArticleByDbName("eswiki_ext1", 5);
        assertEquals("{\"title\":\"Faro\"}", article.articleToString());

        // the index files of an installed full-database package
        PackageInfo info = new PackageInfo();
        info.packageName = "au.com.dalvetra.wiki.offline.full.zh";
        shadowOf(AppHost.app().getPackageManager()).installPackage(info);
        AppData data = new AppData(app(), AppHost.app());
        data.checkAvailableOfflineWikipediaDatabases(AppHost.app());
        OfflineWikipediaIndex index = data.getIndices().get("zh");
        FileOutputStream out = new FileOutputStream(new File(index.getIndexFiles()[0]));
        try {
            out.write(("ANTELOPE-INDEX 1\nDOC 3 12 2\nzh17#Great Wall{}\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
        AntelopeSearch search = new AntelopeSearch();
        search.setIndexInfo(index);
        search.start(new String[] {data.getExternalIndexCache().getCacheDir().getAbsolutePath()});
        assertEquals("Great Wall", search.listTitle("great wall").get(0).getTitle());
    }
}
