/*
 * Exposes the shared SocialNetwork singleton to bound clients; every method delegates to it, so
 * the service holds no state beyond its binder.
 */
package au.com.dalvetra.services.android.auth;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import au.com.dalvetra.services.sn.SocialNetwork;

/**
 * A local (same-process) bound service through which the app reaches the social networks.
 */
public class SocialNetworkService extends Service {

    public class SocialNetworkBinder extends Binder {
        public SocialNetworkService getService() {
            return SocialNetworkService.this;
        }
    }

    /**
     * One binder per service; clients cast it to SocialNetworkBinder and call getService, which
     * only works within the same process.
     */
    private final IBinder binder = new SocialNetworkBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public SocialNetwork getSocialNetwork() {
        return SocialNetwork.getInstance();
    }

    public boolean isAuthenticated(int network) {
        return getSocialNetwork().hasLogedInSocialNetwork(network);
    }

    public void onNetworkOnline() {
        getSocialNetwork().setOnline(true);
    }

    public void onNetworkOffline() {
        getSocialNetwork().setOnline(false);
    }
}
