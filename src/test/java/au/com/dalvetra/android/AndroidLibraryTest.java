/*
 * Exercises the Android helper library under Robolectric: a cache written in every location and
 * read back through a new cache object, a list adapter that mixes header and item rows, the search
 * service runner stopped and restarted on the booted app, an image fetched into the download cache
 * with AppHost.serveWikipedia in place, and the shake detector fed hand-made accelerometer events.
 * The booted tests wait for background work with AppHost.settle, each up to a limit in
 * milliseconds.
 */
package au.com.dalvetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.SensorEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.dalvetra.AppHost;
import au.com.dalvetra.android.adapter.ListItemViewType;
import au.com.dalvetra.android.adapter.ListWithHeadersAdapter;
import au.com.dalvetra.android.sensor.ShakeDetector;
import au.com.dalvetra.android.services.ImageDownloader;
import au.com.dalvetra.android.services.ServiceRunner;
import au.com.dalvetra.android.utils.CacheManager.CacheLocation;
import au.com.dalvetra.wt.Controller;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.SensorEventBuilder;

/** The maker's Android helper library: caches, list adapter, services, images, gestures. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AndroidLibraryTest {

    @Test
    public void cacheRoundTripInEachLocation() throws Exception {
        // Each location must map to its own folder, so the set of folders ends as large as the
        // enum.
        Set<File> dirs = new HashSet<>();
        for (CacheLocation location : CacheLocation.values()) {
            CommonCache cache = new CommonCache(AppHost.app(), "t", location);
            assertTrue(location.name(), cache.isCacheEnabled());
            cache.writeText("a/b.txt", "Lighthouse " + location);
            assertTrue(cache.exists("a/b.txt"));
            // A second cache object with the same name and location must read the text back, so
            // the text is kept on disk, not in the first object.
            assertEquals("Lighthouse " + location, new CommonCache(AppHost.app(), "t", location).readText("a/b.txt"));
            dirs.add(cache.getCacheDir());
        }
        assertEquals(CacheLocation.values().length, dirs.size());
    }

    /**
     * Row that reports the header view type; its toString is the text the adapter shows.
     */
    static class Header implements ListItemViewType {
        public int getViewType() {
            return ListWithHeadersAdapter.ItemType.HEADER.ordinal();
        }

        public String toString() {
            return "Europe";
        }
    }

    @Test
    public void headersAndRows() {
        // Plain strings count as item rows; the header row is not enabled, and each row's text1
        // shows its toString.
        ListWithHeadersAdapter adapter = new ListWithHeadersAdapter(Arrays.asList(new Header(), "English", "Deutsch"));
        FrameLayout parent = new FrameLayout(AppHost.app());
        assertEquals(ListWithHeadersAdapter.ItemType.HEADER.ordinal(), adapter.getItemViewType(0));
        assertEquals(ListWithHeadersAdapter.ItemType.ITEM.ordinal(), adapter.getItemViewType(2));
        assertFalse(adapter.isEnabled(0));
        assertTrue(adapter.isEnabled(1));
        assertEquals("Europe", ((TextView) adapter.getView(0, null, parent).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Deutsch", ((TextView) adapter.getView(2, null, parent).findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void searchServiceRunnerStartsBindsAndStops() throws Exception {
        AppHost.boot();
        Application app = AppHost.app();
        Controller controller = (Controller) AppHost.controller();
        // the offline part of the start makes the search service after the app counts as ready
        assertTrue(AppHost.settle(() -> controller.getSearchService() != null, 20000));
        ServiceRunner runner = controller.getSearchService();
        // Android tells a connection of a lost service only, not of its own unbind
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Once stopped, the runner is not running and sendMessage returns false; the listener is
        // set before startService so the connection callback cannot be missed.
        runner.stopService(app);
        assertFalse(runner.isRunning());
        assertFalse(runner.sendMessage(4333));
        boolean[] connected = {false};
        runner.setServiceListener(() -> connected[0] = true);
        runner.startService(app);
        assertTrue(AppHost.settle(() -> connected[0], 5000));
        assertTrue(runner.isRunning());
        assertTrue(runner.sendMessage(4333));
    }

    @Test
    public void imageIsDownloadedIntoTheCache() throws Exception {
        AppHost.serveWikipedia();
        AppHost.boot();
        String url = "https://upload.wikimedia.org/wikipedia/commons/Lighthouse.png";
        ImageDownloader downloader = AppHost.controller().getImageDownloader();
        ImageView view = new ImageView(AppHost.app());
        // fetch returns null while the image is not cached; the drawable arrives later, and the
        // cached file must then hold some bytes.
        assertNull(downloader.fetch(url, view));
        assertTrue(AppHost.settle(() -> view.getDrawable() != null, 10000));
        assertTrue(downloader.locationToFile(url, false).length() > 0);
        assertNotNull(downloader.fileCheck(url));
    }

    @Test
    public void shakeFiresAboveThresholdOncePerSlop() {
        ShakeDetector detector = new ShakeDetector(AppHost.app());
        int[] shakes = {0};
        detector.addListener(() -> shakes[0]++);
        // GRAVITY_EARTH is about 9.81 m/s²; the first event is 2.5 g along y and must not fire.
        float g = android.hardware.SensorManager.GRAVITY_EARTH;
        detector.onSensorChanged(event(0, g * 2.5f, 0));
        assertEquals(0, shakes[0]);
        // The vector (2g, 2g, g) has length sqrt(4 + 4 + 1) g = 3 g and fires once; the next 3 g
        // event comes straight after and must not fire again.
        detector.onSensorChanged(event(g * 2f, g * 2f, g));
        assertEquals(1, shakes[0]);
        detector.onSensorChanged(event(0, g * 3f, 0));
        assertEquals(1, shakes[0]);
    }

    private static SensorEvent event(float x, float y, float z) {
        // Builds an accelerometer event with the three axis values in x, y, z order.
        return SensorEventBuilder.newBuilder().setValues(new float[] {x, y, z})
                .setSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER))
                .build();
    }
}
