package au.com.dalvetra.json.android.utils;

/**
 * Widget type names of form fields.
 */
public class FormHelper {
    /**
     * A title with its value below, the row clickable.
     */
    public static final String WIDGET_TYPE_TITLED_CLICKABLE_LABEL = "TitledClickableLabel";
}
