package au.com.dalvetra.wt.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import au.com.dalvetra.wiki.wiki.Request;
import au.com.dalvetra.wiki.wiki.WikiAbstract;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.R;

/**
 * One article card of the front page; its layout holds the AbstractView (abstract_view) that
 * shows the page's abstract.
 */
public class EntryView extends LinearLayout {

    private Controller controller;
    private AbstractView abstractView;

    public EntryView(Context context) {
        super(context);
    }

    public EntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        abstractView = findViewById(R.id.abstract_view);
        abstractView.setEntryView(this);
    }

    public Controller getController() {
        return controller;
    }

    public void setController(Controller controller) {
        this.controller = controller;
        abstractView.setupComponents(controller);
    }

    public AbstractView getAbstractView() {
        return abstractView;
    }

    /**
     * Shows the abstract of the request's page; a request without a page only ends the loading
     * state.
     */
    public void loadPage(Request request) {
        onPageLoaded();
        if (request != null && request.getPage() != null) {
            abstractView.setAbstract(new WikiAbstract(request.getPage()));
        }
    }

    public void onPageLoading() {
        abstractView.setTitleBarViewVisible(false);
        abstractView.showProgressBar();
    }

    public void onLoadingPage() {
        abstractView.setTitleBarViewVisible(false);
    }

    public void onPageLoaded() {
        abstractView.hideProgressBar();
    }
}
