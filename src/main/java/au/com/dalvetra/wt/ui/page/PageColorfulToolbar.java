/*
 * Lets a page tint its toolbar with an offline-mode color. Subclasses report through
 * checkIfOfflineColorIndicatorOn whether the indicator applies. updateToolbarColor then picks the
 * light-theme or dark-theme offline color from the resource manager, and otherwise falls back to
 * PageCommon's toolbar coloring.
 */
package au.com.dalvetra.wt.ui.page;

import android.app.Activity;

import au.com.dalvetra.wt.Controller;

public abstract class PageColorfulToolbar extends PageCommon{

    public PageColorfulToolbar(Controller controller, Activity activity) {
        super(controller, activity);
    }

    @Override
    public void onActivityStart() {
        super.onActivityStart();
    }


    protected abstract boolean checkIfOfflineColorIndicatorOn();

    @Override
    public void updateToolbarColor() {
        boolean lightThemeInUse = getController().getAppSettings().isLightThemeInUse();

        if (checkIfOfflineColorIndicatorOn()) {
            if (lightThemeInUse) {
                setPageToolbarColor(getController().getResourceManager().colorOfflineModeLight);
                // Storing the same color in originalStatusbarColor keeps the inherited status-bar
                // value in step with the offline toolbar color.
                originalStatusbarColor = getController().getResourceManager().colorOfflineModeLight;
            } else {
                setPageToolbarColor(getController().getResourceManager().colorOfflineModeDark);
                originalStatusbarColor = getController().getResourceManager().colorOfflineModeDark;
            }
        } else {
            super.updateToolbarColor();
        }
    }

}
