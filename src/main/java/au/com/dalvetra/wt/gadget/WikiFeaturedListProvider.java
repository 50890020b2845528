/*
 * Supplies the widget list's rows. onDataSetChanged reloads the main domain's stored feed from the
 * app database into pages, and getCount and getViewAt read only that list. Each row's fill-in
 * intent carries the page title and domain, which the template built in WidgetManager merges in to
 * open ActivityApp.
 */
package au.com.dalvetra.wt.gadget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wt.Constants;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.R;
import au.com.dalvetra.wt.model.WikieTalkieAppDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the featured-feed widget: the stored featured pages of the main Wikipedia, each with
 * its title and thumbnail. Without a controller the list stays empty.
 */
public class WikiFeaturedListProvider implements RemoteViewsService.RemoteViewsFactory {

    private final Controller controller;
    private final Context context;
    /**
     * Starts empty, so getCount is 0 until the first load.
     */
    private List<WikiPage> pages = new ArrayList<WikiPage>();

    public WikiFeaturedListProvider(Controller controller, Context context, Intent intent) {
        this.controller = controller;
        this.context = context;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // Without a controller the previous list, at first empty, is kept.
        if (controller != null) {
            // The main domain is read on each change, so a changed main language shows on the next
            // refresh.
            String domain = controller.getAppSettings().getMainLanguageDomain();
            pages = WikieTalkieAppDatabase.getInstance(controller).getFeedList(domain);
        }
    }

    @Override
    public void onDestroy() {
        // Clearing leaves the list empty rather than null, so a late getCount returns 0.
        pages.clear();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        WikiPage page = pages.get(position);
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_featured_item);
        row.setTextViewText(R.id.widget_item_title, page.getTitle());

        byte[] image = page.getImgBytes();
        // Missing bytes or an image that fails to decode hide the image view instead of showing a
        // stale bitmap.
        Bitmap bitmap = image != null ? BitmapFactory.decodeByteArray(image, 0, image.length) : null;
        if (bitmap != null) {
            row.setImageViewBitmap(R.id.widget_item_image, bitmap);
            row.setViewVisibility(R.id.widget_item_image, View.VISIBLE);
        } else {
            row.setViewVisibility(R.id.widget_item_image, View.GONE);
        }

        // Only extras are set here; the host merges them into the row template's intent, giving
        // ActivityApp the SEARCH_QUERY_STRING it checks for.
        Intent fillIn = new Intent();
        fillIn.putExtra(Constants.SEARCH_QUERY_STRING, page.getTitle());
        fillIn.putExtra(Constants.SEARCH_QUERY_DOMAIN, page.getDomain());
        row.setOnClickFillInIntent(R.id.widget_item, fillIn);
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null asks the host for its default loading row.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, which is why hasStableIds is false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
