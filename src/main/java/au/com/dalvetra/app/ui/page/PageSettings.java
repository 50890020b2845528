package au.com.dalvetra.app.ui.page;

import android.app.Activity;

import au.com.dalvetra.app.CommonApp;
import au.com.dalvetra.app.Controller;

/**
 * The settings page: a form whose field keys are setting keys; a value changed on the form is
 * stored under its key and the controller is told that the settings changed.
 */
public class PageSettings<C extends Controller> extends PageFormEx<C> {

    public PageSettings(C controller, Activity activity) {
        super(controller, activity);
    }

    /**
     * The form is bound again each time the page shows, so that its rows show the current values.
     */
    @Override
    public void onResume() {
        super.onResume();
        onDataBound();
    }

    @Override
    protected void onFieldValueChanged(String key, Object value) {
        getController().getSettings().updateSetting(key, value);
        super.onFieldValueChanged(key, value);
        if (getController() instanceof CommonApp) {
            ((CommonApp) getController()).onSettingsUpdated();
        }
    }
}
