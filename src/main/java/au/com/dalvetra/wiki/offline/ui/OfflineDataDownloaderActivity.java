/*
 * Downloader screen for offline data. The constructor picks the page class, and onCreatePage takes
 * the page that the base built, keeps it for callback forwarding and tells it which activity class
 * to use.
 */
package au.com.dalvetra.wiki.offline.ui;

import android.os.Bundle;

import au.com.dalvetra.wiki.offline.ui.pages.OfflineDataDownloaderPage;
import au.com.dalvetra.wt.APKExtension;

public class OfflineDataDownloaderActivity extends CommonDownloaderActivity {

	private static final String LOG_TAG = "au.com.dalvetra.wiki.offline.ui.OfflineDataDownloaderActivity";

	private APKExtension apkExt;

	public OfflineDataDownloaderActivity() {
		super();
		this.setPageClass(OfflineDataDownloaderPage.class);
	}

	@Override
	protected void onCreatePage() {
		super.onCreatePage();

		page = (OfflineDataDownloaderPage) getPage();
		page.setDownloaderActivityClass(OfflineDataDownloaderActivity.class);
	}

	@Override
	protected void onCreate(Bundle bundle) {

		// Created before super.onCreate so that it already exists when the base lifecycle runs.
		apkExt = new APKExtension(this);

		super.onCreate(bundle);
	}
}
