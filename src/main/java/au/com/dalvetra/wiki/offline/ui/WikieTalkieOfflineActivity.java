/*
 * Main activity that accepts a CHECK_EXTENSION extra. checkExtras reports ready whenever the key
 * is present, whatever its value. processExtras calls checkExtList only when that value is true.
 * Without the key, the base class decides.
 */
package au.com.dalvetra.wiki.offline.ui;

import android.content.res.Configuration;
import android.os.Bundle;

import au.com.dalvetra.wiki.offline.WikieTalkieOffline;
import au.com.dalvetra.wt.ActivityApp;
import au.com.dalvetra.wt.Controller;

public class WikieTalkieOfflineActivity extends ActivityApp {

	protected Configuration config;

	/**
	 * Fetched when the field is initialized, which happens during construction and before
	 * onCreate.
	 */
	private Controller controller = WikieTalkieOffline.getApp();

	@Override
	protected boolean checkExtras() {

		Bundle bd = getIntent().getExtras();
		if (bd != null) {
			if (bd.containsKey("au.com.dalvetra.wiki.offline.extra.CHECK_EXTENSION")) {
				return true; // ready to go
			}
		}
		return super.checkExtras();
	}

	protected void processExtras() {
		Bundle bd = getIntent().getExtras();

		if (bd != null && bd.containsKey("au.com.dalvetra.wiki.offline.extra.CHECK_EXTENSION")) {

			boolean checkGo = bd.getBoolean("au.com.dalvetra.wiki.offline.extra.CHECK_EXTENSION");

			if (checkGo) {
				controller.checkExtList();
			}
		}
	}

	protected void run(Bundle savedInstanceState) {

	}

}
