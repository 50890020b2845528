/*
 * Turns each accelerometer reading into total acceleration in units of gravity. When that exceeds
 * the threshold and the slop interval has passed since the last reported shake, every listener is
 * notified on the thread that delivers sensor events. Callers must pair onResume with onPause to
 * register and unregister with the SensorManager. The time of the last shake is the only state
 * kept between events.
 */
package au.com.dalvetra.android.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners when the device is shaken: an acceleration above SHAKE_THRESHOLD_GRAVITY
 * times gravity, at most once per SHAKE_SLOP_MS. Listens to the accelerometer between onResume
 * and onPause.
 */
public class ShakeDetector implements SensorEventListener {

    /**
     * A device at rest reads about 1.0, because the accelerometer includes gravity.
     */
    public static final float SHAKE_THRESHOLD_GRAVITY = 2.7f;
    public static final long SHAKE_SLOP_MS = 500;

    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final List<ShakeDetectorListener> listeners = new ArrayList<ShakeDetectorListener>();
    /**
     * Starts at 0, so the first strong reading always passes the slop check.
     */
    private long lastShake;

    public ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Null on a device without an accelerometer; onResume then registers nothing.
        accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void addListener(ShakeDetectorListener listener) {
        // Null and repeated listeners are ignored, so each listener is told once per shake.
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public void onResume() {
        if (accelerometer != null)
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    public void onPause() {
        if (sensorManager != null)
            sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.values == null || event.values.length < 3)
            return;
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        // A reading of (0, 0, 29.4) m/s² gives about 3.0, above 2.7, so it counts as a shake; (0,
        // 0, 9.81) at rest gives 1.0.
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
        if (gForce <= SHAKE_THRESHOLD_GRAVITY)
            return;
        long now = System.currentTimeMillis();
        // With a shake at t = 0, a strong reading at 200 ms is dropped and one at 600 ms is
        // reported.
        if (now - lastShake < SHAKE_SLOP_MS)
            return;
        lastShake = now;
        // Iterating a copy lets a listener call addListener during notification without a
        // ConcurrentModificationException.
        for (ShakeDetectorListener l : new ArrayList<ShakeDetectorListener>(listeners))
            l.onShakeDetected();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
