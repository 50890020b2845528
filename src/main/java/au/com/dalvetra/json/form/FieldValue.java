package au.com.dalvetra.json.form;

/**
 * A form field value that is not a String: the text shown for it.
 */
public interface FieldValue {
    String getStringValue();
}
