package au.com.dalvetra.wiki.wiki.api.response;

/**
 * Place holder for an action=mobileview response; the pages are parsed by WikiParser.
 */
public class MobileViewJson {
}
