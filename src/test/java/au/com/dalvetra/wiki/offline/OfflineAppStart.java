package au.com.dalvetra.wiki.offline;

import android.app.Activity;

import au.com.dalvetra.AppHost;
import au.com.dalvetra.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Starts the Dutch offline full app as Android does (its manifest's application, then its
 * launcher activity) with the Wikipedia stand-in on this machine and its expansion files placed as Play delivers them (stubs/play/obb), follows
 * the pages it opens, then prints the texts on the last screen and writes it to target/screen.png.
 * Run: mvn -q test-compile surefire:test -Dtest=OfflineAppStart
 */
@RunWith(OfflineFullRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineAppStart {

    @Test
    public void start() throws Exception {
        AppHost.serveWikipedia();
        OfflineContentJobTest.placeExpansionFiles(OfflineFullRunner.PACKAGE);
        AppHost.boot();
        Activity activity = AppHost.launch();
        Activity next;
        while ((next = AppHost.followWithin(activity, 5000)) != null) {
            activity = next;
        }
        AppStart.show(activity);
    }
}
