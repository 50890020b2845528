/*
 * Fetches open-search suggestions for a request's query in the background and hands the list to
 * the controller. Only the first of the request's wiki domains is searched. onPostExecute first
 * lets the base class notify the caller, then sends the result.
 */
package au.com.dalvetra.wt.web;

import au.com.dalvetra.wiki.wiki.Request;
import au.com.dalvetra.wiki.wiki.TaskCaller;
import au.com.dalvetra.wt.DataSource;

import java.util.List;

public class WikiSuggestionTask extends WikiTask<Void, Void, List> {

    private Request request;

    public WikiSuggestionTask(Request request, DataSource dataSource, TaskCaller caller) {
        super(dataSource, caller);
        this.request = request;

    }

    @Override
    protected List doInBackground(Void... arg) {
        return dataSource.openSearch(this.request.getQuery(), this.request.getWikiDomains()[0], true);
    }

    protected void onPostExecute(List result) {
        super.onPostExecute(result);
        controller.sendOpenSearchFinishMessage(result);
    }
}
