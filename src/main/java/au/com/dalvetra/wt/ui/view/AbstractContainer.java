/*
 * Lays out an article abstract as scrollable text with an optional image card, and lets that text
 * scroll inside scrolling parents. The touch listener set in onFinishInflate claims vertical drags
 * only while the text overflows. onInterceptTouchEvent leaves every touch to the children.
 * loadPage(WikiPage) fills the text and image, while the string overload and addPinchListener act
 * only when the web view reference is set.
 */
package au.com.dalvetra.wt.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.dalvetra.android.gesture.PinchListener;
import au.com.dalvetra.common.ui.CardBox;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.R;

public class AbstractContainer extends RelativeLayout {
    private TextView abstractTextView1;
    /**
     * Image card found in onFinishInflate; cleared and refilled on each loadPage(WikiPage).
     */
    private CardBox abstractImageView1;

    private WikiWebView wvAbstract;

    public AbstractContainer(Context context) {
        super(context);
    }

    public AbstractContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("NewApi")
    public AbstractContainer(Context ctx, AttributeSet as, int defaultStye, int flags) {
        super(ctx, as, defaultStye, flags);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        abstractImageView1 = (CardBox) findViewById(R.id.abstract_image1);

        abstractTextView1 = (TextView) findViewById(R.id.abstract_text1);
        abstractTextView1.setMovementMethod(new ScrollingMovementMethod());

        // Keep the parent from stealing vertical drags while the text can still scroll
        View.OnTouchListener touchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                TextView textView = (TextView) view;

                // The text overflows when its total line height exceeds the view height; for
                // example, 12 lines of 40 px give 480, more than a 300 px view, so moves keep the
                // parent from intercepting.
                boolean hasMoreLines = textView.getLineCount() * textView.getLineHeight() > view.getHeight();

                if (event.getAction() == MotionEvent.ACTION_MOVE && hasMoreLines) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    // Any other action, or a move on text that fits, hands interception back to
                    // the parent.
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                }
                // Returning false lets the TextView still process the event, so its scrolling
                // movement method does the scrolling.
                return false;
            }
        };
        abstractTextView1.setOnTouchListener(touchListener);
    }

    public void setupComponents(Controller controller) {

    }

    public void loadPage(String url, boolean scrollToTop) {
        if (url != null && wvAbstract != null) {
            // The string is loaded as HTML content with the asset folder as base, so relative
            // references resolve against app assets.
            wvAbstract.loadDataWithBaseURL("file:///android_asset/", url, "text/html", "UTF-8", null);

            if (scrollToTop) {
                // Scrolls this container back to the top half a second later, through a Handler
                // bound to the calling thread's looper.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AbstractContainer.this.scrollTo(0, 0);
                    }
                }, 500);
            }
        }
    }

    public void loadPage(WikiPage page) {
        abstractTextView1.setText(page.getAbstract());

        // Preview items from the previous page are cleared first, even when the card ends up
        // hidden.
        abstractImageView1.clear();

        // An empty or null first image URL hides the card with GONE, so it takes no layout space.
        if (TextUtils.isEmpty(page.getFirstImageUrl())) {
            abstractImageView1.setVisibility(GONE);
        } else {
            abstractImageView1.setVisibility(VISIBLE);
            abstractImageView1.addPreviewItem(page.getFirstImageUrl());
        }
    }

    public void addPinchListener(PinchListener pl) {
        if (wvAbstract != null) {
            wvAbstract.addPinchListener(pl);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never intercept; touches go to the child views.
        return false;
    }
}
