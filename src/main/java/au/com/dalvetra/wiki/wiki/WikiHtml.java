package au.com.dalvetra.wiki.wiki;

import au.com.dalvetra.web.PageBuilder;

/**
 * Renders a parsed page as the full-article HTML. The page template is PageBuilder's (assets
 * index.html) with the tokens {{title}}, {{parameters}}, {{style}} (the page's style and script;
 * put before the sections when the template has no such token) and {{body}} or {{content}} (the
 * sections). Each section is html_section_div (assets templates/section.html, tokens {{id}},
 * {{level}}, {{anchor}}, {{heading}}, {{text}}) followed by PageBuilder's section end
 * (templates/section_end.html).
 */
public class WikiHtml {

    public static String html_section_div = "<div class=\"section level{{level}}\" id=\"section_{{id}}\">"
            + "<h{{level}} class=\"section_heading\" id=\"{{anchor}}\">{{heading}}</h{{level}}>{{text}}";

    public static void setHtmlSectionDiv(String div) {
        if (div != null && div.length() > 0)
            html_section_div = div;
    }

    public String toHtml(WikiPage page) {
        String sectionEnd = PageBuilder.getHtmlSectionDivEnd() == null ? "" : PageBuilder.getHtmlSectionDivEnd();
        String title = page.getTitle() == null ? "" : escape(page.getTitle());
        String template = PageBuilder.getHtmlTemplate();
        String style = page.createStyleAndScript();
        StringBuilder body = new StringBuilder(template.contains("{{style}}") ? "" : style);
        for (int i = 0; i < page.sections.size(); i++) {
            WikiPage.Section s = page.sections.get(i);
            int level = Math.min(6, Math.max(1, s.level));
            body.append(html_section_div.replace("{{id}}", String.valueOf(i))
                    .replace("{{level}}", String.valueOf(level))
                    .replace("{{anchor}}", escape(s.anchor))
                    .replace("{{heading}}", s.line)
                    .replace("{{text}}", s.text));
            body.append(sectionEnd);
        }
        String parameters = PageBuilder.html_page_parameters == null ? "" : PageBuilder.html_page_parameters;
        String html = template.replace("{{title}}", title).replace("{{parameters}}", parameters)
                .replace("{{style}}", style).replace("{{content}}", "{{body}}").replace("{{body}}", body);
        WikiPageProcessor processor = WikiPage.getPageProcessor();
        if (processor != null)
            html = processor.process(page.getTitle(), html);
        return html;
    }

    static String escape(String s) {
        return PageBuilder.escapeHtml(s);
    }
}
