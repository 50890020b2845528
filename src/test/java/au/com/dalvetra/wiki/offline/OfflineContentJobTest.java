/*
 * Runs the offline full Dutch app with its expansion files copied into emulated shared storage and
 * checks what the app makes of them. Each test places the files before AppHost.boot. The main test
 * launches and follows activities to the content screen, then compares the unpacked index files
 * with the archive entries. It then restarts, queries the content provider and relaunches. The
 * corrupt-file test zeroes the main archive and follows activities until the unpack error toast
 * shows.
 */
package au.com.dalvetra.wiki.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Message;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import au.com.dalvetra.app.CommonApp;
import au.com.dalvetra.app.ui.page.PageBackgroundProgress;
import au.com.dalvetra.app.Constants;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowToast;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import au.com.dalvetra.AppHost;
import au.com.dalvetra.wiki.offline.provider.WikiContentProvider;
import au.com.dalvetra.wiki.offline.ui.OfflineDataDownloaderActivity;
import au.com.dalvetra.wiki.offline.ui.WikiContentActivity;
import au.com.dalvetra.wt.App;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;

/** The offline full app: its expansion files unpacked, counted on the content screen and served by its provider. */
@RunWith(OfflineFullRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OfflineContentJobTest {
    /**
     * Authority of the provider under test; query adds the nl0 language part through
     * WikiContentProvider.getContentUrl, while one query in the main test uses the bare authority.
     */
    private static final String AUTHORITY = "au.com.dalvetra.wiki.offline.provider.nl0";
    /**
     * Name of the main archive in the obb folder, built from the runner's package so it matches
     * the copied file whose name had the package replaced; one test reads it and the other
     * overwrites it.
     */
    private static final String MAIN = "main.703." + OfflineFullRunner.PACKAGE + ".obb";

    @Test
    public void expansionFileIsUnpackedCountedAndServed() throws Exception {
        // The returned obb folder is kept so the archive can be reopened for the byte comparison.
        File obb = placeExpansionFiles(OfflineFullRunner.PACKAGE);
        AppHost.boot();
        List<Integer> progress = new ArrayList<>();
        // Registered before the launch so that every unpack progress broadcast is seen; only
        // background-progress messages are kept, their obj cast to the Integer percent.
        LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Message message = intent.getParcelableExtra(Constants.MESSAGE_BROADCAST);
                if (message.what == PageBackgroundProgress.MESSAGE_BACKGROUND_PROGRESS) {
                    progress.add((Integer) message.obj);
                }
            }
        }, new IntentFilter(CommonApp.ACTION_MESSAGE_BROADCAST));
        // followTo follows launches for up to 10000 ms until a WikiContentActivity appears and
        // gives null if none does, hence the assertNotNull.
        Activity activity = AppHost.followTo(AppHost.launch(), WikiContentActivity.class, 10000);
        assertNotNull(activity);
        // The article_stat format gets the language name and the count 3, the same count the
        // provider reports after the restart.
        String expected = String.format(activity.getString(R.string.article_stat), " (Nederlands) 3 ");
        assertCount(expected, activity);
        // the index and the doc list are where the search reads them
        String[] indexFiles = ((App) AppHost.controller()).getAppData().getOfflineWikipediaItem("nl").getIndexFiles();
        // Entries index.db and doc.lst must equal byte for byte the files at indexFiles[0] and
        // indexFiles[1], so the index-file array keeps that order; the archive is closed when the
        // comparisons end.
        try (ZipFile zip = new ZipFile(new File(obb, MAIN))) {
            assertArrayEquals(zip.getInputStream(zip.getEntry("index.db")).readAllBytes(), Files.readAllBytes(new File(indexFiles[0]).toPath()));
            assertArrayEquals(zip.getInputStream(zip.getEntry("doc.lst")).readAllBytes(), Files.readAllBytes(new File(indexFiles[1]).toPath()));
        }
        // the unpack ends at 100 %, with no error shown
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // getLatestToast is null only if no toast was shown, so any toast during the unpack fails
        // here; an empty progress list already failed above, because reading its last element
        // throws.
        assertNull(ShadowToast.getLatestToast());

        // a new start in a new process finds the data ready: the provider answers, the launcher opens the content screen
        AppHost.restart();
        // Path articles/count answers one row whose first column is the article count.
        try (Cursor count = query("articles/count")) {
            assertTrue(count.moveToFirst());
            assertEquals(3, count.getInt(0));
        }
        // articles/2 answers the row for article 2, whose column 1 holds 1002.
        try (Cursor article = query("articles/2")) {
            assertTrue(article.moveToFirst());
            assertEquals(1002, article.getInt(1));
        }
        // a query without a language reads the app's own part
        try (Cursor article = AppHost.app().getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/articles/2"), null, null, null, null)) {
            // The null check comes first because ContentResolver.query can return null.
            assertTrue(article != null && article.moveToFirst());
        }
        // ifredirect/<id> answers one row for a redirect and none otherwise; here article 2 is a
        // redirect and article 3 is not, and both cursors close together.
        try (Cursor redirect = query("ifredirect/2"); Cursor notRedirect = query("ifredirect/3")) {
            assertEquals(1, redirect.getCount());
            assertEquals(0, notRedirect.getCount());
        }
        // Walks launches until the content screen; reaching the downloader screen at any step
        // fails, since after the restart the data must already be found.
        Activity content = AppHost.launch();
        while (!(content instanceof WikiContentActivity)) {
            content = AppHost.followWithin(content, 10000);
            assertFalse(String.valueOf(content), content instanceof OfflineDataDownloaderActivity);
        }
        assertCount(expected, content);

        // the clear-cache button opens an activity of the app
        ArrayList<View> buttons = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case; the
        // first match is clicked, and an empty list throws.
        content.getWindow().getDecorView().findViewsWithText(buttons, content.getString(R.string.clear_cache), View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        // getNextStartedActivity gives the intent the click started; resolving it through the
        // package manager proves that some activity answers it.
        assertNotNull(AppHost.app().getPackageManager().resolveActivity(shadowOf(content).getNextStartedActivity(), 0));
    }

    @Test
    public void corruptMainFileGivesTheUnpackError() throws Exception {
        // The main archive is overwritten with zeros of the same length, so it exists but cannot
        // be read as a zip.
        File main = new File(placeExpansionFiles(OfflineFullRunner.PACKAGE), MAIN);
        Files.write(main.toPath(), new byte[(int) main.length()]);
        AppHost.boot();
        String error = AppHost.app().getString(R.string.unpack_data_error);
        Activity activity = AppHost.launch();
        // Stops when a toast containing the unpack_data_error text appears or followWithin gives
        // null; String.valueOf turns a missing toast into "null", so contains never gets null.
        while (activity != null && !String.valueOf(ShadowToast.getTextOfLatestToast()).contains(error)) {
            activity = AppHost.followWithin(activity, 10000);
        }
        // Checked again because the loop also ends on a null activity.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).contains(error));
    }

    private static void assertCount(String expected, Activity activity) throws Exception {
        TextView info = activity.findViewById(R.id.app_info);
        // settle polls for up to 10000 ms while the count loads; the assertEquals after it reports
        // the actual text if the wait ran out.
        AppHost.settle(() -> expected.equals(info.getText().toString()), 10000);
        assertEquals(expected, info.getText().toString());
    }

    /**
     * Callers close the returned cursor with try-with-resources.
     */
    private static Cursor query(String path) {
        return AppHost.app().getContentResolver().query(Uri.parse(WikiContentProvider.getContentUrl(AUTHORITY, path, "nl0")),
                null, null, null, null);
    }

    /** Places the Dutch expansion files as Play delivers them (stubs/play/obb) for the app of the package and returns their folder. */
    static File placeExpansionFiles(String packageName) throws Exception {
        // one shared storage, as on a device, with the app's Android/data and Android/obb in it
        File storage = Environment.getExternalStoragePublicDirectory("");
        // External storage is pointed at the public folder, so Android/obb lies under the same
        // root that the app reads.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        File obb = new File(storage, "Android/obb/" + packageName);
        obb.mkdirs();
        // Files are always read from the Dutch package's folder and renamed by replacing that
        // package with packageName, so the Spanish runner gets files named for its own package;
        // Files.copy without REPLACE_EXISTING throws if a target already exists.
        for (File file : new File("stubs/play/obb/" + OfflineFullRunner.PACKAGE).listFiles()) {
            Files.copy(file.toPath(), new File(obb, file.getName().replace(OfflineFullRunner.PACKAGE, packageName)).toPath());
        }
        return obb;
    }
}
