package au.com.dalvetra.wt;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.IOException;

/**
 * The app's Play expansion (OBB) files: their names, whether they are in place, and the main one
 * opened as a zip.
 */
public class APKExtension {

    private final Context context;

    public APKExtension(Context context) {
        this.context = context;
    }

    private int getVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * E.g. "main.70003.au.com.dalvetra.wiki.offline.full.zh.obb".
     */
    private String getExpansionFileName(boolean main) {
        return (main ? "main." : "patch.") + getVersionCode() + "." + context.getPackageName() + ".obb";
    }

    public String getMainExpansionFileName() {
        return getExpansionFileName(true);
    }

    public String getPatchExpansionFileName() {
        return getExpansionFileName(false);
    }

    /**
     * The main file must be in the directory; the patch only when a patch size is configured. A
     * configured size above 0 must match the file's length.
     */
    public boolean expansionFilesDelivered(String obbPath) {
        if (obbPath == null) {
            return false;
        }
        int mainSize = context.getResources().getInteger(R.integer.expansion_size_main);
        int patchSize = context.getResources().getInteger(R.integer.expansion_size_patch);

        return isDelivered(new File(obbPath, getMainExpansionFileName()), mainSize, true)
                && isDelivered(new File(obbPath, getPatchExpansionFileName()), patchSize, patchSize > 0);
    }

    private static boolean isDelivered(File file, long size, boolean required) {
        if (!file.exists()) {
            return !required;
        }
        return size <= 0 || file.length() == size;
    }

    public ZipResourceFile getAPKExpansionZipFile(String obbPath) throws IOException {
        if (obbPath == null) {
            throw new IOException("no expansion file path");
        }
        return new ZipResourceFile(new File(obbPath, getMainExpansionFileName()).getAbsolutePath());
    }
}
