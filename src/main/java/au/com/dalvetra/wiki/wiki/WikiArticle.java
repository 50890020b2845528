package au.com.dalvetra.wiki.wiki;

import org.json.JSONException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * An article of the offline database or search index. status: 0 fine, 600 + range id served from
 * the main database although its extension is missing, 700 + range id not installed, other
 * values are search-engine errors. type -1 means the data type of the database applies.
 */
public class WikiArticle {

    /**
     * Version of the database schema.
     */
    public static int version = 4;

    /**
     * Mode of new articles read from a database.
     */
    public static int defaultMode = 0;

    private long id = -1;
    private int articleId = -1;
    private String title;
    private byte[] article;
    private byte[] abstractBytes;
    private int mode;
    private int type = -1;
    private int status;
    private boolean redirect;
    private boolean fromRedirect;
    private String redirectFrom;
    private String fromDb;
    private String articleUrl;

    public WikiArticle() {
        this(defaultMode);
    }

    public WikiArticle(int mode) {
        this.mode = mode;
    }

    /**
     * Fills the page from an article's text (level 2: full article, 0: abstract only). A JSON text
     * (data type 2) is parsed as a mobileview document; any other text is HTML. A database of data
     * type 1 holds only abstracts, so its pages never have the full text.
     */
    public static void articleToPage(WikiArticle article, WikiPage page, String text, int loadLevel,
                                     int dataType, boolean isJson) throws JSONException {
        page.setText(text);
        page.setFromDb(article.getFromDb());
        page.setPageId(article.getArticleId());
        if (article.redirectFrom != null)
            page.setRedirectFrom(article.redirectFrom);
        if (page.getTitle() == null)
            page.setTitle(article.getTitle());
        if (dataType == 2 || (isJson && text != null && text.trim().startsWith("{"))) {
            page.setTextFormat(0);
            WikiParser.parseJsonArticleText(text, page, loadLevel);
        } else {
            page.setTextFormat(2);
            WikiParser.parseHtmlArticleText(text, page);
        }
        page.setHasFullText(loadLevel >= 2 && dataType != 1);
        if (article.getStatus() <= 0 && page.getRequest() != null)
            page.getRequest().setResponseCode(200);
    }

    /**
     * The text of the article (of the abstract when there is no article), un-gzipped when
     * compressed; for a redirect it is the title of the target.
     */
    public String articleToString() {
        byte[] bytes = article != null ? article : abstractBytes;
        if (bytes == null)
            return null;
        try {
            if (bytes.length > 2 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
                GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0)
                    out.write(buf, 0, n);
                in.close();
                bytes = out.toByteArray();
            }
            return new String(bytes, "UTF-8").trim();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Has content that may be shown.
     */
    public boolean usable() {
        return (article != null || abstractBytes != null) && (status <= 0 || (status >= 600 && status < 700));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getArticleId() {
        return articleId;
    }

    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public byte[] getArticle() {
        return article;
    }

    public void setArticle(byte[] article) {
        this.article = article;
    }

    public void setAbstract(byte[] abstractBytes) {
        this.abstractBytes = abstractBytes;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isRedirect() {
        return redirect;
    }

    public void setRedirect(boolean redirect) {
        this.redirect = redirect;
    }

    public void setFromRedirect(boolean fromRedirect) {
        this.fromRedirect = fromRedirect;
    }

    public void setRedirectFrom(String redirectFrom) {
        this.redirectFrom = redirectFrom;
    }

    public String getFromDb() {
        return fromDb;
    }

    public void setFromDb(String fromDb) {
        this.fromDb = fromDb;
    }

    public void setArticleUrl(String articleUrl) {
        this.articleUrl = articleUrl;
    }
}
