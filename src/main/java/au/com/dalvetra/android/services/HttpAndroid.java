package au.com.dalvetra.android.services;

import android.os.Build;

import au.com.dalvetra.services.HttpConnection;

/**
 * The HTTP connection used on Android: it names the device's Android release in its user agent.
 */
public class HttpAndroid extends HttpConnection {

    public HttpAndroid() {
        setUserAgent(BROWSER_USER_AGENT_MOBILE.replace("Android 10", "Android " + Build.VERSION.RELEASE));
    }
}
