/*
 * Runs wiki searches and turns their results into pages. The task form sends one Request through
 * DataSource.searchPage on the main language domain, stores the results on that request and, back
 * on the main thread, sends the finished message with it. The static searchPage methods call
 * WikiApi directly. One fetches and parses search JSON and highlights the query in each snippet.
 * The other walks those results for the first usable title, renames the page to it when needed and
 * loads its abstract.
 */
package au.com.dalvetra.wt.web;

import android.util.Log;

import au.com.dalvetra.wiki.wiki.Request;
import au.com.dalvetra.wiki.wiki.WikiApi;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wiki.wiki.WikiSearch;
import au.com.dalvetra.wt.App;
import au.com.dalvetra.wt.Constants;
import au.com.dalvetra.wt.DataSource;

import java.util.List;

import org.json.JSONException;

public class WikiSearchTask extends WikiTask<Request, Integer, Request> {


    private static final String LOG_TAG = "WikiSearchTask";

    private int offset = 0;

    public WikiSearchTask(DataSource dataSource, int offset) {
        super(dataSource, null);
        this.offset = offset;

    }

    @Override
    protected Request doInBackground(Request... arg) {
        Request req = arg[0];

        // Only the first request is used, and its results list is replaced.
        List results = dataSource.searchPage(req, req.getPage(), settings.getMainLanguageDomain());
        req.setResults(results);
        return req;
    }

    @Override
    protected void onPostExecute(Request req) {
        // call back to the main thread.
        controller.sendMessage(Constants.MESSAGE_SEARCH_SEARCH_FINISHED, new App.MessagePackage(req));
    }

    public static boolean search(Request request, DataSource dataSource, int offset) {
        boolean success;
        try {
            new WikiSearchTask(dataSource, offset).execute(request);
            success = true;
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    public static List searchPage(Request request, WikiPage pageToDock, String domain, int sn, int ez) {
        // The short form asks for 10 results.
        return searchPage(request, pageToDock, domain, sn, ez, 10);
    }

    public static List searchPage(Request request, WikiPage pageToDock, String domain, int sn, int ez, int results) {
        String key = request.getQuery();

        String json = "";
        try {
            // A failed fetch leaves json empty, and the empty string still goes to the parser,
            // whose error is then logged.
            json = WikiApi.getInstance().getSearchJson(key, domain, sn, ez, results);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stays null when parsing throws, so callers can get null as well as an empty list.
        List searchResults = null;

        try {
            // turn the json into a list
            searchResults = WikiApi.getInstance().getParser().parseJsonSearchResult(json, domain);

            for (int i = 0; i < searchResults.size(); i = i + 1) {
                WikiSearch ws = (WikiSearch) searchResults.get(i);
                // Exact-case occurrences of the query are wrapped in <em>, the query read as
                // plain text.
                ws.setSnippetHtml(ws.getSnippet().replace(key, "<em>" + key + "</em>"));
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error in pasing the json search result.");

        } catch (Exception e1) {
            Log.e(LOG_TAG, "Unknow errors in retrieving article.");

        }
        return searchResults;
    }

    public static List searchPage(Request request, WikiPage page, String domain, String lang) {
        // Passes 1 and 1 for the two numeric options and 0 for the result count, straight through
        // to getSearchJson.
        List searchResults = searchPage(request, page, domain, 1, 1, 0);

        int i = 0;

        String crosslink = "";
        // Takes the first result that yields a non-empty title. With cross-linking on, the result
        // is mapped from the page's domain into domain; otherwise its own string is used. A failed
        // lookup leaves the title empty and moves on.
        while (searchResults != null && i < searchResults.size()) {
            WikiSearch ws = (WikiSearch) searchResults.get(i);
            if (request.isToCrosslink()) {
                try {
                    crosslink = WikiApi.getInstance().getCrosslink(ws.toString(), page.getDomain(), domain);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                crosslink = ws.toString();
            }
            if (crosslink.length() <= 0) {
                i = i + 1;
            } else {
                page.setText("");
                // Titles are compared ignoring case and whitespace, so "New York" and "newyork"
                // count as equal and the page title stays. Any other difference renames the page
                // and flags did-you-mean.
                if (!page.getTitle().replaceAll("\\s", "").equalsIgnoreCase(crosslink.replaceAll("\\s", ""))) {
                    page.setTitle(crosslink);
                    page.setDidYouMean(true);


                }

                try {
                    // Loads the abstract for the chosen title into the page. The loop then stops
                    // whether or not this succeeded.
                    WikiApi.getInstance().getAbstractWithMobileViewForPage(crosslink, page, page.getDomain(), lang);


                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Error in pasing the json article.");

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }


        // Returns the whole result list, not just the chosen entry.
        return searchResults;
    }
}
