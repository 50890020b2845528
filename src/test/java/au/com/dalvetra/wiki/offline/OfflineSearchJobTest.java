package au.com.dalvetra.wiki.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import au.com.dalvetra.AppHost;
import au.com.dalvetra.antelope.AntelopeDoc;
import au.com.dalvetra.wiki.offline.model.AntelopeSearchableDoc;
import au.com.dalvetra.wiki.offline.provider.WikiContentProvider;
import au.com.dalvetra.wiki.wiki.Request;
import au.com.dalvetra.wiki.wiki.WikiArticle;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wt.AppData;
import au.com.dalvetra.wt.model.OfflineWikipediaIndex;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Offline suggestions, articles and full-text search (job 26) from index packs that the app finds
 * after the storage permission, with every outside host unreachable; then the mended slips of
 * that path (S6-S9, S15).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OfflineSearchJobTest {
    private static String host;
    private WikieTalkieOffline app;

    @BeforeClass
    public static void noNetwork() {
        host = System.setProperty("dalvetra.http.host", "127.0.0.1:1");
    }

    @AfterClass
    public static void restore() {
        if (host == null) System.clearProperty("dalvetra.http.host");
        else System.setProperty("dalvetra.http.host", host);
    }

    @Before
    public void boot() throws Exception {
        AppHost.boot();
        app = (WikieTalkieOffline) AppHost.controller();
        // the app counts as ready before the offline part of its start (search service) has run
        assertTrue(AppHost.settle(() -> app.getSearchService() != null && app.getSearchService().isRunning(), 20000));
        AppHost.settle(() -> true, 0);
        if (!app.getSearchService().sendMessage(1)) {
            // bound before AppHost.boot registered the service's binder: bind again as a restart does
            app.shutdownSearchService();
            app.startSearchService();
            AppHost.settle(() -> true, 0);
        }
    }

    /** Index packs of 50 documents (50 is "each" in conf/offline.json), as the download job leaves them. */
    private void writePacks(String lang, int packs) throws Exception {
        AppData data = app.getAppData();
        data.preferExternalCacheFolders(AppHost.app());
        data.createCacheFolders();
        for (int p = 1; p <= packs; p++) {
            String head = "ANTELOPE-INDEX 1\n";
            for (int i = 0; i < 50; i++) {
                String title = i == 3 ? "Lighthouse" : i == 4 ? "Light year" : lang + " page " + p + "-" + i;
                String body = i == 3 ? "A lighthouse is a tower with a lamp that guides ships at night."
                        : i == 4 ? "The distance that light travels in a year." : "Filler text " + i;
                head += doc(lang + p + "-" + i, (100 * p + i) + "#" + title, "{\"title\":\"" + title
                        + "\",\"mobileview\":{\"sections\":[{\"id\":0,\"text\":\"<p>" + body + "</p>\"}]}}");
            }
            write(new File(data.getExternalIndexCache().getCacheDir(), app.getOfflineIndexFile(lang, p)), head);
        }
    }

    private static String doc(String name, String title, String text) {
        return "DOC " + name.length() + " " + title.length() + " " + text.length() + "\n" + name + title + text + "\n";
    }

    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** What PageMain.onRequestedPermissionsGranted runs for the two storage permissions. */
    private void grantStorage() throws Exception {
        assertTrue(app.getSearchService().sendMessage(4333));
        app.getAppData().preferExternalCacheFolders(AppHost.app());
        app.getAppData().createCacheFolders();
        app.getAppData().checkInstalledDatabases();
    }

    /** The suggestions the app delivers for a prompt typed in the search box (offline mode is on by default). */
    private List<?> suggest(String prompt) throws Exception {
        List<Message> got = new ArrayList<>();
        app.setSuggestionsMessageHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(Message.obtain(msg));
            }
        });
        app.openSearch(prompt, "en", false);
        assertTrue(AppHost.settle(() -> !got.isEmpty(), 10000));
        return (List<?>) got.get(0).obj;
    }

    /** Sends the request through the search service and waits (without running the main looper) until done. */
    private void run(Request r, BooleanSupplier done) throws Exception {
        app.sendCommandToLocalSearchServiceRequestData(r);
        AppHost.runStartedServices();
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Thread.sleep(30);
    }

    @Test
    public void suggestionsArticlesAndFullTextComeFromTheIndex() throws Exception {
        writePacks("en", 2);
        grantStorage();

        List<?> suggestions = suggest("ligh");
        List<String> titles = new ArrayList<>();
        for (Object o : suggestions) titles.add(((AntelopeSearchableDoc) o).getTitle());
        assertEquals(List.of("Lighthouse", "Light year", "Lighthouse", "Light year"), titles);

        // a suggestion clicked (the request that onOpenSearchItemClicked sends), here one from pack 2
        Request r = app.buildRequest((AntelopeSearchableDoc) suggestions.get(2));
        run(r, () -> r.getPage().isLoaded());
        assertEquals(200, r.getResponseCode());
        assertEquals("Lighthouse", r.getPage().getTitle());
        assertTrue(r.getPage().getText().contains("guides ships"));

        // full-text search; S6: it went online
        Request ft = app.buildRequest(5L);
        ft.setQuery("ships");
        ft.setScope(1);
        run(ft, () -> ft.getResults() != null);
        assertEquals(2, ft.getResults().size());
        AntelopeDoc hit = (AntelopeDoc) ft.getResults().get(0);
        assertEquals("Lighthouse", hit.getTitle());
        assertTrue(hit.snippet, hit.snippet.contains("ships"));
    }

    @Test
    public void withoutAnIndexFileNothingIsFound() throws Exception {
        grantStorage();

        // no engine starts: no suggestion list, and an article asked for by id is answered 404
        assertNull(suggest("ligh"));
        AntelopeSearchableDoc doc = new AntelopeSearchableDoc();
        doc.title = "Lighthouse";
        doc.domain = "en";
        doc.docid = 3;
        Request r = app.buildRequest(doc);
        run(r, () -> r.getResponseCode() != 0);
        assertEquals(404, r.getResponseCode());
    }

    @Test
    public void randomArticlesComeFromTheIndexOfTheirDomain() throws Exception {
        writePacks("en", 2);
        writePacks("es", 1);
        grantStorage();

        // S9: a random page request (built as loadRandomPage builds it) has no query
        Request r = app.buildRequest(9L);
        r.setPage(new WikiPage());
        r.setScope(1);
        r.getPage().setDomain("en");
        app.getOfflineDataSource().retrievePage(r, r.getPage(), "en", null, "");
        assertEquals(200, r.getResponseCode());
        assertTrue(r.getPage().getTitle(), r.getPage().getTitle().matches("Light.*|en page .*"));

        // S8: the random article of the target language was looked up by its display name
        app.getAppSettings().setTargetDomain("es");
        WikiArticle article = app.getOfflineDataSource().getRandomWikiArticle();
        String title = new JSONObject(article.articleToString()).getString("title");
        assertTrue(title, title.matches("Light.*|es page .*"));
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
        // S7: the random article of an extension database was always null
        Robolectric.buildContentProvider(ExtensionProvider.class).create(WikiContentProvider.getAuthorityName("eswiki_ext1"));
        WikiArticle article = app.getOfflineDataSource().getRandomWikiArticleByDbName("eswiki_ext1", 5);
        assertEquals("{\"title\":\"Faro\"}", article.articleToString());

        // S15: the index of an installed full-database package had no files
        PackageInfo info = new PackageInfo();
        info.packageName = "au.com.dalvetra.wiki.offline.full.zh";
        shadowOf(AppHost.app().getPackageManager()).installPackage(info);
        AppData data = new AppData(app, AppHost.app());
        data.checkAvailableOfflineWikipediaDatabases(AppHost.app());
        OfflineWikipediaIndex index = data.getIndices().get("zh");
        write(new File(index.getIndexFiles()[0]), "ANTELOPE-INDEX 1\n" + doc("zh1", "7#Great Wall", "{}"));
        AntelopeSearch search = new AntelopeSearch();
        search.setIndexInfo(index);
        search.start(new String[] {data.getExternalIndexCache().getCacheDir().getAbsolutePath()});
        assertEquals("Great Wall", search.listTitle("great wall").get(0).getTitle());
    }
}
