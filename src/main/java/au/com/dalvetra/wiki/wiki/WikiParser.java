package au.com.dalvetra.wiki.wiki;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the API's JSON: mobileview articles (also the offline documents and the pages the app
 * builds for errors: {"mobileview":{"sections":[{"id":0,"text":...},{"level":"2","line":...,
 * "text":...}]}}) and list=search results.
 */
public class WikiParser {

    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    private static final Pattern DROPPED = Pattern.compile(
            "(?is)<(style|script|table|sup)\\b.*?</\\1>");
    private static final Pattern ENTITY = Pattern.compile("&(#[xX][0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos|nbsp);");

    /**
     * Made for each search hit; subclasses return their own kind of hit.
     */
    protected WikiSearch newWikiSearchInstance(String title) {
        return new WikiSearch(title);
    }

    /**
     * Turns a list=search response into WikiSearch hits with plain-text snippets.
     */
    public List parseJsonSearchResult(String json, String domain) throws JSONException {
        JSONObject root = new JSONObject(json);
        if (root.has("error"))
            throw new JSONException(root.getJSONObject("error").optString("info", "search error"));
        JSONArray hits = root.getJSONObject("query").getJSONArray("search");
        int offset = root.has("continue") ? root.getJSONObject("continue").optInt("sroffset", hits.length()) - hits.length() : 0;
        List<WikiSearch> results = new ArrayList<WikiSearch>();
        for (int i = 0; i < hits.length(); i++) {
            JSONObject hit = hits.getJSONObject(i);
            WikiSearch ws = newWikiSearchInstance(hit.getString("title"));
            ws.setDomain(domain);
            ws.setId(hit.optLong("pageid", -1));
            ws.setRank(offset + i + 1);
            ws.setSnippet(htmlToText(hit.optString("snippet", "")));
            results.add(ws);
        }
        return results;
    }

    public static void parseJsonArticleText(String text, WikiPage page) throws JSONException {
        parseJsonArticleText(text, page, 0);
    }

    /**
     * Fills the page's sections from a mobileview document (mode -1: offline document, 2: only
     * for the abstract, 0: online). The document's title, when it has one, becomes the page
     * title; a document that only redirects sets the page's redirect.
     */
    public static void parseJsonArticleText(String text, WikiPage page, int mode) throws JSONException {
        if (text == null || text.length() == 0)
            throw new JSONException("no article text");
        JSONObject root = new JSONObject(text);
        if (root.has("error"))
            throw new JSONException(root.getJSONObject("error").optString("info", "article error"));
        JSONObject view = root.optJSONObject("mobileview");
        if (view == null)
            view = root;
        JSONArray array = view.optJSONArray("sections");
        List<WikiPage.Section> sections = new ArrayList<WikiPage.Section>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject s = array.getJSONObject(i);
            int level = s.has("level") ? s.optInt("level", 2)
                    : s.has("toclevel") ? s.optInt("toclevel") + 1 : 1;
            sections.add(new WikiPage.Section(level, s.optString("line", ""),
                    s.optString("anchor", ""), s.optString("text", "")));
        }
        String title = view.optString("normalizedtitle", root.optString("title", ""));
        if (title.length() > 0 && (mode == -1 || page.getTitle() == null))
            page.setTitle(title);
        String redirected = view.optString("redirected", "");
        if (redirected.length() > 0 && sections.isEmpty())
            page.setRedirect(redirected);
        page.setSections(sections);
    }

    /**
     * An HTML text becomes the page's only section.
     */
    static void parseHtmlArticleText(String html, WikiPage page) {
        List<WikiPage.Section> sections = new ArrayList<WikiPage.Section>();
        sections.add(new WikiPage.Section(1, "", "", html));
        page.setSections(sections);
    }

    /**
     * Titles of the links in the text: the regular expression's first group when it has one,
     * otherwise what follows the match up to a quote, '#' or '?'.
     */
    public static List<String> extractAnchors(String pattern, String text) {
        List<String> names = new ArrayList<String>();
        if (text == null)
            return names;
        Matcher m = Pattern.compile(pattern).matcher(text);
        while (m.find()) {
            String name;
            if (m.groupCount() > 0) {
                name = m.group(1);
            } else {
                int end = m.end();
                while (end < text.length() && "\"'#?<> ".indexOf(text.charAt(end)) < 0)
                    end++;
                name = text.substring(m.end(), end);
            }
            try {
                name = URLDecoder.decode(name, "UTF-8");
            } catch (Exception e) {
                // keep the raw name
            }
            name = name.replace('_', ' ').trim();
            if (name.length() > 0 && !names.contains(name))
                names.add(name);
        }
        return names;
    }

    /**
     * Plain text of an HTML fragment: tables, references and scripts dropped, entities decoded.
     */
    static String htmlToText(String html) {
        if (html == null)
            return "";
        String s = DROPPED.matcher(html).replaceAll(" ");
        s = s.replaceAll("(?i)<br\\s*/?>|</p>|</li>", "\n");
        s = TAG.matcher(s).replaceAll("");
        Matcher m = ENTITY.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            String r;
            if (e.startsWith("#x") || e.startsWith("#X"))
                r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
            else if (e.startsWith("#"))
                r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
            else
                r = e.equals("amp") ? "&" : e.equals("lt") ? "<" : e.equals("gt") ? ">"
                        : e.equals("quot") ? "\"" : e.equals("apos") ? "'" : " ";
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        m.appendTail(sb);
        return sb.toString().replaceAll("[ \\t\\x0B\\f\\r]+", " ").replaceAll(" *\n[\\s]*", "\n").trim();
    }
}
