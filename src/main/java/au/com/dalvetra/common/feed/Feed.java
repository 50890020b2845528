package au.com.dalvetra.common.feed;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one feed (e.g. featured articles) and the feed's Last-Modified time (ms).
 */
public class Feed<T> {

    private List<T> list = new ArrayList<T>();
    private long lastModifiedDate;

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    public long getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(long lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }
}
