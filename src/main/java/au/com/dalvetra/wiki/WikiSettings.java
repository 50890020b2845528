package au.com.dalvetra.wiki;

/**
 * Options of the Wikipedia API. The HTTPS switch is kept in a static so that the URL builders of
 * WikiApiConfig see the value set through any instance.
 */
public class WikiSettings {

    private static boolean secureConnection = false;

    public static boolean isSecure() {
        return secureConnection;
    }

    public boolean isSecureConnectionEnabled() {
        return secureConnection;
    }

    public void enableSecureConnection(boolean enabled) {
        secureConnection = enabled;
    }
}
