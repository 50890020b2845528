package au.com.dalvetra.android.widget;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a {@link QuickAction}: an id, a title, and the views that draw it.
 */
public class ActionItem {

    final int actionId;
    final String title;
    final List<View> childViews = new ArrayList<View>();

    public ActionItem(int actionId, String title) {
        this.actionId = actionId;
        this.title = title;
    }

    public void addChildView(View view) {
        childViews.add(view);
    }
}
