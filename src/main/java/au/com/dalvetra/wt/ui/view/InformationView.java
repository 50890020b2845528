package au.com.dalvetra.wt.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import au.com.dalvetra.wt.R;

/**
 * Status line of the front page: the speak-now hint, errors, the lost connection, the recognised
 * input or the current title.
 */
public class InformationView extends TextView {

    public static final int INFO_SPEAK_NOW = 0;
    public static final int INFO_ERROR = 1;
    public static final int INFO_NO_CONNECTION = 2;
    public static final int INFO_INPUT = 3;

    public InformationView(Context context) {
        super(context);
    }

    public InformationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null text falls back to the kind's own message: "speak now" or "needs internet connection".
     */
    public void showInfo(int kind, String text) {
        if (text == null) {
            if (kind == INFO_SPEAK_NOW) {
                text = getContext().getString(R.string.speak_now);
            } else if (kind == INFO_NO_CONNECTION) {
                text = getContext().getString(R.string.needs_internet_connection);
            } else {
                text = "";
            }
        }
        setTextColor(kind == INFO_ERROR || kind == INFO_NO_CONNECTION ? Color.RED : getCurrentHintTextColor());
        setText(kind == INFO_INPUT ? "\u201C" + text + "\u201D" : text);
        show();
    }

    public void showTitle(String title, boolean isLightTheme) {
        setTextColor(isLightTheme ? Color.BLACK : Color.WHITE);
        setText(title == null ? "" : title);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
