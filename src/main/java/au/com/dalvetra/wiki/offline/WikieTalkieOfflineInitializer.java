package au.com.dalvetra.wiki.offline;

import au.com.dalvetra.wiki.offline.ui.OfflineDataDownloaderActivity;
import au.com.dalvetra.wiki.offline.ui.OfflineDataUnpackActivity;
import au.com.dalvetra.wiki.offline.ui.WebWikiDataDownloaderActivity;
import au.com.dalvetra.wiki.offline.ui.WikiContentActivity;
import au.com.dalvetra.wt.ActivityApp;
import au.com.dalvetra.wt.AppInitializer;
import au.com.dalvetra.wt.AppUI;

/**
 * Wires the offline activities into AppUI when this class is initialised.
 */
public class WikieTalkieOfflineInitializer extends AppInitializer {
	static {
		
		// The assignments run once when the class loads, so AppUI uses these activity classes only
		// after that point, and ActivityApp is set as the main activity.
		AppUI.wikiContentActivityClass = WikiContentActivity.class;
		AppUI.wikiContentDownloadActivityClass = OfflineDataDownloaderActivity.class;
		AppUI.wikiContentUnpackActivityClass = OfflineDataUnpackActivity.class;

		AppUI.wikiWebDataDownloadAcitivtyClass = WebWikiDataDownloaderActivity.class;
		
		WikiContentActivity.setMainActivityClass(ActivityApp.class);
		
	}
	
}
