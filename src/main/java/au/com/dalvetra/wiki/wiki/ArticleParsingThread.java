/*
 * On its own thread, fetches the whole article through the WikiApi mobileview call unless the page
 * already has full text and non-empty existing text was given. It then parses the page text into
 * sections, clears the page HTML, and loads the abstract if it is too short. Both callbacks run on
 * this worker thread, not on the thread that started it.
 */
package au.com.dalvetra.wiki.wiki;

import org.json.JSONException;

/**
 * Loads the full text of an article when the page does not have it yet (mobileview, all
 * sections), parses it into sections and tells the caller.
 */
public class ArticleParsingThread extends Thread {

    private final ArticleParsingInterface caller;
    private final String title;
    private final WikiPage page;
    private final String domain;
    private final String country;
    private final String existingText;

    public ArticleParsingThread(ArticleParsingInterface caller, String title, WikiPage page,
                                String domain, String country, String existingText) {
        this.caller = caller;
        this.title = title;
        this.page = page;
        this.domain = domain;
        this.country = country;
        this.existingText = existingText;
    }

    /**
     * Parses the text the page already has: JSON (format 0) or HTML.
     */
    public static void parseArticle(WikiPage page) throws JSONException {
        // Format 0 is JSON; any other value is parsed as HTML.
        if (page.getTextFormat() == 0)
            WikiParser.parseJsonArticleText(page.getText(), page);
        else
            WikiParser.parseHtmlArticleText(page.getText(), page);
    }

    @Override
    public void run() {
        try {
            // existingText is only tested here, never used as the text. Text fetched here is
            // mobileview JSON, which is why the format is set to 0.
            if (!page.hasFullText() || existingText == null || existingText.length() == 0) {
                String text = WikiApi.getInstance().getArticleWithMobileView(title, "all", page, domain, country);
                if (text == null) {
                    // A null response is reported as an error, and the page is left unchanged.
                    caller.onParsingError("No article: " + title);
                    return;
                }
                page.setText(text);
                page.setTextFormat(0);
                page.setHasFullText(true);
                page.setLoaded(true);
            }
            parseArticle(page);
            page.setHtml(null);
            if (!page.isAbstractLongEnough())
                page.loadAbstract();
            caller.onFinishParsing(page);
        } catch (Exception e) {
            // Any exception, JSON errors included, is reported with its message, which may be
            // null. An exception thrown from onFinishParsing also ends up here.
            caller.onParsingError(e.getMessage());
        }
    }
}
