package au.com.dalvetra.wiki.wiki;

/**
 * Rendering settings shared by all pages: the inline CSS built from the font-size template and the
 * theme ("light" or "night").
 */
public class WikiPageBase {

    protected static String inlineCss = "";

    protected static String themeName = "light";

    public static void setInlineCss(String css) {
        inlineCss = css == null ? "" : css;
    }

    public static void setThemeName(String name) {
        themeName = name;
    }

    /**
     * The head of a page: the inline CSS, then the theme style sheet of the assets
     * (css/light.css or css/dark.css) and the theme name for the page's scripts.
     */
    public String createStyleAndScript() {
        String css = "night".equals(themeName) ? "dark" : "light";
        return "<style type=\"text/css\">" + inlineCss + "</style>\n"
                + "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/css/" + css + ".css\"/>\n"
                + "<script type=\"text/javascript\">var theme = \"" + themeName + "\";</script>\n";
    }
}
