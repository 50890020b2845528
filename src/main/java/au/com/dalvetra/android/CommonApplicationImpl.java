package au.com.dalvetra.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import au.com.dalvetra.app.CommonAppInitializer;
import au.com.dalvetra.app.Controller;

import java.lang.reflect.Method;

/**
 * The application: creates the app's controller when the process starts. The controller class
 * is named by the manifest meta-data {@link #META_CONTROLLER} of the application element.
 */
public class CommonApplicationImpl extends Application {

    public static final String META_CONTROLLER = "au.com.dalvetra.app.controller";

    public static Controller instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // a new process has no controller yet (a test host may start the app more than once)
        instance = null;
        CommonAppInitializer.setController(null);
        createController(this);
    }

    /**
     * Creates the controller through its class's static initializeInstance(Context), or
     * CommonInitializer.initializeInstance when the class has none.
     */
    public static synchronized void createController(Context context) {
        if (instance != null) {
            return;
        }
        String name;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            name = meta == null ? null : meta.getString(META_CONTROLLER);
        } catch (PackageManager.NameNotFoundException e) {
            name = null;
        }
        if (name == null) {
            throw new IllegalStateException("manifest meta-data " + META_CONTROLLER + " is missing");
        }
        try {
            Class<?> cls = Class.forName(name);
            Method init;
            try {
                init = cls.getMethod("initializeInstance", Context.class);
            } catch (NoSuchMethodException e) {
                init = null;
            }
            if (init != null) {
                init.invoke(null, context);
            } else {
                CommonInitializer.initializeInstance(cls, context);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can't create the controller " + name, e);
        }
    }
}
