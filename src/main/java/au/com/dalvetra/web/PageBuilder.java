package au.com.dalvetra.web;

/**
 * Fills the page template (assets index.html). The template holds three placeholders:
 * {{parameters}} (the head markup in {@link #html_page_parameters}), {{title}} (the page title,
 * HTML-escaped) and {{content}} (the page body). Section markup closes with
 * {@link #getHtmlSectionDivEnd()} (assets templates/section_end.html).
 */
public class PageBuilder {

    public static String html_page_parameters = "";

    private static String htmlTemplate =
            "<!DOCTYPE html><html><head>{{parameters}}<title>{{title}}</title></head><body>{{content}}</body></html>";
    private static String htmlSectionDivEnd = "</div>";

    public static void setHtmlTemplate(String template) {
        htmlTemplate = template;
    }

    public static String getHtmlTemplate() {
        return htmlTemplate;
    }

    public static void setHtmlSectionDivEnd(String divEnd) {
        htmlSectionDivEnd = divEnd;
    }

    public static String getHtmlSectionDivEnd() {
        return htmlSectionDivEnd;
    }

    public static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
