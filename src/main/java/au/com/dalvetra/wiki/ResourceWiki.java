/*
 * Reads two UTF-8 text streams into static tables that every instance shares. The site list
 * becomes an ordered list, whose positions are the site indexes, plus a code lookup. The name file
 * becomes a code-to-name map. Each loader builds fresh collections and assigns them only after the
 * whole stream is read. Before a load, the list and name map are null and the lookup is empty. The
 * static getters read whatever was last assigned.
 */
package au.com.dalvetra.wiki;

import au.com.dalvetra.wiki.wiki.WikiLang;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registry of the Wikipedia languages. wikipedia/sites.txt has one site a line,
 * "code;English name;native name" ('#' starts a comment); the line order gives the index.
 * wikipedia-names.txt has "code:Name" lines.
 */
public abstract class ResourceWiki {

    private static List<WikiLang> wikipedias;

    private static Map<String, WikiLang> langMap = new HashMap<String, WikiLang>();

    public static Map wikipediaNames;

    public void initialize() {
        // the tables are static; a new instance starts with the ones already loaded
    }

    public abstract String getString(int resId);

    /**
     * Each site's index is sites.size() when it is added, so skipped lines use up no index: "#x",
     * "en;English;English", "de;German;Deutsch" gives en 0 and de 1. Fields after the third are
     * ignored. With a duplicate code, the list keeps both entries and the map keeps the later one.
     */
    public void loadWikipediaSites(InputStream inputStream) throws Exception {
        List<WikiLang> sites = new ArrayList<WikiLang>();
        Map<String, WikiLang> map = new HashMap<String, WikiLang>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.charAt(0) == '#')
                continue;
            String[] parts = line.split(";");
            if (parts.length < 3)
                continue;
            WikiLang lang = new WikiLang(parts[0].trim(), parts[1].trim(), parts[2].trim(), sites.size());
            sites.add(lang);
            map.put(lang.getCode(), lang);
        }
        reader.close();
        // The tables are swapped only here, so a read that throws partway leaves the previous
        // tables in place.
        langMap = map;
        wikipedias = sites;
    }

    public void loadWikipediaNames(InputStream inputStream) throws Exception {
        Map<String, String> names = new HashMap<String, String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            // The line must split into exactly two parts, so a name that contains ':' is dropped.
            // Nothing is trimmed, and a repeated code keeps the later name.
            String[] parts = line.split(":");
            if (line.length() > 0 && line.charAt(0) != '#' && parts.length == 2)
                names.put(parts[0], parts[1]);
        }
        reader.close();
        wikipediaNames = names;
    }

    /**
     * Null until loadWikipediaSites has run.
     */
    public static List<WikiLang> getWikipedias() {
        return wikipedias;
    }

    public static Map getWikipediaNames() {
        return wikipediaNames;
    }

    public static WikiLang getWikiLang(String code) {
        // A null code or an unknown code gives null.
        return code == null ? null : langMap.get(code);
    }

    /**
     * The language name in the device's language, or the English name when the platform does not
     * know the code.
     */
    public static String getWikiLangLocalName(String code) {
        String name = new Locale(code).getDisplayLanguage();
        // An empty display name, or one equal to the code ignoring case, means the platform has no
        // name for it. The English name from the sites list is used then, or else the code itself.
        if (name.length() == 0 || name.equalsIgnoreCase(code)) {
            WikiLang lang = getWikiLang(code);
            return lang != null ? lang.getEnglish() : code;
        }
        return name;
    }

    public static String[] getWikipediaLanguageCodes() {
        // The order follows the sites file, so element i matches the WikiLang with index i. Both
        // arrays are empty before a load.
        String[] codes = new String[wikipedias == null ? 0 : wikipedias.size()];
        for (int i = 0; i < codes.length; i++)
            codes[i] = wikipedias.get(i).getCode();
        return codes;
    }

    public static String[] getWikipediaLanguageNatives() {
        String[] names = new String[wikipedias == null ? 0 : wikipedias.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = wikipedias.get(i).getName();
        return names;
    }
}
