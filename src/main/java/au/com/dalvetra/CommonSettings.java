package au.com.dalvetra;

/**
 * Device-wide settings shared by the framework.
 */
public class CommonSettings {
    private static boolean landscapeMode;

    public static void setIsLandscapeMode(boolean landscape) {
        landscapeMode = landscape;
    }
}
