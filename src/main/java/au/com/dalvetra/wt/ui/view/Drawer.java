package au.com.dalvetra.wt.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * The Class Drawer.
 */
public class Drawer extends LinearLayout {

    /**
     * The main list.
     */
    protected ListView mainList;

    /**
     * Whether this is the left drawer.
     */
    protected boolean isLeftDrawer;

    /**
     * Instantiates a new drawer.
     * 
     * @param context
     *            the context
     */
    public Drawer(Context context) {
        // Every constructor ends in init, so setup placed there runs however the drawer is
        // created, from code or from a layout.
        super(context);
        init();
    }

    /**
     * Instantiates a new drawer.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     */
    public Drawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Instantiates a new drawer.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     * @param defStyle
     *            the def style
     */
    @TargetApi(11)
    public Drawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Private, so subclasses cannot override it.
     */
    private void init() {
        mainList = new ListView(getContext());
        addView(mainList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

}
