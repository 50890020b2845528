/*
 * Short-lived launcher screen. It shows a progress message and marks WikiContentActivity to exit
 * after startup. About 800 ms later it asks the controller's UI to open whichever page the data
 * status calls for, then finishes itself. The page is attached before the base createPage runs.
 */
package au.com.dalvetra.wiki.offline.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;

import au.com.dalvetra.app.ui.page.Page;
import au.com.dalvetra.wiki.offline.R;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.ui.activity.ActivityCommon;

public class WikiContentStarterActivity extends ActivityCommon {

	private static final String TAG = "WikiContentStarterActivity";

	@Override
	protected void createPage() {
		getAgent().setPage(new WikiContentStarterPage(getController(), this));

		super.createPage();
	}

	private class WikiContentStarterPage extends Page<Controller> {
		private String progressInfo;

		public WikiContentStarterPage(Controller controller, Activity activity) {
			super(controller, activity);

			setHideActionBar(true);

			this.progressInfo = activity.getString(R.string.starting_extension_app);
		}

		@Override
		public void onActivityStart() {
			super.onActivityStart();

			showProgressBar(progressInfo);

			final WikiContentStarterPage me = this;

			// The flag is static and set before the delayed open, so any WikiContentActivity
			// created afterwards hands off by itself once its queries finish.
			WikiContentActivity.setExitAfterStartup(true);

			// start it from here
			getController().getHandler().postDelayed(new Runnable() {

				@SuppressLint("LongLogTag")
				@Override
				public void run() {
					Log.d(TAG, "starting the content page");

					me.getController().getUi().decideWhatPageToOpenByDataStatus();

					// The starter finishes right after the open request, so only the opened page
					// remains.
					me.finish();
				}
			}, 800);
		}
	}

}
