package au.com.dalvetra.app.ui.page;

import android.app.Activity;
import android.os.Message;

import au.com.dalvetra.app.CommonApp;
import au.com.dalvetra.app.Controller;

/**
 * A page following a background task (e.g. a progress service): shows its progress messages and,
 * when the task is done, tells the controller and finishes.
 */
public class PageBackgroundProgress<C extends Controller> extends Page<C> {

    /**
     * Progress (obj: Integer percent) of the background task.
     */
    public static final int MESSAGE_BACKGROUND_PROGRESS = 77793;

    public PageBackgroundProgress(C controller, Activity activity) {
        super(controller, activity);
        setMessageReceiverRequired(true);
    }

    @Override
    protected boolean handleBroadcastMessage(Message message) {
        if (message.what == MESSAGE_BACKGROUND_PROGRESS && message.obj instanceof Integer) {
            showProgressBar((Integer) message.obj);
            return true;
        }
        if (message.what == CommonApp.MESSAGE_BACKGROUND_TASK_DONE) {
            hideProgressBar();
            getController().onBackgroundTaskFinished(message.arg1);
            finish();
            return true;
        }
        return super.handleBroadcastMessage(message);
    }
}
