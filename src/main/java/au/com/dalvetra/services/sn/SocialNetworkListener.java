package au.com.dalvetra.services.sn;

public interface SocialNetworkListener {

    /**
     * A stored login is usable again (e.g. the network came back), so queued messages can go.
     */
    void onAuthenticated();

    void onLogoutFinished(int network);

    /**
     * The user has just authorised the app (the OAuth flow finished).
     */
    void onAppAuthorized(int network);
}
