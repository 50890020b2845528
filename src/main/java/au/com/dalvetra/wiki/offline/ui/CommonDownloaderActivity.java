/*
 * Relays the expansion downloader library's client callbacks to a page object: the service
 * messenger, state changes and progress updates each go to the same-named method on page.
 */
package au.com.dalvetra.wiki.offline.ui;

import android.os.Messenger;

import au.com.dalvetra.wiki.offline.ui.pages.CommonDownloaderPage;
import au.com.dalvetra.wt.ui.activity.ActivityCommon;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public class CommonDownloaderActivity extends ActivityCommon implements IDownloaderClient {

	private static final String LOG_TAG = "OfflineDataDownloaderActivity";

	/**
	 * Never assigned in this class; subclasses set it in onCreatePage, and every callback below
	 * dereferences it without a null check.
	 */
	protected CommonDownloaderPage page;

	@Override
	public void onServiceConnected(Messenger m) {
		page.onServiceConnected(m);
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		page.onDownloadStateChanged(newState);
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		page.onDownloadProgress(progress);
	}

}
