/*
 * Lists history WikiPage entries using ImageTextListViewAdapter's cell rendering unchanged,
 * starting with no data and showing a placeholder image rather than hiding the image view when a
 * page has none.
 */
package au.com.dalvetra.wt.adapter;

import android.view.View;
import android.view.ViewGroup;

import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wt.Controller;

public class HistoryAdapter extends ImageTextListViewAdapter {


    public HistoryAdapter(Controller controller) {
        super(controller);
        init();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        WikiPage model = (WikiPage) items.get(position);

        return v;
    }

    private void init(){

    }
}
