/*
 * startService both starts the service and binds to it through the application context. The binder
 * given to onServiceConnected is wrapped in the Messenger that sendMessage uses, while sendCommand
 * needs no binding. Calls and callbacks share the bound context, messenger and running flag under
 * this object's lock. A disconnect or stopService clears the messenger, so later messages are
 * dropped.
 */
package au.com.dalvetra.android.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.Serializable;

/**
 * The client side of one of the app's services: starts, binds and stops it, sends it commands
 * (intents with an action) and messages (through the Messenger its onBind returns).
 */
public class ServiceRunner implements ServiceConnection {

    /**
     * Called after each connection, once the messenger is set, so messages sent from it reach the
     * service.
     */
    public interface ServiceListener {
        void onConnected();
    }

    /**
     * The extra under which sendCommand passes its data.
     */
    public static final String EXTRA_DATA = "au.com.dalvetra.android.extra.DATA";

    /**
     * The message showNotification sends: the service shows its notification.
     */
    public static final int MSG_SHOW_NOTIFICATION = 0x5e7001;

    private static final String LOG_TAG = "ServiceRunner";

    private final Class<?> serviceClass;
    private ServiceListener listener;
    /**
     * The context bindService succeeded on; non-null means bound, and unbindService must use this
     * same context.
     */
    private Context boundContext;
    private Messenger messenger;
    private boolean running;

    public ServiceRunner(Class<?> serviceClass) {
        this.serviceClass = serviceClass;
    }

    public void setServiceListener(ServiceListener listener) {
        this.listener = listener;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized void startService(Context context) {
        // The application context is used so the binding is not tied to the caller's lifetime; it
        // falls back to context when there is none.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        app.startService(new Intent(app, serviceClass));
        running = true;
        // Binds at most once: a second start while bound skips bindService, and boundContext stays
        // null when binding fails.
        if (boundContext == null && app.bindService(new Intent(app, serviceClass), this, Context.BIND_AUTO_CREATE))
            boundContext = app;
    }

    public synchronized void stopService(Context context) {
        if (boundContext != null) {
            // onServiceDisconnected is not called for an explicit unbind, so the messenger is
            // cleared here instead.
            boundContext.unbindService(this);
            boundContext = null;
        }
        messenger = null;
        context.stopService(new Intent(context, serviceClass));
        running = false;
    }

    public void sendCommand(Context context, String action, Serializable data) {
        Intent intent = new Intent(context, serviceClass);
        intent.setAction(action);
        if (data != null)
            intent.putExtra(EXTRA_DATA, data);
        context.startService(intent);
    }

    /**
     * Sends the message to the bound service; dropped (and false) while it is not bound.
     */
    public boolean sendMessage(int what) {
        Messenger m;
        // Reads the messenger under the lock but sends outside it, so a slow send does not hold up
        // the connection callbacks.
        synchronized (this) {
            m = messenger;
        }
        if (m == null) {
            Log.w(LOG_TAG, serviceClass.getSimpleName() + " is not bound, message " + what + " dropped");
            return false;
        }
        try {
            m.send(Message.obtain(null, what));
            return true;
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "message " + what + " to " + serviceClass.getSimpleName() + " failed", e);
            return false;
        }
    }

    public void showNotification() {
        sendMessage(MSG_SHOW_NOTIFICATION);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        synchronized (this) {
            messenger = service == null ? null : new Messenger(service);
        }
        if (listener != null)
            listener.onConnected();
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        messenger = null;
        running = false;
    }
}
