/*
 * Binds the shared common activity base to this app's Controller type.
 */
package au.com.dalvetra.wt.ui.activity;

import au.com.dalvetra.app.CommonActivity;
import au.com.dalvetra.wt.Controller;

public class ActivityCommon extends CommonActivity<Controller> {

}
