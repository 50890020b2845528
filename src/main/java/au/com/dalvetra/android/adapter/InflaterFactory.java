package au.com.dalvetra.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Makes list rows from one layout: inflates it into a ViewHolder (kept as the row's tag) and has
 * bindData fill it for an item.
 */
public abstract class InflaterFactory {

    public static class ViewHolder {
        public View view;

        public ViewHolder(View view) {
            this.view = view;
        }
    }

    protected Context context;
    protected int layoutResId;

    public InflaterFactory(Context context, int layoutResId) {
        this.context = context;
        this.layoutResId = layoutResId;
    }

    public abstract void bindData(ViewHolder holder, Object data);

    public ViewHolder createViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(layoutResId, parent, false);
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
        return holder;
    }

    /**
     * The row for data, reusing convertView when it is one of this factory's rows.
     */
    public View getView(Object data, View convertView, ViewGroup parent) {
        ViewHolder holder = convertView != null && convertView.getTag() instanceof ViewHolder
                ? (ViewHolder) convertView.getTag() : createViewHolder(parent);
        bindData(holder, data);
        return holder.view;
    }
}
