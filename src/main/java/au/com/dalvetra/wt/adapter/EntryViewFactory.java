/*
 * Inflates entry views and binds each EntryItem to its EntryView according to its request's
 * status. Status 0 starts a data request through the controller and shows loading, status 2 loads
 * the page, and any other status leaves the view as it is.
 */
package au.com.dalvetra.wt.adapter;

import android.content.Context;

import au.com.dalvetra.android.adapter.InflaterFactory;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.R;
import au.com.dalvetra.wt.model.EntryItem;
import au.com.dalvetra.wt.ui.view.EntryView;

public class EntryViewFactory extends InflaterFactory {
    private Controller controller;

    public EntryViewFactory(Controller controller, Context context) {
        super(context, R.layout.entry_v5);
        this.controller = controller;
    }

    @Override
    public void bindData(ViewHolder holder, Object data) {
        EntryItem item = (EntryItem) data;
        EntryView view = (EntryView) holder.view;

        // Recycled views keep the controller they were first given, so it is set only once per
        // view.
        if (view.getController() == null) {
            view.setController(controller);
        }

        switch (item.getRequest().getStatus()) {
            case 0:
                controller.sendCommandToLocalSearchServiceRequestData(item.getRequest());
                view.onPageLoading();
                break;
            case 2:
                view.loadPage(item.getRequest());
                break;
        }
    }
}
