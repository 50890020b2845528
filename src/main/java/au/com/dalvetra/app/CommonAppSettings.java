/*
 * Keeps the app's settings in three stores: SharedPreferences in prefs, a settings-cache JSON file
 * and a user-data JSON file, both in the app's internal files directory. loadAppSettings and
 * loadAppData parse those files through the private read, then run their hooks. updatePreference
 * writes prefs and, once the cache is loaded, mirrors the value into it. User data is written only
 * by saveAppData, while the remaining methods answer device and resource queries.
 */
package au.com.dalvetra.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import androidx.preference.CheckBoxPreference;

import au.com.dalvetra.android.AndroidMarket;
import au.com.dalvetra.android.AndroidSettings;
import au.com.dalvetra.android.R$bool;
import au.com.dalvetra.android.R$string;
import au.com.dalvetra.app.api.JSON;
import au.com.dalvetra.json.form.DataJson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Observable;

/**
 * The app's settings: preferences in {@link #prefs}, the settings cache S (a JSON file) and the
 * app's user data D (another JSON file). A new settings object reads back what was saved.
 */
public class CommonAppSettings<D extends DataJson, S extends DataJson> extends Observable {

    private static final String TAG = "CommonAppSettings";

    /**
     * Both are resolved against the app's internal files directory; write stages each through a
     * sibling ending in .tmp.
     */
    private static final String SETTINGS_FILE = "settings.json";
    private static final String APP_DATA_FILE = "app_data.json";

    private static final String PREF_THEME_ID = "pref_theme_id";
    private static final String PREF_FIRST_TIME_RUN = "pref_first_time_run";
    private static final String DATA_STORAGE_PATH = "data_storage_path";

    protected Context context;
    /**
     * Not assigned in this class; it must be set before loadPreferences, updatePreference,
     * updateThemePreference or hasRunFirstTime, which all dereference it.
     */
    protected SharedPreferences prefs;
    protected Locale locale;
    protected int themeId = -1;
    protected S settingsCache;
    protected D userData;

    private boolean lightThemeInUse = true;
    private boolean firstTimeRun = true;
    private boolean cacheEnabled = true;
    /**
     * Null means none chosen; getDataStoragePath then falls back to external storage.
     */
    private String dataStoragePath;
    private AndroidMarket market;

    public CommonAppSettings(Context context) {
        this.context = context;
        this.locale = Locale.getDefault();
    }

    public void loadPreferences() {
        // On a fresh install both keys are missing, giving -1 and true.
        themeId = prefs.getInt(PREF_THEME_ID, -1);
        firstTimeRun = prefs.getBoolean(PREF_FIRST_TIME_RUN, true);
    }

    /**
     * Stores a preference (Boolean, Integer, Long, Float or String) and mirrors it into the
     * settings cache.
     */
    public void updatePreference(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        // A null value removes the key, and updateSetting below then receives null as well.
        if (value == null)
            editor.remove(key);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else if (value instanceof Long)
            editor.putLong(key, (Long) value);
        else if (value instanceof Float)
            editor.putFloat(key, (Float) value);
        else
            editor.putString(key, value.toString());
        editor.apply();

        // Before loadAppSettings the value reaches only prefs; afterwards every call also rewrites
        // the whole settings file.
        if (getSettingsCache() != null) {
            updateSetting(key, value);
        }
    }

    public void updateThemePreference(int themeId) {
        this.themeId = themeId;
        prefs.edit().putInt(PREF_THEME_ID, themeId).apply();
    }

    public boolean isFirstTimeRun() {
        return firstTimeRun;
    }

    public void hasRunFirstTime() {
        firstTimeRun = false;
        prefs.edit().putBoolean(PREF_FIRST_TIME_RUN, false).apply();
    }

    public void loadAppSettings(Class<S> cls) {
        // read never returns null: a missing or unparsable file yields a new instance, so the hook
        // always gets a cache.
        settingsCache = read(SETTINGS_FILE, cls);
        loadSettingsIntoMemory();
    }

    public void loadAppData(Class<D> cls) {
        userData = read(APP_DATA_FILE, cls);
        loadAppDataIntoMemory();
    }

    /**
     * Hook: copy values of the settings cache into fields.
     */
    public void loadSettingsIntoMemory() {
    }

    /**
     * Copies values of the app data into fields.
     */
    public void loadAppDataIntoMemory() {
        // Needs userData, so it runs only after loadAppData; it replaces any path set earlier in
        // memory.
        dataStoragePath = userData.getString(DATA_STORAGE_PATH);
    }

    public void updateSetting(String key, Object value) {
        // The cache must already be loaded; each call writes the full settings file, so N updates
        // mean N writes.
        getSettingsCache().set(key, value);
        commit();
    }

