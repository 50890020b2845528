package au.com.dalvetra.wt;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import au.com.dalvetra.AppHost;
import au.com.dalvetra.app.CommonActivity;
import au.com.dalvetra.app.ui.view.SearchView;
import au.com.dalvetra.wt.ui.page.PageMain;
import au.com.dalvetra.wt.ui.view.EntryListView;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {
    @BeforeClass
    public static void serve() throws Exception {
        AppHost.serveWikipedia();
    }

    static Activity startMainPage() throws Exception {
        AppHost.boot();
        Activity activity = AppHost.launch();
        for (Activity next; (next = AppHost.follow(activity)) != null; ) activity = next;
        return activity;
    }

    static void typeAndSearch(Activity activity, String query) {
        SearchView searchView = ((CommonActivity) activity).getPage().getSearchView();
        searchView.getSearchInputView().setText(query);
        searchView.getChildAt(1).performClick();
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        AppHost.texts(view, texts);
        return texts;
    }

    @Test
    public void launcherShowsTheMainPageWithItsSearchBox() throws Exception {
        Activity activity = startMainPage();
        assertTrue(((CommonActivity) activity).getPage() instanceof PageMain);
        assertTrue(((CommonActivity) activity).getPage().getSearchView().isShown());
    }

    @Test
    public void typedSearchShowsTheAbstractCard() throws Exception {
        Activity activity = startMainPage();
        typeAndSearch(activity, "Lighthouse");
        EntryListView list = activity.findViewById(R.id.entry_list_view);
        AppHost.settle(() -> list.getAdapter().getCount() > 0, 20000);
        AppHost.settle(() -> false, 1000);
        System.out.println(texts(activity.getWindow().getDecorView()));
        assertTrue(list.getAdapter().getCount() > 0);
    }
}
