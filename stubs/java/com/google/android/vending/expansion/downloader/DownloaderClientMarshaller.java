/*
 * Stand-in for the Google Play APK expansion downloader library (not served by any registry):
 * carries IDownloaderClient calls from the download service to a client as Messenger messages,
 * binds clients to the service, and starts the expansion file download.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller {

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;

    private static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    private static final int MSG_ONDOWNLOADPROGRESS = 11;

    /**
     * Starts the service: the expansion files come only after the Play licence check it runs
     * first. The service must be declared in the manifest.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient);
        if (context.startService(intent) == null)
            throw new NameNotFoundException(serviceClass.getName());
        return LVL_CHECK_REQUIRED;
    }

    /**
     * The client's receiving end; connect binds it to a running service of serviceClass.
     */
    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                    client.onDownloadStateChanged(msg.arg1);
                } else if (msg.what == MSG_ONDOWNLOADPROGRESS) {
                    Bundle b = msg.getData();
                    client.onDownloadProgress(new DownloadProgressInfo(b.getLong("total"), b.getLong("progress"),
                            b.getLong("remaining"), b.getFloat("speed")));
                }
            }
        });
        final ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service != null)
                    client.onServiceConnected(new Messenger(service));
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };
        return new IStub() {
            private boolean bound;

            public Messenger getMessenger() {
                return messenger;
            }

            public void connect(Context c) {
                if (!bound)
                    bound = c.bindService(new Intent(c, serviceClass), connection, 0);
            }

            public void disconnect(Context c) {
                if (bound)
                    c.unbindService(connection);
                bound = false;
            }
        };
    }

    /**
     * The service's view of the client behind the given messenger.
     */
    public static IDownloaderClient CreateProxy(final Messenger client) {
        return new IDownloaderClient() {
            public void onServiceConnected(Messenger m) {
            }

            public void onDownloadStateChanged(int newState) {
                send(Message.obtain(null, MSG_ONDOWNLOADSTATE_CHANGED, newState, 0));
            }

            public void onDownloadProgress(DownloadProgressInfo progress) {
                Message msg = Message.obtain(null, MSG_ONDOWNLOADPROGRESS);
                Bundle b = new Bundle();
                b.putLong("total", progress.mOverallTotal);
                b.putLong("progress", progress.mOverallProgress);
                b.putLong("remaining", progress.mTimeRemaining);
                b.putFloat("speed", progress.mCurrentSpeed);
                msg.setData(b);
                send(msg);
            }

            private void send(Message msg) {
                try {
                    client.send(msg);
                } catch (RemoteException e) {
                    Log.e("DownloaderClient", "client is gone", e);
                }
            }
        };
    }
}
