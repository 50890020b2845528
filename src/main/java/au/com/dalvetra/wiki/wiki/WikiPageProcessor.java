package au.com.dalvetra.wiki.wiki;

/**
 * Hook that rewrites the HTML of a page before it is shown.
 */
public interface WikiPageProcessor {

    String process(String name, String sourceHtml);

    void processUrl(String url);
}
