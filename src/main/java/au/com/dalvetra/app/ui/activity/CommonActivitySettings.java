package au.com.dalvetra.app.ui.activity;

import au.com.dalvetra.app.CommonActivity;
import au.com.dalvetra.app.Controller;
import au.com.dalvetra.app.ui.page.PageFormEx;

/**
 * The framework's settings and form activity: with a form id (EXTRA_FORM_ID) it shows that form
 * (forms, lists, About); without one, the page found for the activity.
 */
public class CommonActivitySettings<C extends Controller> extends CommonActivity<C> {

    public static final String EXTRA_FORM_ID = "au.com.dalvetra.app.extra.FORM_ID";

    private static Class activitySettingsClass;

    /**
     * Registers the app's settings activity.
     */
    public static void setActivitySettingsClass(Class cls) {
        activitySettingsClass = cls;
    }


    @Override
    protected void loadPageClass() {
        if (getIntent().hasExtra(EXTRA_FORM_ID)) {
            setPageClass(PageFormEx.class);
        }
        super.loadPageClass();
    }
}
