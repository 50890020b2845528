/*
 * Acts as the app's front page. The constructor reads the display's rotation and size, and
 * setupComponents wires up the entry list, the tab view, the hint text and the suggestion handler.
 * Requests that arrive through handleRequest, onActivityStart, reloadPages or a
 * full-article-loaded message all go through newWikiPageEntry. That method appends only loaded
 * pages that have an abstract and are not already in entryMap, so entryMap mirrors the on-screen
 * list. Switching between the main view and the full article view either moves the view pager or
 * hides the entry list container, then updates drawers, menu and info view. onStart registers the
 * page as state watcher and onStop removes it; onResume either tops up missing entries or resets
 * everything once a configuration change has flagged recreation.
 */
package au.com.dalvetra.wt.ui.page;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;

import au.com.dalvetra.CommonSettings;
import au.com.dalvetra.android.AndroidUtils;
import au.com.dalvetra.android.CommonPermission;
import au.com.dalvetra.android.adapter.ListViewItemAdapter;
import au.com.dalvetra.wiki.wiki.Request;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wt.AppData;
import au.com.dalvetra.wt.AppSettings;
import au.com.dalvetra.wt.Constants;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.R;
import au.com.dalvetra.wt.model.WikipediaSite;
import au.com.dalvetra.wt.ui.i.StateWatcher;
import au.com.dalvetra.wt.ui.i.UIPageMain;
import au.com.dalvetra.wt.ui.menu.ActionBarMenu;
import au.com.dalvetra.wt.ui.view.EntryListView;
import au.com.dalvetra.wt.ui.view.InformationView;
import au.com.dalvetra.wt.ui.view.MixedTabView;
import au.com.dalvetra.wt.ui.view.PageStateAdapter;
import au.com.dalvetra.wt.ui.view.ScreenViewPager;
import au.com.dalvetra.wt.ui.view.ToolbarLeft;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Serves the controller through UIPageMain, and acts as its StateWatcher between onStart and
 * onStop.
 */
public class PageMain extends PageColorfulToolbar implements UIPageMain, StateWatcher {


    static {
        // Register this package's page initializer with the app framework
        au.com.dalvetra.app.ui.page.PageInitializer.setInstance(new PageInitializer());
    }


    /**
     * Log tag for every message this page writes.
     */
    private static final String TAG = "PageMain";

    /**
     * Set through setInformationView. showErrorInfo, showInput, showSpeakNowInfo and
     * showNoConnection use it without a null check, so it must be assigned before any of them is
     * called; showTitle and the view-switch callbacks do check for null.
     */
    private InformationView infoView;
    /**
     * Pixel sizes are filled only in the constructor and only when the controller returns a
     * display; otherwise both stay 0.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Holds Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE as derived from the
     * display rotation, or 0 when there was no display.
     */
    private int orientation;
    /**
     * Reflects whether the search input is being typed into; onBackPressed and onHomeButtonClick
     * branch on it.
     */
    boolean searchInputing;
    /**
     * Cleared by removeFullArticleReadyHint; onSearch and onFullArticleViewShowing check it before
     * removing the hint.
     */
    boolean fullArticleReadyHintStatus ;
    private ScreenViewPager viewPager;
    private TextView titleTextView;
    private TextView langInfoTextView;
    private ViewGroup entryListContainer;
    private EntryListView entryListView;
    private TextView tvHint;
    private MixedTabView mixedTabView;

    private PagerAdapter pagerAdapter;

    /**
     * WikiPage objects already added to entryListView, in the same order. contains() here stops
     * duplicate entries, and reloadPages compares its size with the request list, so it must be
     * cleared together with the adapter, as reset does.
     */
    private List entryMap;

    /**
     * True while the main (entry list) view is the one shown; onMainViewShowing and
     * onFullArticleViewShowing flip it.
     */
    boolean showingMainView;
    /**
     * Taken from the launching intent in bindData and acted on once in onActivityStart.
     */
    private boolean promptSearch;

    /**
     * Bit set built up by setPageState and cleared only as a whole by resetPageState.
     */
    private int pageState;

