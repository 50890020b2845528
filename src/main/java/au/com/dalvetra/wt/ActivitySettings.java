package au.com.dalvetra.wt;

import au.com.dalvetra.app.ui.activity.CommonActivitySettings;

/**
 * The app's settings activity. Without a form id it shows wt.ui.page.PageSettings, which the
 * PageAgent finds by this class's name; with one, the framework's form page.
 */
public class ActivitySettings extends CommonActivitySettings<Controller> {

}
