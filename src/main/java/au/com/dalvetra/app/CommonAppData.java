/*
 * Holds the Android context, fixed at construction, and a cache manager that stays null until
 * setCacheManager supplies one.
 */
package au.com.dalvetra.app;

import android.content.Context;

import au.com.dalvetra.android.CommonCache;

/**
 * Base of the app's data: its context and its cache.
 */
public class CommonAppData {

    private final Context context;
    /**
     * Not final, so it can be replaced at any time after construction.
     */
    private CommonCache cacheManager;

    public CommonAppData(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public CommonCache getCacheManager() {
        return cacheManager;
    }

    public void setCacheManager(CommonCache cacheManager) {
        this.cacheManager = cacheManager;
    }
}
