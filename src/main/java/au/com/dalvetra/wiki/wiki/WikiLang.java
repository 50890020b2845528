package au.com.dalvetra.wiki.wiki;

import java.io.Serializable;

/**
 * One Wikipedia language: its code, English and native names and its position in the site list.
 */
public class WikiLang implements Serializable {

    private final String code;
    private final String english;
    private final String name;
    private final int index;

    public WikiLang(String code, String english, String name, int index) {
        this.code = code;
        this.english = english;
        this.name = name;
        this.index = index;
    }

    public String getCode() {
        return code;
    }

    public String getEnglish() {
        return english;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }
}
