/*
 * Shows one entry page inside a page fragment. It asks the local search service for the page's
 * data, then loads the page into an EntryView once a broadcast reports that the page is ready. The
 * request must be set before components are set up, because setupComponents sends it and shows the
 * loading state only when a request is present. The fragment installs itself as the page
 * fragment's message handler, so page broadcasts reach handleMessage, which matches the page index
 * against the request and calls onFinished. The controller is taken from the app singleton when
 * the fragment is constructed.
 */
package au.com.dalvetra.wt.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Pair;

import au.com.dalvetra.app.CommonFragment;
import au.com.dalvetra.app.ui.page.PageFragment;
import au.com.dalvetra.wiki.wiki.Request;
import au.com.dalvetra.wiki.wiki.TaskCaller;
import au.com.dalvetra.wt.App;
import au.com.dalvetra.wt.Constants;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.R;
import au.com.dalvetra.wt.ui.view.EntryView;

public class EntryFragment extends CommonFragment implements TaskCaller, PageFragment.MessageHandler {

    private Controller controller = App.getInstance();

    private long timeAdded;
    private EntryView entryView;
    private int height;
    private Request request;

    private int expectedScreenLocationY;

    public EntryFragment() {
        super();

        getPageFragment().setContentViewResId(R.layout.entry_v4); // default
        getPageFragment().setMessageReceiverRequired(true);
        getPageFragment().setMessageHandler(this);
    }

    @Override
    protected void initialiseTitle() {
        super.initialiseTitle();
    }

    public int getExpectedScreenLocationY() {
        return expectedScreenLocationY;
    }

    public void setExpectedScreenLocationY(int expectedScreenLocationY) {
        this.expectedScreenLocationY = expectedScreenLocationY;
    }

    public EntryView getEntryView() {
        return this.entryView;
    }

    @Override
    protected void setupComponents() {
        // The layout must contain the entry view. Its components are wired to the shared
        // controller before any request is sent.
        this.entryView = (EntryView) findViewById(R.id.entry_view);
        entryView.getAbstractView().setupComponents(controller);
        // Without a request nothing is fetched and no loading state is shown.
        if ( request != null ) {
            controller.sendCommandToLocalSearchServiceRequestData(request);
            onPageLoading();
        }

        checkLocationOnScreen();
    }

    /**
     * The progress bar shown here is hidden again by onPageLoaded.
     */
    public void onPageLoading() {
        getEntryView().getAbstractView().showProgressBar();
        this.getEntryView().onLoadingPage();
    }

    public void onPageLoaded() {
        getEntryView().getAbstractView().hideProgressBar();
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    @Override
    public void onPreStarting() {
    }

    @Override
    public void onProgressChanged(int progress) {
    }

    @Override
    public void onFinished() {
        // Ignores completion once the hosting activity is finishing, so nothing is loaded into a
        // closing screen.
        if ( getActivity() != null && getActivity().isFinishing() ) {
            return;
        }
        // Loads the page described by the stored request; reached through handleMessagePageLoaded
        // when the matching broadcast arrives.
        getEntryView().loadPage(request);
        getEntryView().onPageLoaded();
    }

    @Override
    public void onError() {

    }

    @Override
    public void onResourceAvailable() {

    }

    /**
     * @param height the height to set
     */
    public void setHeight(int height) {
        this.height = height;
    }

    public int getScreenLocationY() {
        // Returns 0 while the fragment view does not exist yet.
        return getFragmentView() != null ? getFragmentView().getScreenLocationY() : 0;
    }

    public int getHeight() {
        // Reads the live view height and returns 0 before the view exists.
        return getFragmentView() != null ? getFragmentView().getHeight() : 0;
    }

    @Override
    public boolean handleMessage(Context context, Intent intent) {
        boolean handled = false;
        // A missing message, or one with a different what code, leaves handled false.
        Message message = intent.getParcelableExtra(Constants.MESSAGE_BROADCAST);
        // a page has been loaded: the payload pairs the page title with the page index
        if ( message != null && message.what == Constants.BROADCAST_MESSAGE_PAGE ) {
            // A payload that is not a Pair of a String and an Integer makes these casts throw
            // ClassCastException.
            Pair data = (Pair)message.obj;
            handleMessagePageLoaded((String)data.first, (Integer)data.second);
            handled = true;
        }
        return handled;
    }

    private void handleMessagePageLoaded(String title, int pageIndex) {
        // Only the page this fragment asked for finishes it; the title is not compared.
        if ( request != null && pageIndex == request.getPage().getIndex() ) {
            // Example: a request for page index 3 finishes on a broadcast carrying index 3 and
            // ignores one carrying 4; with no request, every broadcast is ignored.
            this.onFinished();
        }
    }
}
