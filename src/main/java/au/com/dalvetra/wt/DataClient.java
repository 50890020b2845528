/*
 * Routes requests to loader tasks over a fixed DataSource. search sends full-text-search requests
 * to WikiSearchTask and every other request to WikiPageLoader in the background, and openSearch
 * starts a WikiSuggestionTask. Fetching the feed is left to subclasses, and finish clears the data
 * source.
 */
package au.com.dalvetra.wt;

import au.com.dalvetra.wiki.wiki.Request;
import au.com.dalvetra.wt.web.WikiPageLoader;
import au.com.dalvetra.wt.web.WikiSearchTask;
import au.com.dalvetra.wt.web.WikiSuggestionTask;

public abstract class DataClient {

    /**
     * The controller is protected so subclasses can reach it; the data source stays private and is
     * read through getDataSource().
     */
    protected final Controller controller;
    private final DataSource dataSource;

    public DataClient(Controller controller, DataSource dataSource) {
        this.controller = controller;
        this.dataSource = dataSource;
    }

    public DataSource getDataSource() { return dataSource; }

    public void search(Request request) {
        if (request.isFullTextSearch()) {
            WikiSearchTask.search(request, getDataSource(), 0);
        } else {
            WikiPageLoader.loadInBackground(request, getDataSource(), null);
        }
    }

    public void openSearch(Request r) {
        new WikiSuggestionTask(r, getDataSource(), null).execute();
    }

    public abstract void getFeed(long regionId);

    public boolean hasResource(String resourceName) {
        return dataSource.isResourceAvailable(resourceName);
    }

    public void finish() { dataSource.clear(); }
}
