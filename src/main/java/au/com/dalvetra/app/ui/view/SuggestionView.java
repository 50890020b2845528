/*
 * Shows suggestion items in a ListView through a SuggestionAdapter. The adapter's Handler is bound
 * to the main looper and replaces the item list when it receives a MESSAGE_SUGGESTIONS message, so
 * suggestions sent from any thread reach the list on the UI thread. setupComponents gives the
 * adapter its controller and sends each clicked item, with its display text and position, to the
 * controller.
 */
package au.com.dalvetra.app.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.com.dalvetra.app.Controller;
import au.com.dalvetra.app.model.Searchable;

import java.util.ArrayList;
import java.util.List;

/**
 * The suggestion list under the search bar. Its adapter's handler takes the lists of suggestions
 * the controller posts; a click on one goes to the controller.
 */
public class SuggestionView extends ListView {

    /**
     * Message carrying a List of suggestions in obj.
     */
    public static final int MESSAGE_SUGGESTIONS = 10991;

    /**
     * The suggestions shown, filled through {@link #getMessageHandler()}.
     */
    public static class SuggestionAdapter extends BaseAdapter {
        private final List<Object> items = new ArrayList<>();
        private Controller controller;
        /**
         * Because it is built on the main looper, setItems and notifyDataSetChanged run on the UI
         * thread whichever thread sends the message.
         */
        private final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MESSAGE_SUGGESTIONS) {
                    // An obj that is not a List empties the list, so old suggestions are not left
                    // showing.
                    setItems(msg.obj instanceof List ? (List<?>) msg.obj : null);
                }
            }
        };

        public Handler getMessageHandler() {
            return handler;
        }

        /**
         * The adapter keeps its own list, so later changes to the sent list do not show until the
         * next message.
         */
        void setItems(List<?> list) {
            items.clear();
            if (list != null) {
                items.addAll(list);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        static String textOf(Object item) {
            // A Searchable shows its title. Anything else shows String.valueOf, so a null item
            // shows as "null".
            return item instanceof Searchable ? ((Searchable) item).getTitle() : String.valueOf(item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) (convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
            Object item = items.get(position);
            // A Searchable that needs further processing is handed to the controller each time its
            // row is bound, which can happen more than once while scrolling. Without a controller
            // it is only shown.
            if (item instanceof Searchable && ((Searchable) item).requiresFurtherProcess() && controller != null) {
                controller.processSearchableItem((Searchable) item);
            }
            view.setText(textOf(item));
            // Rows for unavailable Searchable items are drawn disabled. Every other item is
            // enabled.
            view.setEnabled(!(item instanceof Searchable) || ((Searchable) item).isAvailable());
            return view;
        }
    }

    private final SuggestionAdapter adapter = new SuggestionAdapter();

    public SuggestionView(Context context) {
        this(context, null);
    }

    public SuggestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
    }

    public void setupComponents(final Controller controller) {
        adapter.controller = controller;
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = adapter.getItem(position);
                controller.onSuggestionItemClick(SuggestionAdapter.textOf(item), position, item);
            }
        });
    }

    public SuggestionAdapter getSuggestionAdapter() {
        return adapter;
    }

    /**
     * Whether every suggestion is visible without scrolling.
     */
    public boolean doesItemsFitInScreen() {
        int count = adapter.getCount();
        if (count == 0) {
            return true;
        }
        // Both the first and the last item must be on screen. For example, with 5 items and last
        // visible position 3, item 4 is off screen, so the result is false.
        if (getLastVisiblePosition() < count - 1 || getFirstVisiblePosition() > 0) {
            return false;
        }
        View last = getChildAt(getChildCount() - 1);
        // Even when the last row is visible it may be cut off, so it fits only if its bottom is
        // within the list's height.
        return last == null || last.getBottom() <= getHeight();
    }
}
