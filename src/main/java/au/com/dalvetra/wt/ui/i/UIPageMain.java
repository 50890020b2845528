/*
 * Declares the contract for the main page. On top of UIPageCommon it adds search input and
 * suggestion control, a view pager that switches between the main view and the full article view,
 * and display of the title, language info and text-to-speech state. It also covers loading and
 * error feedback and the full-article-ready hint. It declares every method of StateWatcher with
 * the same signature but does not extend it, so an implementing class satisfies StateWatcher only
 * if it also names that interface. Several UIPageCommon methods are repeated here unchanged and
 * add no new obligations.
 */
package au.com.dalvetra.wt.ui.i;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;

import au.com.dalvetra.app.ui.view.SearchInputView;
import au.com.dalvetra.wiki.wiki.Request;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wt.ui.view.Drawers;
import au.com.dalvetra.wt.ui.view.InformationView;
import au.com.dalvetra.wt.ui.view.MixedTabView;
import au.com.dalvetra.wt.ui.view.ScreenViewPager;

import java.util.ArrayList;

public interface UIPageMain extends UIPageCommon {

    boolean doSuggestionsFitScreen();

    void setSearchInputing(boolean isInputing);

    boolean isSearchInputing();

    boolean isSuggestionViewShowing();

    void setInformationView(InformationView informationView);

    void goToFullArticleView();

    void setInputTextInSearchView(String text);

    void showInput(String text);

    void setTtsStatus(boolean ttsStatus);

    void showTtsStatus();

    void showSpeakNowInfo(String text);

    void showTitle();

    void onLoadingPage();

    void onFinishedLoadingPage();

    void onAbstractedLoaded(WikiPage wikiPage);

    void setTitle(String title);

    int getOrientation();

    ActionBarDrawerToggle getActionBarDrawerToggle();

    void newWikiPageEntry(Request request);

    void enableViewPager();

    void onMainViewShowing();

    void showFullArticleView();

    void onFullArticleViewShowing();

    void disableViewPager();

    PagerAdapter getPagerAdapter();

    void onScreenViewShowing(int which);

    boolean isReady();

    void setReadyStatus(boolean ready);

    MixedTabView getMixedTabView();

    void goToMainView();

    void setLanguageInfo(String languageInfo);

    void updateMenuBarText();

    void updateMenuBarLanguageInfo();

    boolean getFullArticleReadyHintStatus();

    void setFullArticleReadyHintStatus(boolean status);

    void showFullArticleReadyHint();

    void promptSearch();

    void setupViewPagerAdapter(FragmentActivity activity);

    void setTitleTextView(TextView titleTextView);

    void setLangInfoTextView(TextView langInfoTextView);

    void resetPageState();

    ScreenViewPager getViewPager();

    void setViewPager(ScreenViewPager viewPager);

    void lockLeftDrawer();

    void unlockLeftDrawer();

    void lockRightDrawer();

    void unlockRightDrawer();

    boolean isDrawerOpen();

    void openDrawer();

    boolean isFullPageViewReady();

    /**
     * Overloads onSearch(Request) from UIPageCommon rather than replacing it, so implementers must
     * supply both forms.
     */
    void onSearch();

    void onSearchSearch();

    void onSearchInputFocusStatus(boolean inFocus);

    void initializeUi();

    void removeFullArticleReadyHint();

    /**
     * Same signature as StateWatcher.setPageState, so one method body serves both interfaces.
     */
    void setPageState(int pageState);

    void showErrorInfo(String info);

    void resetPage();

    View getMainUi();

    void hideFullArticleView();

    void closeDrawers();

    void createDrawers();

    void setSuggestionViewVisibility(boolean b);

    void displaySearchSearchResult(Request request);

    void assignMainUiContainer(FrameLayout fullContainer);

    void createRightDrawerOnLangLinkClickListener(WikiPage wikiPage);

    void enableLeftDrawer();

    void enableRightDrawer();

    SearchInputView getSearchInputView();

    Drawers getDrawers();

    void loadUrl(String url);

    void showHistoryItems(ArrayList<WikiPage> history);

    void setPagerAdapter(PagerAdapter pagerAdapter);

    void checkCurrentView();

    /**
     * Declared with the boolean result that PageCommon's onBackPressed passes back from the base
     * Page.
     */
    boolean onBackPressed();

    void onCreateMainActivity(FragmentActivity activity);
}
