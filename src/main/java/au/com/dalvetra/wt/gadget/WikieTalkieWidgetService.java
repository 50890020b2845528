/*
 * Builds the list view factory for the featured feed widget each time the system asks for one, and
 * on the way may start a background feed download for the main language domain. The controller
 * comes from the shared app initializer. If it is present and the device is online, the app
 * database decides whether an update is due, and only then is WikiFeaturedFeedService started for
 * this widget's id.
 */
package au.com.dalvetra.wt.gadget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViewsService;

import au.com.dalvetra.android.NetworkMonitor;
import au.com.dalvetra.app.CommonAppInitializer;
import au.com.dalvetra.wt.AppSettings;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.model.WikieTalkieAppDatabase;

/**
 * Supplies the view factory for the featured feed widget and starts a feed update when one is due
 */
public class WikieTalkieWidgetService extends RemoteViewsService {
    private static final String LOG_TAG = "WikieTalkieWidgetService";

    @SuppressLint("LongLogTag")
	@Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        Log.d(LOG_TAG, "in onGetViewFactory");
        // Falls back to INVALID_APPWIDGET_ID when the intent carries no id; the value is only
        // forwarded to the feed service.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        Controller controller = (Controller) CommonAppInitializer.getController(this);
        if (controller != null) {
            final WikieTalkieAppDatabase appDatabase = WikieTalkieAppDatabase.getInstance(controller);
            AppSettings settings = (AppSettings) controller.getSettings();
            final String domain = settings.getMainLanguageDomain();
            if (NetworkMonitor.hasInternet(this)) {
                if (appDatabase.updateNeeded(domain))
                    WikiFeaturedFeedService.startService(this, domain, appWidgetId);
            }
        }

        // A factory is returned on every path, even when the controller is null or no update was
        // started.
        return new WikiFeaturedListProvider(controller, this, intent);
    }

}
