/*
 * Binds WikiSearch results to list cells and fills in each cell's snippet after the cell is
 * returned, showing a progress bar until the text replaces it. A snippet comes from the result if
 * already set, otherwise from the controller for the query fixed at construction.
 */
package au.com.dalvetra.wt.adapter;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.com.dalvetra.android.adapter.ListViewItemAdapter;
import au.com.dalvetra.wiki.wiki.WikiSearch;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.R;

import java.util.List;

public class SearchResultAdapter extends ListViewItemAdapter {
    private String query;
    private Controller controller;

    public SearchResultAdapter(int resource, List<WikiSearch> objects, Controller controller, String query) {
        super(resource, objects);
        this.controller = controller;
        this.query = query;
    }

    /**
     * The posted snippet lookups read this field when they run, so a replacement also applies to
     * lookups already queued.
     */
    public void setController(Controller controller) {
        this.controller = controller;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;

        if(position < items.size()) {
            v = super.getView(position, convertView, parent);

            final TextView tvSnippet = (TextView)v.findViewById(R.id.tv_snippet);
            final ProgressBar progressBar = (ProgressBar)v.findViewById(R.id.snippet_progress_bar);
            final WikiSearch ws = (WikiSearch) items.get(position);

            // Posting defers the snippet work to the view's UI message queue, so getView returns
            // the cell first; the final locals are captured for that deferred run.
            v.post(new Runnable(){
                @Override
                public void run() {
                    final String snippet;
                    // A null or empty stored snippet counts as missing, so the controller is asked
                    // and its answer is cached on the result for later binds.
                    if(ws.getSnippetHtml()!=null && ws.getSnippetHtml().length()>0){
                        snippet = ws.getSnippetHtml();
                    }
                    else {
                        snippet = controller.getSearchResultSnippet(ws, query);
                        ws.setSnippetHtml(snippet);
                    }

                    tvSnippet.setText(Html.fromHtml(snippet));
                    progressBar.setVisibility(View.GONE);
                    tvSnippet.setVisibility(View.VISIBLE);
                }
            });
        }
        else{
            v = super.getView(position, convertView, parent);
        }

        return v;
    }
}
