/*
 * A started service that, when it gets the request-data action, takes the controller's first
 * queued request, picks a data client for it and dispatches it by request type, then marks the
 * request with status 2. The remote client is created in onCreate, while the local client is only
 * ever read.
 */
package au.com.dalvetra.wt;

import android.app.Service;
import android.content.Intent;
import android.os.Message;

import au.com.dalvetra.android.services.CommonIntentService;
import au.com.dalvetra.wiki.wiki.Request;
import au.com.dalvetra.wt.web.WikiPageDataSource;

import java.io.Serializable;

public class LocalSearchService extends CommonIntentService {
    @SuppressWarnings("unused")
	private static final String LOG_TAG = LocalSearchService.class.getSimpleName();
    
    protected DataClient localClient;
    private DataClient remoteClient;
    private int offset;
    private boolean serviceStarted;
    private int port = 88889;
    private Controller controller;
    private String options;
    
    @Override
	public void onCreate() {
		super.onCreate();
		
		controller = App.getInstance();
		
		serviceStarted = false;
        
        remoteClient = new DataClientRemote(controller, new WikiPageDataSource());
        setServiceStarted(true);
	}
    
    public synchronized boolean isServiceStarted() {
    	return serviceStarted;
    }
    
    public synchronized void setServiceStarted(boolean serviceStarted) {
    	this.serviceStarted = serviceStarted;
    }

	public boolean isAlive() {
		return isServiceStarted();
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		if(i != null && i.getAction() != null) {
			String action = i.getAction();
			if(action.equals(Constants.LOCAL_SERVICE_COMMAND_REQUEST_DATA)) {	//Request Data
				handleDataRequest(controller.getFirstRequestFromQueue());
			} else if(action.equals(Constants.LOCAL_SERVICE_COMMAND_PULL_FEED)) {
			}
		}
		
		// START_STICKY asks the system to restart the service after it is killed.
		return Service.START_STICKY;
	}

	@Override
	protected boolean handleClientMessage(Message msg) {
		
		// Message 1238 finishes the local client, if there is one, before the base class handles
		// the message.
		if(msg.what == 1238) {
			if(localClient != null)
				this.localClient.finish();
		}
		
		return super.handleClientMessage(msg);
	}

    private void handleDataRequest(Serializable inObject) {
    	Request request = (Request) inObject;
    	
    	if(request == null) return;
	    	
    	// choose the client based on the scope of the request
    	DataClient client = null;
    	// Scope 0 always goes remote; any other scope uses the local client only when one exists
    	// and holds the request's first wiki domain.
    	if(request.getScope() == 0) {
			client = remoteClient;
		} else if(localClient == null || !localClient.hasResource(request.getWikiDomains()[0])) {
			client = remoteClient;
		} else {
			client = localClient;
		}
    	
    	// Types 0, 5 and 9 all run a plain search; any type not listed dispatches nothing but
    	// still has its status set below.
    	switch(request.getType()) {
			case 7:
				client.getFeed(7002L);
				break;
			case 3:
				client.openSearch(request);
				break;
			case 0:
				client.search(request);
				break;
			case 5:
				client.search(request);
				break;
			case 9:
				client.search(request);
				break;
    	}
    	
    	request.setStatus(2);
    }
}
