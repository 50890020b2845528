/*
 * Shows a form inside a fragment that fills the page's generated container and rebuilds its rows
 * from the form model whenever a field changes. The form id comes from the activity's intent, and
 * the form from the UI, else the controller's form handler, else a new empty form that the handler
 * initialises. The handler is told when the form is bound and on each resume. Clicks and switch
 * toggles in the fragment call back into the page, which returns a chosen list item as the result,
 * opens a link on the about form, or hands the event to the form handler. Broadcast messages go
 * first to the controller under the form id.
 */
package au.com.dalvetra.app.ui.page;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import au.com.dalvetra.app.Controller;
import au.com.dalvetra.app.ui.UIBase;
import au.com.dalvetra.app.ui.activity.CommonActivitySettings;
import au.com.dalvetra.json.android.interfaces.FieldItem;
import au.com.dalvetra.json.form.DataFormEx;
import au.com.dalvetra.json.form.DataJson;
import au.com.dalvetra.json.form.FormField;
import au.com.dalvetra.json.form.FormGroup;


/**
 * A page showing a form (DataFormEx) in a {@link FormFragment}. The form is the one of the form
 * id given to the activity (UIBase.gotoFormPage), or the one a subclass sets.
 */
public class PageFormEx<C extends Controller> extends Page<C> {

    /**
     * The controller's side of the forms.
     */
    public interface FormHandler {
        DataFormEx getForm(String formId);

        void initializeForm(String formId, DataFormEx form);

        void onFormInitialized(String formId);

        void onFormResume(String formId);

        String getFormTitleByKey(String key);

        void setupFormHeader(String formId, View view);

        void setupFormFooter(String formId, View view);

        void onClick(String formId, String key, String title);

        void onFieldClick(String formId, String key, String value);

        void onFieldValueClear(String formId, String key);

        void onValueUpdated(String formId, String key, Object value);

        void saveForm(String formId, Object form);

        void handleFormValidationFailure(String message);

        void getFormOnClickListenerByKey(String formId, String key, String title);

        void getFormOnClickListenerByName(String formId, String name);

        String toKey(String formId, String title);

        String toTitle(String formId, String key);
    }

    /**
     * Null when the intent carried no form id; the handler callbacks and the controller's
     * broadcast routing are then skipped.
     */
    private String formId;
    private DataFormEx dataFormEx;
    private boolean formValidationRequired = true;
    /**
     * One fragment per page, linked back to this page in the constructor through its page field.
     */
    private final FormFragment formFragment = new FormFragment();

    public PageFormEx(C controller, Activity activity) {
        super(controller, activity);
        // A form page is a subpage, so the up button finishes it, and it listens for local
        // broadcasts.
        setSubpage(true);
        setMessageReceiverRequired(true);
        // The generated id lets setupComponents place the fragment in this container; as the main
        // view it becomes the activity's whole content in onCreate.
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        setMainView(container);
        formFragment.page = this;
    }

    public void setFormValidationRequired(boolean required) {
        this.formValidationRequired = required;
    }

    public DataFormEx getDataFormEx() {
        return dataFormEx;
    }

    public void setDataFormEx(DataFormEx form) {
        this.dataFormEx = form;
    }

    /**
     * Shows the form.
     */
    public void setForm(DataFormEx form) {
        this.dataFormEx = form;
        // Until the fragment has a view show() does nothing, and onCreateView renders the form
        // instead.
        formFragment.show();
    }

    public FormFragment getJsonFormFragment() {
        return formFragment;
    }

    protected FormHandler getFormHandler() {
        return getController().getFormHandler();
    }

    @Override
    public void setupComponents() {
        // commitNow runs the replace immediately instead of queuing it, before bindData sets the
        // form.
        super.setupComponents();
        ((FragmentActivity) getActivity()).getSupportFragmentManager().beginTransaction()
                .replace(mainView.getId(), formFragment).commitNow();
    }

