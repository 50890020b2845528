package au.com.dalvetra.app.ui;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * The page's action bar: the toolbar of its layout (made the support action bar when the window
 * has none) and the options menu.
 */
public class ActionBarMenu {

    private AppCompatActivity activity;
    private Toolbar toolbar;
    private boolean initialized;

    public ActionBarMenu() {
    }

    /**
     * Binds to the activity and the first Toolbar found in the page's view.
     */
    public void attach(Activity activity, View pageView) {
        if (activity instanceof AppCompatActivity) {
            this.activity = (AppCompatActivity) activity;
        }
        toolbar = findToolbar(pageView);
        if (toolbar != null && this.activity != null && this.activity.getSupportActionBar() == null) {
            try {
                this.activity.setSupportActionBar(toolbar);
            } catch (IllegalStateException e) {
                // the window has its own action bar
            }
        }
    }

    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Toolbar t = findToolbar(group.getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public ActionBar getSupportActionBar() {
        return activity == null ? null : activity.getSupportActionBar();
    }

    /**
     * Called when the options menu has been created.
     */
    public boolean initializeMenuForActionBar(Menu menu) {
        initialized = true;
        return true;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
