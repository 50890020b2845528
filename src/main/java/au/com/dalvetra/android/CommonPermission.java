package au.com.dalvetra.android;

import android.Manifest;

/**
 * Sets of runtime permissions that pages ask for.
 */
public class CommonPermission {

    /**
     * [0] reading, [1] writing the shared storage
     */
    public static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
}
