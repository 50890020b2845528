package au.com.dalvetra.android;

import android.content.Context;
import android.util.Log;

import au.com.dalvetra.app.CommonApp;
import au.com.dalvetra.app.CommonAppInitializer;
import au.com.dalvetra.app.Controller;

/**
 * Framework configuration the app sets before its controller runs, and the creation of that
 * controller.
 */
public class CommonInitializer {
    private static final String TAG = "CommonInitializer";

    public static String appPackage;
    public static Class clsUi;
    public static Class splashScreenClass;
    public static Class preferenceActivityClass;

    /**
     * Creates the controller of the given class once per process and starts its initialisation:
     * initializeInMainThread here, then initializeOnce and initializeInBackgroundThread on a
     * background thread.
     */
    public static synchronized void initializeInstance(Class cls, Context context) {
        if (CommonAppInitializer.getController() != null) {
            return;
        }
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        final Controller controller;
        try {
            controller = (Controller) cls.getConstructor(Context.class).newInstance(appContext);
        } catch (Exception e) {
            throw new IllegalStateException("can't create the controller " + cls.getName(), e);
        }
        CommonApplicationImpl.instance = controller;
        CommonAppInitializer.setController(controller);

        controller.initializeInMainThread(appContext);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (controller instanceof CommonApp) {
                        ((CommonApp) controller).initializeOnce();
                    }
                    controller.initializeInBackgroundThread(appContext);
                } catch (RuntimeException e) {
                    Log.e(TAG, "background initialisation failed", e);
                }
            }
        }, "app-init");
        thread.start();
    }
}
