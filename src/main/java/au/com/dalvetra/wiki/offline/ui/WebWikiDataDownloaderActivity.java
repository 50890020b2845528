/*
 * Downloader screen for web wiki data, mirroring the offline one: the constructor selects the page
 * class, and onCreatePage keeps the built page for callback forwarding and hands it this
 * activity's class.
 */
package au.com.dalvetra.wiki.offline.ui;

import au.com.dalvetra.wiki.offline.ui.pages.WebWikiDataDownloaderPage;

public class WebWikiDataDownloaderActivity extends CommonDownloaderActivity {

	private static final String LOG_TAG = "au.com.dalvetra.wiki.offline.ui.WebWikiDataDownloaderActivity";

	public WebWikiDataDownloaderActivity() {
		setPageClass(WebWikiDataDownloaderPage.class);
	}

	@Override
	protected void onCreatePage() {
		super.onCreatePage();

		page = (WebWikiDataDownloaderPage) getPage();
		page.setDownloaderActivityClass(WebWikiDataDownloaderActivity.class);
	}
}