    /**
     * Configures the page before any view exists: the layout, the search view and the required
     * storage permissions. It then derives orientation and screen size from the display and
     * creates entryMap last.
     */
    public PageMain(Controller controller, Activity activity) {
        super(controller, activity);

        setSubpage(true);

        setContentViewResId(R.layout.front_page);
        setToShowSearchView(true);
        setShowTitleInToolbar(false);

        setRequiredPermissions(CommonPermission.PERMISSIONS_STORAGE);

        pagerAdapter = null;
        searchInputing = false;
        fullArticleReadyHintStatus = false;

        showingMainView = true;

        resetPageState();

        Display display = controller.getDisplay();
        if (display != null) {
            // Display.getOrientation returns the rotation constant. For example, ROTATION_90 or
            // ROTATION_270 map to landscape, while ROTATION_0 or ROTATION_180 map to portrait.
            int rotation = display.getOrientation();
            //check for device orientation.
            if (rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_270) {
                setOrientation(Configuration.ORIENTATION_PORTRAIT);
            } else {
                setOrientation(Configuration.ORIENTATION_LANDSCAPE);
            }

            // Publishes the landscape flag globally so other code can read it without holding this
            // page.
            CommonSettings.setIsLandscapeMode(getOrientation() == Configuration.ORIENTATION_LANDSCAPE);

            //check for android version and use respective code to query for screen H and W
            if (AndroidUtils.getAndroidVersion() >= 13) {
                checkScreenSize(display);
            } else {
                checkScreenSize2(display);
            }
        }

        entryMap = new ArrayList();
    }

    /**
     * Reacts per permission of the storage pair. For the first entry, the main app tells the
     * running search service. For the second, cache folders are chosen and created before
     * installed databases are checked, because the check needs the folders in place; the menu and
     * colours are then refreshed. permission must be non-null, since equals is called on it.
     */
    @Override
    public void onRequestedPermissionsGranted(String permission) {
        super.onRequestedPermissionsGranted(permission);

        Controller controller = getController();
        if(permission.equals(CommonPermission.PERMISSIONS_STORAGE[0])) {
            if (controller.isMainApp() && controller.getSearchService() != null) {
                controller.getSearchService().sendMessage(4333);
            }
        } else if(permission.equals(CommonPermission.PERMISSIONS_STORAGE[1])) {
            controller.getAppData().preferExternalCacheFolders(getActivity());

            controller.getAppData().createCacheFolders();

            // Check which language databases are installed
            controller.getAppData().checkInstalledDatabases();

            updatePageComponents();
        }
    }

    public boolean isShowingMainView() {
        return showingMainView;
    }

    public void setShowingMainView(boolean showingMainView) {
        this.showingMainView = showingMainView;
    }

    /**
     * Must run after the superclass has inflated mainView. entryListView is used without a null
     * check, so the layout must contain R.id.entry_list_view.
     */
    @TargetApi(21)
    @Override
    public void setupComponents() {
        super.setupComponents();

        entryListContainer = mainView.findViewById(R.id.entry_list_container);

        mixedTabView = mainView.findViewById(R.id.mixed_tab_view);
        if (mixedTabView != null) {
            mixedTabView.setupComponents(getController());
        }

        //setup the hint text view(show basic help conditionally)
        tvHint = mainView.findViewById(R.id.tv_wikie_talkie_hint);
        // Hides the hint only on short portrait screens. For example, a 320x480 portrait display
        // hides it, while 480x800 keeps it visible, and so does any landscape display.
        if (tvHint != null && Configuration.ORIENTATION_PORTRAIT == getOrientation() && getScreenHeight() <= 480) {
            tvHint.setVisibility(View.GONE);
        }

        // the list of loaded entries
        entryListView = mainView.findViewById(R.id.entry_list_view);
        entryListView.setupComponents(getController());
        // Routes controller suggestion messages straight into the suggestion adapter's handler, so
        // suggestion results reach the list shown under the search view.
        getController().setSuggestionsMessageHandler(getSuggestionView().getSuggestionAdapter().getMessageHandler());

        // Sets up the ad view once the other views are found.
        initializeAdView();
    }

