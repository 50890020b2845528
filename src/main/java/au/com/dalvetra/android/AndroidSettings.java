package au.com.dalvetra.android;

import android.content.Context;

import java.io.File;

public class AndroidSettings {
    /**
     * The app's own folder of the given kind ("obb", "data", ...) on a storage volume, e.g.
     * {@code <root>/Android/obb/<package>}.
     */
    public static String getAppPathFromStorage(Context context, String storageRoot, String folder) {
        return storageRoot + File.separator + "Android" + File.separator + folder + File.separator
                + context.getPackageName();
    }
}
