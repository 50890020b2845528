/*
 * Compresses a byte array in memory with gzip. It also decompresses a gzip file into another file
 * through FileUtils.copy, which reports progress against the expected uncompressed length.
 */
package au.com.dalvetra.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * gzip compression over java.util.zip.
 */
public class GZIP {

    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(bytes);
        try {
            out.write(data);
        } finally {
            // Closing the gzip stream before reading the bytes writes the gzip trailer; reading
            // earlier would give incomplete output.
            out.close();
        }
        return bytes.toByteArray();
    }

    /**
     * Gunzips gzSrc into dst; expectedLen (the uncompressed size, when positive) drives progress.
     */
    public static void decompressToFile(File gzSrc, File dst, FileUtils.Progress progress, long expectedLen) throws IOException {
        InputStream in = new GZIPInputStream(new FileInputStream(gzSrc));
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Using Long.MAX_VALUE as the limit copies until the gzip stream ends.
                FileUtils.copy(in, out, Long.MAX_VALUE, progress, expectedLen);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
