/*
 * Decodes XML and HTML character references in one left-to-right pass, copying every other
 * character as it is.
 */
package au.com.dalvetra.parser;

/**
 * XML text helpers.
 */
public class XML {

    /**
     * Turns XML/HTML character references back into characters: the five named entities,
     * &amp;nbsp; and numeric references (&amp;#39; &amp;#x27;). Unknown entities stay as they are.
     */
    public static String unXMLify2(String text) {
        if (text == null || text.indexOf('&') < 0)
            return text;
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int semi = c == '&' ? text.indexOf(';', i) : -1;
            // Only a semicolon two to ten characters past the ampersand makes a candidate, e.g.
            // "&#x27;" has its semicolon five past and the name "#x27"; "&;" or a distant
            // semicolon is left alone.
            String rep = semi > i + 1 && semi - i <= 10 ? entity(text.substring(i + 1, semi)) : null;
            if (rep == null) {
                sb.append(c);
                i++;
            } else {
                sb.append(rep);
                // Skipping past the semicolon means decoded text is not rescanned, so "&amp;lt;"
                // becomes "&lt;".
                i = semi + 1;
            }
        }
        return sb.toString();
    }

    private static String entity(String name) {
        switch (name) {
            case "lt": return "<";
            case "gt": return ">";
            case "amp": return "&";
            case "quot": return "\"";
            case "apos": return "'";
            case "nbsp": return "\u00A0";
        }
        if (name.charAt(0) != '#')
            return null;
        try {
            int cp = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X')
                    ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
            return new String(Character.toChars(cp));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
