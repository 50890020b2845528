/*
 * Holds a page's content layout resource and, when setMessageReceiverRequired(true) was set, a
 * local-broadcast receiver for CommonApp.ACTION_MESSAGE_BROADCAST that passes each broadcast to
 * the current MessageHandler. registerReceiver and unregisterReceiver work as a pair, and the
 * receiver field records whether one is registered.
 */
package au.com.dalvetra.app.ui.page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.com.dalvetra.app.CommonApp;

/**
 * The page part of a fragment: its content layout and, when required, the framework broadcasts
 * passed to its message handler.
 */
public class PageFragment {

    public interface MessageHandler {
        /**
         * True when the broadcast was handled.
         */
        boolean handleMessage(Context context, Intent intent);
    }

    private int contentViewResId;
    private boolean messageReceiverRequired;
    private MessageHandler messageHandler;
    private BroadcastReceiver receiver;

    public int getContentViewResId() {
        return contentViewResId;
    }

    public void setContentViewResId(int resId) {
        this.contentViewResId = resId;
    }

    public void setMessageReceiverRequired(boolean required) {
        this.messageReceiverRequired = required;
    }

    public void setMessageHandler(MessageHandler handler) {
        this.messageHandler = handler;
    }

    /**
     * Starts receiving broadcasts if required.
     */
    public void registerReceiver(Context context) {
        // Nothing is registered unless required. A receiver that is already registered is kept, so
        // a second call does not add a duplicate that would deliver each broadcast twice.
        if (!messageReceiverRequired || receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The handler is read when a broadcast arrives, so a handler set after
                // registration still receives broadcasts. Its return value is ignored.
                if (messageHandler != null) {
                    messageHandler.handleMessage(context, intent);
                }
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter(CommonApp.ACTION_MESSAGE_BROADCAST));
    }

    public void unregisterReceiver(Context context) {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            // Clearing the field lets a later registerReceiver register again.
            receiver = null;
        }
    }
}
