package au.com.dalvetra.wt.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import au.com.dalvetra.wiki.wiki.Request;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wt.model.EntryItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EntryListViewTest {

    private static Request request(WikiPage page) {
        Request request = new Request(0);
        request.setPage(page);
        return request;
    }

    @Test
    public void newestEntryComesFirstAndARepeatedPageMovesToTheTop() {
        EntryListView.EntryAdapter adapter = new EntryListView.EntryAdapter(null);
        WikiPage a = new WikiPage("A"), b = new WikiPage("B");
        Request ra = request(a);

        adapter.addOnTop(new EntryItem(ra));
        adapter.addOnTop(new EntryItem(request(b)));
        assertEquals(2, adapter.getCount());
        assertSame(b, adapter.getItem(0).getRequest().getPage());

        // the same page again, through a new request: moved, not duplicated
        Request again = request(a);
        adapter.addOnTop(new EntryItem(again));
        assertEquals(2, adapter.getCount());
        assertSame(again, adapter.getItem(0).getRequest());
        assertSame(b, adapter.getItem(1).getRequest().getPage());

        adapter.clear();
        assertEquals(0, adapter.getCount());
    }
}
