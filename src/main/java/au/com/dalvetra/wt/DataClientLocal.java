/*
 * Leaves getFeed empty, so asking a local client for a feed does nothing, while search and
 * suggestions use DataClient's routing.
 */
package au.com.dalvetra.wt;

public class DataClientLocal extends DataClient {

    public DataClientLocal(Controller controller, DataSource dataSource) {
        super(controller, dataSource);
    }

    @Override
    public void getFeed(final long regionId) { }
}
