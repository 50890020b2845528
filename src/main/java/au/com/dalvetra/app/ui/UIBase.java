/*
 * Opens pages by intent from the current page's activity, falling back to the controller's
 * activity or, with a new task, its context. The About and list pages are built in memory as
 * forms, stored in a map under a form id, and shown by CommonActivitySettings, which gets that id
 * as EXTRA_FORM_ID and can read the form back through getForm. Dialogs are shown only when an
 * activity is at hand.
 */
package au.com.dalvetra.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import au.com.dalvetra.app.Controller;
import au.com.dalvetra.app.ui.activity.CommonActivitySettings;
import au.com.dalvetra.app.ui.page.Page;
import au.com.dalvetra.json.form.DataFormEx;
import au.com.dalvetra.json.form.FieldValue;
import au.com.dalvetra.json.form.FormGroup;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Page navigation and dialogs. Pages are activities; data for the next page goes through the
 * controller's parcel or the intent.
 */
public class UIBase<C extends Controller> implements UI {

    /**
     * Intent extra key for the new page's title; it is added only when the title is non-null.
     */
    public static final String EXTRA_TITLE = "au.com.dalvetra.app.extra.TITLE";
    public static final String FORM_ABOUT = "form_about";
    /**
     * Prefix of the form ids of list pages; the list id follows it.
     */
    public static final String FORM_LIST_PREFIX = "form_list-";

    private final C controller;
    private UIPage currentPage;
    private boolean recreationRequired;
    /**
     * Forms keyed by form id; building one again replaces the previous entry, and nothing here
     * removes entries.
     */
    private final Map<String, DataFormEx> forms = new HashMap<>();

    public UIBase(C controller) {
        this.controller = controller;
    }

    public C getController() {
        return controller;
    }

    @Override
    public UIPage getCurrentPage() {
        return currentPage;
    }

    @Override
    public void setCurrentPage(UIPage page) {
        this.currentPage = page;
    }

    /**
     * The activity of the current page, else the controller's current activity.
     */
    public Activity getActivity() {
        if (currentPage != null && currentPage.getActivity() != null)
            return currentPage.getActivity();
        return controller.getCurrentActivity();
    }

    @Override
    public Context getContext() {
        Activity activity = getActivity();
        return activity != null ? activity : controller.getContext();
    }

    @Override
    public boolean recreationRequired() {
        return recreationRequired;
    }

    @Override
    public void setUiRecreationRequired(boolean required) {
        this.recreationRequired = required;
    }

    @Override
    public void setupTheme(Activity activity) {
        // Without settings the id is -1; only positive ids are applied, so -1 or 0 leaves the
        // activity's theme as it is.
        int themeId = controller.getSettings() == null ? -1 : controller.getSettings().getThemeId();
        if (themeId > 0) {
            activity.setTheme(themeId);
        }
    }

