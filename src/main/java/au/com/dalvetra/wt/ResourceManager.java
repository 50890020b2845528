/*
 * Loads the app's bundled asset files into memory when constructed: the Wikipedia site list and
 * language names (kept in static fields of ResourceWiki shared by all instances), a
 * voice-recognition language list, and HTML/CSS templates for the start page and article sections.
 * The constructor reads colours and then calls initialize, which runs each loader in turn; every
 * loader catches and logs its own errors, so one missing asset does not stop the others. Voice
 * languages are parsed after the Wikipedia data is loaded, and their native names come from
 * getWikiLang. getDefaultPage fills the start-page template again on every call.
 */
package au.com.dalvetra.wt;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import au.com.dalvetra.io.IO;
import au.com.dalvetra.json.util.OrderedDataMap;
import au.com.dalvetra.parser.XML;
import au.com.dalvetra.wiki.ResourceWiki;
import au.com.dalvetra.wiki.wiki.WikiHtml;
import au.com.dalvetra.wiki.wiki.WikiLang;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wt.model.WikipediaSite;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Resources Manager
 *
 * It is a convenient class so that you don't need to deal with the resources files on your
 * own.
 *
 */

public class ResourceManager extends ResourceWiki {

    public static final String LOG_TAG = "ResourceManager";

    // *** Variables
    private Context context;
    // Templates for HTML output
    private String knowledgeIsPower;
    /**
     * Set by loadDefaultPage from a string resource and passed as the last format argument in
     * getDefaultPage.
     */
    private String bacon;
    private String defaultPageHtmlTemplate;
    private String sectionHtmlTemplate;

    // *** Data shared among the application
    private WikiPage defaultPage;          // This is default page shown when the application starts

    // *** Google Voice-supported languages
    private HashMap<String, VoiceLanguage> voiceLangs;
    /**
     * These three arrays line up by index and are sorted by language code; they stay null when no
     * voice language was loaded.
     */
    private String[] gvrLangs;
    private String[] gvrLangNatives;
    private String[] gvrLangCodes;
    /**
     * Chosen in initialize from the device locale, with "en" as the fallback.
     */
    private String defaultLangCode;

    /**
     * Each colour starts as white; the constructor then replaces all five, reading three of them
     * from colour resources.
     */
    public int colorOfflineFullArticle = Color.WHITE;
    public int colorOfflineModeLight = Color.WHITE;
    public int colorOfflineModeDark = Color.WHITE;
    public int colorBlack = Color.WHITE;
    public int colorWhite = Color.WHITE;


    /**
     * The context must be non-null, because it is used for resources before initialize runs and
     * for every asset read after that.
     */
    public ResourceManager(Context context) {

        this.context = context;

        colorOfflineFullArticle = context.getResources().getColor(R.color.article_offline_color);
        colorOfflineModeLight = context.getResources().getColor(R.color.offline_mode_color_light);
        colorOfflineModeDark = context.getResources().getColor(R.color.offline_mode_color_dark);

        colorBlack = Color.BLACK;
        colorWhite = Color.WHITE;

        initialize();
    }

