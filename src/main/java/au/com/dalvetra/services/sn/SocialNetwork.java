package au.com.dalvetra.services.sn;

import au.com.dalvetra.services.android.auth.twitter.Twitter4Droid;

import java.util.Collections;
import java.util.Map;

import twitter4j.TwitterException;

/**
 * The registry of the social networks the app can share to (only Twitter, id 1) and the state
 * they share: whether the device is online.
 */
public class SocialNetwork {

    public static final int TWITTER = 1;

    public static final Map<Integer, String> SOCIAL_NETWORKS = Collections.singletonMap(TWITTER, "Twitter");

    private static final SocialNetwork instance = new SocialNetwork();

    private Twitter4Droid twitter;
    private volatile boolean online = true;

    public static SocialNetwork getInstance() {
        return instance;
    }

    public void setTwitter(Twitter4Droid twitter) {
        this.twitter = twitter;
    }

    /**
     * The client of a network, or null for an unknown one.
     */
    public Twitter4Droid getSocialNetwork(int network) {
        return network == TWITTER ? twitter : null;
    }

    public boolean hasLogedInSocialNetwork(int network) {
        Twitter4Droid client = getSocialNetwork(network);
        return client != null && client.isLoggedIn();
    }

    /**
     * Starts the sign-in of a network; it completes later, through the callback.
     */
    public void getSocialNetworkAuthenticated(int network) throws TwitterException {
        Twitter4Droid client = getSocialNetwork(network);
        if (client == null)
            throw new IllegalArgumentException("unknown social network " + network);
        client.authenticate();
    }

    /**
     * A message can go now: the network is logged in and the device online.
     */
    public boolean isServiceReady(int network) {
        return online && hasLogedInSocialNetwork(network);
    }

    public boolean share(Message message) throws TwitterException {
        Twitter4Droid client = getSocialNetwork(message.getSocialNetworkToShare());
        if (client == null)
            throw new IllegalArgumentException("unknown social network " + message.getSocialNetworkToShare());
        return client.share(message);
    }

    /**
     * Going online again tells the listener of each logged-in network, so waiting messages go.
     */
    public void setOnline(boolean online) {
        this.online = online;
        if (online && hasLogedInSocialNetwork(TWITTER) && twitter.getListener() != null)
            twitter.getListener().onAuthenticated();
    }
}
