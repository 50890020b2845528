/*
 * Uses reflection to check that the constants of the listed library R classes and of the database
 * module's R class each name, in the packaged resources, a resource whose type matches their
 * nested class and whose name matches their field. It also checks that the app and the library
 * resolve app_name to the same string.
 */
package au.com.dalvetra.wt;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import au.com.dalvetra.AppHost;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        // The library's R classes are loaded by name for these seven types; the database module's
        // are taken from its declared nested classes.
        for (String type : new String[] {"anim", "bool", "drawable", "id", "layout", "string", "style"}) {
            classes.add(Class.forName("au.com.dalvetra.android.R$" + type));
        }
        for (Class<?> c : au.com.dalvetra.wiki.db.droid.R.class.getDeclaredClasses()) {
            classes.add(c);
        }
        int count = 0;
        for (Class<?> c : classes) {
            // The resource type is the nested class name after the last '$', so R$string gives
            // string.
            String type = c.getName().substring(c.getName().lastIndexOf('$') + 1);
            for (Field f : c.getFields()) {
                int id = f.getInt(null);
                assertEquals(f.toString(), type, res.getResourceTypeName(id));
                // Entry names are compared with dots turned into underscores, so an entry a.b
                // matches a field a_b.
                assertEquals(f.toString(), f.getName(), res.getResourceEntryName(id).replace('.', '_'));
                count++;
            }
        }
        // Pins the total number of fields checked, so adding or removing any constant fails here.
        assertEquals(64, count);
        assertEquals(res.getString(R.string.app_name), res.getString(au.com.dalvetra.android.R$string.app_name));
    }
}
