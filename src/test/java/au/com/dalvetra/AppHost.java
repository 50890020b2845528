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
 * and starts the activities that the app asks for. It keeps the back stack of activities and drives
 * their lifecycle as Android orders it: a started activity pauses the top one, comes up, and then the
 * one below stops; a finishing activity pauses, the one below restarts, gets the result it asked for
 * and resumes, and then the finished one stops and is destroyed (while settling).
 */
public final class AppHost {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The back stack, top first. */
    private static final java.util.Deque<Record> stack = new java.util.ArrayDeque<>();
    private static int startId;

    private AppHost() {
    }

    /** Starts the Wikipedia stand-in on this machine and points the HTTP layer at it. */
    public static void serveWikipedia() throws Exception {
        System.setProperty("dalvetra.http.host", "127.0.0.1:" + WikiServer.start(0));
    }

    /** The application; the first call in a test starts it in a new process. */
    public static Application app() {
        if (RuntimeEnvironment.application == null) {
            try {
                newProcess();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return RuntimeEnvironment.getApplication();
    }

    public static Controller controller() {
        return CommonAppInitializer.getController();
    }

    /** Binds the app's services as Android would create them on bind, then waits for the app's start. */
    @SuppressWarnings("unchecked")
    public static void boot() throws Exception {
        services.clear();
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
        }
        // isAppReady turns true early in the background start; its thread is let finish too
        settle(() -> controller() != null && controller().isAppReady() && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> "app-init".equals(thread.getName())), 20000);
        // the app's start may have bound a service before its binder was registered here (its
        // connection then got no binder, on the main looper that the wait above ran)
        for (android.content.ServiceConnection connection : shadow.getBoundServiceConnections()) {
            if (connection instanceof au.com.dalvetra.android.services.ServiceRunner
                    && field(connection, "messenger") == null) {
                Class<?> cls = (Class<?>) field(connection, "serviceClass");
                Intent intent = new Intent(app(), cls);
                connection.onServiceConnected(new ComponentName(app(), cls), services.get(cls.getName()).get().onBind(intent));
            }
        }
        // the app's content providers (Android makes them before the app, which they then find not started)
        for (android.content.pm.ProviderInfo info : app().getPackageManager().getPackageInfo(app().getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider((Class<android.content.ContentProvider>) Class.forName(info.name), info.authority);
        }
    }

    /**
     * Robolectric keeps the static state of the app's classes from one test to the next; Android
     * starts each run in a new process. Test classes use a lazy application, so that this runs on
     * the first app() of a test, before the application starts. The earlier run's background tasks
     * are let finish and its intent-service threads stopped (they would touch the new run's state),
     * what they posted to the main thread is dropped, and every static that holds a context, a
     * database or per-run state goes back to its start.
     */
    private static void newProcess() throws Exception {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); ) {
            Thread.sleep(20);
        }
        // the earlier run's intent services work on threads of their own
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof android.os.HandlerThread && thread.getName().startsWith("IntentService[")) {
                ((android.os.HandlerThread) thread).quitSafely();
                thread.join(5000);
            }
        }
        stack.clear();
        ((org.robolectric.shadows.ShadowPausedMessageQueue) org.robolectric.shadow.api.Shadow.extract(Looper.getMainLooper().getQueue())).reset();
        Object[][] statics = {
                {"androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance", null},
                {"au.com.dalvetra.wt.model.WikieTalkieAppDatabase", "instance", null},
                {"au.com.dalvetra.wt.gadget.WidgetManager", "instance", null},
                {"au.com.dalvetra.android.NetworkMonitor", "instance", null},
                {"au.com.dalvetra.services.HttpPool", "instance", null},
                {"au.com.dalvetra.services.HttpPool", "next", 0},
                {"au.com.dalvetra.wiki.offline.downloader.CommonDownloadsDB", "instance", null},
                {"au.com.dalvetra.wiki.offline.provider.WikiContentProvider", "instance", null},
                {"au.com.dalvetra.wt.web.WikiFeedLoader", "list", null},
                {"au.com.dalvetra.wt.web.WikiFeedLoader", "currentFeedDomain", null},
                {"au.com.dalvetra.wt.web.WikiFeedLoader", "dateRetrieved", 0L},
                {"au.com.dalvetra.wt.web.WikiTask", "working", false},
                {"au.com.dalvetra.wt.web.WikiTask", "lock", new java.util.concurrent.locks.ReentrantLock()},
                {"au.com.dalvetra.wt.form.FormSettings", "formSettings", null},
                {"au.com.dalvetra.wiki.wiki.WikiPage", "pageProcessor", null},
                {"au.com.dalvetra.wiki.wiki.WikiPageBase", "inlineCss", ""},
                {"au.com.dalvetra.wt.SpeechRecognitionService", "service", null},
                {"au.com.dalvetra.wiki.wiki.WikiApi", "userAgent", null},
                {"au.com.dalvetra.wiki.offline.ui.WikiContentActivity", "exitAfterStartup", false}};
        for (Object[] field : statics) {
            java.lang.reflect.Field f = Class.forName((String) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(null, field[2]);
        }
        ((List<?>) staticField("au.com.dalvetra.services.HttpPool", "pool")).clear();
        // the Wikipedia API client is a static final singleton, so it is put back as a new process makes
        // it: its config keeps the API subdomain, which the target-language setting changes and which
        // loadPreferences leaves as it is when app_lang is empty (pages of no domain would go to the
        // earlier run's target Wikipedia)
        Object wikiApi = au.com.dalvetra.wiki.wiki.WikiApi.getInstance();
        Object freshWikiApi = au.com.dalvetra.wiki.wiki.WikiApi.class.getDeclaredConstructor().newInstance();
        for (java.lang.reflect.Field f : au.com.dalvetra.wiki.wiki.WikiApi.class.getDeclaredFields()) {
            if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(wikiApi, f.get(freshWikiApi));
            }
        }
        // the installed counts of the offline databases are counted again from none
        Map<String, au.com.dalvetra.wt.model.OfflineDataItems> offline = au.com.dalvetra.wt.AppData.supportedOfflineWikipediaDatabases;
        offline.replaceAll((lang, items) -> new au.com.dalvetra.wt.model.OfflineDataItems(items.getPackageNames()));
    }

    private static Object staticField(String cls, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = Class.forName(cls).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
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

    /**
     * Runs the main looper and the started services, and destroys the activities that have finished,
     * until the condition holds or the time is up.
     */
    public static boolean settle(BooleanSupplier until, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (finishActivities()) {
                continue;
            }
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

    /** Starts the launcher activity and the pages that the app opens after it; returns the last. */
    public static Activity launchAndFollow() throws Exception {
        Activity activity = launch();
        for (Activity next; (next = follow(activity)) != null; ) activity = next;
        return activity;
    }

    /** Starts the activity of the app that the intent names, on top of the back stack, or returns null. */
    public static Activity start(Intent intent) throws Exception {
        return start(intent, null, -1);
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent, Activity caller, int requestCode) throws Exception {
        String name = activityOf(intent);
        if (name == null) {
            System.out.println("AppHost: no activity of the app for " + intent);
            return null;
        }
        intent.setClassName(app(), name);
        Record below = stack.peek();
        if (below != null) {
            pause(below);
        }
        Record record = new Record(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent),
                caller, intent, requestCode);
        stack.push(record);
        record.controller.create();
        if (!record.controller.get().isFinishing()) {
            record.controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            record.state = RESUMED;
            if (below != null) {
                stop(below);
            }
        }
        settle(() -> true, 0);
        return record.controller.get();
    }

    /** Android ends the app's process and starts it again: the files stay, the app starts anew. */
    public static void restart() throws Exception {
        newProcess();
        app().onCreate();
        boot();
    }

    /** Starts the activity that the given activity asks for within the time (pages wait a moment before they go on), or returns null. */
    public static Activity followWithin(Activity from, long millis) throws Exception {
        Activity[] next = new Activity[1];
        settle(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            try {
                return (next[0] = follow(from)) != null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, millis);
        return next[0];
    }

    /** Follows the pages that the app opens, one after another, to the first of the given class, or returns null. */
    public static Activity followTo(Activity from, Class<? extends Activity> page, long millis) throws Exception {
        while (from != null && !page.isInstance(from)) {
            from = followWithin(from, millis);
        }
        return from;
    }

    /**
     * Starts the activity that the given activity asked for, or returns null. A permission request
     * is answered as the system does (the user allows it, the manifest must declare it), and the
     * activity after it is followed.
     */
    public static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(app()).getNextStartedActivity();
        }
        if (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            // the user allows what the app asks for; the system refuses what its manifest lacks
            org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(from).getLastRequestedPermission();
            List<String> declared = java.util.Arrays.asList(app().getPackageManager().getPackageInfo(app().getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            for (int i = 0; i < granted.length; i++) {
                if (declared.contains(request.requestedPermissions[i])) {
                    shadowOf(app()).grantPermissions(request.requestedPermissions[i]);
                } else {
                    granted[i] = PackageManager.PERMISSION_DENIED;
                }
            }
            // the system's permission screen pauses the activity, which has the answer before it resumes
            Record record = record(from);
            boolean resumed = record != null && record.state == RESUMED;
            if (resumed) {
                pause(record);
            }
            from.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            if (resumed) {
                resume(record);
            }
            settle(() -> true, 0);
            return follow(from);
        }
        if (next == null) {
            return null;
        }
        int requestCode = -1;
        for (org.robolectric.shadows.ShadowActivity.IntentForResult asked; (asked = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
            if (asked.intent == next) {
                requestCode = asked.requestCode;
                break;
            }
        }
        return start(next, from, requestCode);
    }

    /** The user presses back on the top activity; returns the activity then on top, or null. */
    public static Activity back() throws Exception {
        stack.peek().controller.get().onBackPressed();
        settle(() -> true, 0);
        return top();
    }

    /** The activity on top of the back stack, or null. */
    public static Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** The class name of the app's activity that the intent starts, or null when it is none of the app's. */
    private static String activityOf(Intent intent) {
        if (intent.getComponent() != null) {
            return app().getPackageName().equals(intent.getComponent().getPackageName()) ? intent.getComponent().getClassName() : null;
        }
        android.content.pm.ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        return info == null || !app().getPackageName().equals(info.activityInfo.packageName) ? null : info.activityInfo.name;
    }

    /**
     * Destroys the activities that have finished, as Android does after finish(): the top one pauses,
     * the one below restarts, gets its result and resumes, then the finished one stops and goes. A
     * finished top activity that has started one of the app's activities stays until that one is
     * started over it. Returns whether any went.
     */
    private static boolean finishActivities() throws Exception {
        boolean any = false;
        for (Record record : new java.util.ArrayList<>(stack)) {
            if (!record.controller.get().isFinishing()) {
                continue;
            }
            Intent pending = shadowOf(app()).peekNextStartedActivity();
            if (record == stack.peek() && pending != null && activityOf(pending) != null) {
                continue;
            }
            pause(record);
            boolean top = record == stack.peek();
            stack.remove(record);
            Record below = stack.peek();
            if (top && below != null && below.state == STOPPED) {
                below.controller.restart();
                below.state = PAUSED;
            }
            Record caller = record(record.caller);
            if (caller != null && record.requestCode >= 0) {
                shadowOf(record.caller).receiveResult(record.intent, shadowOf(record.controller.get()).getResultCode(),
                        shadowOf(record.controller.get()).getResultIntent());
            }
            if (top && below != null) {
                resume(below);
            }
            stop(record);
            record.controller.destroy();
            any = true;
        }
        return any;
    }

    private static Record record(Activity activity) {
        for (Record record : stack) {
            if (record.controller.get() == activity) {
                return record;
            }
        }
        return null;
    }

    private static void pause(Record record) {
        if (record.state == RESUMED) {
            record.controller.topActivityResumed(false).pause();
            record.state = PAUSED;
        }
    }

    private static void resume(Record record) {
        if (record.state == PAUSED) {
            record.controller.resume().topActivityResumed(true);
            record.state = RESUMED;
        }
    }

    /** Stops a started activity; one that is not finishing saves its state first. */
    private static void stop(Record record) {
        pause(record);
        if (record.state == PAUSED) {
            if (!record.controller.get().isFinishing()) {
                record.controller.saveInstanceState(new android.os.Bundle());
            }
            record.controller.stop();
            record.state = STOPPED;
        }
    }

    private static final int CREATED = 0;
    private static final int STOPPED = 1;
    private static final int PAUSED = 2;
    private static final int RESUMED = 3;

    /** An activity on the back stack: its controller, its state, and who started it for which result. */
    private static final class Record {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final Intent intent;
        final int requestCode;
        int state = CREATED;

        Record(ActivityController<? extends Activity> controller, Activity caller, Intent intent, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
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
