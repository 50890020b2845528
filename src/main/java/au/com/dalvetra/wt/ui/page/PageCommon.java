/*
 * Base for the app's pages. On setupComponents it builds the Drawers from the main view's drawers
 * layout, wires the ActionBarDrawerToggle with a back-arrow indicator and a navigation-click
 * listener, and locks the right drawer. Most drawer methods forward to that Drawers object, and
 * the lock and unlock methods skip the call when it is null. Broadcast messages are dispatched by
 * their what code to handlers for settings refresh, full-article loading, language links, page
 * refresh and closing the right drawer. Subclasses must implement the full-article handler and may
 * override the others, and many UIPageCommon methods are left as empty hooks.
 */
package au.com.dalvetra.wt.ui.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Message;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import au.com.dalvetra.app.CommonApp;
import au.com.dalvetra.app.ui.page.Page;
import au.com.dalvetra.wiki.wiki.Request;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wt.Constants;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.R;
import au.com.dalvetra.wt.ui.i.UIPageCommon;
import au.com.dalvetra.wt.ui.menu.ActionBarMenu;
import au.com.dalvetra.wt.ui.view.Drawers;

public abstract class PageCommon extends Page<Controller> implements UIPageCommon {

    /**
     * Null until createDrawers finds the drawers layout, and it stays null if the main view lacks
     * that layout.
     */
    private Drawers drawers;

