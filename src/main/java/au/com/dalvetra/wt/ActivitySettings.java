package au.com.dalvetra.wt;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import au.com.dalvetra.app.ui.activity.CommonActivitySettings;
import au.com.dalvetra.wt.ui.fragment.FragmentSettings;

/**
 * The app's settings activity. Without a form id it shows wt.ui.page.PageSettings, which the
 * PageAgent finds by this class's name; with one, the framework's form page.
 */
public class ActivitySettings extends CommonActivitySettings<Controller> {

    /**
     * Shows the page's view and, below it, the preferences of R.xml.preferences
     * (FragmentSettings), in one scrolling screen.
     */
    @Override
    public void setContentView(View page) {
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(page);
        FrameLayout preferences = new FrameLayout(this);
        preferences.setId(R.id.settings_preferences);
        screen.addView(preferences);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(screen);
        super.setContentView(scroll);
        // a screen made again (a new theme) gets its preferences back from the fragment manager
        if (getSupportFragmentManager().findFragmentById(R.id.settings_preferences) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.settings_preferences, new FragmentSettings()).commit();
        }
    }
}
