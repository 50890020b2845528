/*
 * Resolves an index file name to a path: names starting with the path separator are returned
 * unchanged, otherwise the first directory holding a non-empty file of that name gives its
 * absolute path, else null.
 */
package au.com.dalvetra.wt;

import java.io.File;

public class AppHelpers {
    public static String getIndexFileFullPath(String indexFile, String[] scriptDirs) {
        if (indexFile.charAt(0) == File.separatorChar)
            return indexFile;

        File f;
        for (String dir : scriptDirs) {
            f = new File(dir + File.separator + indexFile);
            if (f.exists() && f.length() > 0)
                return f.getAbsolutePath();
        }

        return null;
    }

    public static String getIndexFileFullPath(String indexFile, String scriptDir, String defaultScriptDir) {
        return getIndexFileFullPath(indexFile, new String[]{scriptDir, defaultScriptDir});
    }
}
