/*
 * Fetches URLs over HttpURLConnection as bytes or text. getBytes opens a connection through toUrl,
 * which may reroute it to the configured host, then read checks the status and drains the body.
 * Each read leaves the response code and the charset from the Content-Type header in fields, and
 * get decodes with that charset inside the same synchronized call.
 */
package au.com.dalvetra.services;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import au.com.dalvetra.io.IO;

/**
 * A plain HTTP client over java.net.HttpURLConnection.
 * <p>
 * Host setting: when the system property {@value #HOST_PROPERTY} is set (e.g. "127.0.0.1:8089"),
 * a request for http(s)://HOST[:port]/PATH?QUERY goes to http://&lt;value&gt;/HOST/PATH?QUERY
 * instead. The callers' URLs stay as they are.
 * <p>
 * One request runs at a time per instance; {@link HttpPool} hands out several instances.
 */
public class HttpConnection {

    public static final String BROWSER_USER_AGENT_MOBILE =
            "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    public static final String HOST_PROPERTY = "dalvetra.http.host";

    private String userAgent = BROWSER_USER_AGENT_MOBILE;
    private int timeout = 30000;
    private int responseCode;
    private Charset charset = StandardCharsets.UTF_8;

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * The URL a request really goes to (see the host setting above).
     */
    public static URL toUrl(String url) throws IOException {
        URL u = new URL(url);
        String host = System.getProperty(HOST_PROPERTY);
        String proto = u.getProtocol();
        // No reroute when the property is unset or empty, for non-HTTP schemes, or when the URL
        // already targets the configured host, so a rerouted URL is not rerouted again.
        if (host == null || host.isEmpty() || !(proto.equals("http") || proto.equals("https"))
                || u.getAuthority().equalsIgnoreCase(host))
            return u;
        // getFile keeps path and query, but the original scheme and port are dropped; only the
        // host name survives, as the first path segment.
        return new URL("http://" + host + "/" + u.getHost() + u.getFile());
    }

    public String get(String url) throws IOException {
        return get(url, 0);
    }

    /**
     * GETs url as text. With ifModifiedSince &gt; 0 the request is conditional and an unchanged
     * resource (304) gives null.
     */
    public synchronized String get(String url, long ifModifiedSince) throws IOException {
        byte[] body = getBytes(url, ifModifiedSince);
        return body == null ? null : new String(body, charset);
    }

    public byte[] getBytes(String url) throws IOException {
        return getBytes(url, 0);
    }

    public synchronized byte[] getBytes(String url, long ifModifiedSince) throws IOException {
        HttpURLConnection conn = open(url);
        // setIfModifiedSince takes milliseconds since the epoch; zero or less sends an
        // unconditional request.
        if (ifModifiedSince > 0)
            conn.setIfModifiedSince(ifModifiedSince);
        return read(conn, ifModifiedSince > 0);
    }


    protected HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) toUrl(url).openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setInstanceFollowRedirects(true);
        if (userAgent != null)
            conn.setRequestProperty("User-Agent", userAgent);
        return conn;
    }

    private byte[] read(HttpURLConnection conn, boolean conditional) throws IOException {
        try {
            responseCode = conn.getResponseCode();
            charset = charsetOf(conn.getContentType());
            // A 304 counts only for conditional requests; on an unconditional one it falls into
            // the non-2xx branch and throws.
            if (conditional && responseCode == HttpURLConnection.HTTP_NOT_MODIFIED)
                return null;
            if (responseCode < 200 || responseCode >= 300) {
                // The error body is closed unread, and the failure is reported as an IOException
                // naming the code and the connection's URL.
                InputStream err = conn.getErrorStream();
                if (err != null)
                    err.close();
                throw new IOException("HTTP " + responseCode + " for " + conn.getURL());
            }
            return IO.inputStreamToBytes(conn.getInputStream());
        } finally {
            // Disconnecting in finally releases the connection on success, 304 and error alike.
            conn.disconnect();
        }
    }

    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                // The parameter name is matched case-insensitively and quotes are stripped, e.g.
                // Charset="ISO-8859-1" gives ISO-8859-1; an unknown or malformed name falls back
                // to UTF-8.
                if (part.toLowerCase().startsWith("charset=")) {
                    try {
                        return Charset.forName(part.substring(8).replace("\"", ""));
                    } catch (RuntimeException e) {
                        break;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }
}
