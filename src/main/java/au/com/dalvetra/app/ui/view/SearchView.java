/*
 * Builds a horizontal bar holding a single-line SearchInputView, which takes the spare width, and
 * an image button. setupComponents wires up the input. The keyboard's search action or Enter
 * clicks the button, so both paths run the one listener given to setOnSearchListener. Focus
 * changes are reported to the controller's current page, and non-blank text typed while the input
 * has focus asks the controller for suggestions. The focus helpers at the end move focus between
 * the input and the button and show or hide the keyboard to match.
 */
package au.com.dalvetra.app.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.dalvetra.app.Controller;
import au.com.dalvetra.app.ui.page.Page;

/**
 * The search bar: an input box and a search button. Typing asks the controller for suggestions,
 * the button or the keyboard's search key searches, and input focus is reported to the page.
 */
public class SearchView extends LinearLayout {

    private final SearchInputView input;
    private final ImageButton button;
    private Controller controller;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        input = new SearchInputView(context);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // A width of 0 with weight 1 gives the input all the width the button leaves.
        addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        button = new ImageButton(context);
        button.setImageResource(android.R.drawable.ic_menu_search);
        // The button can take focus even in touch mode, so requestFocusForSearchButton can move
        // focus off the input, which fires the input's focus-lost report to the page.
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private Page currentPage() {
        // This is null when there is no controller yet, when the controller has no UI, or when the
        // current page is not a Page, so such focus events are ignored.
        Object page = controller == null || controller.getUi() == null ? null : controller.getUi().getCurrentPage();
        return page instanceof Page ? (Page) page : null;
    }

    public void setupComponents(Controller controller) {
        this.controller = controller;
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // This matches the search IME action set in the constructor and also a hardware
                // Enter key event. performClick sends both through the search button's listener.
                // Returning true consumes the action, and any other action goes on to default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    button.performClick();
                    return true;
                }
                return false;
            }
        });
        input.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Page page = currentPage();
                if (page == null) {
                    return;
                }
                if (hasFocus) {
                    page.onSearchInputFocused();
                } else {
                    page.onSearchInputFocusEscaped();
                }
            }
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // open search: the results come back to the suggestion list's handler
                if (input.hasFocus() && s.toString().trim().length() > 0) {
                    SearchView.this.controller.getSuggestions(-1, s.toString(), false, null);
                }
            }
        });
    }

    /**
     * The search button's listener: it searches the text of the input box.
     */
    public void setOnSearchListener(OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    public SearchInputView getSearchInputView() {
        return input;
    }

    public void setText(String text) {
        input.setText(text);
    }

    /**
     * Moves the focus from the input box to the search button.
     */
    public void requestFocusForSearchButton() {
        // Focusing the button first takes focus away from the input, and then the keyboard is
        // hidden.
        button.requestFocus();
        input.hideSoftInput();
    }

    public void requestSearchInputViewFocus() {
        input.requestFocus();
        input.showSoftInput();
    }
}
