/*
 * Loads one wiki page for a Request, either as a background AsyncTask or on the calling thread,
 * and announces the result with a page broadcast. process builds the task, then either executes it
 * or sets the query and calls loadNow directly. loadNow turns a bare URL into a title or
 * optionally swaps in a cross-language page, then retrieves the text through the DataSource. On a
 * 200 response it marks the page loaded, registers it in the app's page map and saves it to
 * history on a separate thread. Loaded pages are then parsed, given an abstract and image URLs,
 * checked by the controller and, when requested, given language links.
 */
package au.com.dalvetra.wt.web;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import au.com.dalvetra.data.ContentTypes;
import au.com.dalvetra.wiki.wiki.ArticleParsingThread;
import au.com.dalvetra.wiki.wiki.Request;
import au.com.dalvetra.wiki.wiki.TaskCaller;
import au.com.dalvetra.wiki.wiki.WikiApi;
import au.com.dalvetra.wiki.wiki.WikiApiConfig;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wt.AppSettings;
import au.com.dalvetra.wt.Constants;
import au.com.dalvetra.wt.DataSource;
import au.com.dalvetra.wt.History;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WikiPageLoader extends WikiTask<String, Integer, Void> {


    public static final String LOG_TAG = "WikiPageLoader";

    /**
     * Set from the first task argument, or directly by process, before loadNow runs. A cross-link
     * title may replace it, and it is compared with the returned title to flag did-you-mean.
     */
    private String query;

    Request request;

    Map<String, String> headers;

    public WikiPageLoader(Request request, DataSource dataSource) {
        this(request, dataSource, null);

    }

    public WikiPageLoader(Request request, DataSource dataSource, TaskCaller caller) {
        this(request, dataSource, caller, null);

    }

    public WikiPageLoader(Request request, DataSource dataSource, TaskCaller caller, Map<String, String> headers) {
        super(dataSource, caller);
        this.headers = headers;
        this.request = request;

        init();
    }

    private void init() {
        // The inherited page field starts as the request's page; loadNow may swap it for a
        // cross-language page.
        this.page = this.request.getPage();

    }



    private void loadNow() {
        String target = this.settings.getTargetDomain();


        // Pages already loaded skip retrieval and go straight to the parsing, abstract and image
        // steps below.
        if (!page.isLoaded()) {

            page.setText("");

            // A page known only by a URL (not an api.php URL and not a path starting with the file
            // separator) gets its query from the link. In that case the cross-link branch is
            // skipped.
            if (this.page.getTitle() == null && this.page.getUrl() != null && this.page.getUrl().indexOf("api.php") == -1 && !this.page.getUrl().startsWith(File.separator)) {
                WikiApi.getInstance().getApiConfig();
                query = WikiApiConfig.linkToTitle(this.page.getUrl());
            } else {

                // Cross-linking only happens when a target domain is set and the request asks for
                // it.
                if (target != null && this.request.isToCrosslink()) {

                    // try the target domain first, then its fallback domain if enabled
                    List<String> cls = new ArrayList<String>();
                    cls.add(target);
                    // Fallback examples: target "simple" adds "en", and target "pt-br" adds "pt",
                    // the part before the first hyphen. Any other target gets no fallback.
                    if (settings.getCrosslinkFallback()) {
                        if (target.equalsIgnoreCase("simple")) {
                            cls.add("en");
                        } else if (target.contains("-")) {
                            cls.add(target.substring(0, target.indexOf("-")));
                        }
                    }
                    for (String cl : cls) {

                        String crossLink = "";
                        try {
                            // The lookup maps the current query from the page's own domain into
                            // cl. An exception leaves crossLink empty, so the next domain is
                            // tried.
                            crossLink = WikiApi.getInstance().getCrosslink(query, this.page.getDomain(), cl);
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                        if (crossLink.length() <= 0) {
                            continue;
                        }


                        // The first non-empty cross-link wins. The request, query and page all
                        // switch to a new page in domain cl, the two pages point at each other
                        // through setXPage, and the new page enters the page map under its title.
                        query = crossLink;
                        request.setRawQuery(crossLink);
                        // The lower-cased query uses the target domain's locale, while the raw
                        // query keeps the original case.
                        request.setQuery(query.toLowerCase(settings.getLocaleByTargetDomain()));

                        WikiPage crossPage = new WikiPage();
                        crossPage.setTitle(crossLink);
                        crossPage.setXPage(page);
                        crossPage.setDomain(cl);
                        crossPage.setRequest(page.getRequest());
                        page.setXPage(crossPage);
                        page = crossPage;
                        request.setPage(crossPage);
                        getController().getAppData().addPageToMap(crossLink, crossPage);
                        break;
                    }
                }
            }

            // Retrieval uses the possibly replaced page and its domain, plus the target domain and
            // the country of the app locale.
            dataSource.retrievePage(request, page, page.getDomain(), target, this.settings.getLocale().getCountry());

            // Only a 200 response marks the page loaded. With any other code, the post-load steps
            // below are skipped, but the status check and the broadcast still run.
            if (page.getRequest().getResponseCode() == 200) {
                page.setLoaded(true);
                // kept under the title it came back with (case, redirect), which the broadcast names
                getController().getAppData().addPageToMap(page.getTitle(), page);
                this.page.setRetrievedTimestamp(System.currentTimeMillis());

                // sections must equal "all" exactly for the page to count as full text.
                if (page.getRequest().getSections().equals("all")) {
                    this.page.setHasFullText(true);

                }

                // Example: query "paris" with returned title "Paris" matches ignoring case and
                // sets nothing. The returned title "Paris, France", with no redirect source, sets
                // did-you-mean.
                if (query != null && query.length()>0 && this.page.getRedirectFrom() == null && this.page.getTitle() != null && !this.page.getTitle().equalsIgnoreCase(query)) {
                    this.page.setDidYouMean(true);
                }

                if (this.page.getFromSource() != 1 && !this.page.hasImagesRetrieved()) {
                    retrieveImages(page, 1);
                }


                // History saving runs on its own thread and is not waited for. It happens only
                // when both the history and the settings enable caching.
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                AppSettings settings = getController().getAppSettings();
                                History history = getController().getHistory();

                                if (history.isCacheEnabled() && settings.isCacheEnabled()) {
                                    history.save(page);
                                }
                            }
                        }
                ).start();
            }
        }

        if (this.page.isLoaded()) {

            // A section count of 0 triggers parsing. Parse errors are logged, and the page still
            // gets its abstract and images.
            if (this.page.getSectionSize() == 0) {
                try {
                    ArticleParsingThread.parseArticle(this.page);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "failed to parse page: " + this.page.getTitle(), e);
                }
            }

            if (TextUtils.isEmpty(this.page.getAbstract())) {
                this.page.loadAbstract();
            }

            // Repeats the image step so pages that were already loaded on entry, and so skipped
            // the block above, get image URLs too.
            if (page.getFromSource() != 1 && !page.hasImagesRetrieved()) {
                retrieveImages(page, 1);
            }
        }
        // Runs whether or not the page loaded.
        getController().checkPageStatus(page);

        // Depends on the flag on the page's request, which WikiPageLangLinkLoader clears after its
        // own fetch.
        if (this.page.getRequest().isLangLinksRequired()) {
            dataSource.loadLanguageLinks(this.page, page.getDomain());
        }

        // The title sent is the one the page was stored under after a 200 response.
        getController().broadcastMessage(Constants.BROADCAST_MESSAGE_PAGE, new Pair<String, Integer>(this.page.getTitle(), this.page.getIndex()));

    }


    @Override
    protected Void doInBackground(String... arg) {

        // At least one argument is required; the first becomes the query.
        this.query = arg[0];

        loadNow();

        return null;
    }

    /**
     * Walks image names in order and skips SVGs. Every non-SVG image counts, fetched or already
     * known, and the loop stops once the count exceeds numberOfImageRequired. Example: with 1
     * requested and images a.svg, b.jpg, c.jpg, d.jpg, both b and c are handled and d is never
     * reached.
     */
    public static void retrieveImages(WikiPage page, int numberOfImageRequired) {
        int retrieved = 0;
        for (String image : page.getImages()) {
            if (ContentTypes.isSVG(image)) {
                continue;
            }

            if (!page.hasThisImageUrl(image)) {
                retrieveImageUrl(page, image);
            }

            retrieved = retrieved + 1;

            if (retrieved > numberOfImageRequired) {
                break;
            }
        }
    }


    public static void retrieveFirstImageUrl(WikiPage page) {
        retrieveImageUrl(page, page.getFirstImageName());
    }

    public static void retrieveFirstTwoImageUrls(WikiPage page) {
        int num = 2;
        // Caps the count at the list size, so a list of 0 or 1 images is never read past its end.
        if (page.getImages().size() <= 1) {
            num = page.getImages().size();
        }

        for (int i = 0; i < num; i = i + 1) {
            retrieveImageUrl(page, page.getImage(i));
        }
    }


    /**
     * A null name returns null and changes nothing. Otherwise the URL is stored on the page even
     * when the lookup failed and left it empty, and that same string is returned.
     */
    public static String retrieveImageUrl(WikiPage page, String image) {
        if (image != null) {

            String url = "";
            try {
                url = WikiApi.getInstance().getImageUrl(page.getDomain(), image);
            } catch (Exception e) {
                e.printStackTrace();
            }
            page.setImageUrl(image, url);

            return url;

        }


        return null;
    }


    /**
     * With background true, the task runs on the thread pool from Honeycomb on and through execute
     * before that, and true only means it was scheduled. With false, loadNow runs on the calling
     * thread, bypassing onPostExecute, so the caller's onFinished is not called. A thrown
     * exception is logged and returns false.
     */
    @SuppressLint("NewApi")
    public static boolean process(String query, DataSource dataSource, TaskCaller caller, Map<String, String> headers, Request request, boolean background) {
        try {
            WikiPageLoader task = new WikiPageLoader(request, dataSource, caller, headers);

            if (background) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
                } else {
                    task.execute(query);
                }
            } else {
                task.query = query;
                task.loadNow();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "couldn't start the asynctask.", e);
            return false;
        }
        return true;
    }

    /**
     * Load a single URL in the background.
     */
    public static boolean loadUrl(String url, DataSource dataSource, TaskCaller caller, String anchor) {
        Request request = new Request(1);
        request.setAnchor(anchor);
        // The URL is passed as the query, and the anchor travels on the request.
        return process(url, dataSource, caller, null, request, true);
    }

    public static boolean searchInBackground(String query, DataSource dataSource, TaskCaller caller) {
        Request request = new Request(0);
        // Unlike loadUrl, the query is also stored on the request before the page loader runs.
        request.setQuery(query);
        return process(query, dataSource, caller, null, request, true);
    }

    public static boolean loadInBackground(Request request, DataSource dataSource, TaskCaller caller) { return load(request, dataSource, caller, true); }

    public static boolean loadInCurrentThread(Request request, DataSource dataSource, TaskCaller caller) {
        return load(request, dataSource, caller, false);
    }

    public static boolean load(Request request, DataSource dataSource, TaskCaller caller, boolean run) {
        // run chooses background execution, and the request's own query becomes the task query.
        return process(request.getQuery(), dataSource, caller, null, request, run);
    }


}
