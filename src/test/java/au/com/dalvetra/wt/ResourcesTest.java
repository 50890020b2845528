package au.com.dalvetra.wt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import au.com.dalvetra.AppHost;
import au.com.dalvetra.wiki.wiki.Request;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wt.adapter.EntryViewFactory;
import au.com.dalvetra.wt.model.EntryItem;
import au.com.dalvetra.wt.ui.activity.ActivityFullArticle;
import au.com.dalvetra.wt.ui.page.PageFullArticle;
import au.com.dalvetra.wt.ui.view.AbstractContainer;
import au.com.dalvetra.wt.ui.view.EntryView;
import au.com.dalvetra.wt.ui.view.WikiWebViewArticle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ResourcesTest {

    /** Every fixed id names, in the packaged resources, the resource of its field's type and name. */
    @Test
    public void fixedIdsNameTheirResources() throws Exception {
        Resources res = AppHost.app().getResources();
        List<Class<?>> classes = new ArrayList<>();
        for (String type : new String[] {"anim", "bool", "drawable", "id", "layout", "string", "style"}) {
            classes.add(Class.forName("au.com.dalvetra.android.R$" + type));
        }
        for (Class<?> c : au.com.dalvetra.wiki.db.droid.R.class.getDeclaredClasses()) {
            classes.add(c);
        }
        int count = 0;
        for (Class<?> c : classes) {
            String type = c.getName().substring(c.getName().lastIndexOf('$') + 1);
            for (Field f : c.getFields()) {
                int id = f.getInt(null);
                assertEquals(f.toString(), type, res.getResourceTypeName(id));
                assertEquals(f.toString(), f.getName(), res.getResourceEntryName(id).replace('.', '_'));
                count++;
            }
        }
        assertEquals(64, count);
        assertEquals(res.getString(R.string.app_name), res.getString(au.com.dalvetra.android.R$string.app_name));
    }

    @Test
    public void articleScreenAndEntryCardHoldTheViewsTheCodeLooksUp() throws Exception {
        AppHost.boot();
        AppHost.controller().setParcel(new WikiPage("Moon"));
        ActivityFullArticle activity = Robolectric.buildActivity(ActivityFullArticle.class,
                new Intent(AppHost.app(), ActivityFullArticle.class)).create().get();
        PageFullArticle page = (PageFullArticle) activity.getPage();
        assertTrue(page.isFullPageViewReady());
        assertTrue(page.getArticleView().findViewById(R.id.wv_full_article) instanceof WikiWebViewArticle);

        WikiPage moon = new WikiPage("Moon");
        Request request = new Request(0);
        request.setPage(moon);
        moon.setRequest(request);
        request.setResponseCode(200);
        request.setStatus(2);
        View row = new EntryViewFactory((Controller) AppHost.controller(), activity).getView(new EntryItem(request), null, null);
        EntryView entry = (EntryView) row;
        assertEquals("Moon", ((TextView) entry.getAbstractView().findViewById(R.id.tv_title)).getText().toString());
        assertTrue(entry.findViewById(R.id.wv_container) instanceof AbstractContainer);
    }
}
