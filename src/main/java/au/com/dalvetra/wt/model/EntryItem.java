package au.com.dalvetra.wt.model;

import au.com.dalvetra.wiki.wiki.Request;

/**
 * One card of the front-page entry list, backed by the request that loads its page.
 */
public class EntryItem {

    private final Request request;

    public EntryItem(Request request) {
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }
}
