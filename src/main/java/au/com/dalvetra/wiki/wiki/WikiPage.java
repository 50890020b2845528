/*
 * Holds everything the app knows about one wiki page, filled in stages by loaders such as WikiApi
 * and WikiArticle.articleToPage. Raw text is stored with its format code, and its parsed sections
 * go in through setSections. loadAbstract, WikiHtml.toHtml and countParsedSections then read those
 * sections. Image names and their resolved URLs are kept apart, so a page can know an image's name
 * before its URL is fetched. The static page processor is shared by all pages. Only reset and
 * setSections are synchronized; the other accessors are not.
 */
package au.com.dalvetra.wiki.wiki;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A Wikipedia page, online or offline: title and domain, the raw text (textFormat 0: mobileview
 * JSON, 2: HTML), its parsed sections, the rendered HTML, the abstract, images, and the request
 * that loaded it.
 */
public class WikiPage extends WikiPageBase implements Serializable {

    /**
     * An abstract shorter than this is completed with the text of the next sections.
     */
    static final int ABSTRACT_MIN_LENGTH = 200;

    /**
     * Static, so one processor applies to every page; WikiHtml.toHtml reads it through
     * getPageProcessor and skips processing while it is null.
     */
    private static WikiPageProcessor pageProcessor;

    private String title;
    /**
     * Starts as "" rather than null; getUrl passes it on, and WikiApiConfig then uses its
     * configured subdomain for an empty domain.
     */
    private String domain = "";
    private String url;
    private String baseUrl;
    private String text;
    /**
     * 0 marks mobileview JSON and 2 marks HTML; loadAbstract treats every value other than 0 as
     * HTML.
     */
    private int textFormat;
    private String html;
    private String abstractText;
    private String thumbnailLink;
    private byte[] imgBytes;
    private String cachePath;
    private String redirect;
    private String redirectFrom;
    private String fromAnchor;
    private String fromDb;
    private String notes;
    private String onImageClickLink;
    private Request request;
    private WikiPage xPage;
    private List langLinks;
    /**
     * -1 here and in id and pageId means not set.
     */
    private int index = -1;
    private int id = -1;
    private int pageId = -1;
    private int fromSource;
    private long lastViewedTime;
    private long retrievedTimestamp;
    private boolean loaded;
    private boolean hasFullText;
    private boolean didYouMean;
    /**
     * Package-private because WikiHtml iterates it directly; it is final, so setSections and reset
     * change its contents and never replace the list.
     */
    final List<Section> sections = new ArrayList<Section>();
    private final List<String> images = new ArrayList<String>();
    /**
     * Insertion order decides which URL getFirstImageUrl returns. A name mapped to "" still counts
     * for hasThisImageUrl but is never returned as a URL.
     */
    private final Map<String, String> imageUrls = new LinkedHashMap<String, String>();

    /**
     * One section of the article: level 1 is the lead.
     */
    static class Section implements Serializable {
        final int level;
        final String line;
        final String anchor;
        final String text;

        /**
         * Null parts become "", so WikiHtml's replace calls and the length checks here never see
         * null.
         */
        Section(int level, String line, String anchor, String text) {
            this.level = level;
            this.line = line == null ? "" : line;
            this.anchor = anchor == null ? "" : anchor;
            this.text = text == null ? "" : text;
        }
    }

    public WikiPage() {
    }

    public WikiPage(String title) {
        this.title = title;
    }

    /**
     * Keeps the order of names and gives each page the same domain.
     */
    public static List<WikiPage> namesToList(List<String> names, String domain) {
        List<WikiPage> pages = new ArrayList<WikiPage>();
        for (String name : names) {
            WikiPage page = new WikiPage(name);
            page.setDomain(domain);
            pages.add(page);
        }
        return pages;
    }

    public static void setPageProcessor(WikiPageProcessor processor) {
        pageProcessor = processor;
    }

    static WikiPageProcessor getPageProcessor() {
        return pageProcessor;
    }

    /**
     * Drops everything loaded, keeping the title, domain and request.
     */
    public synchronized void reset() {
        // Title, domain and request are kept, and so are url, images, image URLs and redirect
        // data, which reset does not touch.
        text = null;
        textFormat = 0;
        html = null;
        abstractText = null;
        loaded = false;
        hasFullText = false;
        didYouMean = false;
        sections.clear();
    }

    synchronized void setSections(List<Section> parsed) {
        sections.clear();
        sections.addAll(parsed);
    }

    public int getSectionSize() {
        return sections.size();
    }

    /**
     * Sections that have text.
     */
    public int countParsedSections() {
        int count = 0;
        for (Section s : sections)
            if (s.text.length() > 0)
                count++;
        return count;
    }

