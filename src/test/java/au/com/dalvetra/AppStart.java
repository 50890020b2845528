package au.com.dalvetra;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import au.com.dalvetra.wt.SearchJobTest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Starts the app as Android does (its manifest's application, then its launcher activity) with
 * the Wikipedia stand-in on this machine, types the query of -Dquery into the search box and
 * presses search, then prints the texts on the screen and writes it to target/screen.png.
 * Run: mvn -q test-compile surefire:test -Dtest=AppStart -Dquery="Lighthouse"
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost.serveWikipedia();
        Activity activity = SearchJobTest.startMainPage();
        String query = System.getProperty("query", "");
        if (!query.isEmpty()) {
            SearchJobTest.typeAndSearch(activity, query);
            AppHost.settle(() -> false, 5000);
        }
        show(activity);
    }

    /** Prints the texts on the activity's screen and writes it to target/screen.png. */
    public static void show(Activity activity) throws Exception {
        View screen = activity.getWindow().getDecorView().getRootView();
        List<String> texts = new ArrayList<>();
        AppHost.texts(screen, texts);
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target", "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }
}
