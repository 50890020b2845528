/*
 * Hands out shared HttpConnection instances in turn from a static list; all state is static, so
 * the singleton instance carries none.
 */
package au.com.dalvetra.services;

import java.util.ArrayList;
import java.util.List;

/**
 * A pool of HTTP clients handed out in turn. When it is empty, getConnection makes one of the
 * registered connection class.
 */
public class HttpPool {

    /**
     * Used only to fill an empty pool; a class without a usable no-argument constructor falls back
     * to a plain HttpConnection.
     */
    private static Class<? extends HttpConnection> connectionClass = HttpConnection.class;
    private static final List<HttpConnection> pool = new ArrayList<HttpConnection>();
    private static HttpPool instance;
    private static int next;

    public static void setHttpConnectionClass(Class<? extends HttpConnection> cls) {
        connectionClass = cls;
    }

    public static synchronized HttpPool getInstance() {
        if (instance == null)
            instance = new HttpPool();
        return instance;
    }

    public static synchronized int size() {
        return pool.size();
    }

    public static synchronized void addHttpInstance(HttpConnection connection) {
        pool.add(connection);
    }

    public static synchronized HttpConnection getConnection() {
        if (pool.isEmpty()) {
            try {
                pool.add(connectionClass.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                pool.add(new HttpConnection());
            }
        }
        // The shared counter cycles through the list, e.g. with three instances successive calls
        // get indices 0, 1, 2, 0.
        return pool.get(next++ % pool.size());
    }
}
