/*
 * Fetches the featured feed for a region through WikiFeedLoader with this client's data source;
 * search and suggestions stay as DataClient defines them.
 */
package au.com.dalvetra.wt;

import au.com.dalvetra.wt.web.WikiFeedLoader;

public class DataClientRemote extends DataClient {

    public DataClientRemote(Controller controller, DataSource dataSource) {
        super(controller, dataSource);
    }

    @Override
    public void getFeed(final long regionId) {
        WikiFeedLoader.loadFeaturedFeed(getDataSource(), regionId);
    }
}
