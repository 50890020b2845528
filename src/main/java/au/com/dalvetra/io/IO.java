/*
 * Reads a stream to its end into a byte array, closing it even when reading fails.
 */
package au.com.dalvetra.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads whole streams into memory.
 */
public class IO {

    public static byte[] inputStreamToBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    public static byte[] readFileIntoBytes(InputStream in) throws IOException {
        // Works on any stream, not only a file, by delegating to inputStreamToBytes.
        return inputStreamToBytes(in);
    }
}
