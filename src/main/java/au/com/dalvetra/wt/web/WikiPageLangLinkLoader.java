/*
 * Fetches a page's interlanguage links off the UI thread and tells the controller when they are
 * ready. The constructor empties the page's link list. doInBackground reads the main language
 * domain from settings, runs loadNow, then clears the request's lang-link flag. onPostExecute
 * sends the loaded message carrying the page. loadNow can also be called directly, and it queries
 * the wiki API only when the given link text is null or empty.
 */
package au.com.dalvetra.wt.web;

import au.com.dalvetra.wiki.ResourceWiki;
import au.com.dalvetra.wiki.wiki.TaskCaller;
import au.com.dalvetra.wiki.wiki.WikiApi;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wiki.wiki.api.LangLink;
import au.com.dalvetra.wt.App;
import au.com.dalvetra.wt.AppSettings;
import au.com.dalvetra.wt.Constants;

import java.util.ArrayList;

public class WikiPageLangLinkLoader extends WikiTask<String, Integer, Void> {
    private WikiPage page;
    private String langCode;
    private String linksText;

    public WikiPageLangLinkLoader(TaskCaller caller, WikiPage page, String langCode, String linksAsText) {
        super(null, caller);
        this.page = page;
        this.langCode = langCode;
        this.linksText = linksAsText;
        // Reset at construction, so the page holds an empty list until loadNow replaces it.
        page.setLangLinks(new ArrayList());
    }

    protected Void doInBackground(String... arg) {
        String mainLanguageDomain = ((AppSettings) this.controller.getSettings()).getMainLanguageDomain();
        loadNow(this.page, this.langCode, this.linksText, mainLanguageDomain);
        // Cleared after loadNow returns, even when loadNow set nothing or the fetch failed.
        this.page.getRequest().setRequireLangLinks(false);
        return null;
    }

    public static void loadNow(WikiPage page, String langCode, String linksText, String mainDomain) {
        // Links are only set when shouldCheckOtherLanguages is false; otherwise the page keeps its
        // current list.
        if (!page.shouldCheckOtherLanguages()) {
            String rawLinks = linksText;
            if (rawLinks == null || rawLinks.length() == 0) {
                try {
                    // mainDomain fills both domain arguments. A failure is printed, and rawLinks
                    // is still handed to the parser.
                    rawLinks = WikiApi.getInstance().getLanguageLinks(page.getTitle(), langCode, mainDomain, mainDomain, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            page.setLangLinks(LangLink.parseLangLinks(rawLinks, langCode, mainDomain, true, ResourceWiki.getWikipedias()));
        }
    }

    protected void onPostExecute(Void v) {
        this.controller.sendMessage(Constants.MESSAGE_LANGUAGE_LINKS_LOADED, new App.MessagePackage(this.page));
    }

    public static void load(TaskCaller caller, WikiPage page, String linksAsText, String lang) {
        load(caller, page, linksAsText, lang, null);
    }

    public static void load(TaskCaller caller, WikiPage page, String linksAsText, String lang, String domain) {
        // The domain travels as the task parameter, but doInBackground ignores it and reads the
        // main language domain from settings.
        new WikiPageLangLinkLoader(caller, page, lang, linksAsText).execute(new String[]{domain});
    }
}
