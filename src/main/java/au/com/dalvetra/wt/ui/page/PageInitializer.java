/*
 * Sets each page's title text color when the page is constructed: black under the light theme and
 * white otherwise; initialization at activity start does nothing.
 */
package au.com.dalvetra.wt.ui.page;

import android.graphics.Color;

import au.com.dalvetra.app.ui.page.Page;
import au.com.dalvetra.wt.AppSettings;
import au.com.dalvetra.wt.Controller;

public class PageInitializer extends au.com.dalvetra.app.ui.page.PageInitializer {

  @Override
  public void initializePageOnConstruct(Page page) {
    // Assumes the page's controller is this app's Controller.
    Controller controller = (Controller) page.getController();
    page.getActivity();

    AppSettings appSettings = controller.getAppSettings();
    if (appSettings.isLightThemeInUse()) {
      page.setTitleTextColor(Color.BLACK);
    } else {
      page.setTitleTextColor(Color.WHITE);
    }
  }

  @Override
  public void initializePageOnActivityStart(Page page) {

  }
}
