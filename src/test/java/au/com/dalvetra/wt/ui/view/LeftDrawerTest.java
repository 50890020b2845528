package au.com.dalvetra.wt.ui.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.ListAdapter;
import android.widget.ListView;

import au.com.dalvetra.services.android.auth.twitter.Twitter4Droid;
import au.com.dalvetra.services.sn.SocialNetwork;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.R;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LeftDrawerTest {

    /** A controller without offline data; every other call answers nothing. */
    private static Controller onlineOnlyController() {
        return (Controller) Proxy.newProxyInstance(Controller.class.getClassLoader(),
                new Class[] {Controller.class}, (proxy, method, args) ->
                        method.getReturnType() == boolean.class ? Boolean.FALSE : null);
    }

    private static List<String> labels(LeftDrawer drawer) {
        ListAdapter adapter = ((ListView) drawer.getChildAt(0)).getAdapter();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            labels.add((String) adapter.getItem(i));
        }
        return labels;
    }

    @Test
    public void twitterItemFollowsTheLoginState() {
        Context context = RuntimeEnvironment.getApplication();
        SocialNetwork.getInstance().setTwitter(new Twitter4Droid(context));
        LeftDrawer drawer = new LeftDrawer(context);
        drawer.setController(onlineOnlyController());

        List<String> out = labels(drawer);
        assertEquals(4, out.size());
        assertEquals(context.getString(R.string.random_article), out.get(0));
        assertEquals(context.getString(R.string.login_twitter), out.get(3));

        context.getSharedPreferences("twitter4droid", Context.MODE_PRIVATE).edit()
                .putString("access_token", "t").putString("screen_name", "reader").commit();
        drawer.updateProfile(SocialNetwork.getInstance().getSocialNetwork(SocialNetwork.TWITTER));
        assertEquals(context.getString(R.string.logout_twitter) + " (@reader)", labels(drawer).get(3));

        SocialNetwork.getInstance().getSocialNetwork(SocialNetwork.TWITTER).logout();
        drawer.afterLogout(SocialNetwork.TWITTER);
        assertEquals(context.getString(R.string.login_twitter), labels(drawer).get(3));
    }
}
