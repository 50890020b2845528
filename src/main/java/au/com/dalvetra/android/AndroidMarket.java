package au.com.dalvetra.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * The app store: market URLs of packages, opening a package's store page, and whether this app
 * was installed from Google Play.
 */
public class AndroidMarket {

    private static final String MARKET_URL_PREFIX = "market://details?id=";
    private static final String GOOGLE_PLAY_URL_PREFIX = "https://play.google.com/store/apps/details?id=";
    private static final String GOOGLE_PLAY_INSTALLER = "com.android.vending";

    private final Context context;

    public AndroidMarket(Context context) {
        this.context = context;
    }

    /**
     * A null URL gives false rather than throwing.
     */
    public static boolean isMarketUrl(String url) {
        return url != null && url.startsWith("market://");
    }

    public static String getPackageNameFromMarketUrl(String url) {
        return Uri.parse(url).getQueryParameter("id");
    }

    public static String getGooglePlayHttpUrl(String packageName) {
        return GOOGLE_PLAY_URL_PREFIX + packageName;
    }

    public String getMarketUrl(String packageName) {
        return MARKET_URL_PREFIX + packageName;
    }

    /**
     * Opens the package's page in a store app, or on the Google Play web site when there is none.
     */
    public void goToMarketById(String packageName) {
        try {
            open(getMarketUrl(packageName));
        } catch (ActivityNotFoundException e) {
            open(getGooglePlayHttpUrl(packageName));
        }
    }

    private void open(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-activity context, such as an application or service,
        // needs FLAG_ACTIVITY_NEW_TASK, or the platform throws.
        if (!(context instanceof android.app.Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @SuppressWarnings("deprecation")
    public boolean isFromGooglePlayStore() {
        String installer;
        try {
            // getInstallerPackageName is deprecated from API 30, so the install source info is
            // used there instead.
            if (Build.VERSION.SDK_INT >= 30)
                installer = context.getPackageManager().getInstallSourceInfo(context.getPackageName())
                        .getInstallingPackageName();
            else
                installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Exception e) {
            // Any lookup failure counts as not installed from Play.
            installer = null;
        }
        // Calling equals on the constant stays null-safe, so an unknown installer gives false.
        return GOOGLE_PLAY_INSTALLER.equals(installer);
    }
}
