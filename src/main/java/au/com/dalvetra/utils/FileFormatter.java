package au.com.dalvetra.utils;

import java.util.Locale;

/**
 * Human-readable file sizes.
 */
public class FileFormatter {

    /**
     * 1 MB = 1024 × 1024 bytes, e.g. 129394278 gives "123.4 MB".
     */
    public static String byteSizeToMegabyteString(long bytes) {
        return String.format(Locale.getDefault(), "%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
