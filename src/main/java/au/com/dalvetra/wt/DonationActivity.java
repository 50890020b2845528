/*
 * Shows the donation screen. It fetches the controller if none is held, applies the saved theme,
 * inflates the donation layout, builds the title from the support string and the app name, and
 * makes the description text scroll.
 */
package au.com.dalvetra.wt;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import au.com.dalvetra.app.CommonAppInitializer;
import au.com.dalvetra.lang.CJK;

public class DonationActivity extends Activity {

    private Controller controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (controller == null) {
            controller = (Controller) CommonAppInitializer.getController(this);
        }

        // The theme is set before super.onCreate and setContentView so that the views inflated
        // from the layout use it.
        setTheme(App.getInstance().getSettings().getThemeId());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.donation);

        StringBuffer sf = new StringBuffer(getResources().getString(R.string.support));
        // CJK languages are written without spaces between words, so they get no space; other
        // locales get the support string, one space, then the app name.
        if (!CJK.isCJKLangCode(App.getInstance().getSettings().getLocale().getLanguage())) {
            sf.append(" ");
        }
        sf.append(controller.getAppName());
        setTitle(sf.toString());

        setupComponents();
    }

    private void setupComponents() {
        final TextView txtDesc = (TextView) findViewById(R.id.tv_donation_desc);
        // ScrollingMovementMethod lets the TextView scroll long text by itself, without an
        // enclosing scroll view.
        txtDesc.setMovementMethod(new ScrollingMovementMethod());
    }
}
