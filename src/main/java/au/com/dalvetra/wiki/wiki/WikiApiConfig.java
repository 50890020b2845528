package au.com.dalvetra.wiki.wiki;

import au.com.dalvetra.wiki.WikiSettings;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * What the app knows about Wikipedia's addresses: https://&lt;lang&gt;.wikipedia.org/w/api.php for
 * the API, /wiki/&lt;Title&gt; for pages, &lt;lang&gt;.m.wikipedia.org for the mobile site. The
 * scheme is https only when the secure connection setting is on.
 */
public class WikiApiConfig {

    private static final String HOST = "wikipedia.org";

    private String subdomain = "en";

    public void setSubdomain(String subdomain) {
        if (subdomain != null && subdomain.length() > 0)
            this.subdomain = subdomain;
    }

    public String getSubdomain() {
        return subdomain;
    }

    private String scheme() {
        return WikiSettings.isSecure() ? "https://" : "http://";
    }

    private String host(String domain) {
        return (domain == null || domain.length() == 0 ? subdomain : domain) + "." + HOST;
    }

    public String buildApiUrl(String domain) {
        return scheme() + host(domain) + "/w/api.php";
    }

    public String buildMobileMainPageUrl() {
        return scheme() + subdomain + ".m." + HOST + "/wiki/Main_Page";
    }

    public String buildWikipediaUrlWithTitle(String domain, String title) {
        return scheme() + host(domain) + "/wiki/" + encodeTitle(title);
    }

    static String encodeTitle(String title) {
        try {
            return URLEncoder.encode(title.replace(' ', '_'), "UTF-8").replace("%2F", "/").replace("%3A", ":");
        } catch (Exception e) {
            return title.replace(' ', '_');
        }
    }

    public boolean isWikipediaDomain(String host) {
        return host != null && (host.equals(HOST) || host.endsWith("." + HOST));
    }

    /**
     * "fr.m.wikipedia.org" gives "fr".
     */
    public static String linkToDomain(String host) {
        if (host == null)
            return null;
        int dot = host.indexOf('.');
        return dot < 0 ? host : host.substring(0, dot);
    }

    /**
     * The title of a page link: the part after /wiki/ or the title= parameter, decoded and with
     * spaces for underscores; "" when the link names no page.
     */
    public static String linkToTitle(String url) {
        if (url == null)
            return "";
        String title = "";
        int p = url.indexOf("/wiki/");
        if (p >= 0) {
            title = url.substring(p + 6);
            int end = indexOfAny(title, "#?");
            if (end >= 0)
                title = title.substring(0, end);
        } else if ((p = url.indexOf("title=")) >= 0 && (p == 0 || "?&".indexOf(url.charAt(p - 1)) >= 0)) {
            title = url.substring(p + 6);
            int end = indexOfAny(title, "&#");
            if (end >= 0)
                title = title.substring(0, end);
        }
        try {
            title = URLDecoder.decode(title, "UTF-8");
        } catch (Exception e) {
            // keep it undecoded
        }
        return title.replace('_', ' ').trim();
    }

    private static int indexOfAny(String s, String chars) {
        for (int i = 0; i < s.length(); i++)
            if (chars.indexOf(s.charAt(i)) >= 0)
                return i;
        return -1;
    }
}
