/*
 * Contract the screen layer implements for this package, extending the generic app UI interface.
 * Code such as SpeechRecognition reaches the front page through getFrontPage. The goto methods
 * switch pages, and the remaining methods handle broadcast messages, report download completion,
 * and open the market or an extension app, optionally exiting afterwards.
 */
package au.com.dalvetra.wt;

import au.com.dalvetra.wiki.wiki.Request;
import au.com.dalvetra.wt.ui.i.UIPageCommon;
import au.com.dalvetra.wt.ui.i.UIPageMain;

import java.util.List;

public interface UI extends au.com.dalvetra.app.ui.UI{


    public UIPageMain getFrontPage();

    public UIPageCommon getCommonPage();

    public boolean isFrontPageReady();

    public void gotoMainPage();

    public void gotoMainWikipediaSelectionPage();

    public void gotoDataDownloadPage();

    public void gotoDataUnpackPage();

    /**
     * Opens the Wikipedia selection page using the given type, language and list.
     */
    public void gotoWikipediaSelectionPage(int type, String lang, List list);

    public void gotoWikiContentPage();

    public void gotoWikiWebDataDownloadPage(String url, String targetPrefix);

    public void gotoFullArticlePage(Request request);

    public void handleBroadMessage(final String message, final int code,
                                   final Object data);

    void gotoMainApp(final String backFrom);

    public void onWikiOfflineDataDownloadFinished();

    public void gotoMarket(String packageName);

    public void openExtensionApp(String packageName);

    public void openExtensionAppThenExit(String packageName);

    public void openExtensionAppThenExit();

    public void decideWhatPageToOpenByDataStatus();

}
