/*
 * Holds one Gson instance, created once and shared by all callers of getGson.
 */
package au.com.dalvetra.app.api;

import com.google.gson.Gson;

public class JSON {
    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }
}
