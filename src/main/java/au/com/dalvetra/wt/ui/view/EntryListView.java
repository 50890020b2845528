/*
 * Keeps an in-memory list of entry cards in EntryAdapter, draws each one through EntryViewFactory,
 * and opens the full article on a tap. setupComponents must run before addNewEntryFromRequest or
 * any tap, since both use the adapter and controller it sets. Adding an entry drops an earlier
 * card for the same request or page, puts the new one first and scrolls to it.
 */
package au.com.dalvetra.wt.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.AdapterView;
import android.widget.ListView;

import au.com.dalvetra.wiki.wiki.Request;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.adapter.EntryViewFactory;
import au.com.dalvetra.wt.model.EntryItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The front-page list of article cards, newest first. A page already on the list moves to the
 * top instead of being listed twice.
 */
public class EntryListView extends ListView {

    private Controller controller;
    private EntryAdapter adapter;

    public EntryListView(Context context) {
        super(context);
    }

    public EntryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setupComponents(Controller controller) {
        this.controller = controller;
        adapter = new EntryAdapter(new EntryViewFactory(controller, getContext()));
        setAdapter(adapter);
        // a tap on a card opens its full article
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is the index into the adapter's list, and each item there carries
                // the request that opens its full article.
                EntryListView.this.controller.getUi().gotoFullArticlePage(adapter.getItem(position).getRequest());
            }
        });
    }

    @Override
    public EntryAdapter getAdapter() {
        return adapter;
    }

    /**
     * Puts the request's page on top. A page searched by the user (not from the feed or the
     * history) is read aloud when reading is on.
     */
    public void addNewEntryFromRequest(Request request) {
        adapter.addOnTop(new EntryItem(request));
        // Scrolls to the first row so the card just added is in view.
        setSelection(0);

        WikiPage page = request.getPage();
        // Speaking needs a loaded page, the TTS setting on and a TTS manager; requests from the
        // feed or the history stay silent.
        if (page != null && !request.isFromTypeFeed() && !request.isFromHistory()
                && controller.getAppSettings().isTtsOn() && controller.getTtsManager() != null) {
            controller.getTtsManager().speak(page.getAbstract());
        }
    }

    public static class EntryAdapter extends BaseAdapter {
        private final EntryViewFactory factory;
        private final List<EntryItem> items = new ArrayList<EntryItem>();

        EntryAdapter(EntryViewFactory factory) {
            this.factory = factory;
        }

        public void addOnTop(EntryItem item) {
            WikiPage page = item.getRequest().getPage();
            for (int i = 0; i < items.size(); i++) {
                Request r = items.get(i).getRequest();
                // Matches by identity: the same request object, or another request holding the
                // same page object, so a null page matches only its own request. With cards A, B,
                // C and a new card whose page is B's, the list becomes new, A, C.
                if (r == item.getRequest() || (page != null && page == r.getPage())) {
                    items.remove(i);
                    break;
                }
            }
            items.add(0, item);
            notifyDataSetChanged();
        }

        public void clear() {
            items.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public EntryItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so a card's id changes whenever addOnTop moves it.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return factory.getView(items.get(position), convertView, parent);
        }
    }
}
