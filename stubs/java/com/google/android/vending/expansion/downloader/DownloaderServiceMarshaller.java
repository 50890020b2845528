/*
 * Stand-in for the Google Play APK expansion downloader library (not served by any registry):
 * carries IDownloaderService calls from a client to the download service as Messenger messages.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller {

    private static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
    private static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
    private static final int MSG_REQUEST_CLIENT_UPDATE = 3;
    private static final String PARAM_MESSENGER = "EMH";

    /**
     * The client's view of the service behind the given messenger.
     */
    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            public void requestPauseDownload() {
                send(Message.obtain(null, MSG_REQUEST_PAUSE_DOWNLOAD));
            }

            public void requestContinueDownload() {
                send(Message.obtain(null, MSG_REQUEST_CONTINUE_DOWNLOAD));
            }

            public void onClientUpdated(Messenger clientMessenger) {
                Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                Bundle params = new Bundle();
                params.putParcelable(PARAM_MESSENGER, clientMessenger);
                msg.setData(params);
                send(msg);
            }

            private void send(Message msg) {
                try {
                    service.send(msg);
                } catch (RemoteException e) {
                    Log.e("DownloaderService", "service is gone", e);
                }
            }
        };
    }

    /**
     * The service's receiving end: messages from clients become calls on itf, on the main thread.
     */
    public static IStub CreateStub(final IDownloaderService itf) {
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_REQUEST_PAUSE_DOWNLOAD:
                        itf.requestPauseDownload();
                        break;
                    case MSG_REQUEST_CONTINUE_DOWNLOAD:
                        itf.requestContinueDownload();
                        break;
                    case MSG_REQUEST_CLIENT_UPDATE:
                        itf.onClientUpdated((Messenger) msg.getData().getParcelable(PARAM_MESSENGER));
                        break;
                }
            }
        });
        return new IStub() {
            public Messenger getMessenger() {
                return messenger;
            }

            public void connect(Context c) {
            }

            public void disconnect(Context c) {
            }
        };
    }
}
