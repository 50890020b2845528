/*
 * Reads an asset file, named by its path under the assets folder, in full and decodes its bytes as
 * UTF-8 text.
 */
package au.com.dalvetra.android.utils;

import android.content.Context;

import au.com.dalvetra.io.IO;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's assets.
 */
public class AssetsUtils {

    public static String loadString(Context context, String path) throws IOException {
        return new String(IO.inputStreamToBytes(context.getAssets().open(path)), StandardCharsets.UTF_8);
    }
}
