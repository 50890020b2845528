/*
 * Builds an ordered group of form rows. Each addField call wraps a key, title and value in a
 * FormField and stores it under its key through putInOrder, so insertion order is display order.
 * The titled overloads add widget type, click mode and indicator on top of the plain add, and
 * return the same field for further setup.
 */
package au.com.dalvetra.json.form;

/**
 * A titled group of form fields, kept in order by key (values are {@link FormField}s).
 */
public class FormGroup extends DataJson {

    private final String title;
    private boolean showingTitle;

    public FormGroup(String title) {
        this(title, false);
    }

    public FormGroup(String title, boolean showTitle) {
        this.title = title;
        this.showingTitle = showTitle;
    }

    public String getTitle() {
        return title;
    }

    public boolean isShowingTitle() {
        return showingTitle;
    }

    public void setShowingTitle(boolean showingTitle) {
        this.showingTitle = showingTitle;
    }

    public FormField addField(String key, String title, Object value) {
        FormField field = new FormField(key, title, value);
        // Reusing a key replaces the earlier field, and a LinkedHashMap keeps that key at its
        // first position rather than moving it to the end.
        putInOrder(key, field);
        return field;
    }

    /**
     * A field keyed by its title, e.g. an acknowledgement and its link.
     */
    public FormField addField(String title, Object value) {
        return addField(title, title, value);
    }

    public FormField addTitledJsonFormField(String key, String title, String value, String widgetType, int clickable) {
        FormField field = addField(key, title, value);
        field.setType(widgetType);
        field.setClickable(clickable);
        return field;
    }

    public FormField addTitledJsonFormField(String key, String title, String value, String widgetType, int clickable, int indicator) {
        FormField field = addTitledJsonFormField(key, title, value, widgetType, clickable);
        field.setIndicator(indicator);
        return field;
    }
}
