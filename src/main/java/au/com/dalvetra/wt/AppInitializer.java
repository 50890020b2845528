/*
 * On class load, registers this app's package and AppUI as the shared initializer's UI class.
 */
package au.com.dalvetra.wt;

import au.com.dalvetra.android.CommonInitializer;
import au.com.dalvetra.app.CommonAppInitializer;

public class AppInitializer extends CommonAppInitializer {

    static {
        CommonInitializer.appPackage = "au.com.dalvetra.wt";
        CommonInitializer.clsUi = AppUI.class;
    }
}
