/*
 * Shows the talk toggle and speak buttons with a progress bar, and turns touches on either button
 * into Controller calls that start and stop speech recognition. Both buttons share onTouch, which
 * picks native or in-app recognition from the search mode, the Android version, the page-loading
 * flag and the blue-button flag. It also swaps the toggle's ring background between the pressed
 * and theme drawables. setController or setupComponents must be called before any touch, since
 * onTouch and onActionUp both read the controller's settings.
 */
package au.com.dalvetra.wt.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import au.com.dalvetra.android.AndroidUtils;
import au.com.dalvetra.wt.AppSettings;
import au.com.dalvetra.wt.Constants;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.R;

public class ButtonView extends LinearLayout implements View.OnTouchListener {
    private static final String LOG_TAG = "ButtonView";

    /**
     * Context kept from the constructor and used to inflate the layout.
     */
    private Context context;

    private ToggleButton wikieTalkieButton;
    private ImageButton btnSpeak;

    private ProgressBar progressBar;

    /**
     * The controller.
     */
    private Controller controller;

    /**
     * While true, walkie-talkie mode skips starting recognition and only the release handling
     * below applies.
     */
    private boolean pageLoading;

    /**
     * Starts true in initComponents; when false, walkie-talkie presses are treated the same as
     * presses during page loading.
     */
    private boolean blueButtonEnabled;

    /**
     * Instantiates a new button container.
     * 
     * @param context
     *            the context
     */
    public ButtonView(Context context) {
        super(context);
        this.context = context;
        initComponents();
    }

    /**
     * Instantiates a new button container.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     */
    public ButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initComponents();
    }

    /**
     * Instantiates a new button container.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     * @param defStyle
     *            the def style
     */
    @TargetApi(11)
    public ButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initComponents();
    }

    /**
     * Sets the controller.
     * 
     * @param controller
     *            the new controller
     */
    public void setController(Controller controller) {
        this.controller = controller;
    }

    /**
     * Inits the components.
     */
    private void initComponents() {
        // The layout is inflated into this view itself, so the finds below locate its children.
        LayoutInflater.from(context).inflate(R.layout.button_view, this);

        wikieTalkieButton = (ToggleButton) findViewById(R.id.wikie_talkie_btn);
        wikieTalkieButton.setOnTouchListener(this);

        btnSpeak = (ImageButton) findViewById(R.id.btn_speak);
        btnSpeak.setOnTouchListener(this);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        enableBlueButton(true);
    }

    public void enableBlueButton(boolean enabled) {
        this.blueButtonEnabled = enabled;
    }

    /**
     * Setup components.
     * 
     * @param controller
     *            the controller
     */
    public void setupComponents(Controller controller) {
        setController(controller);

        // Resets the ring to the theme drawable and stops any recognition, so the button starts
        // idle.
        onActionUp();
    }

    public void hideProgressBar() {
        this.progressBar.setVisibility(View.GONE);
    }

    public void showProgressBar() {
        this.progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Both accessors synchronize on this view, so the flag reads consistently when set and read
     * from different threads.
     */
    public synchronized boolean isPageLoading() {
        return pageLoading;
    }

    public synchronized void setPageLoading(boolean b) {
        this.pageLoading = b;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        AppSettings settings = (AppSettings) controller.getSettings();
        // In walkie-talkie mode an idle, enabled button consumes every event here; otherwise only
        // a release is consumed, further down.
        if (settings.getSearchMode() == Constants.SEARCH_MODE_WALKIE_TALKIE) {
            // only react when no page is loading and the speak button is enabled
            if (!isPageLoading() && blueButtonEnabled) {
                // When the reported version is 7 or lower, a press starts the native recognizer
                // without changing the ring, and the release is consumed without calling
                // onActionUp.
                if (AndroidUtils.getAndroidVersion() <= 7) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        controller.startNativeVoiceRecognizer();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Newer versions show the pressed ring and start in-app recognition on press,
                    // then reset on release.
                    onActionDown();
                    controller.startSpeechRecognition();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    onActionUp();
                }
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Outside walkie-talkie mode a press shows the pressed ring and starts the native
            // recognizer, and the method returns false for it.
            onActionDown();
            controller.startNativeVoiceRecognizer();
        }

        // Any release not consumed above resets the ring and stops recognition, for example a
        // release while a page is loading.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            onActionUp();
            return true;
        }
        return false;
    }

    private void onActionDown() {
        wikieTalkieButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_ring_pressed));
    }

    private void onActionUp() {
        AppSettings settings = (AppSettings) controller.getSettings();
        // The theme setting picks the idle ring: the light drawable for the light theme, the dark
        // one otherwise.
        if (settings.isLightThemeInUse()) {
            wikieTalkieButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_ring_light));
        } else {
            wikieTalkieButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_ring_dark));
        }
        // Recognition is stopped on every reset, including the one from setupComponents.
        controller.stopSpeechRecognition();
    }

}