    @Override
    public PagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    /**
     * Applies three filters in order: pages not yet loaded are ignored; pages with an empty
     * abstract are dropped and their cached file deleted; pages already in entryMap are skipped.
     * Only the rest are added to the list view and recorded. request.getPage() is dereferenced, so
     * the request must carry a page.
     */
    @Override
    public void newWikiPageEntry(Request request) {

        WikiPage page = request.getPage();
        if (!page.isLoaded()) {
            return;
        }

        if (TextUtils.isEmpty(page.getAbstract())) {
            Log.w(TAG, "Empty article abstract for " + page.getTitle());

            // File.delete reports failure by returning false, so the catch only covers thrown
            // errors such as a SecurityException; either way the page is not shown.
            try {
                if(page.getCachePath() != null) {
                    File pageFile = new File(page.getCachePath());
                    pageFile.delete();
                }
            } catch (Exception e) {
                Log.e(TAG, "failed to delete empty page from path: " + page.getCachePath());
            }

            return;
        }

        // Duplicate detection relies on WikiPage.equals, since entryMap is a plain list.
        if (entryMap.contains(page)) {
            return;
        }

        // The list view is updated before the page is recorded, so the page counts as shown only
        // once the view has it.
        entryListView.addNewEntryFromRequest(request);
        entryMap.add(page);
    }

    @Override
    public void initialiseComponents() {
        super.initialiseComponents();
    }

    @Override
    public void initializeUi() {
        super.initializeUi();
    }

