/*
 * Stand-in for the Google Play APK expansion downloader library (not served by any registry):
 * the requests a client sends to the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    void requestPauseDownload();

    void requestContinueDownload();

    /**
     * Tells the service where to send state and progress; it answers with its current state.
     */
    void onClientUpdated(Messenger clientMessenger);
}
