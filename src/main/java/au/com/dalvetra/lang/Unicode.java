package au.com.dalvetra.lang;

/**
 * Sentence bounds in text of any script. A sentence ends at a CJK or full-width stop
 * (。！？), a line break, or at '.', '!' or '?' followed by white space or the end of text.
 */
public class Unicode {

    static boolean isStop(String text, int i) {
        char c = text.charAt(i);
        switch (c) {
            case '\u3002': case '\uFF01': case '\uFF1F': case '\uFF0E': case '\n':
                return true;
            case '.': case '!': case '?':
                return i + 1 >= text.length() || Character.isWhitespace(text.charAt(i + 1));
            default:
                return false;
        }
    }

    static int clamp(String text, int pos) {
        return Math.max(0, Math.min(pos, text.length()));
    }

    /**
     * The start of the sentence holding pos (leading white space skipped), never after pos.
     */
    public static int backToBeginning(String text, int pos) {
        pos = clamp(text, pos);
        int i = pos - 1;
        while (i >= 0 && !isStop(text, i))
            i--;
        int start = i + 1;
        while (start < pos && Character.isWhitespace(text.charAt(start)))
            start++;
        return start;
    }

    /**
     * The end (just after the full stop) of the sentence holding pos, or the text's length.
     */
    public static int toFullStop(String text, int pos) {
        for (int i = clamp(text, pos); i < text.length(); i++) {
            if (isStop(text, i))
                return i + 1;
        }
        return text.length();
    }
}
