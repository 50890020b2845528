package au.com.dalvetra.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * File copying with progress reports. The helpers report 0..100 per piece through
 * {@link Progress#infoProgress}; moving to the next stage is left to the callers.
 */
public class FileUtils {

    public interface Progress {
        void infoProgress(Integer percent);

        void moveToNextStage();
    }

    public static void copyFile(byte[] data, File dst) throws IOException {
        OutputStream out = new FileOutputStream(dst);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * Copies the stream into dst; expectedSize (when positive) drives the reported percentage.
     */
    public static void copyFile(InputStream in, File dst, Progress progress, long expectedSize) throws IOException {
        makeParentFolder(dst);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                copy(in, out, Long.MAX_VALUE, progress, expectedSize);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Copies one piece of srcPath to dstPath. pos -1 takes the leading length bytes, pos 0 the
     * trailing length bytes (the rest of the file after its head), and a positive pos the
     * length bytes starting there.
     */
    public static void copyPiece(String srcPath, String dstPath, int pos, int length, Progress progress) throws IOException {
        RandomAccessFile src = new RandomAccessFile(srcPath, "r");
        try {
            OutputStream out = new FileOutputStream(dstPath);
            try {
                long start = pos < 0 ? 0 : pos == 0 ? Math.max(0, src.length() - length) : pos;
                src.seek(start);
                InputStream in = new InputStream() {
                    @Override
                    public int read() throws IOException {
                        return src.read();
                    }

                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        return src.read(b, off, len);
                    }
                };
                copy(in, out, length, progress, length);
            } finally {
                out.close();
            }
        } finally {
            src.close();
        }
    }

    /**
     * Copies src over dst unless dst already has the same size. A missing src is left alone.
     */
    public static void copyPieceIfNotTheSame(String srcPath, String dstPath, Progress progress) throws IOException {
        if (srcPath == null || dstPath == null)
            return;
        File src = new File(srcPath);
        File dst = new File(dstPath);
        if (!src.exists() || (dst.exists() && dst.length() == src.length()))
            return;
        makeParentFolder(dst);
        copyPiece(srcPath, dstPath, -1, (int) src.length(), progress);
    }

    private static void makeParentFolder(File file) {
        File parent = file.getParentFile();
        if (parent != null)
            parent.mkdirs();
    }

    static long copy(InputStream in, OutputStream out, long max, Progress progress, long expected) throws IOException {
        byte[] buf = new byte[65536];
        long done = 0;
        int lastPercent = -1;
        int n;
        while (done < max && (n = in.read(buf, 0, (int) Math.min(buf.length, max - done))) != -1) {
            out.write(buf, 0, n);
            done += n;
            if (progress != null && expected > 0) {
                int percent = (int) Math.min(100, done * 100 / expected);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    progress.infoProgress(percent);
                }
            }
        }
        return done;
    }
}
