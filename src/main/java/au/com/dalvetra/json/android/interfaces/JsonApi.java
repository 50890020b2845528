package au.com.dalvetra.json.android.interfaces;

/**
 * Marker for an API object attached to a JSON form by name.
 */
public interface JsonApi {
}
