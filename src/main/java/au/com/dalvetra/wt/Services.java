package au.com.dalvetra.wt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;

import au.com.dalvetra.android.sensor.ShakeDetector;
import au.com.dalvetra.android.sensor.ShakeDetectorListener;
import au.com.dalvetra.app.CommonAppLog;
import au.com.dalvetra.services.android.auth.SocialNetworkService;
import au.com.dalvetra.services.sn.Message;
import au.com.dalvetra.services.sn.OnShareToSocialNetworkListener;
import au.com.dalvetra.services.sn.SocialNetworkListener;

import java.util.LinkedList;

import twitter4j.TwitterException;

/***********************************************************************************************************************
 * APIs Extensions Objects
 **********************************************************************************************************************/

public class Services implements SocialNetworkListener {

    public static final int QUEUE_SIZE_LIMIT_DEFAULT = 50;
    public static final int QUEUE_SIZE_LIMIT_DEFAULT_ON_LOW_MEMORY = 10;
    /**
     * The attempt count is raised before each try and retries continue while it is at most 5. A
     * message can therefore be tried up to six times before the error callback fires.
     */
    public static final int ATTEMPTS_TO_TRY_BEFORE_GIVING_UP = 5;

    private static final String LOG_TAG = Services.class.getSimpleName();

    private Controller controller;

    private ShakeDetector shakeDetector;

    // SN Service
    private boolean socialNetworkServiceBounded;
    private SocialNetworkService socialNetworkService;

    // Share to SN thread
    private boolean serviceInitializing;
    private Thread messageHandlingTask;
    private LinkedList<Message> queue;
    private volatile boolean keepItRunning;

    // Callback
    private OnShareToSocialNetworkListener listener;

    /***********************************************************************************************
     * SocialNetworkService Connection
     **********************************************************************************************/

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection snConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            socialNetworkServiceBounded = true;
            // The cast holds only for a binder returned by SocialNetworkService running in this
            // process.
            socialNetworkService = ((SocialNetworkService.SocialNetworkBinder) service).getService();

