package au.com.dalvetra.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import au.com.dalvetra.android.R$layout;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows over a list of items: each row is inflated from the row layout and shows the item's text
 * in its android:id/text1 view. The list is shared with the caller, not copied.
 */
public class ListViewItemAdapter extends BaseAdapter {

    protected List items;
    protected int resource;

    public ListViewItemAdapter(List items) {
        this(R$layout.image_text_list_cell, items);
    }

    public ListViewItemAdapter(int resource, List items) {
        this.resource = resource;
        this.items = items;
    }

    public void setItems(List items) {
        this.items = items;
    }

    /**
     * Empties the adapter (the caller's list is left as it is).
     */
    public void clear() {
        items = new ArrayList();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        TextView text = view.findViewById(android.R.id.text1);
        if (text != null && items != null && position < items.size()) {
            Object item = items.get(position);
            text.setText(item == null ? "" : item.toString());
        }
        return view;
    }
}
