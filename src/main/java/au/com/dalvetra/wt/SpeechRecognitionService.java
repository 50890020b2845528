/*
 * A RecognitionService whose lifecycle and listening callbacks only write to the log: it does no
 * recognition, and the Callback it receives is never used. The constructor stores the newest
 * instance in a static field, and SpeechRecognitionBinder hands the enclosing service to a client
 * that holds the binder.
 */
package au.com.dalvetra.wt;

import android.content.Intent;
import android.os.Binder;
import android.speech.RecognitionService;
import android.util.Log;

public class SpeechRecognitionService extends RecognitionService{

    /**
     * Overwritten by each constructed instance, so it refers to the latest one.
     */
    private static SpeechRecognitionService service;

    public SpeechRecognitionService(){
        this.service = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(LOG_TAG, "Service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG, "Service destroyed");
    }

    @Override
    protected void onStartListening(Intent intent, Callback callback) {
        Log.i(LOG_TAG, "Service started");
    }

    @Override
    protected void onCancel(Callback callback) {

    }

    @Override
    protected void onStopListening(Callback callback) {
        Log.i(LOG_TAG, "Service stoped");
    }

    private static final String LOG_TAG = "SpeechRecognitionService";

    public class SpeechRecognitionBinder extends Binder {
        public SpeechRecognitionService getService() {
            return SpeechRecognitionService.this;
        }
    }

}
