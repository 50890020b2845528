/*
 * Tracks connectivity broadcasts in the shared NetworkMonitor. On connect it marks the network up,
 * starts an internet check if none is running, and asks the widget manager to check its feed; on
 * disconnect it stops the check, clears both flags and sends message 99999 to the monitor's
 * controller.
 */
package au.com.dalvetra.wt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import au.com.dalvetra.android.NetworkMonitor;
import au.com.dalvetra.app.CommonAppInitializer;
import au.com.dalvetra.wt.gadget.WidgetManager;

public class MessageReceiver extends BroadcastReceiver {
    
    private Controller controller;
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	// The controller is looked up once and kept for later broadcasts to this receiver.
    	if(controller == null) {
    		controller = (Controller) CommonAppInitializer.getController(context);
    	}
    
    	final String action = intent.getAction();
    	Log.d(MessageReceiver.class.getSimpleName(), "action: " + action);
    	
    	if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
    		final NetworkMonitor monitor = NetworkMonitor.getInstance();
    		// The extra defaults to false, so a broadcast without it counts as connected.
    		if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
    			monitor.setNetworkConnected(true);
				// A job of -1 is the idle value this code uses; setting 0 starts a check only when
				// none is running and internet is not yet confirmed.
				if (!monitor.hasInternet() && monitor.getJob() == -1) {
					// we connected, check status
					monitor.setJob(0);
				}
				
				WidgetManager.getInstance(context).checkFeed(context);
			} else {
				// force internet check to stop
				monitor.setJob(-1);

				monitor.setNetworkConnected(false);
				monitor.setHasInternet(false);

				if(monitor.getController() != null) {
					monitor.getController().sendMessage(99999, null);	//Internet connection has gone
				}
			}
		}
    	
    }
}
