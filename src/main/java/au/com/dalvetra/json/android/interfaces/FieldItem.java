package au.com.dalvetra.json.android.interfaces;

import android.graphics.drawable.Drawable;

/**
 * The value of an image-and-title form row.
 */
public interface FieldItem {
    Drawable getImageDrawable();

    /**
     * Refreshes the item's state before it is shown.
     */
    void checkForUpdates();
}
