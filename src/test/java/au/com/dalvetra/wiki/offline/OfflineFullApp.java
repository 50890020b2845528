package au.com.dalvetra.wiki.offline;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import au.com.dalvetra.android.CommonApplicationImpl;

/**
 * The app installed as the offline full flavour for Dutch (tests run it with
 * {@code @Config(application = OfflineFullApp.class)}): the app and its services report the
 * flavour's package name, which App.initNow picks the flavour from. Robolectric keeps the
 * manifest's package for activity contexts, so the package manager knows the app under both.
 */
public class OfflineFullApp extends CommonApplicationImpl {
    public static final String PACKAGE = "au.com.dalvetra.wiki.offline.full.nl";

    private String manifestPackage;

    @Override
    protected void attachBaseContext(Context base) {
        manifestPackage = base.getPackageName();
        super.attachBaseContext(new ContextWrapper(base) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        });
    }

    @Override
    public void onCreate() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(manifestPackage,
                    PackageManager.GET_META_DATA | PackageManager.GET_SERVICES);
            info.packageName = PACKAGE;
            info.applicationInfo.packageName = PACKAGE;
            shadowOf(getPackageManager()).installPackage(info);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
