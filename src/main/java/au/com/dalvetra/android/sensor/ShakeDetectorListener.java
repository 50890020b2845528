/*
 * Callback through which a detected shake is reported to the implementer.
 */
package au.com.dalvetra.android.sensor;

public interface ShakeDetectorListener {
    void onShakeDetected();
}
