/*
 * Holds one selectable Wikipedia site, made of a code, a display name and an optional language. It
 * presents itself as a plain item row in a list with headers and as a form field value.
 */
package au.com.dalvetra.wt.model;

import au.com.dalvetra.android.adapter.ListItemViewType;
import au.com.dalvetra.android.adapter.ListWithHeadersAdapter;
import au.com.dalvetra.json.form.FieldValue;
import au.com.dalvetra.wiki.wiki.WikiLang;

public class WikipediaSite implements ListItemViewType, FieldValue {

    private String code;
    private String name;
    private WikiLang wikiLang;

    public WikipediaSite(String code, String name, WikiLang wikiLang) {
        this.code = code;
        this.name = name;
        this.wikiLang = wikiLang;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public WikiLang getWikiLang() {
        return wikiLang;
    }

    public void setWikiLang(WikiLang wikiLang) {
        this.wikiLang = wikiLang;
    }

    @Override
    public int getViewType() {
        // Every site is reported as an ordinary item row, never as a header.
        return ListWithHeadersAdapter.ItemType.ITEM.ordinal();
    }

    @Override
    public String toString() {
        // With name N, language named L and code C this gives "N - L (C)"; with no language it
        // gives "N  (C)", with two spaces.
        return "" + name + (wikiLang != null ? " - " + wikiLang.getName() : " ") + " (" + code + ')';
    }

    @Override
    public String getStringValue() {
        // Prefers the language name and falls back to the site name when no language is set.
        return wikiLang !=null ? wikiLang.getName() : this.name;
    }
}
