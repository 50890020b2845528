package au.com.dalvetra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.dalvetra.app.CommonAppInitializer;
import au.com.dalvetra.app.Controller;
import au.com.dalvetra.stubs.WikiServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part in tests and in the start command: what Android does around the app. It serves
 * the Wikipedia stand-in, creates the services that the app starts or binds, runs the main looper
 * and starts the activities that the app asks for.
 */
public final class AppHost {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    private AppHost() {
    }

    /** Starts the Wikipedia stand-in on this machine and points the HTTP layer at it. */
    public static void serveWikipedia() throws Exception {
        System.setProperty("dalvetra.http.host", "127.0.0.1:" + WikiServer.start(0));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static Controller controller() {
        return CommonAppInitializer.getController();
    }

    /** Binds the app's services as Android would create them on bind, then waits for the app's start. */
    @SuppressWarnings("unchecked")
    public static void boot() throws Exception {
        services.clear();
        // a new process: no broadcast receivers of an earlier start
        java.lang.reflect.Field broadcasts = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        ShadowApplication shadow = shadowOf(app());
        ServiceInfo[] infos = app().getPackageManager().getPackageInfo(app().getPackageName(),
                PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : infos) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.name);
            if (android.widget.RemoteViewsService.class.isAssignableFrom(cls)) {
                continue; // bound by the launcher for a placed widget only
            }
            Intent intent = new Intent(app(), cls);
            ComponentName name = new ComponentName(app(), cls);
            IBinder binder = service(cls, intent).get().onBind(intent);
            shadow.setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
            // activities keep the manifest's package even when a test app reports a flavour's
            Intent fromActivity = new Intent(app().getBaseContext(), cls);
            shadow.setComponentNameAndServiceForBindServiceForIntent(fromActivity, fromActivity.getComponent(), binder);
        }
        // the app's start may have bound a service before its binder was registered here
        for (android.content.ServiceConnection connection : shadow.getBoundServiceConnections()) {
            if (connection instanceof au.com.dalvetra.android.services.ServiceRunner
                    && field(connection, "messenger") == null) {
                Class<?> cls = (Class<?>) field(connection, "serviceClass");
                Intent intent = new Intent(app(), cls);
                connection.onServiceConnected(new ComponentName(app(), cls), services.get(cls.getName()).get().onBind(intent));
            }
        }
        settle(() -> controller() != null && controller().isAppReady(), 20000);
    }

    private static Object field(Object object, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private static ServiceController<? extends Service> service(Class<? extends Service> cls, Intent intent) {
        return services.computeIfAbsent(cls.getName(), n -> Robolectric.buildService(cls, intent).create());
    }

    /** Delivers the intents that the app started services with. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = service(cls, intent);
            controller.get().onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs the main looper and the started services until the condition holds or the time is up. */
    public static boolean settle(BooleanSupplier until, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (until.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(30);
        }
    }

    /** Starts the package's launcher activity as the system does. */
    public static Activity launch() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        settle(() -> true, 0);
        return controller.get();
    }

    /** Starts the activity that the given activity asked for, or returns null. */
    public static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(app()).getNextStartedActivity();
        }
        if (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            // the user allows what the app asks for
            org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(from).getLastRequestedPermission();
            shadowOf(app()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            from.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            settle(() -> true, 0);
            return follow(from);
        }
        if (next != null && next.getComponent() == null) {
            android.content.pm.ResolveInfo info = app().getPackageManager().resolveActivity(next, 0);
            if (info == null || !app().getPackageName().equals(info.activityInfo.packageName)) {
                System.out.println("AppHost: no activity of the app for " + next);
                return null;
            }
            next.setClassName(app(), info.activityInfo.name);
        }
        return next == null ? null : start(next);
    }

    /** The texts that the screen shows, in view order. */
    public static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
