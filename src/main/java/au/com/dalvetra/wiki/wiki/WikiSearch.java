/*
 * One full-text search hit, filled in by the parser's setters; buildSnippetHtml turns the plain
 * snippet into HTML with the query words emphasised, kept apart from the plain snippet in
 * snippetHtml.
 */
package au.com.dalvetra.wiki.wiki;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * One full-text search hit: title, domain, page id, rank and snippet.
 */
public class WikiSearch implements Serializable {

    private final String title;
    private String domain;
    /**
     * -1 stands for a hit without a page id, as the parser also uses when "pageid" is absent.
     */
    private long id = -1;
    private int rank;
    private String snippet = "";
    private String snippetHtml;

    public WikiSearch(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        // Null is stored as "", so getSnippet and buildSnippetHtml never see null.
        this.snippet = snippet == null ? "" : snippet;
    }

    public String getSnippetHtml() {
        return snippetHtml;
    }

    public void setSnippetHtml(String snippetHtml) {
        this.snippetHtml = snippetHtml;
    }

    /**
     * Wraps every word of the query found in the snippet (any case) in &lt;em&gt;.
     */
    public void buildSnippetHtml(String query) {
        String html = getSnippet();
        if (query != null) {
            // Words are split on runs of whitespace, and each is quoted so regex characters match
            // literally; $0 keeps the snippet's own case, e.g. "big" on "Big cats" gives
            // "<em>Big</em> cats".
            for (String word : query.trim().split("\\s+")) {
                if (word.length() > 0)
                    html = Pattern.compile(Pattern.quote(word), Pattern.CASE_INSENSITIVE)
                            .matcher(html).replaceAll("<em>$0</em>");
            }
        }
        snippetHtml = html;
    }

    @Override
    public String toString() {
        return getTitle();
    }
}
