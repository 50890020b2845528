/*
 * Finds the two drawer panels inside the given DrawerLayout, gives the controller to the left one,
 * and offers open, close and lock calls on the layout. The toggle exists only after
 * setupActionBarDrawerToggle, so getActionBarDrawerToggle returns null until then. Open and close
 * calls for a missing drawer do nothing, while lock calls name an edge rather than a view.
 */
package au.com.dalvetra.wt.ui.view;

import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.R;

/**
 * The page's DrawerLayout (tyodroid_drawers) with the menu drawer on the left (left_drawer) and
 * the language-link drawer on the right (right_drawer); either may be absent from the layout.
 */
public class Drawers {

    private final DrawerLayout drawerLayout;
    private final Toolbar toolbar;
    private final LeftDrawer leftDrawer;
    private final RightDrawer rightDrawer;
    private ActionBarDrawerToggle actionBarDrawerToggle;

    public Drawers(Controller controller, View drawersView, Toolbar toolbar) {
        // The root view must itself be the DrawerLayout; any other view makes this cast throw.
        this.drawerLayout = (DrawerLayout) drawersView;
        this.toolbar = toolbar;
        leftDrawer = drawersView.findViewById(R.id.left_drawer);
        rightDrawer = drawersView.findViewById(R.id.right_drawer);
        if (leftDrawer != null) {
            leftDrawer.setController(controller);
        }
    }

    public ActionBarDrawerToggle getActionBarDrawerToggle() {
        return actionBarDrawerToggle;
    }

    public void setupActionBarDrawerToggle(FragmentActivity activity) {
        // Ties the toolbar's navigation button to the layout; the two string ids describe the open
        // and closed states for accessibility.
        actionBarDrawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        // Added as a drawer listener so the button's icon follows drawer slides; syncState then
        // matches it to a drawer that may already be open.
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
    }

    public LeftDrawer getLeftDrawer() {
        return leftDrawer;
    }

    public RightDrawer getRightDrawer() {
        return rightDrawer;
    }

    public boolean isAnyDrawerOpen() {
        return drawerLayout.isDrawerOpen(GravityCompat.START) || drawerLayout.isDrawerOpen(GravityCompat.END);
    }

    public void closeDrawers() {
        drawerLayout.closeDrawers();
    }

    public void closeRightDrawer() {
        if (rightDrawer != null) {
            drawerLayout.closeDrawer(rightDrawer);
        }
    }

    public void openLeftDrawer() {
        if (leftDrawer != null) {
            // The items are rebuilt before opening so the online or offline label and the Twitter
            // sign-in state are current.
            leftDrawer.updateItems();
            drawerLayout.openDrawer(leftDrawer);
        }
    }

    private void setLockMode(int mode, int gravity) {
        drawerLayout.setDrawerLockMode(mode, gravity);
    }

    public void lockDrawers() {
        // Without a gravity this lock covers both edges at once; the one-side calls below go
        // through setLockMode with START or END.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void unlockDrawers() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public void lockLeftDrawer() {
        setLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
    }

    public void unlockLeftDrawer() {
        setLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
    }

    public void lockRightDrawer() {
        setLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
    }

    public void unlockRightDrawer() {
        setLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);
    }
}
