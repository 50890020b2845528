package au.com.dalvetra.wiki.wiki;

import java.io.Serializable;

/**
 * One language link of a page: the language code and the page's title in that language.
 */
public class PageLang implements Serializable {

    private final String langCode;
    private final String title;

    public PageLang(String langCode, String title) {
        this.langCode = langCode;
        this.title = title;
    }

    public String getLangCode() {
        return langCode;
    }

    public String getTitle() {
        return title;
    }
}
