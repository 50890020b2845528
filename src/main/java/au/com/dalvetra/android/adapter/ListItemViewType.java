package au.com.dalvetra.android.adapter;

/**
 * A list item that tells a multi-type adapter which kind of row it is.
 */
public interface ListItemViewType {
    int getViewType();
}
