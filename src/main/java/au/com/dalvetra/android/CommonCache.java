/*
 * Reads and writes files under the directory that the CacheManager base class supplies through
 * getCacheDir. Names are taken relative to it, so a name such as sub/file.txt lands in a
 * subfolder. Text is encoded as UTF-8 both ways, and save creates missing parent folders first.
 * outputStreamToFile writes to a freshly named file rather than to a name the caller picks.
 */
package au.com.dalvetra.android;

import android.content.Context;

import au.com.dalvetra.android.utils.CacheManager;
import au.com.dalvetra.io.IO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A cache folder holding named files.
 */
public class CommonCache extends CacheManager {

    public CommonCache(Context context, String folder) {
        super(context, folder);
    }

    public CommonCache(Context context, String folder, CacheLocation location) {
        super(context, folder, location);
    }

    public void makeDirectory() {
        // mkdirs returns false both when the folder already exists and when creation fails; the
        // result is ignored.
        getCacheDir().mkdirs();
    }

    public void makeDirectory(String subFolder) {
        new File(getCacheDir(), subFolder).mkdirs();
    }

    public boolean exists(String name) {
        return new File(getCacheDir(), name).exists();
    }

    public String getCacheFilePathName(String name) {
        return new File(getCacheDir(), name).getAbsolutePath();
    }

    public String getCacheFilePathName(String subFolder, String name) {
        return new File(new File(getCacheDir(), subFolder), name).getAbsolutePath();
    }

    public void save(String name, byte[] data) throws IOException {
        File file = new File(getCacheDir(), name);
        // Creates the intermediate folders of a nested name. An existing file of the same name is
        // overwritten.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        // The finally block closes the stream even when the write fails; the exception still
        // reaches the caller.
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    public void writeText(String name, String text) throws IOException {
        save(name, text.getBytes(StandardCharsets.UTF_8));
    }

    public String readText(String name) throws IOException {
        // A missing file surfaces as FileNotFoundException, which is an IOException.
        return new String(IO.inputStreamToBytes(new FileInputStream(new File(getCacheDir(), name))),
                StandardCharsets.UTF_8);
    }

    /**
     * Writes the stream's bytes to a new file in this cache; null when that fails.
     */
    public File outputStreamToFile(ByteArrayOutputStream stream) {
        try {
            // The folder must exist first, because createTempFile throws IOException for a missing
            // directory.
            makeDirectory();
            // A null suffix gives the new file a unique name starting with cache and ending in
            // .tmp.
            File file = File.createTempFile("cache", null, getCacheDir());
            OutputStream out = new FileOutputStream(file);
            try {
                stream.writeTo(out);
            } finally {
                out.close();
            }
            return file;
        } catch (IOException e) {
            // Any I/O failure gives null; a file created before the failure is not removed.
            return null;
        }
    }
}
