package au.com.dalvetra.wiki.offline;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;
import au.com.dalvetra.AppHost;
import au.com.dalvetra.wiki.offline.ui.WikiContentActivity;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

/** An offline app whose language the offline data list names (Spanish, in conf/offline.json) starts and shows its content. */
@RunWith(OfflineFullRunner.Spanish.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OfflineListedLanguageTest {
    /** The offline data host is out of reach (a closed port here), so the app reads the list it ships with. */
    @BeforeClass
    public static void noOfflineDataHost() {
        System.setProperty("dalvetra.http.host", "127.0.0.1:9");
    }

    @Test
    public void startsAndReachesItsContentScreen() throws Exception {
        OfflineContentJobTest.placeExpansionFiles(OfflineFullRunner.Spanish.PACKAGE);
        AppHost.boot();
        Activity content = AppHost.followTo(AppHost.launch(), WikiContentActivity.class, 10000);
        assertNotNull(content);
        TextView info = content.findViewById(R.id.app_info);
        AppHost.settle(() -> info.getText().toString().endsWith(") 3 "), 10000);
        assertTrue(info.getText().toString(), info.getText().toString().endsWith(") 3 "));
    }
}
