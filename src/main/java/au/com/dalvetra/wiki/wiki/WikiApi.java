package au.com.dalvetra.wiki.wiki;

import au.com.dalvetra.common.feed.Feed;
import au.com.dalvetra.services.HttpConnection;
import au.com.dalvetra.services.HttpPool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Client of the MediaWiki API of &lt;lang&gt;.wikipedia.org (JSON, through the HTTP pool):
 * suggestions (opensearch), full-text search, articles (mobileview), images, language links,
 * random pages and the featured feeds (RSS).
 */
public class WikiApi {

    private static final WikiApi instance = new WikiApi();

    private static String userAgent;

    private static final Pattern WIKI_LINK = Pattern.compile("href=\"([^\"]*/wiki/[^\"]+)\"");
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]*\\ssrc=\"([^\"]+)\"");

    private final WikiApiConfig apiConfig = new WikiApiConfig();

    private WikiParser parser = new WikiParser();

    private List<WikiLang> wikipedias;

    public static WikiApi getInstance() {
        return instance;
    }

    public static void setUserAgent(String agent) {
        userAgent = agent;
    }

    public WikiApiConfig getApiConfig() {
        return apiConfig;
    }

    public WikiParser getParser() {
        return parser;
    }

    public void setParser(WikiParser parser) {
        this.parser = parser;
    }

    public void setWikipedias(List<WikiLang> wikipedias) {
        this.wikipedias = wikipedias;
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private String api(String domain, String query) {
        return apiConfig.buildApiUrl(domain) + "?format=json&" + query;
    }

    /**
     * GETs url as text; with ifModifiedSince &gt; 0 the request is conditional and an unchanged
     * answer gives null.
     */
    private String fetch(String url, long ifModifiedSince) throws IOException {
        HttpConnection http = HttpPool.getConnection();
        if (userAgent != null)
            http.setUserAgent(userAgent);
        return http.get(url, ifModifiedSince);
    }

    private JSONObject fetchJson(String url) throws IOException, JSONException {
        String body = fetch(url, 0);
        if (body == null)
            throw new IOException("no answer from " + url);
        JSONObject root = new JSONObject(body);
        if (root.has("error"))
            throw new JSONException(root.getJSONObject("error").optString("info", "API error"));
        return root;
    }

    /**
     * The first page of query.pages, or null when the answer has none.
     */
    private static JSONObject firstPage(JSONObject root) {
        JSONObject pages = root.optJSONObject("query") == null ? null : root.optJSONObject("query").optJSONObject("pages");
        if (pages == null)
            return null;
        Iterator<String> keys = pages.keys();
        return keys.hasNext() ? pages.optJSONObject(keys.next()) : null;
    }

    public String getFirstRandomPageName(String domain) throws IOException, JSONException {
        JSONArray random = fetchJson(api(domain, "action=query&list=random&rnnamespace=0&rnlimit=1"))
                .getJSONObject("query").getJSONArray("random");
        return random.length() == 0 ? null : random.getJSONObject(0).getString("title");
    }

    /**
     * The mobileview JSON of the article (sections: "all", "0" for the lead, ...). It sets the
     * response code of the page's request (200, or 404 when there is no such page, then null is
     * returned) and the page's title; a followed redirect is kept as redirectFrom. country, when
     * given, asks for the language variant of that country.
     */
    public String getArticleWithMobileView(String title, String sections, WikiPage page, String domain,
                                           String country) throws IOException, JSONException {
        Request request = page.getRequest();
        if (title == null || title.length() == 0) {
            if (request != null)
                request.setResponseCode(404);
            return null;
        }
        if (domain == null || domain.length() == 0)
            domain = apiConfig.getSubdomain();
        String url = api(domain, "action=mobileview&page=" + enc(title) + "&sections=" + enc(sections == null ? "all" : sections)
                + "&prop=" + enc("text|sections|normalizedtitle") + "&sectionprop=" + enc("toclevel|line|anchor") + "&redirect=yes");
        if (country != null && country.length() > 0)
            url += "&variant=" + enc(domain + "-" + country.toLowerCase(Locale.US));
        String body = fetch(url, 0);
        JSONObject root = new JSONObject(body == null ? "" : body);
        if (root.has("error")) {
            if (request != null)
                request.setResponseCode(404);
            return null;
        }
        JSONObject view = root.getJSONObject("mobileview");
        String redirected = view.optString("redirected", "");
        if (redirected.length() > 0) {
            page.setRedirectFrom(title);
            page.setTitle(redirected);
        } else {
            page.setTitle(view.optString("normalizedtitle", title));
        }
        if (page.getDomain() == null || page.getDomain().length() == 0)
            page.setDomain(domain);
        if (request != null)
            request.setResponseCode(200);
        return body;
    }

    /**
     * Loads the lead section of the article into the page and makes its abstract.
     */
    public void getAbstractWithMobileViewForPage(String title, WikiPage page, String domain, String country)
            throws JSONException, IOException {
        String text = getArticleWithMobileView(title, "0", page, domain, country);
        if (text != null) {
            page.setText(text);
            page.setTextFormat(0);
            page.setHasFullText(false);
            WikiParser.parseJsonArticleText(text, page, 2);
            page.loadAbstract();
        }
    }

    /**
     * Names ("File:...") of the images of the page.
     */
    public List getPageImages(WikiPage page) throws IOException, JSONException {
        List<String> names = new ArrayList<String>();
        if (page.getTitle() == null)
            return names;
        JSONObject p = firstPage(fetchJson(api(page.getDomain(),
                "action=query&prop=images&imlimit=20&redirects=1&titles=" + enc(page.getTitle()))));
        JSONArray images = p == null ? null : p.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++)
            names.add(images.getJSONObject(i).getString("title"));
        return names;
    }

    /**
     * The address of an image file, "" when unknown.
     */
    public String getImageUrl(String domain, String imageName) throws IOException, JSONException {
        JSONObject p = firstPage(fetchJson(api(domain, "action=query&prop=imageinfo&iiprop=url&titles=" + enc(imageName))));
        JSONArray info = p == null ? null : p.optJSONArray("imageinfo");
        if (info == null || info.length() == 0)
            return "";
        JSONObject ii = info.getJSONObject(0);
        return ii.optString("thumburl", ii.optString("url", ""));
    }

    /**
     * Titles suggested for what is being typed (action=opensearch).
     */
    public List hints(String query, String domain) throws IOException, JSONException {
        String body = fetch(api(domain, "action=opensearch&limit=10&namespace=0&search=" + enc(query)), 0);
        JSONArray titles = new JSONArray(body == null ? "" : body).getJSONArray(1);
        List<String> hints = new ArrayList<String>();
        for (int i = 0; i < titles.length(); i++)
            hints.add(titles.getString(i));
        return hints;
    }

    /**
     * Titles of the pages whose text matches, from the offset on.
     */
    public List search(String query, String domain, int offset) throws IOException, JSONException {
        JSONArray hits = fetchJson(api(domain, "action=query&list=search&srnamespace=0&srprop=&srlimit=10&sroffset="
                + offset + "&srsearch=" + enc(query))).getJSONObject("query").getJSONArray("search");
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < hits.length(); i++)
            titles.add(hits.getJSONObject(i).getString("title"));
        return titles;
    }

    /**
     * The list=search answer with snippets for one page of results (page counted from 1, limit 0
     * means 10); rewrites lets the wiki search for its own correction of a query without match.
     */
    public String getSearchJson(String key, String domain, int page, int rewrites, int limit) throws IOException {
        int size = limit > 0 ? limit : 10;
        int offset = (Math.max(page, 1) - 1) * size;
        return fetch(api(domain, "action=query&list=search&srnamespace=0&srprop=snippet&srlimit=" + size
                + "&sroffset=" + offset + (rewrites != 0 ? "&srenablerewrites=1" : "") + "&srsearch=" + enc(key)), 0);
    }

    /**
     * The title of the same page in the wiki toDomain, "" when there is none.
     */
    public String getCrosslink(String title, String fromDomain, String toDomain) throws IOException, JSONException {
        if (title == null || title.length() == 0)
            return "";
        if (toDomain == null || toDomain.equals(fromDomain))
            return title;
        JSONObject p = firstPage(fetchJson(api(fromDomain, "action=query&prop=langlinks&redirects=1&lllang="
                + enc(toDomain) + "&titles=" + enc(title))));
        JSONArray links = p == null ? null : p.optJSONArray("langlinks");
        if (links == null || links.length() == 0)
            return "";
        JSONObject link = links.getJSONObject(0);
        return link.optString("*", link.optString("title", ""));
    }

    /**
     * The langlinks answer for the page in the wiki domain: all languages, or only lang; language
     * names are given in inLanguage.
     */
    public String getLanguageLinks(String title, String domain, String lang, String inLanguage, boolean all)
            throws IOException {
        if (title == null)
            return null;
        return fetch(api(domain, "action=query&prop=langlinks&redirects=1&llprop=" + enc("langname|autonym")
                + (all ? "&lllimit=max" : "&lllang=" + enc(lang))
                + (inLanguage != null ? "&llinlanguagecode=" + enc(inLanguage) : "")
                + "&titles=" + enc(title)), 0);
    }

    /**
     * The feed (featured, onthisday, potd) as pages: for each item the first page it links to and
     * its first picture. With ifModifiedSince, null when the feed did not change since
     * modifiedSince.
     */
    public Feed getFeaturedFeed(String domain, String feedName, long modifiedSince, boolean ifModifiedSince)
            throws IOException {
        SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        boolean conditional = ifModifiedSince && modifiedSince > 0;
        String url = apiConfig.buildApiUrl(domain) + "?action=featuredfeed&feedformat=rss&feed=" + enc(feedName);
        String body = fetch(url, conditional ? modifiedSince : 0);
        if (body == null || body.trim().length() == 0)
            return null;
        List<WikiPage> pages = new ArrayList<WikiPage>();
        long lastModified = 0;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body.getBytes("UTF-8")));
            lastModified = parseDate(httpDate, text(doc.getDocumentElement(), "lastBuildDate"));
            NodeList items = doc.getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                lastModified = Math.max(lastModified, parseDate(httpDate, text(item, "pubDate")));
                String description = text(item, "description");
                Matcher link = WIKI_LINK.matcher(description);
                String title = WikiApiConfig.linkToTitle(link.find() ? link.group(1) : text(item, "link"));
                if (title.length() == 0)
                    continue;
                WikiPage page = new WikiPage(title);
                page.setDomain(domain);
                Matcher img = IMG_SRC.matcher(description);
                if (img.find())
                    page.setThumbnailLink(img.group(1).startsWith("//") ? "https:" + img.group(1) : img.group(1));
                pages.add(page);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("bad feed " + feedName, e);
        }
        if (conditional && lastModified > 0 && lastModified <= modifiedSince)
            return null;
        Feed feed = new Feed();
        feed.setList(pages);
        feed.setLastModifiedDate(lastModified);
        return feed;
    }

    private static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }

    private static long parseDate(SimpleDateFormat format, String date) {
        try {
            return date.length() == 0 ? 0 : format.parse(date).getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