    private void start(Intent intent, int requestCode) {
        Activity activity = getActivity();
        if (activity == null) {
            // A non-activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity, and the
            // request code is then dropped, so no result comes back.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            controller.getContext().startActivity(intent);
        } else if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    private Intent intentFor(Class cls, String title) {
        Intent intent = new Intent(getContext(), cls);
        if (title != null) {
            intent.putExtra(EXTRA_TITLE, title);
        }
        return intent;
    }

    public void gotoPage(Class cls) {
        start(intentFor(cls, null), -1);
    }

    /**
     * Opens the page with data the new page reads through the controller's parcel.
     */
    public void gotoPageWithData(Class cls, Object data, String title) {
        controller.setParcel(data);
        start(intentFor(cls, title), -1);
    }

    @Override
    public void gotoPageWithData(Class cls, String key, int value, String title) {
        Intent intent = intentFor(cls, title);
        intent.putExtra(key, value);
        start(intent, -1);
    }

    /**
     * Opens the page with one intent extra; the calling page finishes if asked, and a request
     * code of 0 or more asks for a result.
     */
    public void gotoPageWithData(Page fromPage, Class cls, String key, Object value, boolean finishCurrent,
                                 int requestCode, String title) {
        Intent intent = intentFor(cls, title);
        // Boolean, Integer and String are tested before Serializable because they are Serializable
        // too; testing them first keeps them typed extras. For example, 5 becomes an int extra, a
        // non-Serializable object goes to the parcel, and null adds nothing.
        if (value instanceof Boolean)
            intent.putExtra(key, (Boolean) value);
        else if (value instanceof Integer)
            intent.putExtra(key, (Integer) value);
        else if (value instanceof String)
            intent.putExtra(key, (String) value);
        else if (value instanceof Serializable)
            intent.putExtra(key, (Serializable) value);
        else if (value != null)
            controller.setParcel(value);
        // The sending page's own activity is preferred, so a requested result returns to that
        // page.
        Activity activity = fromPage != null ? fromPage.getActivity() : getActivity();
        if (activity != null && requestCode >= 0)
            activity.startActivityForResult(intent, requestCode);
        else if (activity != null)
            activity.startActivity(intent);
        else
            start(intent, requestCode);
        // The calling page finishes only after the new activity has been requested.
        if (finishCurrent && fromPage != null) {
            fromPage.finish();
        }
    }

    @Override
    public void gotoFormPage(String formId, String title) {
        Intent intent = intentFor(CommonActivitySettings.class, title);
        intent.putExtra(CommonActivitySettings.EXTRA_FORM_ID, formId);
        start(intent, -1);
    }

    public void gotoAboutPage() {
        // Builds one group under the app name holding a version row, then an acknowledgement group
        // that subclasses fill through the hook. It is stored under FORM_ABOUT, replacing any
        // earlier About form.
        DataFormEx form = new DataFormEx();
        FormGroup app = new FormGroup(controller.getAppName(), true);
        app.addField("version", controller.getAppName(), controller.getVersion());
        form.addGroup(app);
        FormGroup acknowledgement = new FormGroup("Acknowledgement", true);
        addAboutPageAcknowledgementFields(acknowledgement);
        form.addGroup(acknowledgement);
        forms.put(FORM_ABOUT, form);
        gotoFormPage(FORM_ABOUT, controller.getAppName());
    }

    /**
     * Adds the acknowledgement rows (title and link) of the About page.
     */
    protected void addAboutPageAcknowledgementFields(FormGroup moreInfoGroup) {
    }

    /**
     * Opens a list page; a click on an item goes to the controller's onListItemClick(listId,
     * item), and the item comes back to the calling page as the result of requestCode.
     */
    public void gotoListPageForResult(int listId, String title, Object selected, List items,
                                      String preferredTitle, List preferred, Object data,
                                      int requestCode, boolean showPreferredFirst) {
        DataFormEx form = new DataFormEx();
        // Preferred items form a first group only when the list is non-empty and
        // showPreferredFirst is true; otherwise they are not shown at all.
        if (preferred != null && !preferred.isEmpty() && showPreferredFirst) {
            form.addGroup(listGroup(preferredTitle, preferred, "p"));
        }
        form.addGroup(listGroup(title, items, "i"));
        // For example, list id 3 gives the form id "form_list-3".
        String formId = FORM_LIST_PREFIX + listId;
        forms.put(formId, form);

        Intent intent = intentFor(CommonActivitySettings.class, title);
        intent.putExtra(CommonActivitySettings.EXTRA_FORM_ID, formId);
        start(intent, requestCode);
    }

    private FormGroup listGroup(String title, List items, String prefix) {
        // Whether the title is non-null is passed as FormGroup's flag.
        FormGroup group = new FormGroup(title, title != null);
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            // Field ids are the prefix plus the index, such as "p0" or "i2", so preferred and main
            // items never share an id. The text is a FieldValue's string, or else
            // String.valueOf(item), which gives "null" for a null item. The item itself is kept as
            // the field's value.
            String text = item instanceof FieldValue ? ((FieldValue) item).getStringValue() : String.valueOf(item);
            group.addField(prefix + i, text, item);
        }
        return group;
    }

    /**
     * A form this UI built (About, lists), or null.
     */
    public DataFormEx getForm(String formId) {
        return forms.get(formId);
    }

    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        start(intent, -1);
    }

    @Override
    public void showDialog(Dialog dialog) {
        dialog.show();
    }

    public void showDialog(String title, String message, DialogInterface.OnClickListener okListener,
                           DialogInterface.OnClickListener cancelListener) {
        // Same dialog, always cancelable.
        showAlertDialog(title, message, okListener, cancelListener, true);
    }

    @Override
    public void showAlertDialog(String title, String message, DialogInterface.OnClickListener okListener,
                                DialogInterface.OnClickListener cancelListener, boolean cancelable) {
        // Needs an activity; without one nothing is shown and neither listener is ever called.
        Context context = getActivity();
        if (context == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, okListener);
        // The OK button is always present; a Cancel button is added only when a cancel listener is
        // given.
        if (cancelListener != null) {
            builder.setNegativeButton(android.R.string.cancel, cancelListener);
        }
        builder.show();
    }
}
