/*
 * Writes an info-level message to the Android log under the given tag.
 */
package au.com.dalvetra;

import android.util.Log;

public class Logger {
    public static void info(String tag, String message) {
        Log.i(tag, message);
    }
}
