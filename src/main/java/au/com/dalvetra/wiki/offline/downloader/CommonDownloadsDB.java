/*
 * A process-wide singleton over a private SharedPreferences file that holds the language code and
 * part number of the current web download. The values persist across restarts, and apply() writes
 * them to disk in the background.
 */
package au.com.dalvetra.wiki.offline.downloader;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers which index part is being downloaded from the web: its language code and part
 * number.
 */
public class CommonDownloadsDB {

    private static final String PREFS_NAME = "common_downloads";

    private static final String KEY_LANG_CODE = "lang_code";

    private static final String KEY_PART_NUMBER = "part_number";

    private static CommonDownloadsDB instance;

    private final SharedPreferences prefs;

    private CommonDownloadsDB(Context context) {
        // The application context is used so the singleton holds no Activity.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized, so concurrent first calls create one instance. The context passed on later
     * calls is ignored.
     */
    public static synchronized CommonDownloadsDB getDB(Context context) {
        if (instance == null)
            instance = new CommonDownloadsDB(context);
        return instance;
    }

    public String getLangCode() {
        // Null when never set.
        return prefs.getString(KEY_LANG_CODE, null);
    }

    public void setLangCode(String langCode) {
        prefs.edit().putString(KEY_LANG_CODE, langCode).apply();
    }

    public int getPartNumber() {
        // 0 when never set.
        return prefs.getInt(KEY_PART_NUMBER, 0);
    }

    public void setPartNumber(int partNumber) {
        prefs.edit().putInt(KEY_PART_NUMBER, partNumber).apply();
    }
}
