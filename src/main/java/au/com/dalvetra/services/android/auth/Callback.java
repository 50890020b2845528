package au.com.dalvetra.services.android.auth;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import au.com.dalvetra.services.android.auth.twitter.Twitter4Droid;
import au.com.dalvetra.services.sn.SocialNetwork;

/**
 * The OAuth callback URI scheme://host/path, where the sign-in page sends the browser back.
 */
public class Callback {

    private final String scheme;
    private final String host;
    private final String path;

    public Callback(String scheme, String host, String path) {
        this.scheme = scheme;
        this.host = host;
        this.path = path;
    }

    @Override
    public String toString() {
        return scheme + "://" + host + (path.startsWith("/") ? "" : "/") + path;
    }

    /**
     * The activity the browser opens at the callback URI (the manifest gives it a VIEW/BROWSABLE
     * filter for the callback scheme and host). It hands the URI, which carries the verifier, to
     * the client, which fetches the access token off the UI thread.
     */
    public static class Receiver extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            final Uri uri = getIntent().getData();
            final Twitter4Droid twitter = SocialNetwork.getInstance().getSocialNetwork(SocialNetwork.TWITTER);
            if (uri != null && twitter != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        twitter.authorize(uri);
                    }
                }, "OAuthCallback").start();
            }
            finish();
        }
    }
}
