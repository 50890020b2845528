package au.com.dalvetra.android.utils;

import android.content.Context;

import java.io.File;

/**
 * One cache folder: a sub-folder of the place named by its {@link CacheLocation}.
 */
public class CacheManager {

    public enum CacheLocation {
        /**
         * the app's own cache directory
         */
        APP_CACHE,
        /**
         * the app's directory on external storage (its internal files directory when there is none)
         */
        EXTERNAL_STORAGE,
        /**
         * the app's external cache directory (its internal cache directory when there is none)
         */
        GLOBAL_CACHE
    }

    protected Context context;
    protected String folder;
    protected CacheLocation location;

    public CacheManager(Context context, String folder) {
        this(context, folder, CacheLocation.APP_CACHE);
    }

    public CacheManager(Context context, String folder, CacheLocation location) {
        this.context = context;
        this.folder = folder == null ? "" : folder;
        this.location = location;
    }

    /**
     * The folder as its location resolves now (external storage can come and go).
     */
    public File getCacheDirectoryFromLocation() {
        File base = null;
        switch (location) {
            case EXTERNAL_STORAGE:
                base = context.getExternalFilesDir(null);
                if (base == null)
                    base = context.getFilesDir();
                break;
            case GLOBAL_CACHE:
                base = context.getExternalCacheDir();
                if (base == null)
                    base = context.getCacheDir();
                break;
            default:
                base = context.getCacheDir();
                break;
        }
        return folder.length() == 0 ? base : new File(base, folder);
    }

    public File getCacheDir() {
        return getCacheDirectoryFromLocation();
    }

    /**
     * True when the folder exists, or can be made, and can be written to.
     */
    public boolean isCacheEnabled() {
        File dir = getCacheDirectoryFromLocation();
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /**
     * The file name under which the resource at url is cached; null for a null url.
     */
    public static String urlHashCodeToString(String url) {
        if (url == null)
            return null;
        return Integer.toHexString(url.hashCode());
    }
}
