package au.com.dalvetra.app.model;

import android.graphics.drawable.Drawable;

/**
 * An item of a search-result or suggestion list.
 */
public interface Searchable {
    long getId();

    String getTitle();

    String getShort();

    Drawable getDrawable();

    boolean hasImage();

    long getPosition();

    void setPosition(long position);

    boolean isAvailable();

    /**
     * Whether the controller must process the item (processSearchableItem) before it is shown.
     */
    boolean requiresFurtherProcess();
}
