package au.com.dalvetra.utils;

/**
 * Text helpers (not android.text.TextUtils).
 */
public class TextUtils {

    /**
     * Cuts text to at most maxChars characters, ending in "..." when it was cut, at a word
     * boundary when there is one in the second half.
     */
    public static String ellipsize(String text, int maxChars) {
        if (text == null || text.length() <= maxChars)
            return text;
        int end = Math.max(0, maxChars - 3);
        int space = text.lastIndexOf(' ', end);
        if (space > end / 2)
            end = space;
        return text.substring(0, end).trim() + "...";
    }
}
