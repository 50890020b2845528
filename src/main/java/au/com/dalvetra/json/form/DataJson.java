package au.com.dalvetra.json.form;

import au.com.dalvetra.json.util.OrderedDataMap;

/**
 * Named values of a JSON object (settings, cached data, form groups), read back with a default
 * whatever type the JSON reader gave them (numbers may come back as Double, any value as String).
 */
public class DataJson extends OrderedDataMap<String, Object> {

    public void set(String key, Object value) {
        put(key, value);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String def) {
        Object v = get(key);
        return v == null ? def : v.toString();
    }

    public int getInt(String key, int def) {
        Object v = get(key);
        if (v instanceof Number)
            return ((Number) v).intValue();
        try {
            return v == null ? def : (int) Double.parseDouble(v.toString());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public boolean getBoolean(String key, boolean def) {
        Object v = get(key);
        if (v instanceof Boolean)
            return (Boolean) v;
        return v == null ? def : Boolean.parseBoolean(v.toString());
    }
}
