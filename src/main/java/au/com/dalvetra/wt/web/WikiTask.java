package au.com.dalvetra.wt.web;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import au.com.dalvetra.wiki.wiki.TaskCaller;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wt.App;
import au.com.dalvetra.wt.AppSettings;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.DataSource;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Wrapper task
 */
public abstract class WikiTask<Params, Progress, Results> extends AsyncTask<Params, Progress, Results> {
    /**
     * Every task takes the controller and settings from the App singleton when it is constructed.
     */
    private static final String LOG_TAG = "WikiTask";
    public static volatile boolean working;
    private static Lock lock = new ReentrantLock();
    protected WikiPage page = null;
    protected AppSettings settings;
    protected DataSource dataSource;
    protected TaskCaller caller;

    protected Controller controller;

    public Controller getController() {
        return controller;
    }

    private WikiTask(TaskCaller caller) {
        this.caller = caller;
        controller = App.getInstance();
        settings = (AppSettings) controller.getSettings();
    }

    /***
     * Default WikiTask
     *
     * @param dataSource (can be null for the default WikiTask)
     */
    public WikiTask(DataSource dataSource, TaskCaller caller) {
        this(caller);
        this.dataSource = dataSource;

    }


    /**
     * @return true when the task is scheduled
     */
    @SuppressLint("NewApi")
    public boolean execute2(WikiTask task, Params... someParams) {
        boolean success;
        try {
            // From Honeycomb on, the thread pool lets tasks run in parallel instead of one after
            // another.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, someParams);
            } else {
                this.execute(someParams);
            }
            success = true;
        } catch (Exception e) {
            success = false;
            Log.e(LOG_TAG, "couldn't start the async task.");
        }
        return success;
    }


    public static synchronized boolean isWorking() {
        return working;
    }

    /**
     * setWorking(true) acquires the shared lock and setWorking(false) releases it. Calls must pair
     * on the same thread, because ReentrantLock.unlock throws when the caller does not hold the
     * lock. It holds no monitor, so a thread that waits for the lock leaves the holder free to
     * release it.
     */
    public static void setWorking(boolean workingFlag) {
        working = workingFlag;

        if (working) {
            lock.lock();
        } else {
            lock.unlock();
        }
    }


    @Override
    protected void onPostExecute(Results result) {
        super.onPostExecute(result);
        // The caller is optional and is told only when one was given.
        if (caller != null) {
            caller.onFinished();
        }
    }
}
