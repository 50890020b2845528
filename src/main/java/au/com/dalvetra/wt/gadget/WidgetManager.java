package au.com.dalvetra.wt.gadget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import au.com.dalvetra.app.CommonAppInitializer;
import au.com.dalvetra.wt.ActivityApp;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.R;
import au.com.dalvetra.wt.model.WikieTalkieAppDatabase;

/**
 * Keeps the featured-feed home-screen widgets bound to their list and up to date.
 */
public class WidgetManager {

    private static WidgetManager instance;

    private WidgetManager() {
    }

    public static synchronized WidgetManager getInstance(Context context) {
        if (instance == null) {
            instance = new WidgetManager();
        }
        return instance;
    }

    private static int[] getWidgetIds(Context context) {
        return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WikiWidgetProvider.class));
    }

    /**
     * With widgets on the home screen, a due feed is fetched by the feed service (which then
     * refreshes them); otherwise the widgets are refreshed from what is stored.
     */
    public void checkFeed(Context context) {
        if (getWidgetIds(context).length == 0) {
            return;
        }
        Controller controller = (Controller) CommonAppInitializer.getController(context);
        if (controller == null) {
            return;
        }
        String domain = controller.getAppSettings().getMainLanguageDomain();
        if (WikieTalkieAppDatabase.getInstance(controller).updateNeeded(domain)) {
            WikiFeaturedFeedService.startService(context, domain, AppWidgetManager.INVALID_APPWIDGET_ID);
        } else {
            sendWidgetDataChangeMessage(context);
        }
    }

    /**
     * Binds every widget to the list service and tells it its data changed.
     */
    public void sendWidgetDataChangeMessage(Context context) {
        int[] ids = getWidgetIds(context);
        if (ids.length == 0) {
            return;
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (int id : ids) {
            manager.updateAppWidget(id, buildViews(context, id));
        }
        manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
    }

    private static RemoteViews buildViews(Context context, int appWidgetId) {
        Intent service = new Intent(context, WikieTalkieWidgetService.class);
        service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Makes the intent unique per widget so each widget gets its own factory.
        service.setData(Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME)));

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_featured);
        views.setRemoteAdapter(R.id.widget_list, service);
        views.setEmptyView(R.id.widget_list, R.id.widget_empty);

        // A row's fill-in intent adds the title and domain that ActivityApp searches.
        Intent open = new Intent(context, ActivityApp.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        views.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        return views;
    }
}
