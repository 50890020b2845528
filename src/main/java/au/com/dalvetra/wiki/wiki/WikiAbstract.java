/*
 * Builds a page's abstract card by filling two static templates that all instances share. The
 * templates keep their built-in defaults until the loaders replace them from streams. Each
 * instance holds a page plus header and info options. createHtmlContent pulls the image URL, click
 * link, abstract and style from that page.
 */
package au.com.dalvetra.wiki.wiki;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The abstract card of a page. Its HTML comes from the assets template.html (tokens {{style}},
 * {{align}}, {{header}}, {{info}}, {{image}}, {{abstract}}) and image_template.html (tokens
 * {{url}}, {{link}}, {{width}}).
 */
public class WikiAbstract {

    private static String template = "<html><head><meta charset=\"utf-8\"/>{{style}}</head>"
            + "<body><div style=\"text-align:{{align}}\">{{header}}{{info}}{{image}}</div>{{abstract}}</body></html>";

    private static String imageTemplate = "<a href=\"{{link}}\"><img src=\"{{url}}\" width=\"{{width}}\"/></a>";

    /**
     * Used when createHtmlContent gets a negative width.
     */
    private static int imageWidth = 240;

    private WikiPage page;

    private boolean withHeaderInfo = true;

    private String infoBlockText;

    public WikiAbstract(WikiPage page) {
        this.page = page;
    }

    public static void loadTemplate(InputStream in) throws IOException {
        template = read(in);
    }

    public static void loadImageTemplate(InputStream in) throws IOException {
        imageTemplate = read(in);
    }

    public static void setImageWidth(int width) {
        imageWidth = width;
    }

    /**
     * Collects every byte before decoding as UTF-8, so a character split across two buffer reads
     * still decodes intact. The stream is closed afterwards.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    public void update(WikiPage page) {
        this.page = page;
    }

    public WikiPage getPage() {
        return page;
    }

    public String getTitle() {
        return page == null ? null : page.getTitle();
    }

    public void setWithHeaderInfo(boolean withHeaderInfo) {
        this.withHeaderInfo = withHeaderInfo;
    }

    public void setInfoBlockText(String text) {
        this.infoBlockText = text;
    }

    /**
     * The card's HTML: the prefix, then the title header (when wanted), the info block, the first
     * image (width -1: the configured width) and the abstract.
     */
    public String createHtmlContent(String prefix, String align, int width) {
        // The title is escaped, but the info block is inserted as given, so it can carry markup.
        String header = withHeaderInfo && getTitle() != null ? "<h2>" + WikiHtml.escape(getTitle()) + "</h2>" : "";
        String info = infoBlockText == null ? "" : "<p class=\"info_block\">" + infoBlockText + "</p>";
        String image = "";
        // Needs a non-null page, unlike getTitle.
        String url = page.getFirstImageUrl();
        if (url != null) {
            // Clicking the image opens the image itself unless the page gives its own link.
            String link = page.getOnImageClickLink() == null ? url : page.getOnImageClickLink();
            image = imageTemplate.replace("{{url}}", url).replace("{{link}}", link)
                    .replace("{{width}}", String.valueOf(width < 0 ? imageWidth : width));
        }
        // The abstract is escaped, and each newline becomes a paragraph break: "a\nb" gives
        // "<p>a</p><p>b</p>".
        String abs = page.getAbstract() == null ? "" : "<p>" + WikiHtml.escape(page.getAbstract()).replace("\n", "</p><p>") + "</p>";
        // Each replace runs over the whole string in this order, so token text inside an earlier
        // inserted value is filled in too. A null align gives "left", and a null prefix adds
        // nothing.
        return (prefix == null ? "" : prefix) + template.replace("{{style}}", page.createStyleAndScript())
                .replace("{{align}}", align == null ? "left" : align)
                .replace("{{header}}", header).replace("{{info}}", info)
                .replace("{{image}}", image).replace("{{abstract}}", abs);
    }
}
