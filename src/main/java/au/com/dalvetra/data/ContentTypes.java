package au.com.dalvetra.data;

import java.util.Locale;

/**
 * Content types told from names, URLs or MIME types.
 */
public class ContentTypes {

    /**
     * True for an .svg / .svgz file or URL (query and fragment ignored) or an image/svg type.
     */
    public static boolean isSVG(String urlOrName) {
        if (urlOrName == null)
            return false;
        String s = urlOrName.toLowerCase(Locale.ROOT);
        if (s.startsWith("image/svg"))
            return true;
        int cut = s.length();
        for (char c : new char[]{'?', '#'}) {
            int i = s.indexOf(c);
            if (i >= 0 && i < cut)
                cut = i;
        }
        s = s.substring(0, cut);
        return s.endsWith(".svg") || s.endsWith(".svgz");
    }
}
