/*
 * Extends UIPage with the operations the app's pages share: setting up a page and its drawers for
 * a FragmentActivity, running searches and requests, and opening, closing, locking and unlocking
 * the left and right drawers. PageCommon implements it and leaves several of these methods as
 * empty hooks.
 */
package au.com.dalvetra.wt.ui.i;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.fragment.app.FragmentActivity;

import au.com.dalvetra.app.ui.UIPage;
import au.com.dalvetra.wiki.wiki.Request;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wt.ui.view.Drawers;

public interface UIPageCommon extends UIPage {

    void onPrePageRecreation();

    void onCreateMainActivity(FragmentActivity activity);

    void displaySearchSearchResult(Request request);

    void onSearch(Request request);

    void onSearchSearch();

    ActionBarDrawerToggle getActionBarDrawerToggle();

    void createDrawers();

    boolean isDrawerOpen();

    void openDrawer();

    void closeDrawers();

    void lockLeftDrawer();

    void unlockLeftDrawer();

    void lockRightDrawer();

    void unlockRightDrawer();

    void handleRequest(Request request);

    void createRightDrawerOnLangLinkClickListener(WikiPage page);

    Drawers getDrawers();
}
