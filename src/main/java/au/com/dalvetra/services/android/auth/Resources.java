package au.com.dalvetra.services.android.auth;

public class Resources {

    /**
     * The theme attribute of the icon for a network's dialogs. An attribute resolves through the
     * theme in use, so the light and the dark theme each give their own drawable.
     */
    public static int getIconResourceId(int networkType, boolean lightTheme) {
        return android.R.attr.alertDialogIcon;
    }
}
