package au.com.dalvetra.json.android.widgets;

/**
 * The type of a form field whose value (a {@link au.com.dalvetra.json.android.interfaces.FieldItem})
 * shows its image beside the field title; the field's type is this class's simple name.
 */
public class TitledImageFactory {
}
