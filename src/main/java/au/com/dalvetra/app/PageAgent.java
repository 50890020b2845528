package au.com.dalvetra.app;

import android.app.Activity;
import android.util.Log;

import au.com.dalvetra.app.ui.page.Page;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;

/**
 * Finds and creates the page of an activity. Unless a page or page class is given, the page
 * class is taken by name from the registered pages package: activity {@code Activity<Name>} shows
 * {@code Page<Name>}, trying the activity's superclasses in turn; the app's main activity
 * ({@code ActivityApp}) shows {@code PageMain}.
 */
public class PageAgent {
    private static final String TAG = "PageAgent";

    private static String pagesPackage;

    private final Activity activity;
    private Page page;
    private Class pageClass;

    public PageAgent(Activity activity) {
        this.activity = activity;
    }

    public static void setPagesPackage(String packageName) {
        pagesPackage = packageName;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public Class getPageClass() {
        return pageClass;
    }

    public void setPageClass(Class pageClass) {
        this.pageClass = pageClass;
    }

    /**
     * The page class for the activity by the naming rule, or null.
     */
    public Class findPageClass() {
        if (pagesPackage == null) {
            return null;
        }
        for (Class c = activity.getClass(); c != null && c != CommonActivity.class; c = c.getSuperclass()) {
            String name = c.getSimpleName();
            if (!name.startsWith("Activity")) {
                continue;
            }
            String suffix = name.substring("Activity".length());
            Class found = loadPageClass(suffix.equals("App") ? "Main" : suffix);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Class loadPageClass(String suffix) {
        try {
            Class<?> cls = Class.forName(pagesPackage + ".Page" + suffix);
            if (Page.class.isAssignableFrom(cls) && !Modifier.isAbstract(cls.getModifiers())) {
                return cls;
            }
        } catch (ClassNotFoundException e) {
            // no page of that name
        }
        return null;
    }

    /**
     * Creates the page (unless one was set) with its (controller, activity) constructor.
     */
    public Page createPage(Controller controller) {
        if (page != null) {
            return page;
        }
        Class cls = pageClass != null ? pageClass : findPageClass();
        if (cls == null) {
            Log.e(TAG, "no page for " + activity.getClass().getName());
            return null;
        }
        try {
            for (Constructor<?> c : cls.getConstructors()) {
                Class<?>[] types = c.getParameterTypes();
                if (types.length == 2 && types[0].isInstance(controller) && types[1].isInstance(activity)) {
                    page = (Page) c.newInstance(controller, activity);
                    return page;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can't create page " + cls.getName(), e);
        }
        throw new IllegalStateException(cls.getName() + " has no (controller, activity) constructor");
    }
}
