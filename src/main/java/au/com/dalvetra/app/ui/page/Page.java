/*
 * Wraps one Activity and carries it through creation, menus, permissions, results and teardown,
 * through methods that mirror the activity's callbacks. Subclasses set flags (content layout,
 * subpage, search view, permissions, broadcast receiver) before onCreate runs, because onCreate
 * and configActionBarMenu read them only then. onCreate calls the empty hooks
 * initialiseComponents, setupComponents, initializeUi and both bindData overloads in that order.
 * The main view found or set at creation is the root that findViewById and the search and
 * suggestion lookups walk. Permission results, activity results and local broadcasts funnel into
 * overridable callbacks, and startBackgroundTask runs run() off the main thread behind an overlay
 * progress bar.
 */
package au.com.dalvetra.app.ui.page;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.com.dalvetra.android.R$id;
import au.com.dalvetra.app.CommonApp;
import au.com.dalvetra.app.Constants;
import au.com.dalvetra.app.Controller;
import au.com.dalvetra.app.ui.ActionBarMenu;
import au.com.dalvetra.app.ui.UI;
import au.com.dalvetra.app.ui.UIBase;
import au.com.dalvetra.app.ui.UIPage;
import au.com.dalvetra.app.ui.view.SearchInputView;
import au.com.dalvetra.app.ui.view.SearchView;
import au.com.dalvetra.app.ui.view.SuggestionView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The screen shown by one activity: its view, action bar and menu, permissions, framework
 * broadcasts, a background task with a progress bar, and the activity's lifecycle.
 */
public class Page<C extends Controller> implements UIPage, Runnable {

    /**
     * Request code passed to ActivityCompat.requestPermissions; onRequestPermissionsResult ignores
     * results carrying any other code, so other requests made by the same activity reach none of
     * the permission callbacks.
     */
    private static final int REQUEST_PERMISSIONS = 7301;

    /**
     * Supplies the UI, the parcel and the menu and configuration handling the page delegates to;
     * fixed at construction.
     */
    private final C controller;
    private final Activity activity;

    /**
     * Root of the page's own views; null until a subclass sets it or onCreate takes it from the
     * content layout. While null, findViewById falls back to the activity and the search and
     * suggestion lookups find nothing.
     */
    protected View mainView;
    /**
     * Status bar colour captured in onCreate before any toolbar colouring, so updateToolbarColor
     * can restore it after setPageToolbarColor has overwritten it.
     */
    protected int originalStatusbarColor;

    private int contentViewResId;
    private boolean subpage;
    private boolean showTitleInToolbar = true;
    private boolean toShowSearchView;
    private boolean hideActionBar;
    /**
     * Read only in onCreate; setting it afterwards registers no receiver.
     */
    private boolean messageReceiverRequired;
    /**
     * One-shot: the next onSearchInputFocusEscaped consumes it and resets it to false.
     */
    private boolean keepShowingSuggestionView;
    private String[] requiredPermissions;
    /**
     * 0 counts as unset, and configActionBarMenu then leaves the toolbar's title colour alone.
     */
    private int titleTextColor;
    private ActionBarMenu actionBarMenu;
    private BroadcastReceiver messageReceiver;
    /**
     * Overlay created by the first showProgressBar and reused afterwards; hiding only changes its
     * visibility.
     */
    private View progressView;
    private TextView progressText;

    public Page(C controller, Activity activity) {
        this.controller = controller;
        this.activity = activity;
        // Runs inside the superclass constructor, before any subclass constructor body, so a
        // subclass's own settings are applied after whatever this call does.
        PageInitializer.getInstance().initializePageOnConstruct(this);
    }

