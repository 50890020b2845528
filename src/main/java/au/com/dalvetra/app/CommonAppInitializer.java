package au.com.dalvetra.app;

import android.content.Context;

import au.com.dalvetra.android.CommonApplicationImpl;

/**
 * Where components find the app's single controller. Apps subclass it to configure the
 * framework in static blocks.
 */
public class CommonAppInitializer {

    private static Controller controller;

    public static Controller getController() {
        return controller;
    }

    /**
     * The controller, created now if the process started without it.
     */
    public static Controller getController(Context context) {
        if (controller == null) {
            CommonApplicationImpl.createController(context);
        }
        return controller;
    }

    public static void setController(Controller instance) {
        controller = instance;
    }
}
