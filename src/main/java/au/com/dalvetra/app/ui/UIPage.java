package au.com.dalvetra.app.ui;

import android.app.Activity;
import android.view.View;

/**
 * A screen of the app as the UI layer sees it.
 */
public interface UIPage {
    Activity getActivity();

    void setMainView(View view);

    void finish();
}