    public C getController() {
        return controller;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    public UI getUi() {
        return controller.getUi();
    }

    public Resources getResources() {
        return activity.getResources();
    }

    public View findViewById(int id) {
        // Searches the page's own root when it is known, so a lookup stays inside this page even
        // if the activity's content holds more; otherwise the activity searches its whole window.
        return mainView != null ? mainView.findViewById(id) : activity.findViewById(id);
    }

    @Override
    public void setMainView(View view) {
        this.mainView = view;
    }

    @Override
    public void finish() {
        activity.finish();
    }

    public void setResult(int resultCode) {
        activity.setResult(resultCode);
    }

    public void setContentViewResId(int resId) {
        this.contentViewResId = resId;
    }

    public void setSubpage(boolean subpage) {
        this.subpage = subpage;
    }

    public void setShowTitleInToolbar(boolean show) {
        this.showTitleInToolbar = show;
    }

    public void setToShowSearchView(boolean show) {
        this.toShowSearchView = show;
    }

    public void setHideActionBar(boolean hide) {
        this.hideActionBar = hide;
    }

    public void setMessageReceiverRequired(boolean required) {
        this.messageReceiverRequired = required;
    }

    public void setRequiredPermissions(String[] permissions) {
        this.requiredPermissions = permissions;
    }

    public void setKeepShowingSuggestionViewEvenLosingFocus(boolean keep) {
        this.keepShowingSuggestionView = keep;
    }

    /**
     * Builds the view and binds the data: content view, action bar, components, then
     * bindData() and bindData(intent).
     */
    public void onCreate(Bundle savedInstanceState) {
        // A layout resource wins over a prebuilt main view; after inflation the first child of the
        // android.R.id.content frame is the layout's root and becomes mainView.
        if (contentViewResId != 0) {
            activity.setContentView(contentViewResId);
            mainView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        } else if (mainView != null) {
            activity.setContentView(mainView);
        }
        // Captured before configActionBarMenu or any colour change, so it is the colour the window
        // started with.
        originalStatusbarColor = activity.getWindow().getStatusBarColor();

        // The action bar and search views are configured before the component hooks so those can
        // already use them; the bindData calls come last, after the views exist.
        configActionBarMenu();
        initialiseComponents();
        setupComponents();
        initializeUi();
        bindData();
        // The intent is the one that started the activity, and this overload runs after the
        // no-argument bindData.
        bindData(activity.getIntent());

        // Registered with the local broadcast manager only, so it hears in-app broadcasts with the
        // message action; onDestroy unregisters it.
        if (messageReceiverRequired) {
            messageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handleBroadcastMessage(context, intent);
                }
            };
            LocalBroadcastManager.getInstance(activity).registerReceiver(messageReceiver,
                    new IntentFilter(CommonApp.ACTION_MESSAGE_BROADCAST));
        }
    }

    protected void configActionBarMenu() {
        // Reuses a menu supplied through setActionBarMenu before onCreate, otherwise creates a
        // fresh one.
        if (actionBarMenu == null) {
            actionBarMenu = new ActionBarMenu();
        }
        actionBarMenu.attach(activity, mainView);
        ActionBar actionBar = actionBarMenu.getSupportActionBar();
        // Without a support action bar the hide, title and up-button settings are all skipped.
        if (actionBar != null) {
            if (hideActionBar) {
                actionBar.hide();
            }
            actionBar.setDisplayShowTitleEnabled(showTitleInToolbar);
            // The up arrow is enabled only on a subpage; its click reaches onHomeButtonClick,
            // which finishes only subpages.
            actionBar.setDisplayHomeAsUpEnabled(subpage);
            String title = activity.getIntent().getStringExtra(UIBase.EXTRA_TITLE);
            // A title passed in the intent replaces the action bar's current title; without one
            // the title is left unchanged.
            if (title != null) {
                actionBar.setTitle(title);
            }
        }
        if (titleTextColor != 0 && actionBarMenu.getToolbar() != null) {
            actionBarMenu.getToolbar().setTitleTextColor(titleTextColor);
        }
        SearchView searchView = getSearchView();
        if (searchView != null) {
            searchView.setVisibility(toShowSearchView ? View.VISIBLE : View.GONE);
            // Set up with the controller even when hidden, so showing it later needs no further
            // setup.
            searchView.setupComponents(controller);
        }
        SuggestionView suggestionView = getSuggestionView();
        if (suggestionView != null) {
            suggestionView.setupComponents(controller);
        }
    }

    public ActionBarMenu getActionBarMenu() {
        return actionBarMenu;
    }

    public void setActionBarMenu(ActionBarMenu menu) {
        this.actionBarMenu = menu;
    }

    protected void initialiseComponents() {
    }

    public void setupComponents() {
    }

    protected void initializeUi() {
    }

    public void bindData() {
    }

    public void bindData(Intent intent) {
    }

    /**
     * An intent for this page (at creation or a new one): data sent by another app.
     */
    public void handleIntent(Intent intent) {
        // Only a controller that is a CommonApp receives the intent; with any other controller the
        // call does nothing.
        if (controller instanceof CommonApp) {
            ((CommonApp) controller).bindDataFromOtherApps(intent);
        }
    }

    /**
     * Ad space of the page; this build shows no ads.
     */
    public void initializeAdView() {
    }

    /**
     * The activity has started for the first time; asks for the required permissions.
     */
    public void onActivityStart() {
        // The initializer's start hook runs first, so anything it changes is in place before the
        // toolbar colour and the permission request.
        PageInitializer.getInstance().initializePageOnActivityStart(this);
        updateToolbarColor();
        requestPermissions();
    }

    public void onStart() {
    }

    public void onResume() {
        // Runs on every resume, so the UI's current page follows whichever page resumed last.
        if (getUi() != null) {
            getUi().setCurrentPage(this);
        }
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public boolean onDestroy() {
        if (messageReceiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }
        // Cleared only if the UI still points at this page, so a page that resumed in between is
        // not unset.
        if (getUi() != null && getUi().getCurrentPage() == this) {
            getUi().setCurrentPage(null);
        }
        return true;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        controller.onConfigurationChanged(newConfig);
    }

    public void onSaveInstanceState(Bundle outState) {
        controller.onSaveInstanceState(outState);
    }

    /**
     * Back pressed: true when the page handled it.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Back pressed in the activity: the page handles it, or it is about to finish
     * (onPageFinishedByBackPressed) and false is returned.
     */
    public boolean handleBackPressed() {
        if (onBackPressed()) {
            return true;
        }
        // Runs only when onBackPressed did not consume the press; false leaves the back press to
        // the caller.
        onPageFinishedByBackPressed();
        return false;
    }

    /**
     * The page is finishing because back was pressed.
     */
    protected void onPageFinishedByBackPressed() {
    }

    protected boolean onHomeButtonClick() {
        // On a subpage the home button acts as back: the same finishing hook runs, then the
        // activity finishes. Elsewhere false lets onOptionsItemSelected pass the item on to the
        // controller.
        if (subpage) {
            onPageFinishedByBackPressed();
            finish();
            return true;
        }
        return false;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // The subclass adds its items first, then the action bar menu works on the complete menu.
        createMenu(activity.getMenuInflater(), menu);
        if (actionBarMenu != null) {
            actionBarMenu.initializeMenuForActionBar(menu);
        }
        return true;
    }

    protected void createMenu(MenuInflater inflater, Menu menu) {
    }

    /**
     * Adds the framework's About item.
     */
    protected void createMenuItemAbout(MenuInflater inflater, Menu menu) {
        // Looks up a string resource named about in the app's own package at run time; when none
        // exists the id is 0 and the literal English label is used.
        int id = activity.getResources().getIdentifier("about", "string", activity.getPackageName());
        // CATEGORY_SECONDARY orders the item after items in the primary category.
        menu.add(Menu.NONE, R$id.menuItemAbout, Menu.CATEGORY_SECONDARY,
                id != 0 ? activity.getString(id) : "About");
    }

    protected void prepareMenu(Menu menu) {
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        prepareMenu(menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Page handling such as the home button comes first; only an unhandled item goes to the
        // controller along with the activity.
        if (onMenuItemClick(item)) {
            return true;
        }
        return controller.onOptionsItemSelected(activity, item);
    }

    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            return onHomeButtonClick();
        }
        return false;
    }

    public void setTitleTextColor(int color) {
        this.titleTextColor = color;
        // Stores the colour for a later configActionBarMenu and applies it at once if the toolbar
        // already exists.
        if (actionBarMenu != null && actionBarMenu.getToolbar() != null) {
            actionBarMenu.getToolbar().setTitleTextColor(color);
        }
    }

    public void setPageTitleOnToolbar(String title) {
        // Without a menu or action bar the activity's own title is set instead.
        ActionBar actionBar = actionBarMenu == null ? null : actionBarMenu.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        } else {
            activity.setTitle(title);
        }
    }

    public void setPageToolbarColor(int color) {
        // A toolbar is coloured directly; otherwise the action bar gets a colour drawable as its
        // background. The status bar takes the same colour in every case, even with neither.
        if (actionBarMenu != null && actionBarMenu.getToolbar() != null) {
            actionBarMenu.getToolbar().setBackgroundColor(color);
        } else if (actionBarMenu != null && actionBarMenu.getSupportActionBar() != null) {
            actionBarMenu.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
        }
        activity.getWindow().setStatusBarColor(color);
    }

    /**
     * Gives the toolbar the theme's primary colour and the status bar its original colour.
     */
    public void updateToolbarColor() {
        TypedValue value = new TypedValue();
        // Resolves colorPrimary through theme references; when the theme lacks it the toolbar
        // keeps its colour.
        if (activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true)) {
            setPageToolbarColor(value.data);
        }
        // Replaces the status bar colour that setPageToolbarColor just applied with the one
        // captured in onCreate.
        activity.getWindow().setStatusBarColor(originalStatusbarColor);
    }

    public void updatePageColor() {
        updateToolbarColor();
    }

    /**
     * Depth-first, pre-order search: a view is tested before its children, and children in index
     * order, so the first match in that order wins. A null view or no match yields null. E.g. for
     * root [A, Frame[SearchView]], all of A's subtree is searched before Frame.
     */
    private static <V extends View> V findView(View view, Class<V> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                V v = findView(group.getChildAt(i), cls);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    public SearchView getSearchView() {
        // The tree is searched on every call and nothing is cached, so views added later are
        // found.
        return findView(mainView, SearchView.class);
    }

    public SuggestionView getSuggestionView() {
        return findView(mainView, SuggestionView.class);
    }

    public SearchInputView getSearchInputView() {
        return findView(mainView, SearchInputView.class);
    }

    public void setSuggestionViewVisibility(boolean visible) {
        SuggestionView view = getSuggestionView();
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void onSearchInputFocused() {
        setSuggestionViewVisibility(true);
    }

    public void onSearchInputFocusEscaped() {
        // With the keep flag set, one loss of focus leaves the suggestions visible; the flag is
        // cleared either way, so the next loss hides them.
        if (!keepShowingSuggestionView) {
            setSuggestionViewVisibility(false);
        }
        keepShowingSuggestionView = false;
    }

    /**
     * Removes every fragment of the activity.
     */
    public void removeFragments() {
        // The support fragment manager is only reachable from a FragmentActivity; other activities
        // are left alone.
        if (!(activity instanceof FragmentActivity)) {
            return;
        }
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        // The removals are made while iterating a copy, not the manager's own list.
        List<Fragment> fragments = new ArrayList<>(fm.getFragments());
        if (fragments.isEmpty()) {
            return;
        }
        FragmentTransaction t = fm.beginTransaction();
        for (Fragment f : fragments) {
            t.remove(f);
        }
        // Allowing state loss lets the removal commit even after the activity has saved its state,
        // at the cost that it may be missing from a restored state.
        t.commitAllowingStateLoss();
    }

    private void requestPermissions() {
        // Splits the required permissions into those treated as granted, reported at once through
        // onRequestedPermissionsGranted, and those still missing, requested together under
        // REQUEST_PERMISSIONS.
        if (requiredPermissions == null) {
            return;
        }
        // Stays null if the package lookup fails, and then every required permission is treated as
        // granted.
        String[] requested = null;
        try {
            requested = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            // the running package is always installed
        }
        List<String> missing = new ArrayList<>();
        for (String p : requiredPermissions) {
            // The system leaves out of the package's requested permissions one that the manifest
            // limits (maxSdkVersion) below the running SDK: none is needed there, so it counts as
            // granted.
            if (ContextCompat.checkSelfPermission(activity, p) == PackageManager.PERMISSION_GRANTED
                    || requested == null || !Arrays.asList(requested).contains(p)) {
                onRequestedPermissionsGranted(p);
            } else {
                missing.add(p);
            }
        }
        // No request is made when nothing is missing, so no result callback follows.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        // Walks both arrays in step up to the shorter length; an interrupted request delivers
        // empty arrays and so no callbacks.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                onRequestedPermissionsGranted(permissions[i]);
            } else {
                onRequestedPermissionsDenied(permissions[i]);
            }
        }
    }

    public void onRequestedPermissionsGranted(String permission) {
    }

    public void onRequestedPermissionsDenied(String permission) {
    }

    /**
     * A result from a page opened for result; the result object is the controller's parcel.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK forwards the controller's parcel, keyed by the request code as text
        // (request 12 gives key "12"). The controller then sees every result, whatever its code.
        if (resultCode == Activity.RESULT_OK) {
            onChangeResultReceived(getRequestKeyByCode(requestCode, 0), controller.getParcel());
        }
        controller.onActivityResult(requestCode, resultCode, data);
    }

    protected String getRequestKeyByCode(int code, int index) {
        return String.valueOf(code);
    }

    protected boolean onChangeResultReceived(String key, Object result) {
        return false;
    }

    protected void handleBroadcastMessage(Context context, Intent intent) {
        // The broadcast carries an android.os.Message as a parcelable extra; intents without one
        // are ignored.
        Message message = intent.getParcelableExtra(Constants.MESSAGE_BROADCAST);
        if (message != null) {
            handleBroadcastMessage(message);
        }
    }

    protected boolean handleBroadcastMessage(Message message) {
        return false;
    }

    /**
     * The background work of startBackgroundTask().
     */
    @Override
    public void run() {
    }

    /**
     * Runs run() on a background thread with the progress bar showing, then
     * onPageBackgroundTaskFinished on the main thread.
     */
    public void startBackgroundTask() {
        // Creates and shows views on the calling thread before the worker starts, so this belongs
        // on the main thread.
        showProgressBar();
        // Bound to the main looper so the finishing callback runs on the UI thread, whatever
        // thread run() used.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Page.this.run();
                } finally {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Passes action id 0 and no parameter.
                            onPageBackgroundTaskFinished(0, null);
                        }
                    });
                }
            }
        }, "page-task").start();
    }

    protected void onPageBackgroundTaskFinished(int actionId, Object param) {
        hideProgressBar();
    }

    public void showProgressBar() {
        showProgressBar((String) null);
    }

    public void showProgressBar(int progress) {
        // E.g. 40 shows the text 40%.
        showProgressBar(progress + "%");
    }

    public void showProgressBar(String text) {
        // Built once: a vertical, centred spinner with a text below it, laid over the whole
        // content by addContentView so it covers the page's views.
        if (progressView == null) {
            LinearLayout box = new LinearLayout(activity);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            box.addView(new ProgressBar(activity));
            progressText = new TextView(activity);
            progressText.setGravity(Gravity.CENTER);
            box.addView(progressText);
            progressView = box;
            activity.addContentView(box, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
        progressText.setText(text);
        // A null text hides the label and leaves the spinner alone.
        progressText.setVisibility(text == null ? View.GONE : View.VISIBLE);
        progressView.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }
}
