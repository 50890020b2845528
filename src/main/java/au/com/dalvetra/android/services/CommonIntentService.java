package au.com.dalvetra.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/**
 * A background service that bound clients (see {@link ServiceRunner}) talk to through a
 * Messenger; each message reaches handleClientMessage on the main thread.
 */
public abstract class CommonIntentService extends IntentService {

    private Messenger messenger;

    public CommonIntentService() {
        this("CommonIntentService");
    }

    public CommonIntentService(String name) {
        super(name);
    }

    /**
     * Handles a message from a client; true when it was handled.
     */
    protected boolean handleClientMessage(Message msg) {
        return false;
    }

    /**
     * Commands are taken in onStartCommand by the services themselves; queued intents need no
     * more work.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (messenger == null) {
            messenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    handleClientMessage(msg);
                }
            });
        }
        return messenger.getBinder();
    }
}
