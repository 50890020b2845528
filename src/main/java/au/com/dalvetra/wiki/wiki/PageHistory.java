package au.com.dalvetra.wiki.wiki;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Back stack of viewed pages.
 */
public class PageHistory implements Serializable {

    private final List<WikiPage> pages = new ArrayList<WikiPage>();

    /**
     * Takes the most recent page off the stack; null when it is empty.
     */
    public synchronized WikiPage getPrev() {
        return pages.isEmpty() ? null : pages.remove(pages.size() - 1);
    }

    public synchronized int size() {
        return pages.size();
    }
}
