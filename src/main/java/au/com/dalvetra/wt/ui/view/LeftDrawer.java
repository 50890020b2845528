/*
 * Builds its menu from the controller's offline state and the Twitter sign-in state, and runs the
 * matching controller action when an item is tapped. updateItems rebuilds the list of string ids
 * and the adapter's labels together, so a tap's position indexes both. Nothing is listed until
 * setController; openLeftDrawer in Drawers calls updateItems again before opening, and the
 * online-mode, profile and logout callbacks rebuild the items too.
 */
package au.com.dalvetra.wt.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.drawerlayout.widget.DrawerLayout;

import au.com.dalvetra.services.android.auth.twitter.Twitter4Droid;
import au.com.dalvetra.services.sn.SocialNetwork;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu drawer: online/offline switch (only where offline search is possible), random
 * article, themes, settings, and Twitter sign-in, or sign-out with the signed-in name.
 */
public class LeftDrawer extends Drawer implements AdapterView.OnItemClickListener {

    /**
     * Null until setController; before then updateItems returns at once and the drawer lists
     * nothing.
     */
    private Controller controller;
    /**
     * String resource ids of the items shown, in order; each id also names the item's action.
     */
    private final List<Integer> items = new ArrayList<Integer>();

    public LeftDrawer(Context context) {
        super(context);
        init();
    }

    public LeftDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        isLeftDrawer = true;
        // Set once here; each updateItems swaps the adapter but keeps this listener.
        mainList.setOnItemClickListener(this);
    }

    public void setController(Controller controller) {
        this.controller = controller;
        updateItems();
    }

    void updateItems() {
        if (controller == null) {
            return;
        }
        items.clear();
        if (controller.isOfflinePossible()) {
            items.add(controller.isInOfflineMode() ? R.string.offline_mode : R.string.online_mode);
        }
        items.add(R.string.random_article);
        items.add(R.string.theme);
        items.add(R.string.settings);
        SocialNetwork sn = SocialNetwork.getInstance();
        boolean loggedIn = sn.hasLogedInSocialNetwork(SocialNetwork.TWITTER);
        // The Twitter item is always added last, which the screen-name step below relies on.
        items.add(loggedIn ? R.string.logout_twitter : R.string.login_twitter);

        List<String> labels = new ArrayList<String>();
        for (int item : items) {
            labels.add(getContext().getString(item));
        }
        String name = loggedIn ? sn.getSocialNetwork(SocialNetwork.TWITTER).getScreenName() : null;
        if (name != null) {
            // Only when signed in with a known screen name does the last label get it appended: a
            // label "X" with screen name "n" becomes "X (@n)".
            labels.set(labels.size() - 1, labels.get(labels.size() - 1) + " (@" + name + ")");
        }
        mainList.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, labels));
    }

    public void updateOnlineModeView() {
        updateItems();
    }

    /**
     * Called once the network has authorised the app; the items then offer sign-out.
     */
    public void updateProfile(Twitter4Droid socialNetwork) {
        // The passed network is not read; updateItems asks SocialNetwork for the sign-in state
        // again.
        updateItems();
    }

    public void afterLogout(int socialNetworkId) {
        updateItems();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // items and the adapter's labels are built in the same order, so the position indexes
        // both.
        int item = items.get(position);
        // The drawer closes itself only when its direct parent is the DrawerLayout.
        if (getParent() instanceof DrawerLayout) {
            ((DrawerLayout) getParent()).closeDrawer(this);
        }

        if (item == R.string.offline_mode || item == R.string.online_mode) {
            // Passes true when the label showed online mode and false when it showed offline mode,
            // then rebuilds the items so the label follows the controller's new state.
            controller.updateSettingsOfflineMode(item == R.string.online_mode);
            updateItems();
        } else if (item == R.string.random_article) {
            controller.loadRandomPage(0L);
        } else if (item == R.string.theme) {
            controller.showThemeChooser();
        } else if (item == R.string.settings) {
            controller.showPreference();
        } else if (item == R.string.login_twitter) {
            // signing in starts with a network call (the request token), so not on the UI thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    controller.loginToSocialNetwork(SocialNetwork.TWITTER);
                }
            }, "SocialNetworkLogin").start();
        } else if (item == R.string.logout_twitter) {
            controller.logoutSocialNetwork(SocialNetwork.TWITTER);
        }
    }
}