    @Override
    public void initialize() {
        try {
            // A failure in the superclass setup is only logged, so the asset loading below still
            // runs.
            super.initialize();
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Unable to initialize resource manager");
        }

        try {
            // Sites are loaded only when the static list is still null, so a second
            // ResourceManager reuses what the first one loaded.
            if (ResourceWiki.getWikipedias() == null)
                loadWikipediaSites(context.getAssets().open("wikipedia/sites.txt"));
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "cannot open sites.txt from the assets folder");
        }
        try {
            // Names are reloaded when the static map is null or empty.
            if (ResourceWiki.getWikipediaNames() == null || ResourceWiki.getWikipediaNames().size() == 0)
                loadWikipediaNames(context.getAssets().open("wikipedia/wikipedia-names.txt"));
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "cannot open sites.txt from the assets folder");
        }

        // A fresh map on each initialize call, so languages from an earlier run are discarded
        // before the file is parsed again.
        voiceLangs = new HashMap<String, VoiceLanguage>();
        loadGvrSupportedLanguages();

        // The keys are the first field of each supported.txt line, so a device language "fr" is
        // chosen only if some line's code is exactly "fr"; otherwise "en" is set, even when "en"
        // is not a key.
        if ( voiceLangs.containsKey( Locale.getDefault().getLanguage() ) )
            setDefaultLangCode( Locale.getDefault().getLanguage() );
        else
            setDefaultLangCode( "en" );

        // Open external HTML templates
        loadSectionHtmlTemplate();
        loadDefaultPage();

        loadFontCssTemplate();
    }

    /**
     * Load the font CSS Template
     * @return the font CSS Template as a String
     */
    public String loadFontCssTemplate() {
        // Returns an empty string when the asset cannot be read.
        String fontTemplateStr = "";
        try {
            InputStream fontTemplate = context.getAssets().open("templates/font.css");
            // The bytes are decoded with the platform default charset.
            fontTemplateStr = new String(IO.readFileIntoBytes(fontTemplate));
        }
        catch (IOException e) {
            Log.e(LOG_TAG, "IO Error in loading the fontCssTemplate file");
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Unknown error in loading the fontCssTemplate file");
        }

        return fontTemplateStr;
    }

    /**
     * Returns null on any read error, unlike loadFontCssTemplate, which returns an empty string.
     */
    public String loadDefaultLanguageLinks() {
        String defaultLang = null;
        InputStream lang = null;
        try {
            lang = context.getAssets().open("bacon_lang_links.xml");
            defaultLang = new String(IO.readFileIntoBytes(lang));
        }
        catch ( Exception e) {
            Log.e(LOG_TAG, "Error"+(e.getMessage()!=null ? e.getMessage() : " in loading the bacon_lang_links.xml") );
        }
        finally {
            if ( lang != null ) {
                // An error on close is ignored so that it cannot replace the result that was
                // already read.
                try { lang.close(); } catch ( IOException e) { }
            }
        }

        return defaultLang;
    }

    private void loadDefaultPage() {

        try {
            // The page object is created before any asset read, so defaultPage is set even when
            // the template fails to load.
            defaultPage = new WikiPage();
            // Relative links in the page then resolve against the app's assets folder.
            defaultPage.setBaseUrl("file:///android_asset/");
            InputStream defaultHtmlTemplate = context.getAssets().open("knowledge.html");
            defaultPageHtmlTemplate = new String(IO.readFileIntoBytes(defaultHtmlTemplate));
            knowledgeIsPower = XML.unXMLify2(context.getString(R.string.knowledge_is_power));
            bacon = XML.unXMLify2(context.getString(R.string.francis_bacon));
        }
        catch (IOException e) {
            Log.e(LOG_TAG, "IO Error in loading the knowledge html file");
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Unknown error in loading the knowledge html file");
        }

    }


    /**
     * On any failure the template falls back to WikiHtml.html_section_div.
     */
    private void loadSectionHtmlTemplate() {
        try {
            InputStream inputStream = context.getAssets().open("section.html");
            sectionHtmlTemplate = new String(IO.readFileIntoBytes(inputStream));
        }
        catch (IOException e) {
            Log.e(LOG_TAG, "IO Error in loading the section html file");
            sectionHtmlTemplate = WikiHtml.html_section_div;
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Unknown error in loading the section html file");
            sectionHtmlTemplate = WikiHtml.html_section_div;
        }
    }

    /** Load supported languages for Google Voice Recognition */
    private void loadGvrSupportedLanguages() {

        try {
            InputStream inputStream = context.getAssets().open("supported.txt");
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String line;
                String[] split;
                VoiceLanguage l;

                // Reading stops at the first blank line as well as at the end of the file, so
                // lines after a blank line are never parsed.
                while ((line = reader.readLine()) != null && line.trim().length() > 0) {
                    if (line.charAt(0) == '#')
                        // Comments
                        continue;
                    else {
                        // <en-uk>;uk;English (United Kingdom);Africa,Bosnia and Herzegovina,Cyprus,European Union,Georgia,Egypt,Israel,Kenya,Lebanon,Montenegro,Moldova,Morocco,Macedonia,Nigeria,
                        split = line.split(";");
                        // Lines with fewer than three fields are skipped. For example,
                        // "a;b,c;Name;X,Y" gives code a, domains [b, c], name Name and areas [X,
                        // Y].
                        if ( split.length > 2) {
                            l = new VoiceLanguage();
                            l.langCode = split[0];
                            l.wikiDomains = split[1].split(",");
                            l.langName = split[2];
                            // The native name comes from the first domain's WikiLang; if there is
                            // none, the English name is used.
                            WikiLang lang = getWikiLang(l.wikiDomains[0]);
                            if ( lang != null )
                                l.langNative = lang.getName();
                            else
                                l.langNative = l.langName;
                            // Without a fourth field, areas stays null.
                            if ( split.length > 3 && split[3] != null )
                                l.areas = split[3].split(",");
                            // If two lines share a code, the later line replaces the earlier one.
                            voiceLangs.put(l.langCode, l);
                        }
                    }
                }
                reader.close();
            }

        }
        catch (IOException e) {
            Log.e(LOG_TAG, "IO Error in loading the Wikipedia site matrix xml file");
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Unknown error in loading the Wikipedia site matrix xml file");
        }

        int i = 0;
        // With no languages, the arrays keep their earlier values, which are null on the first
        // load.
        if ( voiceLangs.size() > 0 ) {
            Set<String> keySet = voiceLangs.keySet();
            List<String> keyList = new ArrayList<String>(keySet);
            Collections.sort(keyList);

            gvrLangs = new String[keySet.size()];
            gvrLangNatives = new String[keySet.size()];
            gvrLangCodes = new String[keySet.size()];
            // All three arrays are filled in ascending code order, so one index names one language
            // in each.
            for ( String l: keyList ) {
                gvrLangCodes[i] = l;
                gvrLangNatives[i] = voiceLangs.get(l).langNative;
                gvrLangs[i] = voiceLangs.get(l).langName;
                i++;
            }
        }
    }


    /**
     * The three getters return the shared arrays themselves, so callers see the same objects and
     * may get null.
     */
    public String[] getGvrSupportedLanguages() {
        return gvrLangs;
    }

    public String[] getGvrSupportedLanguageNatives() {
        return gvrLangNatives;
    }

    public String[] getGvrSupportedLanguageCodes() {
        return gvrLangCodes;
    }

    @Override
    public String getString(int resourceId) {
        return context.getResources().getString(resourceId);
    }

    public String getDefaultLangCode() {
        return defaultLangCode;
    }

    /**
     * The code is not checked against the loaded voice languages.
     */
    public void setDefaultLangCode(String langCode) {
        this.defaultLangCode = langCode;
    }

    /**
     * Returns null for a code that is not in the map.
     */
    public VoiceLanguage getVoiceLanguage(String lang) {
        return voiceLangs.get(lang);
    }

    public String getSectionHtmlTemplate() {
        return sectionHtmlTemplate;
    }

    public void setSectionHtmlTemplate(String template) {
        this.sectionHtmlTemplate = template;
    }

    public WikiPage getDefaultPage() {
        // The template's placeholders must match these six arguments in order: style and script
        // from a new WikiPage, the maximum div width, "40%", the start percent with "%" added, and
        // then the two quote strings.
        defaultPage.setHtml(String.format(defaultPageHtmlTemplate, new WikiPage().createStyleAndScript(),
                context.getResources().getInteger(R.integer.div_width_max), "40%",
                context.getResources().getInteger(R.integer.div_start_percent)+"%", knowledgeIsPower, bacon));
        // The same shared instance is returned each time, with its HTML overwritten.
        return defaultPage;
    }



    /**
     * Reads lines such as "en:English", stopping at the first blank line. A line is kept only if
     * it splits into exactly two parts, so a name that contains ':' is dropped.
     */
    @Override
    public void loadWikipediaNames(InputStream inputStream) throws Exception  {

        OrderedDataMap wikipediaNames = null;
        if (inputStream != null) {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(inputStreamReader);

            String line;
            String[] sitesParts;
            WikipediaSite wiki = null;
            WikiLang lang = null;

            while ((line = reader.readLine()) != null && line.trim().length() > 0) {
                if (line.charAt(0) == '#')
                    // Comments
                    continue;
                else {
                    // en:English
                    sitesParts = line.split(":");
                    if ( sitesParts.length == 2 ) {
                        // The map is created on the first valid line and published to the static
                        // field straight away; if the file has no valid line, the static field is
                        // left as it was.
                        if ( wikipediaNames == null ) {
                            wikipediaNames = new OrderedDataMap<String, String>();
                            ResourceWiki.wikipediaNames = wikipediaNames;
                        }

                        lang = getWikiLang(sitesParts[0]);
                        wiki = new WikipediaSite(sitesParts[0], sitesParts[1], lang);
                        wikipediaNames.putInOrder(sitesParts[0], wiki);
                    }
                }
            }
            reader.close();
        }
    }

    /**
     * May return null if the names were never loaded.
     */
    public static OrderedDataMap getOrderedWikipediaNames() {
        return (OrderedDataMap)ResourceWiki.wikipediaNames;
    }

    /**
     * Requires the names to have been loaded. Returns "Wikipedia" for a domain that has no entry.
     */
    public static String getWikipediaName(String domain) {

        WikipediaSite ws = (WikipediaSite) ResourceWiki.wikipediaNames.get(domain);
        if (ws != null)
            return ws.getName();
        return "Wikipedia";
    }


    /*****************************************************************************************
     *   Inner Class
     *****************************************************************************************/

    public class VoiceLanguage {
        /**
         * Either the native name from WikiLang or a copy of langName.
         */
        public String langNative;
        String langCode;
        String langName;
        public String[] wikiDomains;
        /**
         * Null when the line had no fourth field.
         */
        String[] areas;

        public String[] getWikiDomains() {
            return wikiDomains;
        }
    }



}
