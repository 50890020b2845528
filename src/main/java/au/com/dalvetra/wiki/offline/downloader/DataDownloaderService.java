package au.com.dalvetra.wiki.offline.downloader;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Downloads the app's Play expansion files (the offline data packs); they are handed out only
 * to a licensed app.
 */
public class DataDownloaderService extends DownloaderService {
}
