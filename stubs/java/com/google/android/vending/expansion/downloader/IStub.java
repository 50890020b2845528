/*
 * Stand-in for the Google Play APK expansion downloader library (not served by any registry):
 * the receiving end of a client or service, reached through its Messenger.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}
