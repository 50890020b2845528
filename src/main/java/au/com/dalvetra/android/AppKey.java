package au.com.dalvetra.android;

/**
 * Holds the app's licensing public key as set by the app.
 */
public class AppKey {
    private static String publicKey;

    public static void setPublicKey(String key) {
        publicKey = key;
    }
}
