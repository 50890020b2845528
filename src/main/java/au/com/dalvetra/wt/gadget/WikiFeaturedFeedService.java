/*
 * Runs widget work on an IntentService worker thread. A start command loads the featured feed of
 * the given domain, falling back to the main Wikipedia's domain, through WikiFeedLoader. Every
 * intent, whatever its action, ends by asking WidgetManager to rebind and refresh all widgets.
 */
package au.com.dalvetra.wt.gadget;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import au.com.dalvetra.app.CommonAppInitializer;
import au.com.dalvetra.wt.Constants;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.web.WikiFeedLoader;
import au.com.dalvetra.wt.web.WikiPageDataSource;

/**
 * Background work for the widget: "FSC_START" fetches a domain's featured feed into the app
 * database; every command then refreshes the widgets ("FSC_DF" only does that).
 */
public class WikiFeaturedFeedService extends IntentService {

    public WikiFeaturedFeedService() {
        // The name labels the service's worker thread.
        super("WikiFeaturedFeedService");
    }

    /**
     * Sends only an action, with no domain or widget id, so unless it is the start command the
     * intent just refreshes the widgets.
     */
    public static void startService(Context context, String command) {
        context.startService(new Intent(context, WikiFeaturedFeedService.class).setAction(command));
    }

    /**
     * WidgetManager.checkFeed passes INVALID_APPWIDGET_ID here; onHandleIntent reads only the
     * domain.
     */
    public static void startService(Context context, String domain, int appWidgetId) {
        Intent intent = new Intent(context, WikiFeaturedFeedService.class)
                .setAction(Constants.FEED_SERVICE_COMMAND_START)
                .putExtra(Constants.INTENT_PARAM_WIKI_DOMAIN, domain)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing, not even a refresh.
        if (intent == null) {
            return;
        }
        Controller controller = (Controller) CommonAppInitializer.getController(this);
        // Without a controller the fetch is skipped but the widgets are still refreshed.
        if (Constants.FEED_SERVICE_COMMAND_START.equals(intent.getAction()) && controller != null) {
            String domain = intent.getStringExtra(Constants.INTENT_PARAM_WIKI_DOMAIN);
            if (domain == null) {
                domain = controller.getAppSettings().getMainLanguageDomain();
            }
            WikiFeedLoader.getFeedList(controller, new WikiPageDataSource(), domain, 7002L, true);
        }
        // Runs after the fetch returns, so the widgets reload whatever the fetch stored.
        WidgetManager.getInstance(this).sendWidgetDataChangeMessage(this);
    }
}