    /**
     * Loads the form of the activity's form id, then onDataBound().
     */
    @Override
    public void bindData() {
        super.bindData();
        // Read on each bindData call, which onCreate makes once.
        formId = getActivity().getIntent().getStringExtra(CommonActivitySettings.EXTRA_FORM_ID);
        if (formId != null) {
            // The UI's form comes first; the handler is asked only when the UI has none, and
            // creates a fresh empty form only when it returns null as well. With neither a UI form
            // nor a handler, setForm gets null and nothing is drawn.
            DataFormEx form = getUi() instanceof UIBase ? ((UIBase) getUi()).getForm(formId) : null;
            if (form == null && getFormHandler() != null) {
                form = getFormHandler().getForm(formId);
                if (form == null) {
                    form = new DataFormEx();
                    getFormHandler().initializeForm(formId, form);
                }
            }
            setForm(form);
        }
        // Runs even without a form id, though onDataBound then does nothing.
        onDataBound();
    }

    /**
     * The form has been bound.
     */
    public void onDataBound() {
        if (formId != null && getFormHandler() != null) {
            getFormHandler().onFormInitialized(formId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (formId != null && getFormHandler() != null) {
            getFormHandler().onFormResume(formId);
        }
    }

    /**
     * Text shown for a field without a value.
     */
    public Object getNullValueReplacement(String key) {
        return null;
    }

    /**
     * A click on a field: on a list page the item is chosen (controller.onListItemClick) and
     * returned as the page's result; otherwise the form handler is told.
     */
    public void onFieldClick(String key, String value) {
        // A list form's id is the list prefix followed by the list id as digits, e.g. the prefix
        // then 3 gives listId 3. The item goes into the controller's parcel with RESULT_OK, which
        // the opening page's onActivityResult passes to onChangeResultReceived.
        if (formId != null && formId.startsWith(UIBase.FORM_LIST_PREFIX)) {
            Object item = dataFormEx.getField(key).getValue();
            int listId = Integer.parseInt(formId.substring(UIBase.FORM_LIST_PREFIX.length()));
            getController().onListItemClick(listId, item);
            getController().setParcel(item);
            setResult(Activity.RESULT_OK);
            finish();
        } else if (UIBase.FORM_ABOUT.equals(formId)) {
            // On the about form only values starting with http are opened, and only when the UI is
            // a UIBase; other clicks there do nothing.
            if (value != null && value.startsWith("http") && getUi() instanceof UIBase) {
                ((UIBase) getUi()).openUrl(value);
            }
        } else if (getFormHandler() != null) {
            getFormHandler().onFieldClick(formId, key, value);
        }
    }

    /**
     * A field's value was changed by the user.
     */
    protected void onFieldValueChanged(String key, Object value) {
        if (getFormHandler() != null) {
            // Unlike onFieldClick, this reaches the handler on list and about forms too.
            getFormHandler().onValueUpdated(formId, key, value);
        }
    }

    public void updateFormField(String key, Object value) {
        // Unknown keys and a missing form are ignored; a change redraws the whole form, not one
        // row.
        FormField field = dataFormEx == null ? null : dataFormEx.getField(key);
        if (field != null) {
            field.setValue(value);
            formFragment.show();
        }
    }

    public void enableFormField(String key, boolean enabled) {
        FormField field = dataFormEx == null ? null : dataFormEx.getField(key);
        if (field != null) {
            field.setEnabled(enabled);
            // Clickability follows the enabled flag, and row() needs both for a row to take
            // clicks.
            field.setClickable(enabled);
            formFragment.show();
        }
    }

    @Override
    protected boolean handleBroadcastMessage(Message message) {
        // The controller sees the message's what and obj under this form id first; only if it
        // declines does the default handling run.
        if (formId != null && getController().onReceiveBroadcastMessage(formId, message.what, message.obj)) {
            return true;
        }
        return super.handleBroadcastMessage(message);
    }

    /**
     * Renders the page's form: groups with their titles, one row per field (a switch for a
     * boolean value, an image for a FieldItem), header and group footer layouts.
     */
    public static class FormFragment extends Fragment {
        /**
         * Null until the owning page sets it; while null, show() and updateForm do nothing.
         */
        private PageFormEx page;
        private LinearLayout list;
        /**
         * Set just before the page is told of a click or toggle, so the callbacks can read which
         * field fired.
         */
        private String currentKey;

        /**
         * The key of the field last clicked.
         */
        public String getCurrentKey() {
            return currentKey;
        }

        /**
         * Stores the text as the field's value and redraws the form.
         */
        public void updateForm(String key, String value) {
            if (page != null) {
                page.updateFormField(key, value);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Rows go into a vertical list inside a scroll view, so a long form scrolls.
            ScrollView scroll = new ScrollView(inflater.getContext());
            list = new LinearLayout(inflater.getContext());
            list.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(list);
            // Renders at once, since the form may have been set before this view existed.
            show();
            return scroll;
        }

        void show() {
            // Before the view exists or without a form there is nothing to draw into or from.
            if (list == null || page == null || page.dataFormEx == null) {
                return;
            }
            // Every call rebuilds all rows from the model; no row is updated in place.
            list.removeAllViews();
            DataFormEx form = page.dataFormEx;
            LayoutInflater inflater = LayoutInflater.from(list.getContext());
            FormHandler handler = page.getFormHandler();
            // Header and footer are layout resource ids, 0 meaning none; the handler fills in each
            // inflated view.
            if (form.getHeader() != 0) {
                View header = inflater.inflate(form.getHeader(), list, false);
                list.addView(header);
                if (handler != null) {
                    handler.setupFormHeader(page.formId, header);
                }
            }
            for (DataJson group : form.getGroups()) {
                // Only a FormGroup can show a bold title; other groups contribute their fields
                // alone.
                if (group instanceof FormGroup && ((FormGroup) group).isShowingTitle()) {
                    TextView title = text(((FormGroup) group).getTitle(), 14);
                    title.setTypeface(Typeface.DEFAULT_BOLD);
                    list.addView(title);
                }
                for (Object value : group.values()) {
                    // Group values that are not FormField are skipped.
                    if (value instanceof FormField) {
                        list.addView(row((FormField) value));
                    }
                }
                // A footer follows each non-empty group rather than the form, so a form with three
                // non-empty groups gets three footers.
                if (form.getFooter() != 0 && !group.isEmpty()) {
                    View footer = inflater.inflate(form.getFooter(), list, false);
                    list.addView(footer);
                    if (handler != null) {
                        handler.setupFormFooter(page.formId, footer);
                    }
                }
            }
        }

        private TextView text(String s, int sp) {
            TextView tv = new TextView(list.getContext());
            tv.setText(s);
            tv.setTextSize(sp);
            // Padding is in pixels, not density-independent units.
            tv.setPadding(24, 12, 24, 12);
            return tv;
        }

        private View row(final FormField field) {
            final String key = field.getKey();
            LinearLayout row = new LinearLayout(list.getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            Object value = field.getValue();
            // An image appears only for a FieldItem value that has a drawable.
            if (value instanceof FieldItem && ((FieldItem) value).getImageDrawable() != null) {
                ImageView image = new ImageView(list.getContext());
                image.setImageDrawable(((FieldItem) value).getImageDrawable());
                row.addView(image);
            }
            LinearLayout texts = new LinearLayout(list.getContext());
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.addView(text(field.getTitle(), 16));
            // Zero width with weight 1 lets the texts take the room left beside the image and the
            // switch.
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // A row takes clicks only when the field is both clickable (non-zero) and enabled.
            final boolean clickable = field.getClickable() != 0 && field.isEnabled();
            // A Boolean value is edited by a switch that updates the field and tells the page
            // directly, with no redraw.
            if (value instanceof Boolean) {
                final Switch toggle = new Switch(list.getContext());
                toggle.setChecked((Boolean) value);
                toggle.setEnabled(clickable);
                toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        currentKey = key;
                        field.setValue(isChecked);
                        page.onFieldValueChanged(key, isChecked);
                    }
                });
                row.addView(toggle);
            } else {
                // an item row shows its title alone and, clicked, hands on its key
                String s = value instanceof FieldItem ? field.getTitle() : field.getStringValue();
                if (s == null) {
                    Object replacement = page.getNullValueReplacement(key);
                    s = replacement == null ? null : replacement.toString();
                }
                // A value equal to the title is not shown a second time.
                if (s != null && !s.equals(field.getTitle())) {
                    texts.addView(text(s, 13));
                }
                if (clickable) {
                    // Captured when the row is built, so a click passes the value as drawn until
                    // the next redraw.
                    final String v = value instanceof FieldItem ? key : field.getStringValue();
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            currentKey = key;
                            page.onFieldClick(key, v);
                        }
                    });
                }
            }
            row.setEnabled(field.isEnabled());
            // Disabled rows are drawn at half opacity.
            row.setAlpha(field.isEnabled() ? 1f : 0.5f);
            return row;
        }
    }
}
