/*
 * Thin static wrappers: one writes an error and its throwable to the Android log, the other shows
 * a short toast.
 */
package au.com.dalvetra.app;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class CommonAppLog {
    public static void error(String tag, Throwable e, String message) {
        Log.e(tag, message, e);
    }

    public static void makeToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