    /**
     * Saves the settings cache.
     */
    public void commit() {
        if (settingsCache != null) {
            write(SETTINGS_FILE, settingsCache);
        }
    }

    public void saveAppData() {
        if (userData != null) {
            write(APP_DATA_FILE, userData);
        }
    }

    public S getSettingsCache() {
        return settingsCache;
    }

    public void setSettingsCache(S settingsCache) {
        this.settingsCache = settingsCache;
    }

    private <T extends DataJson> T read(String name, Class<T> cls) {
        File file = new File(context.getFilesDir(), name);
        T data = null;
        if (file.exists()) {
            try {
                Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
                try {
                    data = JSON.getGson().fromJson(reader, cls);
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                // Read and parse failures are only logged; the caller gets defaults and the bad
                // file stays until the next write replaces it.
                Log.e(TAG, "can't read " + file, e);
            } catch (RuntimeException e) {
                Log.e(TAG, "can't read " + file, e);
            }
        }
        if (data == null) {
            try {
                // Needs a no-argument constructor the code can reach; otherwise the reflective
                // failure is rethrown as IllegalStateException.
                data = cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("can't create " + cls.getName(), e);
            }
        }
        return data;
    }

    private void write(String name, DataJson data) {
        File file = new File(context.getFilesDir(), name);
        // Writing to the temporary file first means a failed write never truncates the existing
        // file.
        File tmp = new File(context.getFilesDir(), name + ".tmp");
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8);
            try {
                JSON.getGson().toJson(data, writer);
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "can't write " + file, e);
            // The previous file stays untouched; the partial .tmp file is left behind and
            // overwritten on the next write.
            return;
        }
        // If the rename fails, the new data exists only in the .tmp file and the next read still
        // sees the old one.
        if (!tmp.renameTo(file)) {
            Log.e(TAG, "can't replace " + file);
        }
    }

    public int getThemeId() {
        return themeId;
    }

    public void setThemeId(int themeId) {
        this.themeId = themeId;
    }

    public boolean isLightThemeInUse() {
        return lightThemeInUse;
    }

    public void setLightThemeInUse(boolean lightThemeInUse) {
        this.lightThemeInUse = lightThemeInUse;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getDefaultSystemLanguageCode() {
        // Reads the system-wide configuration, so it can differ from locale, which was taken from
        // the app's default at construction.
        return Resources.getSystem().getConfiguration().locale.getLanguage();
    }

    public AndroidMarket getMarket() {
        if (market == null) {
            market = new AndroidMarket(context);
        }
        return market;
    }

    public boolean hasAd() {
        return getBool(R$bool.showAd);
    }

    public boolean toShowDonation() {
        return getBool(R$bool.showDonation);
    }

    /**
     * A missing resource counts as false, so an app that does not define showAd or showDonation
     * gets neither.
     */
    private boolean getBool(int id) {
        try {
            return context.getResources().getBoolean(id);
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    public boolean hasVoiceRecognitionService() {
        return SpeechRecognizer.isRecognitionAvailable(context);
    }

    public boolean hasVoiceRecoginitionActivity() {
        // True when at least one installed activity handles ACTION_RECOGNIZE_SPEECH, independently
        // of the recognition service checked above.
        return !context.getPackageManager().queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
    }

    public boolean checkNetworkState() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void setCheckBoxSummary(CheckBoxPreference preference, boolean checked) {
        preference.setSummary(context.getString(checked ? R$string.enabled : R$string.disabled));
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public void setCacheEnabled(boolean enabled) {
        // Only a flag; nothing in this class reads it, and getCacheDir ignores it.
        this.cacheEnabled = enabled;
    }

    public File getCacheDir() {
        return context.getCacheDir();
    }

    /**
     * The storage volume the app's data is on.
     */
    public String getDataStoragePath() {
        // The fallback is cached in the field but not put into userData, so it is not saved and a
        // later loadAppData replaces it.
        if (dataStoragePath == null) {
            dataStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return dataStoragePath;
    }

    /**
     * Switches the storage volume; saved with the app data (saveAppData).
     */
    public void updateDataStoragePath(String path) {
        dataStoragePath = path;
        // Without loaded app data the new path lives only in memory and is lost when loadAppData
        // runs.
        if (userData != null) {
            userData.set(DATA_STORAGE_PATH, path);
        }
    }

    public String getAppObbPath() {
        return AndroidSettings.getAppPathFromStorage(context, getDataStoragePath(), "obb");
    }

    public String getAppDataDataPath() {
        return AndroidSettings.getAppPathFromStorage(context, getDataStoragePath(), "data");
    }
}
