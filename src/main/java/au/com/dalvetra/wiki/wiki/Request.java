package au.com.dalvetra.wiki.wiki;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One search or page-loading job. type: 0 search/load, 1 load URL, 3 suggestions, 5 and 9 random
 * page, 7 history/feed. scope: 0 online, 1 local search engine. status: 0 new, 1 queued, 2
 * handled. responseCode: 200 found, 404 missing, 600-799 missing offline part, 800-899 search
 * engine error.
 */
public class Request implements Serializable {

    private int type;
    private int scope;
    private int status;
    private int responseCode;
    private int queryType;
    private long fromType;
    private long documentId = -1;
    private String query;
    private String rawQuery;
    private String anchor;
    private String sections = "all";
    private boolean bestMatch;
    private boolean toCrosslink;
    private boolean requireLangLinks;
    private final List<String> wikiDomains = new ArrayList<String>();
    private WikiPage page;
    private List results;

    public Request() {
        this(0);
    }

    public Request(int type) {
        this.type = type;
    }

    /**
     * A request always has a page; one pointing back to this request is made when none was set.
     */
    public synchronized WikiPage getPage() {
        if (page == null) {
            page = new WikiPage();
            page.setRequest(this);
        }
        return page;
    }

    public void setPage(WikiPage page) {
        this.page = page;
    }

    public int getType() {
        return type;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * Falls back to the raw query when no query was set.
     */
    public String getQuery() {
        return query != null ? query : rawQuery;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getRawQuery() {
        return rawQuery != null ? rawQuery : query;
    }

    public void setRawQuery(String rawQuery) {
        this.rawQuery = rawQuery;
    }

    public void setAnchor(String anchor) {
        this.anchor = anchor;
    }

    /**
     * The sections asked from the API: "all" unless set otherwise.
     */
    public String getSections() {
        return sections;
    }

    public String[] getWikiDomains() {
        return wikiDomains.toArray(new String[0]);
    }

    public void addWikiDomain(String domain) {
        if (domain != null && !wikiDomains.contains(domain))
            wikiDomains.add(domain);
    }

    public boolean isBestMatch() {
        return bestMatch;
    }

    public void setBestMatch(boolean bestMatch) {
        this.bestMatch = bestMatch;
    }

    public boolean isToCrosslink() {
        return toCrosslink;
    }

    public void setToCrosslink(boolean toCrosslink) {
        this.toCrosslink = toCrosslink;
    }

    public boolean isLangLinksRequired() {
        return requireLangLinks;
    }

    public void setRequireLangLinks(boolean requireLangLinks) {
        this.requireLangLinks = requireLangLinks;
    }

    public void setFromType(long fromType) {
        this.fromType = fromType;
    }

    /**
     * From the history list (8) or marked viewed (65536).
     */
    public boolean isFromHistory() {
        return fromType == 8L || fromType == 65536L;
    }

    /**
     * From one of the feeds: 7001 picture, 7002 featured, 7003 on this day.
     */
    public boolean isFromTypeFeed() {
        return fromType >= 7001L && fromType <= 7003L;
    }

    public boolean isFullTextSearch() {
        return type == 5;
    }

    public void setDocumentId(long documentId) {
        this.documentId = documentId;
    }

    public void setQueryType(int queryType) {
        this.queryType = queryType;
    }

    public List getResults() {
        return results;
    }

    public void setResults(List results) {
        this.results = results;
    }
}
