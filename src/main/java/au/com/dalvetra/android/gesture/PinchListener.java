package au.com.dalvetra.android.gesture;

/**
 * Told when a pinch changes the scale of a view.
 */
public interface PinchListener {
    /**
     * @param orientation the screen orientation (Configuration.ORIENTATION_*)
     * @param scaleFactor the new scale relative to the old one
     */
    void onScaleChanged(int orientation, float scaleFactor);
}
