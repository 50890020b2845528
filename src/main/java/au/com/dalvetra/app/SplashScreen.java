/*
 * Shows a centred spinner while the controller initialises. While resumed, it checks readiness on
 * the main looper every CHECK_INTERVAL ms. Once the app is ready, it makes itself the current
 * activity, starts the main activity and finishes.
 */
package au.com.dalvetra.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Shown while the controller initialises; starts the main activity once the app is ready.
 */
public class SplashScreen extends Activity {

    /**
     * Milliseconds between readiness checks, about ten checks per second.
     */
    private static final long CHECK_INTERVAL = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable readyCheck = new Runnable() {
        @Override
        public void run() {
            Controller controller = CommonAppInitializer.getController(SplashScreen.this);
            if (controller.isAppReady()) {
                controller.setCurrentActivity(SplashScreen.this);
                controller.startMainActivity();
                finish();
            } else {
                // Reposts itself, so polling continues until the app is ready or the activity
                // pauses.
                handler.postDelayed(this, CHECK_INTERVAL);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        layout.addView(new ProgressBar(this), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(readyCheck);
    }

    @Override
    protected void onPause() {
        // Stops polling while the splash is not in front; onResume posts a fresh check.
        handler.removeCallbacks(readyCheck);
        super.onPause();
    }
}
