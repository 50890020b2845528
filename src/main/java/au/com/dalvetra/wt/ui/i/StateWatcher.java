/*
 * Declares the page-state operations a watcher must offer: a ready flag, URL loading, page and
 * search-input state, title, text-to-speech and full-article-hint status, a callback for an
 * abstracted page, history display, drawer access and a check on whether suggestions fit the
 * screen.
 */
package au.com.dalvetra.wt.ui.i;

import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wt.ui.view.Drawers;

import java.util.ArrayList;

public interface StateWatcher {

    boolean isReady();

    void setReadyStatus(boolean ready);

    void loadUrl(String url);

    void setPageState(int page);

    void setSearchInputing(boolean searchInputing);

    void onMainViewShowing();

    void setTitle(String title);

    void showTitle();

    void setTtsStatus(boolean ttsStatus);

    void setFullArticleReadyHintStatus(boolean status);

    void showTtsStatus();

    void showSpeakNowInfo(String text);

    void showFullArticleReadyHint();

    void onAbstractedLoaded(WikiPage abstractedPage);

    Drawers getDrawers();

    void promptSearch();

    void showInput(String text);

    void showHistoryItems(ArrayList<WikiPage> history);

    boolean doSuggestionsFitScreen();
}
