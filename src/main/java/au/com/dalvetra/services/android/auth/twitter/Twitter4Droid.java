package au.com.dalvetra.services.android.auth.twitter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import au.com.dalvetra.services.HttpPool;
import au.com.dalvetra.services.android.auth.Callback;
import au.com.dalvetra.services.sn.Message;
import au.com.dalvetra.services.sn.SocialNetwork;
import au.com.dalvetra.services.sn.SocialNetworkListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * The Twitter client over twitter4j. Sign-in is OAuth 1.0a: a request token, the user approves
 * the app on Twitter's page in the browser, which comes back to the callback URI with a
 * verifier, which buys the access token. The access token is the login; it is kept in
 * SharedPreferences until logout. The consumer key and secret and the hosts come from twitter4j's
 * own configuration (twitter4j.properties or twitter4j.* system properties).
 */
public class Twitter4Droid {

    private static final String LOG_TAG = Twitter4Droid.class.getSimpleName();

    private static final String PREFERENCES = "twitter4droid";
    private static final String TOKEN = "access_token";
    private static final String TOKEN_SECRET = "access_token_secret";
    private static final String SCREEN_NAME = "screen_name";

    private final Context context;
    private final SharedPreferences preferences;
    private Twitter twitter;
    private RequestToken requestToken;
    private SocialNetworkListener listener;
    private Callback callback;

    public Twitter4Droid(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public String getTypeString() {
        return "twitter";
    }

    public void setListener(SocialNetworkListener listener) {
        this.listener = listener;
    }

    public SocialNetworkListener getListener() {
        return listener;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public boolean isLoggedIn() {
        return preferences.getString(TOKEN, null) != null;
    }

    /**
     * The logged-in user's name, for the profile; null when logged out.
     */
    public String getScreenName() {
        return preferences.getString(SCREEN_NAME, null);
    }

    private synchronized Twitter twitter() {
        if (twitter == null) {
            twitter = new TwitterFactory().getInstance();
            if (isLoggedIn())
                twitter.setOAuthAccessToken(new AccessToken(preferences.getString(TOKEN, null),
                        preferences.getString(TOKEN_SECRET, null)));
        }
        return twitter;
    }

    /**
     * Gets a request token and opens Twitter's authorisation page; see {@link #authorize}.
     */
    public void authenticate() throws TwitterException {
        RequestToken token = twitter().getOAuthRequestToken(callback.toString());
        requestToken = token;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(token.getAuthorizationURL()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Ends the sign-in from the callback URI: trades the verifier for the access token and keeps
     * it. A denied or stale callback (no verifier, another request token) is ignored. Network
     * call: not on the UI thread.
     */
    public void authorize(Uri uri) {
        RequestToken token = requestToken;
        String verifier = uri.getQueryParameter("oauth_verifier");
        if (token == null || verifier == null || !token.getToken().equals(uri.getQueryParameter("oauth_token")))
            return;
        try {
            AccessToken accessToken = twitter().getOAuthAccessToken(token, verifier);
            preferences.edit()
                    .putString(TOKEN, accessToken.getToken())
                    .putString(TOKEN_SECRET, accessToken.getTokenSecret())
                    .putString(SCREEN_NAME, accessToken.getScreenName())
                    .apply();
            requestToken = null;
            if (listener != null)
                listener.onAppAuthorized(SocialNetwork.TWITTER);
        } catch (TwitterException e) {
            Log.e(LOG_TAG, "could not get the access token", e);
        }
    }

    /**
     * Posts the message's status. Twitter's statuses/update_with_media takes one image: the first
     * media file, else the image at the message's image URL (left out if it cannot be fetched).
     */
    public boolean share(Message message) throws TwitterException {
        StatusUpdate update = new StatusUpdate(message.getStatus().toString());
        File[] files = message.getMediaFiles();
        String imageUrl = message.getImageUrl();
        if (files != null && files.length > 0 && files[0] != null) {
            update.setMedia(files[0]);
        } else if (imageUrl != null) {
            if (imageUrl.startsWith("//"))
                imageUrl = "https:" + imageUrl;
            try {
                byte[] image = HttpPool.getConnection().getBytes(imageUrl);
                update.setMedia(Uri.parse(imageUrl).getLastPathSegment(), new ByteArrayInputStream(image));
            } catch (IOException e) {
                Log.w(LOG_TAG, "image left out: " + imageUrl);
            }
        }
        twitter().updateStatus(update);
        return true;
    }

    /**
     * Makes the user follow the app's account, named by the string resource twitter_account.
     */
    public void addPeopleInNetwork() throws TwitterException {
        int id = context.getResources().getIdentifier("twitter_account", "string", context.getPackageName());
        if (id == 0)
            throw new IllegalStateException("no twitter_account to follow");
        twitter().createFriendship(context.getString(id));
    }

    /**
     * Forgets the login.
     */
    public void logout() {
        preferences.edit().clear().apply();
        synchronized (this) {
            twitter = null;
            requestToken = null;
        }
        if (listener != null)
            listener.onLogoutFinished(SocialNetwork.TWITTER);
    }
}
