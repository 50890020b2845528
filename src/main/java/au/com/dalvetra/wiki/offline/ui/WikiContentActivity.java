/*
 * Entry screen of an extension app that holds one part of a language's offline wiki database.
 * onCreate reads this part's index and the total part count, derives the database name, makes sure
 * the shared content provider is initialized and starts a background query. The query counts
 * articles and may load an image, and updateUI then fills the views that the inner page bound.
 * When exitAfterStartup is set, gotoMainApp hands control to the next installed extension part
 * that is not running, or otherwise back to the main app.
 */
package au.com.dalvetra.wiki.offline.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import au.com.dalvetra.android.AndroidUtils;
import au.com.dalvetra.app.CommonActivity;
import au.com.dalvetra.app.ui.page.Page;
import au.com.dalvetra.wiki.offline.R;
import au.com.dalvetra.wiki.offline.provider.WikiContentProvider;
import au.com.dalvetra.wt.App;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.UI;
import au.com.dalvetra.wt.model.OfflineWikipediaItem;

import java.text.NumberFormat;
import java.util.Locale;

public class WikiContentActivity extends CommonActivity {

	private static final String TAG = "WikiContentActivity";
	TextView tvDesc;
	ProgressBar progressBar;
	ImageView imageView;
	private Bitmap bitmap = null;
	/**
	 * Static so that WikiContentStarterActivity can set it before this activity exists. onCreate
	 * sets it true when the FOR_CONTENT_PROVIDER extra is true, sets it false when that extra is
	 * present and false, and otherwise keeps the earlier value.
	 */
	private static boolean exitAfterStartup = false;
	/**
	 * Target of the restart intent in clearCache, so it must be set through setMainActivityClass
	 * before clearCache runs.
	 */
	private static Class mainActivityClass;

	public static void setExitAfterStartup(boolean exitAfterStartup) {
		WikiContentActivity.exitAfterStartup = exitAfterStartup;
	}

	public static void setMainActivityClass(Class mainActivityClass) {
		WikiContentActivity.mainActivityClass = mainActivityClass;
	}

	private String lang;
	TextView tvInfo;
	String dbName;
	private Controller controller;
	private int totalParts = 0;
	/**
	 * Zero-based part index. For example, partNum 0 with totalParts 3 is shown as part 1 of 3, and
	 * gotoMainApp probes parts 1 and 2.
	 */
	private int partNum = 0;

	/**
	 * Holds the last extension package name that gotoMainApp probed.
	 */
	private String extPackage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.d(TAG, "WikiContentActivity created");

		partNum = getResources().getInteger(R.integer.app_part);
		totalParts = getResources().getInteger(R.integer.app_part_total);

		this.controller = App.getInstance();

		this.lang = controller.getAppLang();
		// The part index is appended directly to the language code, so language en with part 2
		// gives the database name en2.
		this.dbName = controller.getAppLang() + partNum;

