/*
 * Navigation, dialogs and theming on top of the current page. The current page and the recreation
 * flag are held by the implementation, such as UIBase.
 */
package au.com.dalvetra.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Navigation, dialogs and theming on top of the current page.
 */
public interface UI {
    Context getContext();

    UIPage getCurrentPage();

    void setCurrentPage(UIPage page);

    void gotoFormPage(String formId, String title);

    /**
     * UIBase puts value as an int intent extra under key and opens cls without asking for a
     * result.
     */
    void gotoPageWithData(Class cls, String key, int value, String title);

    boolean recreationRequired();

    void setUiRecreationRequired(boolean required);

    void setupTheme(Activity activity);

    void showAlertDialog(String title, String message, DialogInterface.OnClickListener okListener,
                         DialogInterface.OnClickListener cancelListener, boolean cancelable);

    void showDialog(Dialog dialog);
}
