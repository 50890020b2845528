/*
 * A vertical LinearLayout that starts with a hidden progress bar and can hold inflated content
 * below it. showProgressBar and hideProgressBar swap which of the two is visible.
 */
package au.com.dalvetra.app.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * A container holding a content layout and a progress bar shown over it while loading.
 */
public class ViewContainerWithProgressBar extends LinearLayout {

    private ProgressBar progressBar;
    private View contentView;

    public ViewContainerWithProgressBar(Context context) {
        super(context);
        init();
    }

    public ViewContainerWithProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewContainerWithProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        progressBar = new ProgressBar(getContext());
        // The bar starts hidden, so the container shows only its content until showProgressBar is
        // called.
        progressBar.setVisibility(GONE);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        addView(progressBar, params);
    }

    /**
     * Inflates the content layout into this container.
     */
    public void addContentView(int layoutResId) {
        // The layout is inflated with this container as parent for its layout params but not
        // attached, then added after the progress bar. Calling this again adds another layout, and
        // only the newest one is toggled.
        contentView = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
        addView(contentView);
    }

    public void showProgressBar() {
        progressBar.setVisibility(VISIBLE);
        if (contentView != null) {
            contentView.setVisibility(GONE);
        }
    }

    public void hideProgressBar() {
        progressBar.setVisibility(GONE);
        if (contentView != null) {
            contentView.setVisibility(VISIBLE);
        }
    }
}
