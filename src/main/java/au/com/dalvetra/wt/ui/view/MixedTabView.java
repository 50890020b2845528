package au.com.dalvetra.wt.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import au.com.dalvetra.wiki.wiki.Request;
import au.com.dalvetra.wt.R;
import au.com.dalvetra.wt.adapter.SearchResultAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The front page's search-result area: it appears with a progress bar when a full-text search
 * starts and lists the hits (title and snippet) when they arrive. A tap searches the hit.
 */
public class MixedTabView extends WikiListView {

    public MixedTabView(Context context) {
        super(context);
    }

    public MixedTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addContentView(R.layout.search_result_content);
        list = (ListView) findViewById(R.id.search_result_list);
        setVisibility(GONE);
    }

    public void showSearchResults() {
        if (adapter != null) {
            adapter.clear();
        }
        setVisibility(VISIBLE);
        showProgressBar();
    }

    public void displaySearchResult(Request request) {
        hideProgressBar();
        List results = request.getResults();
        if (results == null) {
            results = new ArrayList();
        }
        adapter = new SearchResultAdapter(R.layout.search_result_item, results, controller, request.getQuery());
        display(list, adapter, controller, new ArrayList(results), false, 16L);
        setVisibility(VISIBLE);
    }
}
