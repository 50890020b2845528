/*
 * Stand-in for the Google Play APK expansion downloader library (not served by any registry):
 * the download service. Clients bind to it and follow its state. The expansion files are handed
 * out only after the Google Play licence check, and this stand-in of that check refuses every
 * app, so an expansion download always ends in STATE_FAILED_UNLICENSED. Subclasses that fetch
 * their own files override runDownload.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

public abstract class DownloaderService extends Service implements IDownloaderService {

    public static final String EXTRA_PENDING_INTENT = "EPI";

    private final IStub serviceStub = DownloaderServiceMarshaller.CreateStub(this);

    private IDownloaderClient client;

    private int state = IDownloaderClient.STATE_IDLE;

    private DownloadProgressInfo progress;

    private boolean paused;

    @Override
    public IBinder onBind(Intent intent) {
        return serviceStub.getMessenger().getBinder();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            public void run() {
                runDownload(intent);
                stopSelf(startId);
            }
        }, "DownloaderService").start();
        return START_NOT_STICKY;
    }

    /**
     * Runs on a worker thread. Here: the licence check, which always refuses.
     */
    protected void runDownload(Intent intent) {
        setDownloadState(IDownloaderClient.STATE_CONNECTING);
        setDownloadState(IDownloaderClient.STATE_FAILED_UNLICENSED);
    }

    protected synchronized void setDownloadState(int newState) {
        state = newState;
        if (client != null)
            client.onDownloadStateChanged(newState);
    }

    protected synchronized void setDownloadProgress(DownloadProgressInfo info) {
        progress = info;
        if (client != null)
            client.onDownloadProgress(info);
    }

    /**
     * Blocks a downloading thread while the user has paused the download.
     */
    protected synchronized void waitWhilePaused() throws InterruptedException {
        while (paused)
            wait();
    }

    public synchronized void requestPauseDownload() {
        if (state == IDownloaderClient.STATE_DOWNLOADING) {
            paused = true;
            setDownloadState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
        }
    }

    public synchronized void requestContinueDownload() {
        if (paused) {
            paused = false;
            setDownloadState(IDownloaderClient.STATE_DOWNLOADING);
            notifyAll();
        }
    }

    public synchronized void onClientUpdated(Messenger clientMessenger) {
        client = DownloaderClientMarshaller.CreateProxy(clientMessenger);
        client.onDownloadStateChanged(state);
        if (progress != null)
            client.onDownloadProgress(progress);
    }
}
