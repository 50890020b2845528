package au.com.dalvetra.json.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A whole form: its groups in order, an optional header and footer layout, per-field meta
 * attributes (e.g. "orientation" = "vertical") and the form data (the values entered).
 */
public class DataFormEx {

    private final List<DataJson> groups = new ArrayList<DataJson>();
    private final Map<String, Map<String, String>> metaAttributes = new HashMap<String, Map<String, String>>();
    private int header;
    private int footer;
    private boolean editable;
    private DataJson formData;

    public void addGroup(DataJson group) {
        groups.add(group);
    }

    /**
     * With replace set, a group of the same title already in the form is replaced in place, so a
     * form initialized again does not list its groups twice.
     */
    public void addGroup(FormGroup group, boolean replace) {
        if (replace) {
            for (int i = 0; i < groups.size(); i++) {
                DataJson g = groups.get(i);
                if (g instanceof FormGroup && group.getTitle() != null && group.getTitle().equals(((FormGroup) g).getTitle())) {
                    groups.set(i, group);
                    return;
                }
            }
        }
        groups.add(group);
    }

    public List<DataJson> getGroups() {
        return groups;
    }

    /**
     * The field of that key in any group, or null.
     */
    public FormField getField(String key) {
        for (DataJson g : groups) {
            Object f = g.get(key);
            if (f instanceof FormField)
                return (FormField) f;
        }
        return null;
    }

    public int getHeader() {
        return header;
    }

    public void setHeader(int layoutRes) {
        this.header = layoutRes;
    }

    public int getFooter() {
        return footer;
    }

    public void setFooter(int layoutRes) {
        this.footer = layoutRes;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setMetaAttribute(String fieldKey, String attr, String value) {
        Map<String, String> attrs = metaAttributes.get(fieldKey);
        if (attrs == null)
            metaAttributes.put(fieldKey, attrs = new HashMap<String, String>());
        attrs.put(attr, value);
    }

    public DataJson getFormData() {
        return formData;
    }

    public DataJson createFormData() {
        formData = new DataJson();
        return formData;
    }
}
