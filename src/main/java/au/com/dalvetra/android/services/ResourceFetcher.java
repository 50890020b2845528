package au.com.dalvetra.android.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import au.com.dalvetra.android.utils.CacheManager;
import au.com.dalvetra.services.HttpConnection;
import au.com.dalvetra.services.HttpPool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Fetches resources of type T named by a location (a URL or a file path) and keeps them as files
 * in its cache folder, under the hash of the URL. F is the type of whoever asked, to which
 * handleResult hands an asynchronously fetched resource on the main thread.
 */
public abstract class ResourceFetcher<T, F> extends CacheManager {

    private static final String LOG_TAG = "ResourceFetcher";

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ResourceFetcher");
            t.setDaemon(true);
            return t;
        }
    });

    private Handler mainHandler;

    public ResourceFetcher(Context context, String folder) {
        super(context, folder);
    }

    public abstract void handleResult(F caller, T object);

    /**
     * Makes a T of a downloaded stream.
     */
    protected abstract T processInputStream(InputStream stream, String encoding) throws Exception;

    /**
     * A full path is used as it is; anything else is cached under the hash of its name.
     */
    public File locationToFile(String location, boolean fullPath) {
        if (fullPath)
            return new File(location);
        return new File(getCacheDirectoryFromLocation(), urlHashCodeToString(location));
    }

    /**
     * A file path, not a URL (a protocol-relative "//host/..." URL is not a path).
     */
    protected static boolean isLocalPath(String location) {
        return location.startsWith(File.separator) && !location.startsWith("//");
    }

    /**
     * The cached copy of the resource, null when there is none.
     */
    public T fileCheck(String location) throws Exception {
        File file = locationToFile(location, isLocalPath(location));
        return file.isFile() && file.length() > 0 ? read(file) : null;
    }

    public T load(String location) throws Exception {
        return read(locationToFile(location, isLocalPath(location)));
    }

    @SuppressWarnings("unchecked")
    public T read(File file) throws Exception {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            return (T) in.readObject();
        } finally {
            in.close();
        }
    }

    public void write(T object, File file) throws Exception {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        try {
            out.writeObject(object);
        } finally {
            out.close();
        }
    }

    /**
     * Downloads the resource at url through the HTTP pool, keeping its bytes in the cache when
     * caching is possible.
     */
    protected T download(String url) throws Exception {
        HttpConnection http = HttpPool.getConnection();
        byte[] data = http.getBytes(url.startsWith("//") ? "https:" + url : url);
        if (data == null || data.length == 0)
            return null;
        if (isCacheEnabled()) {
            OutputStream out = new FileOutputStream(locationToFile(url, false));
            try {
                out.write(data);
            } finally {
                out.close();
            }
        }
        return processInputStream(new ByteArrayInputStream(data), null);
    }

    /**
     * The resource from the cache, or else downloaded (blocking); null when neither works.
     */
    public T fetch(String location, F caller) {
        if (location == null)
            return null;
        try {
            T object = fileCheck(location);
            if (object == null && !isLocalPath(location))
                object = download(location);
            return object;
        } catch (Exception e) {
            Log.w(LOG_TAG, "fetching " + location + " failed: " + e);
            return null;
        }
    }

    /**
     * With async, fetches in the background and hands the result to handleResult on the main
     * thread; otherwise as fetch(location, caller) followed by handleResult.
     */
    public void fetch(final String location, final F caller, boolean async) {
        if (!async) {
            deliver(location, caller, fetch(location, caller));
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final T object = fetch(location, caller);
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(location, caller, object);
                    }
                });
            }
        });
    }

    protected void deliver(String location, F caller, T object) {
        handleResult(caller, object);
    }

    protected synchronized Handler getMainHandler() {
        if (mainHandler == null)
            mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }
}
