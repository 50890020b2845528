/*
 * Wraps package manager and context calls in static helpers. Existence and version lookups return
 * false or null instead of throwing NameNotFoundException, and storage roots are derived from the
 * app's per-volume external files directories. Launching another app goes through its launch
 * intent. No state is kept between calls.
 */
package au.com.dalvetra.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Small helpers around the platform: SDK level, packages, storage volumes, launching apps.
 */
public class AndroidUtils {

    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean doesPackageExist2(String packageName, Context context) {
        try {
            // Flags 0 asks for no extra package details; only whether the lookup succeeds matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getPackageVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns null instead of throwing when the app's own package cannot be found.
            return null;
        }
    }

    public static boolean isAppDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The root of every mounted storage volume, the primary one first; found from the app's
     * files directory on each volume ({@code <root>/Android/data/<package>/files}).
     */
    public static String[] getStorageDirectories(Context context) {
        // LinkedHashSet keeps the volume order of getExternalFilesDirs, primary first, and drops
        // roots that come out the same.
        Set<String> roots = new LinkedHashSet<String>();
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs != null) {
            for (File dir : dirs) {
                // The array holds null for a volume that is not currently available.
                if (dir == null)
                    continue;
                String path = dir.getAbsolutePath();
                // For /storage/emulated/0/Android/data/com.example/files the match is at index 19,
                // so the root is /storage/emulated/0.
                int i = path.indexOf(File.separator + "Android" + File.separator + "data" + File.separator);
                // i > 0 rules out both no match (-1) and a match at the very start; the whole path
                // is kept then.
                roots.add(i > 0 ? path.substring(0, i) : path);
            }
        }
        return roots.toArray(new String[0]);
    }

    /**
     * Starts another app's launcher activity with the given flags and extras.
     */
    public static void startApp(Activity activity, String packageName, int flags, Bundle extras)
            throws PackageManager.NameNotFoundException {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        // A package with no launcher activity is reported the same way as an unknown package.
        if (intent == null)
            throw new PackageManager.NameNotFoundException(packageName);
        // addFlags merges the given flags with those already on the launch intent.
        intent.addFlags(flags);
        if (extras != null)
            intent.putExtras(extras);
        activity.startActivity(intent);
    }

    public static void gotoMarket(Activity activity, String marketUrl) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
    }

    /**
     * Disables the app's launcher entry, so its icon leaves the launcher.
     */
    public static void hideAppIcon(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(activity.getPackageName());
        // Falls back to the calling activity's own component when the package has no launch
        // intent.
        ComponentName component = launch != null ? launch.getComponent() : activity.getComponentName();
        // DONT_KILL_APP keeps the process running while the component is disabled.
        pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
