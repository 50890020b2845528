/*
 * Handles one intent per call. It makes a single HTTP request and streams the body into a ".part"
 * file next to the target. It reports through the superclass's state and progress setters:
 * CONNECTING, then DOWNLOADING, then COMPLETED or FAILED. FAILED_FETCHING_URL is used when an
 * extra is missing or the status is not 200. Every failure after connecting deletes the .part file
 * and leaves the target untouched.
 */
package au.com.dalvetra.wiki.offline.downloader;

import android.content.Intent;
import android.util.Log;

import au.com.dalvetra.services.HttpConnection;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads one offline index part (<lang>wiki<n>.idx) from the web into the index cache,
 * reporting state and progress to the download page.
 */
public class WikiOfflineDataDownloaderService extends DownloaderService {

    private static final String LOG_TAG = "WikiOfflineDataDownloader";

    public static final String EXTRA_URL = "au.com.dalvetra.wiki.offline.extra.URL";

    public static final String EXTRA_FILE_PATH = "au.com.dalvetra.wiki.offline.extra.FILE_PATH";

    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * The part is written to "<path>.part" and renamed when complete, so an unfinished download
     * never looks like an installed index.
     */
    @Override
    protected void runDownload(Intent intent) {
        String url = intent == null ? null : intent.getStringExtra(EXTRA_URL);
        String path = intent == null ? null : intent.getStringExtra(EXTRA_FILE_PATH);
        // Both extras are required; without either one, no connection is made.
        if (url == null || path == null) {
            setDownloadState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
            return;
        }
        File target = new File(path);
        File part = new File(path + ".part");
        setDownloadState(IDownloaderClient.STATE_CONNECTING);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) HttpConnection.toUrl(url).openConnection();
            // Only 200 is accepted. Any other status, such as 206 or 404, fails before a file is
            // created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(LOG_TAG, "download failed with HTTP " + connection.getResponseCode() + ": " + url);
                setDownloadState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
                return;
            }
            // This is -1 when the server sends no length, and the completeness check below is then
            // skipped.
            long total = connection.getContentLengthLong();
            target.getParentFile().mkdirs();
            setDownloadState(IDownloaderClient.STATE_DOWNLOADING);

            // reported starts at 0, so the first chunk always triggers a report.
            long done = 0, start = System.currentTimeMillis(), reported = 0;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[65536];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        // The superclass's pause check runs before each write. It can throw
                        // InterruptedException, which is handled below as a failure.
                        waitWhilePaused();
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        // Limits progress reports to one per 250 ms. With chunks arriving at 100,
                        // 200 and 300 ms after a report, only the one at 300 ms is reported.
                        if (now - reported >= PROGRESS_INTERVAL_MS) {
                            reported = now;
                            reportProgress(total, done, now - start);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // A known length must match exactly: with total 1000 and done 900, this throws. A
            // failed rename counts the same way, and both paths end in the delete below.
            if ((total >= 0 && done != total) || !part.renameTo(target))
                throw new IOException("incomplete download of " + url);
            // Passing done as the total makes the final report show 100%, even when the length was
            // unknown.
            reportProgress(done, done, System.currentTimeMillis() - start);
            setDownloadState(IDownloaderClient.STATE_COMPLETED);
        } catch (IOException e) {
            Log.e(LOG_TAG, "download failed: " + url, e);
            part.delete();
            setDownloadState(IDownloaderClient.STATE_FAILED);
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "download failed: " + url, e);
            part.delete();
            setDownloadState(IDownloaderClient.STATE_FAILED);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void reportProgress(long total, long done, long elapsed) {
        // Speed is in bytes per millisecond, and remaining is (total − done) / speed. For example,
        // 2,000,000 bytes in 1000 ms gives 2000; with a total of 10,000,000, that leaves 4000.
        // Remaining is 0 when no time has passed or the length is unknown, and in that case the
        // reported total is done.
        float speed = elapsed > 0 ? (float) done / elapsed : 0;
        long remaining = speed > 0 && total > done ? (long) ((total - done) / speed) : 0;
        setDownloadProgress(new DownloadProgressInfo(total > 0 ? total : done, done, remaining, speed));
    }
}