    protected ActionBarDrawerToggle drawersToggle;
    /**
     * Navigation taps on the toolbar go to onHomeButtonClick, which by default only closes open
     * drawers.
     */
    private View.OnClickListener toolbarNavigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onHomeButtonClick();
        }
    };

    public PageCommon(Controller controller, Activity activity) {
        super(controller, activity);
        // Asks the base Page for a message receiver; handleBroadcastMessage below handles its
        // broadcasts.
        setMessageReceiverRequired(true);
    }

    /**
     * Shows the language-links loading notice in the right drawer; needs drawers to exist.
     */
    public void onLoadingPage() {
        drawers.getRightDrawer().showLoadingLanguageLinksInfo();
    }

    protected void configActionBarMenu() {
        // Installs this package's ActionBarMenu before super runs, and getAppMenu's cast relies on
        // it.
        setActionBarMenu(new ActionBarMenu(getController()));
        super.configActionBarMenu();
    }

    @Override
    public void onPrePageRecreation() {

    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    /**
     * Called from onCreateMainActivity
     */
    public void createDrawers() {
        // Searches mainView, so it must run after the main view exists; onCreateMainActivity calls
        // it.
        View drawersView = mainView.findViewById(R.id.tyodroid_drawers);
        if (drawersView != null) {
            drawers = new Drawers(getController(), drawersView, getActionBarMenu().getToolbar());
        }
    }

    @Override
    public ActionBarDrawerToggle getActionBarDrawerToggle() {
        return drawers.getActionBarDrawerToggle();
    }

    @Override
    public boolean isDrawerOpen() {
        if (drawers != null) {
            return drawers.isAnyDrawerOpen();
        } else {
            return false;
        }
    }

    @Override
    public void closeDrawers() {
        drawers.closeDrawers();
    }

    public void closeDrawerRight() {
        drawers.closeRightDrawer();
    }

    /**
     * Open the left drawer
     */
    @Override
    public void openDrawer() {
        drawers.openLeftDrawer();
    }

    public void lockRightDrawer() {
        if (drawers != null) {
            drawers.lockRightDrawer();
        }
    }

    public void lockLeftDrawer() {
        if (drawers != null) {
            drawers.lockLeftDrawer();
        }
    }

    public void unlockLeftDrawer() {
        if (drawers != null) {
            drawers.unlockLeftDrawer();
        }
    }

    @Override
    public void unlockRightDrawer() {
        if (drawers != null) {
            drawers.unlockRightDrawer();
        }
    }

    @Override
    public Drawers getDrawers() {
        return drawers;
    }

    @Override
    public void setupComponents() {
        super.setupComponents();
        // Drawer setup follows the base component setup; the activity must be a FragmentActivity
        // or this cast throws ClassCastException.
        onCreateMainActivity((FragmentActivity) getActivity());
    }

    @Override
    public void onCreateMainActivity(FragmentActivity activity) {
        // The code below uses drawers without a null check, so the main view must contain the
        // drawers layout.
        createDrawers();

        // Reuses an existing toggle and creates one only when Drawers has none yet.
        if (drawers.getActionBarDrawerToggle() == null) {
            drawers.setupActionBarDrawerToggle(activity);
        }

        drawersToggle = drawers.getActionBarDrawerToggle();
        drawersToggle.setToolbarNavigationClickListener(getToolbarNavigationClickListener());

        // The right drawer starts locked until unlockRightDrawer or unlockDrawers releases it.
        drawers.lockRightDrawer();

        Drawable upArrow;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            upArrow = ContextCompat.getDrawable(getActivity(), R.drawable.abc_ic_ab_back_material);
        } else {
            upArrow = getActivity().getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
        }
        // This arrow replaces the default up indicator and shows whenever the drawer indicator is
        // disabled, as in showUpOnDrawers.
        drawersToggle.setHomeAsUpIndicator(upArrow);
    }

    @Override
    public void createRightDrawerOnLangLinkClickListener(WikiPage currentWikiPage) {
        if (drawers != null) {
            drawers.getRightDrawer().createOnLangLinkClickListener(getController(), currentWikiPage);
        }
    }

    /**
     * Checks drawers but uses drawersToggle, which onCreateMainActivity assigns right after
     * creating drawers.
     */
    public void showHomeIconOnDrawers () {
        if (drawers != null) {
            drawersToggle.setDrawerIndicatorEnabled(true);
        }
    }

    public void showUpOnDrawers () {
        if (drawers != null) {
            drawersToggle.setDrawerIndicatorEnabled(false);
        }
    }

    /**
     * With showHome false the drawer indicator is turned off so the toggle shows the back arrow,
     * and the support action bar gets home-as-up and show-home enabled; with true the drawer icon
     * is restored.
     */
    public void showNavigationIconOnDrawers(boolean showHome) {
        if (!showHome) {
            getAppMenu().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            showUpOnDrawers();
            getAppMenu().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getAppMenu().getSupportActionBar().setDisplayShowHomeEnabled(true);
        } else {
            showHomeIconOnDrawers();
        }
    }

    protected void unlockDrawers() {
        if (drawers != null) {
            drawers.unlockDrawers();
        }
    }

    protected void lockDrawers() {
        if (drawers != null) {
            drawers.lockDrawers();
        }
    }

    @Override
    public void handleRequest(Request request) {
    }

    public boolean isReady() {
        return true;
    }

    @Override
    public void onSearch(Request request) {

    }

    @Override
    public void onSearchSearch() {

    }

    public void resetPage() {

    }

    public ActionBarMenu getAppMenu() {
        return (ActionBarMenu) getActionBarMenu();
    }

    public View.OnClickListener getToolbarNavigationClickListener() {
        return toolbarNavigationClickListener;
    }

    @Override
    protected boolean onHomeButtonClick() {
        return closeOrOpenDrawers();
    }

    /**
     * Close any open drawers.
     *
     * @return whether a drawer was closed
     */
    protected boolean closeOrOpenDrawers() {
        // Never opens a drawer: with no drawers, or none open, it returns false and changes
        // nothing.
        if (drawers != null && drawers.isAnyDrawerOpen()) {
            drawers.closeDrawers();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The home item always counts as handled, whatever onHomeButtonClick returns; other ids
        // fall through to the base Page.
        switch (item.getItemId()) {
            case android.R.id.home:
                onHomeButtonClick();
                return true;
        }

        return super.onMenuItemClick(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {
        // A broadcast without this extra yields null and is ignored, as are message codes not
        // listed below.
        Message message = intent.getParcelableExtra(Constants.MESSAGE_BROADCAST);
        if (message != null) {

            switch (message.what) {
                // settings updated
                case CommonApp.MESSAGE_SETTINGS_UPDATED: {
                    onSettingsUpdated();
                    break;
                }
                // full article loaded
                case Constants.BROADCAST_MESSAGE_PAGE: {
                    // The sender must put a Pair of page title and page index in obj. Any other type
                    // fails this cast, and a null second value fails unboxing.
                    Pair<String,Integer> pair = (Pair<String,Integer>)message.obj;
                    handleMessageFullArticleLoaded(pair.first, pair.second);
                    break;
                }
                // language links loaded
                case Constants.BROADCAST_MESSAGE_LANG_LINKS: {
                    handleMessageLanguageLinksLoaded();
                    break;
                }
                // refresh pages
                case Constants.BROADCAST_MESSAGE_PAGES: {
                    handleMessageRefreshPages();
                    break;
                }
                // close the right drawer
                case Constants.BROADCAST_MESSAGE_DRAWER_RIGHT_CLOSE: {
                    closeDrawerRight();
                    break;
                }
                default:
                    break;
            }
        }
    }

    protected void onSettingsUpdated() {
        // Runs on a settings broadcast and refreshes the left drawer's online-mode view when both
        // drawers and the left drawer exist.
        if (drawers != null && drawers.getLeftDrawer() != null) {
            drawers.getLeftDrawer().updateOnlineModeView();
        }
    }

    /**
     * Subclasses must handle a loaded full article, given its title and page index from the
     * broadcast Pair.
     */
    protected abstract void handleMessageFullArticleLoaded(String title, int pageIndex);

    /**
     * Empty hook that runs when a language-links broadcast arrives.
     */
    protected void handleMessageLanguageLinksLoaded() {

    }

    /**
     * Empty hook for the page-refresh broadcast.
     */
    protected void handleMessageRefreshPages() {

    }
}