            // controller must implement OnShareToSocialNetworkListener, or this cast throws.
            setOnShareToSocialNetworkListener((OnShareToSocialNetworkListener) controller);
            setServiceInitializing(false);
            // messages queued before the bind finished
            if (getQueueSize() > 0)
                startMessageHandlingTask();
        }

        // socialNetworkServiceBounded stays true here, so doUnbindService() still unbinds.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            // Because it is running in our same process, we should never
            // see this happen.
            socialNetworkService = null;
            setServiceInitializing(false);
        }
    };

    /**********************************************************************************************
     * Constructor
     *********************************************************************************************/

    public Services(Controller controller) {
        this.controller = controller;
        shakeDetector = new ShakeDetector(controller.getContext());
        // controller must implement ShakeDetectorListener.
        shakeDetector.addListener((ShakeDetectorListener) controller);

        // SN Service
        socialNetworkServiceBounded = false;
        socialNetworkService = null;
        setServiceInitializing(false);

        // Message handling thread & queue
        queue = new LinkedList<Message>();
        // The flag starts true, but no thread runs until startMessageHandlingTask().
        keepItRunning = true;

        // Callback
        listener = null;
    }

    public synchronized boolean isServiceInitializing() {
        return serviceInitializing;
    }

    public synchronized void setServiceInitializing(boolean serviceInitializing) {
        this.serviceInitializing = serviceInitializing;
    }

    public void onResume() {
        shakeDetector.onResume();
    }

    public void onPause() {
        shakeDetector.onPause();
    }

    public void setOnShareToSocialNetworkListener(OnShareToSocialNetworkListener listener) {
        this.listener = listener;
    }

    public OnShareToSocialNetworkListener getOnShareToSocialNetworkListener() {
        return listener;
    }

    /***********************************************************************************************
     * APIs to access the SN Service and run the thread to handle sharing the messages.
     **********************************************************************************************/

    void bindSocialNetworkService() {
        // Set before binding. Either connection callback clears it.
        setServiceInitializing(true);
        socialNetworkServiceBounded = controller.getContext().bindService(new Intent(controller.getContext(), SocialNetworkService.class), snConnection, Context.BIND_AUTO_CREATE);
    }

    void doUnbindService() {
        // Unbinding a connection that was never bound throws IllegalArgumentException, hence the
        // flag check.
        if (socialNetworkServiceBounded) {
            // Detach our existing connection.
            controller.getContext().unbindService(snConnection);
            socialNetworkServiceBounded = false;
        }
    }

    public void onDestroy() {
        doUnbindService();
        // The handling loop sees this within one 300 ms sleep and ends.
        keepItRunning = false;
    }

    public SocialNetworkService getSocialNetworkService() {
        return socialNetworkService;
    }

    public void onNetworkBackOn() {
        if ( socialNetworkService != null )
            socialNetworkService.onNetworkOnline();
    }

    public void onNetworkOffline() {
        if ( socialNetworkService != null )
            socialNetworkService.onNetworkOffline();
    }

    public int getQueueSize() {
        return queue.size();
    }

    // API
    public void addMessage(Message message) {

        // The queue is guarded by this object's monitor, the same lock the handling thread holds
        // while polling.
        synchronized (this) {
            queue.offer(message);
        }

        // Handling starts here only if the target network is already authenticated. Otherwise the
        // message waits until onAuthenticated() or onAppAuthorized() starts the thread.
        if (socialNetworkService != null && socialNetworkService.isAuthenticated(message.getSocialNetworkToShare()))
            startMessageHandlingTask();
    }

    public synchronized boolean isKeepItRunning() {
        return keepItRunning;
    }

    public synchronized void setKeepItRunning(boolean keepItRunning) {
        this.keepItRunning = keepItRunning;
    }


    /**********************************************************************************************
     * SN Service & SN Handler Callback
     *********************************************************************************************/

    @Override
    public void onAuthenticated() {
        startMessageHandlingTask();
    }

    @Override
    public void onLogoutFinished(int socialNetworkToLogout) {
        controller.onLogout(socialNetworkToLogout);
    }

    @Override
    public void onAppAuthorized(int socialNetworkToAuthorize) {
        controller.sendMessage(Constants.MESSAGE_SOCIAL_NETWORK_STATUS, new App.MessagePackage(Constants.SOCIAL_NETWORK_STATUS_AUTHORIZED, Integer.valueOf(socialNetworkToAuthorize)));
        startMessageHandlingTask();
    }


    /**********************************************************************************************
     * Message Handler
     *********************************************************************************************/

    public void startMessageHandlingTask() {
        // One Thread instance is kept. start() is called only when it is not alive.
        if (messageHandlingTask == null)
            messageHandlingTask = new Thread(new MessageHandlingTask());

        if (!messageHandlingTask.isAlive())
            messageHandlingTask.start();
    }

    /**
     * This class will be executed on a thread to handle the incoming status that needs to share to Twitter.
     */
    private class MessageHandlingTask implements Runnable {

        public MessageHandlingTask() {
        }

        @Override
        public void run(){
            Thread.currentThread().setName("MessageHandlingTask");

            Message m = null;
            // The queue is checked every 300 ms.
            while (keepItRunning) {

                // Process Messages
                if ( queue.size() > 0 && socialNetworkService != null ) {
                    synchronized (Services.this) {
                        m = queue.poll();
                        // A message whose network is not ready goes back to the tail of the queue.
                        if ( socialNetworkService.getSocialNetwork().isServiceReady(m.getSocialNetworkToShare())) {
                            // Each ready message is shared on its own AsyncTask.
                            new MessageSharingTask().execute(new Message[]{m});
                        }
                        else
                            addMessage(m);
                    }
                }

                // Sleep
                try {
                    Thread.sleep(300L);
                }
                catch (InterruptedException ioe) {
                    // It is possible that the task is killed without changing the KEEP_IT_RUNNING
                    // Don't touch it.
                }
            }
        }
    }


    /**
     * This class will share one status on a thread
     */
    private class MessageSharingTask extends AsyncTask<Message, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Message... params) {
            Thread.currentThread().setName("MessageSharingTask");
            Message m = params[0];
            if (m != null) {
                boolean shared = false;
                int errorCode = 0;
                try {
                    // The attempt is counted before sharing, so attempts that throw are counted
                    // too.
                    m.setAttempts(m.getAttempts() + 1);
                    shared = socialNetworkService.getSocialNetwork().share(m);
                } catch (Exception e) {
                    if (e instanceof TwitterException) {
                        errorCode = ((TwitterException) e).getErrorCode();
                        // For 186 the status is shrunk and the error code kept. For any other code
                        // the image is dropped and the code reset to 0, so the message is retried
                        // normally. Exceptions that are not TwitterException leave errorCode 0.
                        if ( errorCode == 186 )
                            m.getStatus().shrinkToFit(3);
                        else {
                            if (m.getImageUrl() != null ) {
                                // 182 - Rate limit during media upload
                                // 220 - Your credentials do not allow access to this resource.
                                // 324 - The impatient upload
                                // 65535 User's media limits reached
                                // simply remove media URL
                                m.removeImageUrl();
                            }
                            errorCode = 0;
                        }
                        CommonAppLog.error(LOG_TAG, (TwitterException) e, "failed to share");
                    }
                }

                if (!shared) {
                    // Error code 189 ends retries at once, whatever the attempt count. The error
                    // listener is told only when the message is given up.
                    if ( (m.getAttempts() <= ATTEMPTS_TO_TRY_BEFORE_GIVING_UP && errorCode != 189 ) )
                        addMessage(m);
                    else if ( listener != null )
                        listener.onShareToSocialNetworkError();
                }
                else
                if ( listener != null )
                    listener.onShareToSocialNetworkSuccessfully(m.getTitle());
            }

            return null;
        }
    }

}
