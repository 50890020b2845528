/*
 * Escapes strings for JSON or JavaScript literals one character at a time, passing null through.
 */
package au.com.dalvetra.lang;

/**
 * String helpers.
 */
public class StringUtils {

    /**
     * Escapes text for use inside a JSON / JavaScript string literal.
     */
    public static String escape(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20)
                        sb.append(String.format("\\u%04x", (int) c));
                    else
                        sb.append(c);
            }
        }
        return sb.toString();
    }
}
