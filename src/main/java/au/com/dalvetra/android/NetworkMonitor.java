package au.com.dalvetra.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import au.com.dalvetra.app.CommonAppInitializer;
import au.com.dalvetra.app.Controller;

/**
 * The app's view of the network: whether a network is connected, whether it reaches the
 * internet, and the internet check job (-1 none, 0 due). Setting job 0 runs the check through
 * ConnectivityManager.
 */
public class NetworkMonitor {

    private static NetworkMonitor instance;

    private boolean networkConnected;
    private boolean hasInternet;
    private int job = -1;

    public static synchronized NetworkMonitor getInstance() {
        if (instance == null)
            instance = new NetworkMonitor();
        return instance;
    }

    /**
     * True when the active network is connected.
     */
    public static boolean hasInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public Controller getController() {
        return CommonAppInitializer.getController();
    }

    public synchronized boolean isNetworkConnected() {
        return networkConnected;
    }

    public synchronized void setNetworkConnected(boolean connected) {
        this.networkConnected = connected;
    }

    public synchronized boolean hasInternet() {
        return hasInternet;
    }

    public synchronized void setHasInternet(boolean hasInternet) {
        this.hasInternet = hasInternet;
    }

    public synchronized int getJob() {
        return job;
    }

    /**
     * Job 0 checks the internet now (with the controller's context) and then clears the job.
     */
    public void setJob(int job) {
        synchronized (this) {
            this.job = job;
        }
        if (job != 0)
            return;
        Controller controller = getController();
        Context context = controller == null ? null : controller.getApplicationContext();
        boolean online = context != null && hasInternet(context);
        synchronized (this) {
            if (this.job == 0) {
                hasInternet = online;
                this.job = -1;
            }
        }
    }
}