    /**
     * viewPager must already be set through setViewPager; onCreateMainActivity only calls this
     * when it is non-null. Any earlier adapter is replaced by a new PageStateAdapter bound to the
     * activity's support fragment manager.
     */
    @Override
    public void setupViewPagerAdapter(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        pagerAdapter = new PageStateAdapter(fragmentManager, getController());

        viewPager.setAdapter(pagerAdapter);
        viewPager.setEnabled(true);
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Used below API 13 through the deprecated width/height getters.
     */
    public void checkScreenSize2(Display display) {
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
    }

    /**
     * Fills both sizes from a single Display.getSize call.
     */
    @TargetApi(13)
    public void checkScreenSize(Display display) {
        Point point = new Point();

        display.getSize(point);
        screenWidth = point.x;
        screenHeight = point.y;
    }

    @Override
    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public boolean isSearchInputing() {
        return searchInputing;
    }

    @Override
    public void setSearchInputing(boolean searchInputing) {
        this.searchInputing = searchInputing;
    }

    @Override
    public void onSearchInputFocusStatus(boolean isFocused) {

    }

    @Override
    public void showErrorInfo(String message) {
        infoView.showInfo(InformationView.INFO_ERROR, message);
    }

    @Override
    public void showInput(String text) {
        infoView.showInfo(InformationView.INFO_INPUT, text);
    }

    /**
     * Looks up the left toolbar in the current view hierarchy and casts it, so R.id.toolbar_left
     * must resolve to a ToolbarLeft.
     */
    @Override
    public void setTtsStatus(boolean isActive) {
        ((ToolbarLeft) findViewById(R.id.toolbar_left)).updateTtsIcon(isActive);
    }

    @Override
    public void showTtsStatus() {
        ((ToolbarLeft) findViewById(R.id.toolbar_left)).showTtsStatus();
    }

    @Override
    public void setTitle(String title) {
        if (titleTextView != null) {
            titleTextView.setText(title);
        }
    }

    @Override
    public void setLanguageInfo(String text) {
        getAppMenu().setWikiInfo(text);
    }

    @Override
    public void setTitleTextView(TextView tv) {
        titleTextView = tv;
    }

    @Override
    public void setLangInfoTextView(TextView tv) {
        langInfoTextView = tv;
    }

    /**
     * False shows the no-connection info; true shows the current page title.
     */
    @Override
    public void setReadyStatus(boolean isReady) {
        if (!isReady) {
            showNoConnection();
        } else {
            showTitle();
        }
    }

    @Override
    public void showTitle() {
        // The title shown also depends on whether the light theme is in use.
        if (infoView != null) {
            infoView.showTitle(getController().getCurrentPageTitle(), getController().getSettings().isLightThemeInUse());
        }
    }

    @Override
    public void setViewPager(ScreenViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public void setPagerAdapter(PagerAdapter pagerAdapter) {
        this.pagerAdapter = pagerAdapter;
    }

    @Override
    public ScreenViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public void showSpeakNowInfo(String text) {
        infoView.showInfo(InformationView.INFO_SPEAK_NOW, text);
    }

    @Override
    public void onLoadingPage() {
        super.onLoadingPage();
    }

    @Override
    public void enableViewPager() {
        if (viewPager != null) {
            viewPager.setEnabled(true);
        }
    }

    @Override
    public void disableViewPager() {
        if (viewPager != null) {
            viewPager.setEnabled(false);
        }
    }

    @Override
    public void showFullArticleReadyHint() {
        showArticleReadyHint();
    }

    @Override
    public void removeFullArticleReadyHint() {
        setFullArticleReadyHintStatus(false);
        hideArticleReadyHint();
    }

    @Override
    public void setInputTextInSearchView(String text) {
        getSearchView().setText(text);
    }

    @Override
    public void setInformationView(InformationView tv) {
        infoView = tv;
    }

    /**
     * Passes null text because the no-connection info kind carries no message.
     */
    public void showNoConnection() {
        infoView.showInfo(InformationView.INFO_NO_CONNECTION, null);
    }

    /**
     * Back is consumed in priority order. First, the full article view is closed; that branch runs
     * only when isInFullArticleView returns true. Next, an active search input loses focus and its
     * suggestions are hidden. Then any visible suggestions are hidden. Only otherwise does the
     * superclass handle it.
     */
    @Override
    public boolean onBackPressed() {
        if (isInFullArticleView()) {
            hideFullArticleView();
            return true;
        } else if (isSearchInputing()) {
            clearSearchInputFocus();
            if (isSuggestionViewShowing()) {
                 setSuggestionViewVisibility(false);
            }

            return true;
        } else if(isSuggestionViewShowing()) {

            setSuggestionViewVisibility(false);

            return true;
        }

        return super.onBackPressed();
    }

    /**
     * Moves focus onto the search button, which takes it off the text input.
     */
    public void clearSearchInputFocus() {
        getSearchView().requestFocusForSearchButton();
    }

    @Override
    public void promptSearch() {
        getSearchView().requestSearchInputViewFocus();
    }

    @Override
    public View getMainUi() {
        return mainView;
    }


    /**
     * Locking one side before unlocking the other leaves at most one drawer usable at a time. The
     * left drawer belongs to the main view and the right one to the full article view.
     */
    @Override
    public void enableLeftDrawer() {
        lockRightDrawer();
        unlockLeftDrawer();
    }

    @Override
    public void enableRightDrawer() {
        lockLeftDrawer();
        unlockRightDrawer();
    }

    /**
     * A View that still has a parent throws IllegalStateException on addView, so mainView is
     * detached from any previous container first.
     */
    @Override
    public void assignMainUiContainer(FrameLayout uiContainer) {
        if (mainView.getParent() != null) {
            ((ViewGroup) mainView.getParent()).removeView(mainView);
        }

        uiContainer.addView(mainView);
    }

    @Override
    public void onCreateMainActivity(FragmentActivity mainActivity) {
        super.onCreateMainActivity(mainActivity);

        // pager only
        if (viewPager != null) {

            setupViewPagerAdapter(mainActivity);
        }
    }

    /**
     * ORs flags in rather than replacing them. For example, setPageState(1) then setPageState(4)
     * leaves 5; single bits cannot be cleared.
     */
    @Override
    public void setPageState(int state) {
        pageState |= state;
    }

    @Override
    public void resetPageState() {
        pageState = 0;
    }

    @Override
    public void goToMainView() {
        if (viewPager != null) {
            viewPager.setCurrentItem(Constants.PAGE_MAIN_INDEX);
        }
    }

    /**
     * With a pager, this changes the pager page. Without one, the entry list container is hidden
     * directly through showFullArticleView.
     */
    @Override
    public void goToFullArticleView() {
        if (viewPager != null) {
            viewPager.setCurrentItem(Constants.PAGE_FULLARTICLE_INDEX);
        } else {
            showFullArticleView();
        }
    }

    @Override
    public void showFullArticleView() {
        entryListContainer.setVisibility(View.GONE);
        onFullArticleViewShowing();
    }

    @Override
    public void hideFullArticleView() {
        entryListContainer.setVisibility(View.VISIBLE);
        onMainViewShowing();
    }

    /**
     * The url is not used here; only the switch to the full article view happens.
     */
    @Override
    public void loadUrl(String url) {
        goToFullArticleView();
    }

    public boolean isInFullArticleView() {
        return false;
    }

    @Override
    public boolean isFullPageViewReady()
    {
        return false;
    }

    @Override
    public boolean getFullArticleReadyHintStatus() {
        return fullArticleReadyHintStatus;
    }



    public void showArticleReadyHint() {

    }

    public void hideArticleReadyHint() {
    }


    @Override
    public void setFullArticleReadyHintStatus(boolean status) {
        fullArticleReadyHintStatus = status;
    }

    /**
     * Puts the page into main-view mode: sets the flag, leaves only the left drawer usable,
     * switches the menu to its main-view items and shows the info view.
     */
    @Override
    public void onMainViewShowing() {
        setShowingMainView(true);
        enableLeftDrawer();

        // Hide back button
        updateMenuBarWhenSwitchView(true);

        if (infoView != null) {
            infoView.show();
        }
    }

    /**
     * Does nothing until the app menu is initialized; prepareMenu later calls onMainViewShowing on
     * the menu, so the main-view state is still applied.
     */
    private void updateMenuBarWhenSwitchView(boolean toMain) {
        ActionBarMenu appMenu = getAppMenu();
        if (appMenu.isInitialized()) {
            if (toMain) {
                appMenu.onMainViewShowing();
            } else {
                appMenu.onFullArticleViewShowing();
            }
        }
    }

    @Override
    protected boolean checkIfOfflineColorIndicatorOn() {
        return getController().isInOfflineMode();
    }

    /**
     * Run on each activity start. A non-main app hands page choice to the UI, finishes and returns
     * before the superclass start runs. The main app first opens a search passed in a Bundle
     * parcel. It then shows the main view, reports the page ready, and replays stored requests
     * into a freshly cleared list. After that come the search prompt, the Chinese locale choice
     * and the component refresh, and finally the controller is told the main activity started.
     */
    @Override
    public void onActivityStart() {
        // Not the main app: let the UI decide which page to open
        if(!getController().isMainApp()) {
            getController().getUi().decideWhatPageToOpenByDataStatus();
            finish();
            return;
        }

        Object parcel = getController().getParcel();
        if (parcel != null && (parcel instanceof Bundle)) {
            Bundle dataBundle = (Bundle) parcel;
            String queryStr = dataBundle.getString(Constants.SEARCH_QUERY_STRING);
            String lang = dataBundle.getString(Constants.SEARCH_QUERY_DOMAIN);
            // Builds a request from the query and language domain in the bundle. It is sent to the
            // local search service and its full article page is opened at once.
            Request request = getController().buildRequest(queryStr, lang, 0L, false);
            getController().sendCommandToLocalSearchServiceRequestData(request);
            getController().getUi().gotoFullArticlePage(request);
        }

        super.onActivityStart();

        showNavigationIconOnDrawers(false);
        showNavigationIconOnDrawers(true);

        // Also calls onMainViewShowing, so drawers, menu and info view start in main-view state.
        hideFullArticleView();
        // Broadcast main view ready
        getController().onScreenPageReady(Constants.PAGE_MAIN_INDEX);

        List<Request> requests = getController().getAppData().getRequestList();
        // reset clears the list, entryMap, fragments and speech before the replay, so replayed
        // requests are not added twice; newWikiPageEntry still filters unloaded pages and empty
        // abstracts.
        if (requests.size() > 0) {
            reset();

            for (Request request : requests) {
                newWikiPageEntry(request);
            }
        }

        if (promptSearch) {
            promptSearch();
        }

        // Chinese builds: pick the user's Chinese locale, or simplified / traditional by area
        String appLang = getResources().getString(R.string.app_lang);
        // Runs only when app_lang starts with "zh". A Chinese settings locale such as zh_TW is
        // used as is; otherwise app_area "cn" selects SIMPLIFIED_CHINESE and any other area
        // TRADITIONAL_CHINESE.
        if (appLang.length() > 0 && appLang.substring(0, 2).equalsIgnoreCase("zh")) {
            Configuration currentConfig = new Configuration(getResources().getConfiguration());
            Locale locale = getController().getSettings().getLocale();

            if (locale.getLanguage().equalsIgnoreCase(Locale.CHINESE.getLanguage())) {
                currentConfig.locale = locale;
            } else if (getResources().getString(R.string.app_area).equalsIgnoreCase("cn")) {
                currentConfig.locale = Locale.SIMPLIFIED_CHINESE;
            } else {
                currentConfig.locale = Locale.TRADITIONAL_CHINESE;
            }
            // Applies the chosen locale to this page's resources, working on a copy of the current
            // configuration.
            getResources().updateConfiguration(currentConfig, getResources().getDisplayMetrics());
        }

        updatePageComponents();

        getController().onMainActivityStarted();
    }

    /**
     * Mirror of onMainViewShowing: clears the flag, leaves only the right drawer usable, drops any
     * pending article-ready hint, shows up navigation on the drawers, hides the info view and
     * switches the menu.
     */
    @Override
    public void onFullArticleViewShowing() {
        setShowingMainView(false);
        enableRightDrawer();

        if (getFullArticleReadyHintStatus()) {
            removeFullArticleReadyHint();
        }

        showUpOnDrawers();

        if (infoView != null) {
            infoView.hide();
        }

        updateMenuBarWhenSwitchView(false);
    }

    @Override
    public void onAbstractedLoaded(WikiPage wikiPage) {

    }

    /**
     * Re-applies main-view or full-view state from the pager's current item; without a pager
     * nothing changes.
     */
    @Override
    public void checkCurrentView() {
        if (viewPager != null) {
            onScreenViewShowing(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onScreenViewShowing(int viewIndex) {
        // Any index other than PAGE_MAIN_INDEX is treated as the full article view.
        if (viewIndex == Constants.PAGE_MAIN_INDEX) {
            onMainViewShowing();
        } else {
            onFullArticleViewShowing();
        }
    }

    @Override
    public void onFinishedLoadingPage() {

    }

    @Override
    public boolean doSuggestionsFitScreen() {
        return getSuggestionView().doesItemsFitInScreen();
    }

    /**
     * Navigation icons on the drawers are shown only while the suggestion list is hidden.
     */
    @Override
    public void setSuggestionViewVisibility(boolean isVisible) {
        super.setSuggestionViewVisibility(isVisible);

        showNavigationIconOnDrawers(!isVisible);
    }

    /**
     * Calls the superclass setSuggestionViewVisibility directly, so hiding suggestions here skips
     * this class's navigation-icon update. The article-ready hint is removed only if its flag is
     * set.
     */
    @Override
    public void onSearch() {
        closeDrawers();

        // move the focus away from the search input
        getSearchView().requestFocusForSearchButton();

        // cancel the view
        super.setSuggestionViewVisibility(false);

        if (getFullArticleReadyHintStatus()) {
            removeFullArticleReadyHint();
        }
    }

    // From receiving the search data
    @Override
    public void onSearchSearch() {
        super.onSearchSearch();

        // After the superclass search handling, the tab view is switched to its search results.
        getMixedTabView().showSearchResults();
    }

    @Override
    public void displaySearchSearchResult(Request request) {
        // add new data to search result tab page
        getMixedTabView().displaySearchResult(request);
    }

    @Override
    public void showHistoryItems(ArrayList<WikiPage> wikiPages) {
        ListViewItemAdapter adapter = new ListViewItemAdapter(wikiPages);
    }

    @Override
    public MixedTabView getMixedTabView() {
        return mixedTabView;
    }

    @Override
    public boolean isSuggestionViewShowing() {
        return getSuggestionView().getVisibility() == View.VISIBLE;
    }

    /**
     * Drops the main view and pager before the superclass reset. Pager-dependent methods then take
     * their null branches until new ones are assigned.
     */
    @Override
    public void resetPage() {
        mainView = null;
        viewPager = null;

        super.resetPage();
    }

    @Override
    protected void createMenu(MenuInflater inflater, Menu menu) {
        super.createMenu(inflater, menu);
        inflater.inflate(R.menu.menu_main, menu);
    }

    /**
     * checkCurrentView runs first to match drawers and menu to the pager page. The menu's
     * main-view state is then applied after the language text has been updated.
     */
    @Override
    protected void prepareMenu(Menu menu) {
        super.prepareMenu(menu);

        // Menu items are different
        checkCurrentView();

        // Hide the donation item when there is an ad or donations are off
        if (getController().getAppSettings().hasAd() || !getController().getAppSettings().toShowDonation()) {
            MenuItem item = menu.findItem(R.id.menuItemDonate);
            if (item != null) {
                item.setVisible(false);
            }
        }

        updateMenuBarText();

        getAppMenu().onMainViewShowing();
    }

    @Override
    public void updateMenuBarText() {

        // Get info
        String mainLangCode = getController().getAppSettings().getMainLanguageCode();
        String sysLangCode = getController().getAppSettings().getDefaultSystemLanguageCode();

        updateMenuBarLanguageInfo();
    }

    /**
     * Shows the display name of the main language domain in the app menu, for example the name of
     * the language behind "en".
     */
    @Override
    public void updateMenuBarLanguageInfo() {
        AppSettings appSettings = getController().getAppSettings();
        // Wiki info, eg. en
        setLanguageInfo(getController().getWikiLanguageNameByCode(appSettings.getMainLanguageDomain()));
    }

    @Override
    protected void onSettingsUpdated() {
        super.onSettingsUpdated();

        updatePageComponents();
    }

    /**
     * Shared refresh, used after settings updates, storage permission grants, activity start and a
     * changed favourite language. It updates the language text, the left drawer's online-mode
     * control and the page colour.
     */
    private void updatePageComponents() {
        // Update the menu bar in terms of language info once language changed
        updateMenuBarText();

        // Update the state of the button
        getDrawers().getLeftDrawer().updateOnlineModeView();

        updatePageColor();
    }

    @Override
    public void openDrawer() {
        getDrawers().openLeftDrawer();
    }

    @Override
    public void onSearch(Request request) {
        super.onSearch(request);

        onSearch();
    }

    /**
     * While the search input is active or suggestions are visible, the click acts as back.
     * Suggestions stay shown after focus is lost only when both conditions hold. Otherwise it
     * toggles the drawer. It always reports the click as handled.
     */
    @Override
    protected boolean onHomeButtonClick() {
        /**
         * Check whether the suggestion box is shown
         * If so, hide the suggestion list
         */
        if (isSearchInputing() || isSuggestionViewShowing()) {
            setKeepShowingSuggestionViewEvenLosingFocus(isSearchInputing() && isSuggestionViewShowing());

            onBackPressed();

        } else {

            // Open the drawer
            if (isDrawerOpen()) {
                closeDrawers();
            } else {
                openDrawer();
            }
        }

        return true;
    }

    /**
     * Skips requests whose page the app data already holds in memory. Every other request goes to
     * newWikiPageEntry, which does its own loading, abstract and duplicate checks.
     */
    @Override
    public void handleRequest(Request request) {
        super.handleRequest(request);

        AppData appData = getController().getAppData();

        if (request.getPage() != null && appData.hasThisRequestInMemory(request)) { // PASSED REQUEST WITH PAGE
            return;
        }

        newWikiPageEntry(request);
    }

    @Override
    public void onStart() {
        super.onStart();

        getController().initializeTTS();

        // Speech is initialized before the page reload, and the watcher is registered so state
        // changes reach this page until onStop.
        getController().reloadPage(true);

        // Watch state changes
        getController().setStateWatcher(this);
        // the reading-aloud switch shows what was set while the page was hidden
        setTtsStatus(getController().getAppSettings().isTtsOn());
    }

    /**
     * Speech is torn down first. The main app then tells the running search service to stop before
     * the superclass destroy result is returned.
     */
    @Override
    public boolean onDestroy() {
        // Stop TTS
        if(getController().getTtsManager() != null) {
            getController().getTtsManager().destroyTts();
        }

        // Tell the background services to stop
        if (getController().isMainApp() && getController().getSearchService() != null) {
            getController().getSearchService().sendMessage(1238);
        }

        return super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Remove the state watcher
        getController().setStateWatcher(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recreation is flagged by onConfigurationChanged. In that case everything shown is
        // cleared; otherwise only requests not yet on screen are added.
        if (!getController().getUi().recreationRequired()) {
            reloadPages();

        } else {    // Recreation required

            reset();
        }
        getController().onResume();
    }

    /**
     * Assumes the first entryMap.size() requests are already shown and adds the rest. For example,
     * with 2 entries and 5 requests, indexes 2, 3 and 4 are passed on. Requests filtered out by
     * newWikiPageEntry do not raise the count, so they are offered again on the next reload.
     */
    private void reloadPages() {
        // on screen pages and those in the array must match
        int entriesOnScreen = entryMap.size();
        int requests = getController().getAppData().getRequestList().size();

        if (entriesOnScreen < requests) {
            for (int i = entriesOnScreen; i < requests; i++) {
                newWikiPageEntry(getController().getAppData().getRequestList().get(i));
            }
        }
    }

    /**
     * Clears the adapter and entryMap together so they stay aligned, then removes fragments and
     * stops any speech.
     */
    private void reset() {
        // Clear the pages
        entryListView.getAdapter().clear();
        entryMap.clear();

        // Now clean the fragments
        removeFragments();

        // Stop speaking
        if (getController().getTtsManager() != null) {
            getController().getTtsManager().destroyTts();
        }
    }

    @Override
    public void onPrePageRecreation() {
        super.onPrePageRecreation();

        reset();
    }

    /**
     * Looks the page up by UID in app data memory and adds its request only when the page is found
     * and loaded.
     */
    @Override
    protected void handleMessageFullArticleLoaded(String wikiPageUID, int pageIndex) {
        WikiPage page = getController().getAppData().getPageFromMemory(wikiPageUID);
        if (page != null && page.isLoaded()) {
            Log.d(TAG, "Page loaded: " + page.getTitle());

            newWikiPageEntry(page.getRequest());
        }
    }

    @Override
    protected void handleMessageRefreshPages() {
        reloadPages();
    }

    /**
     * The prompt flag is read from the intent before handleIntent runs. It defaults to false, and
     * onActivityStart acts on it.
     */
    @Override
    public void bindData(Intent intent) {
        super.bindData(intent);

        // The prompt flag is read before handleIntent, which drops the extras. It defaults to
        // false and is acted on in onActivityStart.
        promptSearch = intent.getBooleanExtra(Constants.DATA_PROMPT_SEARCH, false);
        handleIntent(intent);
    }

    /**
     * Only flags UI recreation and drops the adapter and page state; the actual clearing happens
     * in onResume through reset.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        getController().getUi().setUiRecreationRequired(true);
        setPagerAdapter(null);
        resetPageState();
    }

    @Override
    public void handleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            // Tyodroid special treatment
            if (intent.hasExtra("TYODROID_DATA_RESET")
                    && intent.getBooleanExtra("TYODROID_DATA_RESET", true)) {

                getController().setDataReady(false);
                getController().startDataUnpackService();

            } else {
                // Execute the generic part
                super.handleIntent(intent);
            }
        }
    }

    @Override
    public void onSearchInputFocused() {
        super.onSearchInputFocused();

        getController().onSearchInputFocused();

        // When a database start is required, focusing the search input opens the extension app and
        // exits.
        if (getController().isDatabaseStartRequired()) {
            // Start the database app then quit
            getController().getUi().openExtensionAppThenExit();
        }
    }

    @Override
    public void onSearchInputFocusEscaped() {
        super.onSearchInputFocusEscaped();

        getController().onSearchInputFocusEscaped();
    }

    @Override
    protected String getRequestKeyByCode(int code, int index) {
        // Request code 1132 maps to the key that onChangeResultReceived handles here; all other
        // codes go to the superclass.
        switch (code) {
            case 1132:
                return "RESULT_FORM_FILLING";
            default:
                return super.getRequestKeyByCode(code, index);
        }
    }

    /**
     * A null result is logged and reported as unhandled. For the form-filling key, the result must
     * be a WikipediaSite or the cast throws. If its code differs from the main language code, that
     * code becomes the favourite voice recognition language, is saved under "pref_favorite_lang",
     * committed, and the page refreshed. A matching code changes nothing but still returns true.
     */
    @Override
    protected boolean onChangeResultReceived(String key, Object result) {
        if (result == null) {
            Log.e(TAG, "empty result for key: " + key);
            return false;
        }

        switch (key) {
            case "RESULT_FORM_FILLING": {
                WikipediaSite site = (WikipediaSite)result;

                AppSettings settings = getController().getAppSettings();

                // 1. Firstly, check if the site has changed
                if (!site.getCode().equals(settings.getMainLanguageCode())) {
                    // update the favorite language code
                    settings.setFavoriteVoiceRecognitionLanguage(site.getCode());

                    settings.updateSetting("pref_favorite_lang", site.getCode());
                    settings.commit();

                    updatePageComponents();
                }

                break;
            }

            default: {
                return super.onChangeResultReceived(key, result);
            }
        }

        return true;
    }
}