    /**
     * The abstract is the lead section as plain text, completed with the following sections while
     * it is shorter than ABSTRACT_MIN_LENGTH. Unparsed JSON text is parsed first.
     */
    public void loadAbstract() {
        // Parses only when nothing is parsed yet and there is text. A parse failure returns early
        // and leaves any earlier abstract in place.
        if (sections.isEmpty() && getText().length() > 0) {
            try {
                if (textFormat == 0)
                    WikiParser.parseJsonArticleText(getText(), this, 2);
                else
                    WikiParser.parseHtmlArticleText(getText(), this);
            } catch (Exception e) {
                return;
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Section s : sections) {
            String t = WikiParser.htmlToText(s.text);
            if (t.length() == 0)
                continue;
            if (sb.length() > 0)
                sb.append("\n");
            sb.append(t);
            // Whole sections are added, so the result can pass the minimum. For example, a
            // 150-character lead plus a 120-character section gives 150 + 1 + 120 = 271
            // characters, and the loop stops there.
            if (sb.length() >= ABSTRACT_MIN_LENGTH)
                break;
        }
        // When no section has text, abstractText keeps its previous value instead of being
        // cleared.
        if (sb.length() > 0)
            abstractText = sb.toString();
    }

    public boolean isAbstractLongEnough() {
        return abstractText != null && abstractText.length() >= ABSTRACT_MIN_LENGTH;
    }

    public String getAbstract() {
        return abstractText;
    }

    public void setAbstract(String abstractText) {
        this.abstractText = abstractText;
    }

    /**
     * A number standing for the page (domain and title).
     */
    public int toId() {
        // Hashes the text domain:title. Domain "en" and title "Paris" hash "en:Paris", and a null
        // title hashes "en:null". Different pages can share a hash.
        return (domain + ":" + title).hashCode();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * The URL it was loaded from, else the cache file it is kept in, else its Wikipedia link.
     */
    public String getUrl() {
        if (url != null)
            return url;
        if (cachePath != null)
            return cachePath;
        if (title == null)
            return null;
        // Only reached when neither url nor cachePath is set. An empty domain falls back to the
        // configured subdomain.
        return WikiApi.getInstance().getApiConfig().buildWikipediaUrlWithTitle(domain, title);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getText() {
        // Never returns null, which lets loadAbstract call length() without a check.
        return text == null ? "" : text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getTextFormat() {
        return textFormat;
    }

    public void setTextFormat(int textFormat) {
        this.textFormat = textFormat;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getCachePath() {
        return cachePath;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    public void setXPage(WikiPage xPage) {
        this.xPage = xPage;
    }

    public List getLangLinks() {
        return langLinks;
    }

    public void setLangLinks(List langLinks) {
        this.langLinks = langLinks;
    }

    /**
     * A page that was not found in its wiki has no language links of its own: the other languages
     * have to be searched instead.
     */
    public boolean shouldCheckOtherLanguages() {
        // A missing request counts as not found. WikiApi.getArticleWithMobileView sets 200 on
        // success and 404 when the page does not exist.
        return request == null || request.getResponseCode() != 200;
    }

    public boolean isRedirect() {
        return redirect != null;
    }

    public String getRedirect() {
        return redirect;
    }

    void setRedirect(String redirect) {
        this.redirect = redirect;
    }

    public void clearRedirects() {
        redirect = null;
    }

    public String getRedirectFrom() {
        return redirectFrom;
    }

    public void setRedirectFrom(String redirectFrom) {
        this.redirectFrom = redirectFrom;
    }

    public void addImageInfo(String name) {
        // Null and repeated names are ignored, so the list keeps the order in which names were
        // first added.
        if (name != null && !images.contains(name))
            images.add(name);
    }

    public List<String> getImages() {
        return images;
    }

    public String getImage(int i) {
        // Throws IndexOutOfBoundsException when i is outside the list.
        return images.get(i);
    }

    public String getFirstImageName() {
        return images.isEmpty() ? null : images.get(0);
    }

    public boolean hasImage() {
        // True with names alone, whereas hasImagesRetrieved needs at least one non-empty URL.
        return !images.isEmpty() || getFirstImageUrl() != null;
    }

    public boolean hasImagesRetrieved() {
        return getFirstImageUrl() != null;
    }

    public boolean hasThisImageUrl(String name) {
        return imageUrls.containsKey(name);
    }

    public void setImageUrl(String name, String url) {
        imageUrls.put(name, url);
    }

    public String getFirstImageUrl() {
        for (String u : imageUrls.values())
            if (u != null && u.length() > 0)
                return u;
        return null;
    }

    /**
     * The thumbnail set for the page (feeds, history), else its first image.
     */
    public String getThumbnailLink() {
        // Any non-null thumbnail wins, so a thumbnail set to "" returns "" instead of the first
        // image URL.
        return thumbnailLink != null ? thumbnailLink : getFirstImageUrl();
    }

    public void setThumbnailLink(String thumbnailLink) {
        this.thumbnailLink = thumbnailLink;
    }

    public byte[] getImgBytes() {
        return imgBytes;
    }

    public void setImgBytes(byte[] imgBytes) {
        this.imgBytes = imgBytes;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * WikiApi sets this to false after loading only the lead. articleToPage sets it only for load
     * level 2 or more from a database whose data type is not 1.
     */
    public boolean hasFullText() {
        return hasFullText;
    }

    public void setHasFullText(boolean hasFullText) {
        this.hasFullText = hasFullText;
    }

    public void setDidYouMean(boolean didYouMean) {
        this.didYouMean = didYouMean;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public int getFromSource() {
        return fromSource;
    }

    public void setFromSource(int fromSource) {
        this.fromSource = fromSource;
    }

    public void setFromAnchor(String fromAnchor) {
        this.fromAnchor = fromAnchor;
    }

    public void setFromDb(String fromDb) {
        this.fromDb = fromDb;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    String getOnImageClickLink() {
        return onImageClickLink;
    }

    public void setOnImageClickLink(String link) {
        this.onImageClickLink = link;
    }

    public long getLastViewedTime() {
        return lastViewedTime;
    }

    public void setLastViewedTime(long lastViewedTime) {
        this.lastViewedTime = lastViewedTime;
    }

    public void setRetrievedTimestamp(long retrievedTimestamp) {
        this.retrievedTimestamp = retrievedTimestamp;
    }
}
