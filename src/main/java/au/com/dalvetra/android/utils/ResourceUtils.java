package au.com.dalvetra.android.utils;

import android.content.Context;

/**
 * Looks resources up by name; null when the app has no such resource.
 */
public class ResourceUtils {

    public static String getStringByIdName(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    public static String[] getStringArrayByIdName(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "array", context.getPackageName());
        return id == 0 ? null : context.getResources().getStringArray(id);
    }
}
