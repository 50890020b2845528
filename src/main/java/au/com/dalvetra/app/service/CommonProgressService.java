package au.com.dalvetra.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import au.com.dalvetra.android.CommonNotification;
import au.com.dalvetra.android.services.ServiceRunner;
import au.com.dalvetra.app.CommonAppInitializer;
import au.com.dalvetra.app.Controller;
import au.com.dalvetra.app.ui.page.PageBackgroundProgress;

/**
 * A service doing a long task: clients (ServiceRunner) talk to it through a Messenger, and it
 * reports progress through its notification and to the pages (PageBackgroundProgress).
 */
public abstract class CommonProgressService<C extends Controller> extends Service {

    protected C controller;

    private CommonNotification notification;
    private Messenger messenger;
    private int progress = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        controller = (C) CommonAppInitializer.getController(this);
    }

    public CharSequence getApplicationLabel() {
        return getApplicationInfo().loadLabel(getPackageManager());
    }

    public void setNotificationFactory(CommonNotification notification) {
        this.notification = notification;
    }

    /**
     * Handles a client message; true when it was handled.
     */
    protected boolean handleClientMessage(Message msg) {
        if (msg.what == ServiceRunner.MSG_SHOW_NOTIFICATION) {
            showNotification();
            return true;
        }
        return false;
    }

    private void showNotification() {
        if (notification != null) {
            notification.show(0, progress);
        }
    }

    /**
     * Reports the task's progress (percent) to the notification and the pages.
     */
    public void updateProgress(int percent) {
        progress = percent;
        showNotification();
        controller.broadcastMessage(PageBackgroundProgress.MESSAGE_BACKGROUND_PROGRESS, percent);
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