		// The page's setupComponents binds tvDesc, tvInfo, progressBar and imageView, which
		// updateUI and the query task later use.
		setPage(new WikiContentPage(controller, this));

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent != null) {
			Log.d(TAG, "Intent is not null");

			// A true extra read through getBooleanExtra sets the flag at once. Otherwise the
			// extras bundle is checked, and an extra that is present overwrites the flag with its
			// value.
			if (!intent.getBooleanExtra("au.com.dalvetra.wiki.offline.extra.FOR_CONTENT_PROVIDER", false)) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					Log.d(TAG, "Intent contains extras");
					if (extras.containsKey("au.com.dalvetra.wiki.offline.extra.FOR_CONTENT_PROVIDER")) {
						exitAfterStartup = extras.getBoolean("au.com.dalvetra.wiki.offline.extra.FOR_CONTENT_PROVIDER");
					}
				}
			} else {
				exitAfterStartup = true;
			}

			if (exitAfterStartup) {
				Log.d(TAG, "Received instruction from main app to exit after starting up.");
			}
		}

		// If the provider is missing, nothing is queried, so the progress bar stays visible. The
		// screen hands off only when it was asked to exit.
		WikiContentProvider provider = WikiContentProvider.getInstance();
		if (provider == null) {
			Log.e(TAG, "Error! Content provider can't be null");

			if (exitAfterStartup) {
				gotoMainApp(null);
			}
		} else {
			if (provider.isInitialized()) {
				startQueryTask();
			} else {
				// An uninitialized provider gets the controller and its database first, so that
				// the query task finds the data.
				provider.setController(controller);

				provider.initializeDatabase(controller.getAppData());
				startQueryTask();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void startQueryTask() {
		ArticleQueryTask task = new ArticleQueryTask();
		// The activity is passed as the task's only parameter, and the task keeps it for
		// onPostExecute.
		task.execute(new WikiContentActivity[] { this });
	}

	/**
	 * v is not read, so this works both as a layout click handler and when called with null. When
	 * exiting after startup, it probes the extension packages for the parts after this one in
	 * order. The first installed part whose app is not running is opened and the method returns.
	 * Installed parts that are already running are skipped. If no part is opened, control returns
	 * to the main app package.
	 */
	public void gotoMainApp(View v) {
		UI ui = controller.getUi();

		if (exitAfterStartup) {
			int nextPart = partNum + 1;

			if (nextPart < totalParts) {
				// try to start the next extension app
				for (int i = nextPart; i < totalParts; i++) {
					extPackage = "au.com.dalvetra.wiki.offline.ext." + lang + i;
					if (AndroidUtils.doesPackageExist2(extPackage, this)) {

						// if it does exist, we try to run the app if it is not yet
						// running
						OfflineWikipediaItem item = controller.getAppData().getOfflineItems(lang)
								.get(extPackage);
						item.checkForUpdates();

						if (!item.isAppRunning()) {
							// start the app, and exit after that
							ui.openExtensionAppThenExit(extPackage);

							return;
						}
					}
				}
			}
		}
		// otherwise go back to the main app
		ui.gotoMainApp(controller.getAppData().getPackageName());
	}

	public void updateUI(Integer result) {

		// A positive count is formatted with US grouping, so 1234567 becomes "1,234,567". When a
		// language is set, this becomes " (language name) 1,234,567 " before it is put into
		// article_stat. Zero shows the oops text instead.
		if (result > 0) {
			String articleCount = NumberFormat.getNumberInstance(Locale.US).format(result);

			String langDesc = "";
			if (!TextUtils.isEmpty(lang)) {
				langDesc = " (" + controller.getWikiLanguageNameByCode(lang) + ") " + articleCount + " ";
				articleCount = langDesc;
			}

			String fmtInfo = getResources().getString(R.string.article_stat);
			String info = String.format(fmtInfo, articleCount);

			tvInfo.setText(info);

		} else {
			tvInfo.setText(R.string.oops);
		}

		// The progress bar is hidden whether or not articles were found.
		progressBar.setVisibility(View.GONE);

	}

	/**
	 * Only shows a toast; the hiding logic in hideme is not reached from here.
	 */
	public void hideMe(View view) {
		Context context = view.getContext();

		Toast.makeText(context, "This function is disabled.", Toast.LENGTH_SHORT).show();
	}

	private void hideme() {
		finish();

		// The hiding flag is set in memory and written under the preference key, then committed,
		// before the delayed icon hiding runs.
		if (controller != null) {
			// update the status right now
			controller.getAppSettings().setAppInHiding(true);
			controller.getAppSettings().updateSetting("pref_app_in_hidding", Boolean.TRUE);
			controller.getAppSettings().commit();
		}

		final Activity context = this;

		// The delayed runnable is posted through tvInfo and holds on to the finished activity as
		// its context.
		tvInfo.postDelayed(new Runnable() {

			@Override
			public void run() {
				AndroidUtils.hideAppIcon(context);
			}
		}, 800);
	}

	/**
	 * Clears the provider's data when a provider exists, then restarts mainActivityClass. The
	 * restart reuses an existing instance and removes the activities above it, and passes
	 * TYODROID_DATA_RESET true. Finally this activity finishes.
	 */
	public void clearCache(View view) {

		WikiContentProvider provider = WikiContentProvider.getInstance();
		if (provider != null) {
			provider.clearDatabasesAndOthers();
		}

		// start the main app directly
		Intent intent = new Intent(this, mainActivityClass);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		intent.putExtra("TYODROID_DATA_RESET", true);

		startActivity(intent);

		finish();
	}

	/**
	 * Runs the provider queries off the main thread. The result is the article count, or 0 when
	 * the count cursor is null or empty.
	 */
	private class ArticleQueryTask extends AsyncTask<WikiContentActivity, Void, Integer> {

		WikiContentActivity context;

		@Override
		protected Integer doInBackground(WikiContentActivity... params) {

			Integer article_count = 0;

			context = params[0];

			String authority = WikiContentProvider.getAuthorityName(WikiContentActivity.this);

			Uri uri = Uri.parse(WikiContentProvider.getArticleCountUrl(authority, WikiContentActivity.this.dbName));
			Cursor cur = context.getContentResolver().query(uri, null, null, null, null);

			// Only the first column of the first row is read as the count.
			if (cur != null && cur.moveToFirst()) {
				article_count = cur.getInt(0);
				cur.moveToNext();
				cur.close();
			}

			// The cursor from this lookup is closed without being read.
			Uri uri2 = Uri.parse(WikiContentProvider.getIfRedirectUrl(authority, 1174829L, WikiContentActivity.this.dbName));
			Cursor cur2 = context.getContentResolver().query(uri2, null, null, null, null);
			if (cur2 != null) {
				cur2.close();
			}

			String id = context.getResources().getString(R.string.math_image_id);
			// An empty math_image_id skips the image query, so bitmap stays null and onPostExecute
			// clears the image view.
			if (id.length() > 0) {
				Uri uri3 = Uri.parse(WikiContentProvider.getMathImageUrl(authority, id, WikiContentActivity.this.dbName));
				Cursor cur3 = context.getContentResolver().query(uri3, null, null, null, null);

				if (cur3 != null && cur3.moveToFirst()) {
					byte[] blob = cur3.getBlob(0);
					// bitmap is written on the background thread and read in onPostExecute, which
					// AsyncTask runs on the main thread after doInBackground completes.
					bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
					cur3.moveToNext();
				}
				if (cur3 != null) {
					cur3.close();
				}

			}

			return article_count;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			context.updateUI(result);

			imageView.setImageBitmap(bitmap);
			imageView.setVisibility(View.VISIBLE);

			if (exitAfterStartup) {
				gotoMainApp(null);
			}
		}

	}

	/**
	 * Supplies this activity's layout, hides the action bar, adds the About menu item, and binds
	 * the views into the outer activity's fields.
	 */
	private class WikiContentPage extends Page<Controller> {

		public WikiContentPage(Controller controller, Activity activity) {
			super(controller, activity);
			setContentViewResId(R.layout.page_wiki_content);
			setHideActionBar(true);
		}

		@Override
		protected void createMenu(MenuInflater inflater, Menu menu) {
			super.createMenu(inflater, menu);

			createMenuItemAbout(inflater, menu);
		}

		@Override
		public void setupComponents() {
			super.setupComponents();

			WikiContentActivity vw = WikiContentActivity.this;

			vw.tvDesc = (TextView) findViewById(R.id.app_desc);
			vw.tvInfo = (TextView) findViewById(R.id.app_info);

			TextView tvVersion = (TextView) findViewById(R.id.tv_app_version);

			String version = AndroidUtils.getPackageVersionName(getActivity());

			tvVersion.setText("version: " + version);

			vw.progressBar = (ProgressBar) findViewById(R.id.progress_bar);
			vw.imageView = (ImageView) findViewById(R.id.imageView1);

			String langName = null;

			// Any failure while building the localized name is swallowed, and langName then falls
			// back to app_name.
			if (!TextUtils.isEmpty(vw.controller.getAppLang())) {
				try {
					String format = getActivity().getString(R.string.offline_database_app_name);
					String languageName = vw.controller.getWikiLanguageNameByCode(lang);

					langName = String.format(format, languageName);
				} catch (Exception e) {
				}
			}

			if (langName == null) {
				langName = getResources().getString(R.string.app_name);
			}

			String desc;
			// Arabic and Hebrew use a right-to-left description format. If formatting fails, the
			// plain format is retried. For example, part 0 of 3 fills in 1 and 3.
			if (lang != null && (lang.equals("ar") || lang.equals("he"))) {
				desc = getResources().getString(R.string.app_ext_desc_rtl);
			} else {
				desc = getResources().getString(R.string.app_ext_desc);
			}

			String info = null;
			try {
				info = String.format(desc, langName, partNum + 1, totalParts);
			} catch (Exception e) {
				Log.e(TAG, "setting the app ext desc error", e);

				desc = getResources().getString(R.string.app_ext_desc);
				info = String.format(desc, langName, partNum + 1, totalParts);
			}

			vw.tvDesc.setText(info);
		}

		@Override
		public boolean onBackPressed() {

			gotoMainApp(null);

			return true;
		}
	}

}
