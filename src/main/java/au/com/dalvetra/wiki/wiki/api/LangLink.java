/*
 * Turns a langlinks answer into PageLang links. The raw text is first reduced to (language code,
 * title) pairs, from JSON when it starts with "{" and otherwise by matching ll elements. The pairs
 * are then filtered against the page's own language and the site table and ordered. Nothing is
 * kept from a JSON answer that fails to parse.
 */
package au.com.dalvetra.wiki.wiki.api;

import au.com.dalvetra.wiki.wiki.PageLang;
import au.com.dalvetra.wiki.wiki.WikiLang;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the language links of a page from a langlinks answer, JSON
 * ({"query":{"pages":{"1":{"langlinks":[{"lang":"fr","*":"Titre"}]}}}}) or XML
 * (&lt;ll lang="fr"&gt;Titre&lt;/ll&gt;).
 */
public class LangLink {

    private static final Pattern XML_LINK = Pattern.compile("<ll\\b[^>]*\\blang=\"([^\"]+)\"[^>]*>([^<]*)</ll>");

    /**
     * The links other than to langCode itself, to the known Wikipedias only (when the site table
     * is loaded); with mainFirst the link to mainDomain comes first. Empty for a missing answer.
     */
    public static ArrayList parseLangLinks(String raw, String langCode, String mainDomain, boolean mainFirst,
                                           List<WikiLang> wikipedias) {
        ArrayList<PageLang> links = new ArrayList<PageLang>();
        // A null or blank answer yields an empty list.
        if (raw == null || raw.trim().length() == 0)
            return links;
        List<String[]> pairs = new ArrayList<String[]>();
        if (raw.trim().startsWith("{")) {
            try {
                JSONObject pages = new JSONObject(raw).getJSONObject("query").getJSONObject("pages");
                // Every page in "pages" is read, so the links of all returned pages end up in one
                // list.
                Iterator<String> keys = pages.keys();
                while (keys.hasNext()) {
                    JSONArray ll = pages.getJSONObject(keys.next()).optJSONArray("langlinks");
                    for (int i = 0; ll != null && i < ll.length(); i++) {
                        JSONObject l = ll.getJSONObject(i);
                        // The title comes from "*", then "title", then "".
                        pairs.add(new String[]{l.getString("lang"), l.optString("*", l.optString("title", ""))});
                    }
                }
            } catch (Exception e) {
                // Any parse or missing-key error drops every pair gathered so far and returns the
                // empty list.
                return links;
            }
        } else {
            // Only &amp; and &quot; are decoded in XML titles.
            Matcher m = XML_LINK.matcher(raw);
            while (m.find())
                pairs.add(new String[]{m.group(1), m.group(2).replace("&amp;", "&").replace("&quot;", "\"")});
        }
        for (String[] p : pairs) {
            // Pairs with an empty title are skipped as well, so no link has an empty title.
            if (p[0].equals(langCode) || p[1].length() == 0 || !isKnown(p[0], wikipedias))
                continue;
            PageLang link = new PageLang(p[0], p[1]);
            // Each matching link is put at index 0, so with several links to mainDomain the last
            // one read ends up first.
            if (mainFirst && p[0].equals(mainDomain))
                links.add(0, link);
            else
                links.add(link);
        }
        return links;
    }

    private static boolean isKnown(String code, List<WikiLang> wikipedias) {
        // Without a site table (null or empty) every language counts as known.
        if (wikipedias == null || wikipedias.isEmpty())
            return true;
        for (WikiLang lang : wikipedias)
            if (lang.getCode().equals(code))
                return true;
        return false;
    }
}
