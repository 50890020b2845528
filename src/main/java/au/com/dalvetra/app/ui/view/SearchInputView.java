/*
 * An EditText for search text, with helpers that hide or show the soft keyboard through the
 * InputMethodManager system service.
 */
package au.com.dalvetra.app.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The text box of the search bar.
 */
public class SearchInputView extends AppCompatEditText {

    public SearchInputView(Context context) {
        super(context);
    }

    public SearchInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hiding goes through this view's window token, so it takes effect only while the view
            // is attached to a window.
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    public void showSoftInput() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
