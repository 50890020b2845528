/*
 * Passes the search box text to the controller when the attached view is clicked. Input that is
 * empty or only whitespace is ignored. After a search starts, the box loses focus and the soft
 * keyboard is hidden.
 */
package au.com.dalvetra.wt;

import android.view.View;

import au.com.dalvetra.app.ui.view.SearchInputView;

public class SearchViewListener implements View.OnClickListener {

    protected SearchInputView searchInputView;

    private Controller controller;


    /*****************************************************************************************
     *   Constructor
     *****************************************************************************************/

    public SearchViewListener(Controller controller, SearchInputView searchView) {
        this.controller = controller;
        this.searchInputView = searchView;
    }

    /*****************************************************************************************
     *   Public Method
     *****************************************************************************************/

    public String getText() {
        // Reads the current text fresh on every call.
        return searchInputView.getText().toString();
    }

    /*****************************************************************************************
     *   Event Handler
     *****************************************************************************************/

    @Override
    public void onClick(View v) {

        String text = getText();
        // With blank input, the focus and keyboard are left as they are.
        if (text.trim().length() > 0) {
            controller.search(text);

            // Clearing focus and hiding the keyboard happen only after the search has been handed
            // to the controller.
            searchInputView.clearFocus();
            searchInputView.hideSoftInput();
        }
    }
}
