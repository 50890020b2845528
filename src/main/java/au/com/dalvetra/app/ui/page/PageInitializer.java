package au.com.dalvetra.app.ui.page;

/**
 * Hooks run for every page when it is constructed and when its activity starts; apps register
 * their own with {@link #setInstance}.
 */
public class PageInitializer {

    private static PageInitializer instance = new PageInitializer();

    public static PageInitializer getInstance() {
        return instance;
    }

    public static void setInstance(PageInitializer initializer) {
        instance = initializer;
    }

    public void initializePageOnConstruct(Page page) {
    }

    public void initializePageOnActivityStart(Page page) {
    }
}
