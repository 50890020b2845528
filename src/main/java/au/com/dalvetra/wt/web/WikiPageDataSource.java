/*
 * Remote data source that fetches article text, images, random titles and search results through
 * the wiki API. A random page is built by first picking a title and then loading it through
 * loadPage, which stores the text on the given WikiPage. Failures are logged and become null
 * titles, unchanged pages, or null or empty lists rather than exceptions.
 */
package au.com.dalvetra.wt.web;

import android.util.Log;

import au.com.dalvetra.app.CommonAppLog;
import au.com.dalvetra.wiki.wiki.Request;
import au.com.dalvetra.wiki.wiki.WikiApi;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wiki.wiki.WikiParser;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.DataSource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class WikiPageDataSource implements DataSource {
	private static final String LOG_TAG = "WikiPageDataSource";
	
    @Override
	public String getRandomArticleTitle(String domain, int retry) {
    	String title = null;
    	
        try {
        	title = WikiApi.getInstance().getFirstRandomPageName(domain);
        } catch (Exception ioe) {
        	Log.e(LOG_TAG, "Failed to get a random page from Wikipedia.", ioe);
        }
        
        return title;
    }

	@Override
	public void clear() {
		
	}

	/**
	 * The request's query is the title to load. A failed image lookup is logged and leaves the
	 * loaded text in place.
	 */
	@Override
	public void retrievePage(Request request, WikiPage srcPage, String domain, 
			String targetDomain, String country) {
		loadPage(request, request.getQuery(), srcPage, domain, country, false);
		
        // Get the page's images
        try {
            List images = WikiApi.getInstance().getPageImages(srcPage);
            for (int i = 0; i < images.size(); i++) {
                srcPage.addImageInfo((String) images.get(i));
            }
        } catch (Exception wse) {
        	CommonAppLog.error(LOG_TAG, wse, "Cannot get page images");
        }
	}

	/**
	 * Passes offset 1, limit 0 and random seed 10, by position.
	 */
	@Override
	public List searchPage(Request request, WikiPage page, String domain) {
		return searchPage(request, page, domain, 1, 0, 10);
	}
	
	@Override
	public List searchPage(Request request, WikiPage page, String domain, int sroffset, int limit, int randomseed) {
		return WikiSearchTask.searchPage(request, page, domain, sroffset, limit, randomseed);
	}

	/**
	 * A null title makes loadPage pick a random one, and pageJustCreated makes it parse the
	 * article JSON into the new page.
	 */
	@Override
	public WikiPage getRandomPage(Controller controller, String domain, int limit) {
        Request request = controller.buildEmptyRequest(domain);
        loadPage(request, null, request.getPage(), domain, "", true);
		return request.getPage();
	}

	@Override
	public boolean isFromLocal() {
		return false;
	}

	protected List<WikiPage> getRandomPageListPlanB(String domain, int batch) {
		return null;
		
	}

	@Override
	public boolean isResourceAvailable(String link) {
		return true;
	}

	/**
	 * A null or empty title is replaced by a random one. "Main Page" is still fetched but not
	 * stored as the page title. The domain is set only on this random path; otherwise the page's
	 * existing domain is used. The text and format 0 are set only after the fetch succeeds, so on
	 * any error the page keeps its previous text.
	 */
	public void loadPage(Request request, String pageTitle, WikiPage page, String domain,
                         String country, boolean pageJustCreated) {
		String title = pageTitle;
		String text;
		
		if (title == null || title.length() == 0) {
			// get random page
			title = this.getRandomArticleTitle(domain, -1);
			if (title != null && !title.equals("Main Page")) {					
				page.setTitle(title);
			}
			
			page.setDomain(domain);
        }
		
		try {
			text = WikiApi.getInstance().getArticleWithMobileView(title, request.getSections(), page, page.getDomain(), country);
			page.setText(text);
			page.setTextFormat(0);
			if (pageJustCreated) {
				WikiParser.parseJsonArticleText(text, page);
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Error in pasing the json article.");
		} catch (Exception e) {
			Log.e(LOG_TAG, "Unknow errors in retrieving article.");
		}
	}

	@Override
	public List<WikiPage> getRandomPageList(String domain) {
		List<WikiPage> pages = new ArrayList<WikiPage>(); 
		WikiPage page;
		String randomTitle;
		
		// Collects up to 10 titles and stops at the first null one. For example, four titles
		// followed by a null give a list of four, unless getRandomPageListPlanB returns a list,
		// which then replaces them.
		for (int i = 0; i < 10; i++) {
			randomTitle = getRandomArticleTitle(domain, -1);
			if (randomTitle == null) {
				// fall back to another way of building the list
				List<WikiPage> planBPages = getRandomPageListPlanB(domain, -1);
				if (planBPages != null)
					pages = planBPages;
				break;
			}
			page = new WikiPage();
			page.setTitle(randomTitle);
			page.setDomain(domain);
			pages.add(page);
		}
		
		return pages;
	}

	/**
	 * Hints are always fetched first; when onlyHints is false, they are replaced by the first page
	 * of full search results. A JSON error yields an empty list, and any other error yields null.
	 */
	@Override
	public List openSearch(String query, String domain, boolean onlyHints) {
        List inputHints = null;

        try {
            // Do a search using the action=opensearch api for the first page of results.
            inputHints = WikiApi.getInstance().hints(query, domain);

            if (!onlyHints) {
                // get the search result
                inputHints = WikiApi.getInstance().search(query, domain, 0);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Cannot process JSON results from the hints returned by WikiApi.", e);
            inputHints = new ArrayList<String>();
        } catch (Exception e) {
            e.printStackTrace();
            inputHints = null;
        }

        return inputHints;
	}

    /**
     * Delegates using the page's own domain.
     */
    @Override
    public void loadLanguageLinks(WikiPage page, String langCode) {
        WikiPageLangLinkLoader.loadNow(page, page.getDomain(), null, langCode);
    }
}
