/*
 * Extends the plain item adapter with a second row kind. View types are ItemType ordinals, so an
 * item's getViewType must return 0 for a header and 1 for a normal row. Items that do not
 * implement ListItemViewType count as normal rows. Header rows show the item's string value and
 * are reported as disabled.
 */
package au.com.dalvetra.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.dalvetra.android.R$layout;

import java.util.List;

/**
 * A list with section headers: items whose view type ({@link ListItemViewType}) is HEADER are
 * drawn with the header layout and cannot be clicked; the others are ordinary rows.
 */
public class ListWithHeadersAdapter extends ListViewItemAdapter {

    public enum ItemType {
        HEADER, ITEM
    }

    public ListWithHeadersAdapter(List items) {
        super(items);
    }

    @Override
    public int getViewTypeCount() {
        // ListView sizes its view recycling from this count, so every getItemViewType result must
        // stay in 0..1.
        return ItemType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        return item instanceof ListItemViewType ? ((ListItemViewType) item).getViewType() : ItemType.ITEM.ordinal();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes ListView ask isEnabled for each position.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // ListView ignores clicks on positions reported as disabled.
        return getItemViewType(position) != ItemType.HEADER.ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) != ItemType.HEADER.ordinal())
            return super.getView(position, convertView, parent);
        // Recycled views are grouped by view type, so a non-null convertView here is an earlier
        // header row.
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R$layout.list_item_header, parent, false);
        TextView text = view.findViewById(android.R.id.text1);
        if (text != null)
            text.setText(String.valueOf(getItem(position)));
        return view;
    }
}
