/*
 * Declares the backend operations used by DataClient and the loader tasks: suggestion lookup, page
 * search with a windowed overload, page retrieval, language links, random pages and titles,
 * resource checks, clearing, and whether the backend is local. Most lists are raw Lists, so
 * callers cast their elements.
 */
package au.com.dalvetra.wt;

import au.com.dalvetra.wiki.wiki.Request;
import au.com.dalvetra.wiki.wiki.WikiPage;

import java.util.List;

public interface DataSource {

    List openSearch(String query, String domain, boolean escapeIt);
    List searchPage(Request request, WikiPage page, String domain);
    List searchPage(Request request, WikiPage page, String domain, int start, int length, int section_start);
    void retrievePage(Request request, WikiPage page, String pageId, String domain, String format);
    void loadLanguageLinks(WikiPage page, String pageId);
    WikiPage getRandomPage(final Controller controller, String selectedLanguage, int maxTitleLength);
    String getRandomArticleTitle(String selectedLanguage, int maxTitleLength);
    List<WikiPage> getRandomPageList(String selectedLanguage);
    boolean isResourceAvailable(String resourceName);
    void clear();
    boolean isFromLocal();
}
