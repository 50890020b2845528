package au.com.dalvetra.json.form;

/**
 * One row of a form: a key, a title, a value (a String, Boolean, {@link FieldValue} or
 * FieldItem), the widget type that renders it and its click / enabled state.
 * Clickable: 0 no click handling, 1 the field itself is clickable, 2 only the parent row has a
 * click listener.
 */
public class FormField {

    private final String key;
    private final String title;
    private Object value;
    private String type;
    private int clickable = 1;
    private boolean enabled = true;
    private int indicator;

    public FormField(String key, String title, Object value) {
        this.key = key;
        this.title = title;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * The text shown for the value.
     */
    public String getStringValue() {
        if (value instanceof FieldValue)
            return ((FieldValue) value).getStringValue();
        return value == null ? null : value.toString();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getClickable() {
        return clickable;
    }

    public void setClickable(int clickable) {
        this.clickable = clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable ? 1 : 0;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setIndicator(int indicator) {
        this.indicator = indicator;
    }
}
