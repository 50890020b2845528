package au.com.dalvetra.wiki.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
import au.com.dalvetra.AppHost;
import au.com.dalvetra.wiki.offline.provider.WikiContentProvider;
import au.com.dalvetra.wiki.offline.ui.WikiContentActivity;
import au.com.dalvetra.wt.App;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs of the offline full app: its expansion file unpacked, counted on the content screen and served by its provider. */
@RunWith(OfflineFullRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OfflineContentJobTest {
    private static final String AUTHORITY = "au.com.dalvetra.wiki.offline.provider.nl0";
    private static final byte[] DOC_LIST = "1\n2\n3\n".getBytes();
    private static final byte[] INDEX = {0, 1, 2, 3};

    @Test
    public void expansionFileIsUnpackedCountedAndServed() throws Exception {
        placeExpansionFile();
        AppHost.boot();
        List<Integer> progress = new ArrayList<>();
        LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Message message = intent.getParcelableExtra(Constants.MESSAGE_BROADCAST);
                if (message.what == PageBackgroundProgress.MESSAGE_BACKGROUND_PROGRESS) {
                    progress.add((Integer) message.obj);
                }
            }
        }, new IntentFilter(CommonApp.ACTION_MESSAGE_BROADCAST));
        // the main app starts the offline app this way when a search needs its data
        Activity activity = AppHost.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("tyokiie://" + OfflineFullRunner.PACKAGE + "/start_only")));
        Activity next;
        while (!(activity instanceof WikiContentActivity) && (next = followWithin(activity, 10000)) != null) {
            activity = next;
        }
        assertTrue(String.valueOf(activity), activity instanceof WikiContentActivity);
        TextView info = activity.findViewById(R.id.app_info);
        String expected = String.format(activity.getString(R.string.article_stat), " (Nederlands) 3 ");
        AppHost.settle(() -> expected.equals(info.getText().toString()), 10000);
        assertEquals(expected, info.getText().toString());
        // the index and the doc list are where the search reads them
        String[] indexFiles = ((App) AppHost.controller()).getAppData().getOfflineWikipediaItem("nl").getIndexFiles();
        assertArrayEquals(INDEX, Files.readAllBytes(new File(indexFiles[0]).toPath()));
        assertArrayEquals(DOC_LIST, Files.readAllBytes(new File(indexFiles[1]).toPath()));
        // the unpack ends at 100 % (S28), with no error shown (S13)
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertNull(ShadowToast.getLatestToast());

        // the app's own launcher opens the content screen with the count
        TextView launched = AppHost.launch().findViewById(R.id.app_info);
        AppHost.settle(() -> expected.equals(launched.getText().toString()), 10000);
        assertEquals(expected, launched.getText().toString());

        try (Cursor count = query("articles/count")) {
            assertTrue(count.moveToFirst());
            assertEquals(3, count.getInt(0));
        }
        try (Cursor article = query("articles/2")) {
            assertTrue(article.moveToFirst());
            assertEquals(1002, article.getInt(1));
        }
        try (Cursor redirect = query("ifredirect/2"); Cursor notRedirect = query("ifredirect/3")) {
            assertEquals(1, redirect.getCount());
            assertEquals(0, notRedirect.getCount());
        }
    }

    private static Cursor query(String path) {
        return AppHost.app().getContentResolver().query(Uri.parse(WikiContentProvider.getContentUrl(AUTHORITY, path, "nl0")),
                null, null, null, null);
    }

    private static Activity followWithin(Activity from, long millis) throws Exception {
        Activity[] next = new Activity[1];
        AppHost.settle(() -> {
            // pages wait a moment before they go on
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try {
                return (next[0] = AppHost.follow(from)) != null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, millis);
        return next[0];
    }

    /** The expansion files as Play places them: a zip of the doc list, the index and the article database, and a patch. */
    private static void placeExpansionFile() throws Exception {
        // one shared storage, as on a device, with the app's Android/data and Android/obb in it
        File storage = Environment.getExternalStoragePublicDirectory("");
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        File obb = new File(storage, "Android/obb/" + OfflineFullRunner.PACKAGE);
        obb.mkdirs();
        File db = File.createTempFile("wikipedia", ".db");
        db.delete();
        try (SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null)) {
            sql.execSQL("CREATE TABLE articles (id integer primary key autoincrement, article_id integer, article blob, redirect integer)");
            for (int id = 1; id <= 3; id++) {
                sql.execSQL("INSERT INTO articles VALUES (?, ?, ?, ?)", new Object[] {id, 1000 + id, ("article " + id).getBytes(), id == 2 ? 1 : 0});
            }
        }
        // the patch file is the article database itself
        Files.copy(db.toPath(), new File(obb, "patch.703." + OfflineFullRunner.PACKAGE + ".obb").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(obb, "main.703." + OfflineFullRunner.PACKAGE + ".obb")))) {
            zip.putNextEntry(new ZipEntry("doc.lst"));
            zip.write(DOC_LIST);
            zip.putNextEntry(new ZipEntry("index.db"));
            zip.write(INDEX);
            zip.putNextEntry(new ZipEntry("wikipedia.db"));
            zip.write(Files.readAllBytes(db.toPath()));
        }
    }
}
