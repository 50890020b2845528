/*
 * Shows the offline-data unpack page, whose class is set before super.onCreate is called.
 */
package au.com.dalvetra.wiki.offline.ui;

import android.os.Bundle;

import au.com.dalvetra.app.CommonActivity;
import au.com.dalvetra.wiki.offline.ui.pages.OfflineDataUnpackPage;

public class OfflineDataUnpackActivity extends CommonActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setPageClass(OfflineDataUnpackPage.class);

		super.onCreate(savedInstanceState);
	}
}
