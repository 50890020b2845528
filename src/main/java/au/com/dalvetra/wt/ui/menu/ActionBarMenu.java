/*
 * Wires the action bar's menu items for the wiki app. After the base class sets up the menu, it
 * looks up each item by resource id and gives the wiki-info view a click listener that opens the
 * main Wikipedia setting. It then shows or hides groups of items depending on whether the main
 * view or the full article view is on screen. Every field except the controller and the listener
 * stays null until initializeMenuForActionBar runs, so that method must be called before the other
 * public methods.
 */
package au.com.dalvetra.wt.ui.menu;

import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import au.com.dalvetra.android.AndroidUtils;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.R;

/**
 *   Menu items of the action bar
 *
 */
public class ActionBarMenu extends au.com.dalvetra.app.ui.ActionBarMenu {

    private Controller controller;

    private MenuItem settingsItem;

    // About this app
    private MenuItem aboutItem;

    private MenuItem tweetItem;

    /**
     * Text target for setWikiInfo: either the AppCompatButton action view itself or the
     * wiki_lang_text view inside a custom action layout; it stays null when the item has no action
     * view.
     */
    private TextView tvWikiInfo;

    /**
     * Assigned only in the custom-layout branch of initializeMenuForActionBar, and read by
     * setLanguageInfoViewVisible.
     */
    private ViewGroup langInfoButton;

    private MenuItem wikiInfoItem;
    private MenuItem findOnPageItem;
    private MenuItem expandOrCollapseItem;
    private MenuItem loadFullArticleItem;
    private MenuItem rateThisAppItem;
    private MenuItem themeItem;
    private MenuItem shareItem;

    /**
     * Shared by both kinds of wiki-info action view, so tapping either one asks the controller for
     * the main Wikipedia setting.
     */
    private android.view.View.OnClickListener langInfoButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            controller.showMainWikipediaSetting();
        }
    };

    public ActionBarMenu(Controller controller) {
        this.controller = controller;
    }



    @Override
    public boolean initializeMenuForActionBar(Menu menu) {
        super.initializeMenuForActionBar(menu);

        //////////////////////
        // Wiki info - menuItemWikiInfo
        //////////////////////


        wikiInfoItem = menu.findItem(R.id.menuItemWikiInfo);

        // The wiki-info item may have no action view; then tvWikiInfo and langInfoButton keep
        // their earlier values, and setWikiInfo does nothing while tvWikiInfo is null.
        if (wikiInfoItem.getActionView() != null) {
            tvWikiInfo = null;
            if (wikiInfoItem.getActionView() instanceof AppCompatButton) {
                final AppCompatButton appCompatButton = (AppCompatButton) wikiInfoItem.getActionView();
                // setBackground exists only from API 16, so older devices keep the button's
                // default background.
                if (Build.VERSION.SDK_INT >= 16) {
                    // Removes the Button background and sets it to null
                    appCompatButton.setBackground(null);
                }
                appCompatButton.setOnClickListener(langInfoButtonOnClickListener);
                tvWikiInfo = appCompatButton;
            } else {
                // A custom layout separates the clickable area from the label: the listener goes
                // on the button group and the text on a child view.
                langInfoButton = (ViewGroup) wikiInfoItem.getActionView().findViewById(R.id.actionbar_wiki_info_button);
                langInfoButton.setOnClickListener(langInfoButtonOnClickListener);
                tvWikiInfo = (TextView) wikiInfoItem.getActionView().findViewById(R.id.wiki_lang_text);
            }
        }

        //////////////////////
        // Preferences - menuItemPreferences
        //////////////////////
        settingsItem = menu.findItem(R.id.menuItemPreferences);

        //////////////////////
        // About - menuItemAbout
        //////////////////////
        aboutItem = menu.findItem(R.id.menuItemAbout);

        //////////////////////
        // Rate This App - menuItemRate
        //////////////////////
        rateThisAppItem = menu.findItem(R.id.menuItemRate);

        //////////////////////
        // Change Themes - menuItemThemes
        //////////////////////
        themeItem = menu.findItem(R.id.menuItemThemes);

        //////////////////////
        // Share - menuItemShare
        //////////////////////
        shareItem = menu.findItem(R.id.menuItemShare);

        //////////////////////
        // Tweet It! - menuItemTweet
        //////////////////////
        tweetItem = menu.findItem(R.id.menuItemTweet);

        findOnPageItem = menu.findItem(R.id.menuItemFindOnPage);

        // API LEVEL < 11
        if (AndroidUtils.getAndroidVersion() < 11) {
            findOnPageItem.setVisible(false);
        }

        //////////////////////
        // Expand/Collapse all - menuItemExpandOrCollapse
        //////////////////////
        expandOrCollapseItem = menu.findItem(R.id.menuItemExpandOrCollapse);

        //////////////////////
        // Load full article - menuItemLoadFullArticle
        //////////////////////
        loadFullArticleItem = menu.findItem(R.id.menuItemLoadFullArticle);

        return true;
    }

    public void setWikiInfo(String wikiInfo) {
        if (tvWikiInfo != null ) {
            tvWikiInfo.setText(wikiInfo);
        }
    }

    public void setLanguageInfoViewVisible(boolean visible) {
        int vis = visible ? View.VISIBLE : View.GONE;
        langInfoButton.setVisibility(vis);
    }

    /**
     * In the full article view this reveals share, tweet, find-on-page and expand/collapse, and
     * hides wiki info plus the settings, about, rate and theme items; onMainViewShowing applies
     * the exact inverse.
     */
    public void onFullArticleViewShowing(){
        wikiInfoItem.setVisible(false);

        shareItem.setVisible(true);
        tweetItem.setVisible(true);
        if (findOnPageItem != null) {
            findOnPageItem.setVisible(true);
        }
        expandOrCollapseItem.setVisible(true);

        settingsItem.setVisible(false);
        aboutItem.setVisible(false);
        rateThisAppItem.setVisible(false);
        themeItem.setVisible(false);
    }

    public void onMainViewShowing(){
        findOnPageItem.setVisible(false);

        shareItem.setVisible(false);
        tweetItem.setVisible(false);
        expandOrCollapseItem.setVisible(false);

        wikiInfoItem.setVisible(true);

        settingsItem.setVisible(true);
        aboutItem.setVisible(true);
        rateThisAppItem.setVisible(true);
        themeItem.setVisible(true);
    }

    /**
     * Titles the item for the next action: when isExpanded is true it reads collapse_all,
     * otherwise expand_all.
     */
    public void setMenuItemExpansionOrCollapse(boolean isExpanded){
        expandOrCollapseItem.setTitle(isExpanded ? R.string.collapse_all : R.string.expand_all);
    }

    public interface ActionBarMenuMonitor {

    }
}
