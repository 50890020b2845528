/*
 * Decides how a WebView handles link clicks and restyles each finished page. Market links open in
 * an external app, falling back to the Google Play web page. Other URLs go to the controller's
 * processUrl while the forced-override flag is set, and otherwise load in the same view. After
 * each load, script calls strip inline styles from tables and thumbnails and add the bundled
 * stylesheet.
 */
package au.com.dalvetra.wt.web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import au.com.dalvetra.android.AndroidMarket;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wt.Controller;

/**
 * Wiki Web ViewClient
 */
public class WikiWebViewClient extends WebViewClient {

    private static final String LOG_TAG = "WikiWebViewClient";


    private Controller controller;
    private WikiPage page;
    private boolean forcedOverrideUrlLoading;


    public WikiWebViewClient(Controller controller) {
        super();
        this.controller = controller;

        // Starts true, so links go to the controller until setForcedOverrideUrlLoading turns that
        // off.
        forcedOverrideUrlLoading = true;
    }

    public void setPage(WikiPage page) {
        this.page = page;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        if (AndroidMarket.isMarketUrl(url)) {

            try {
                controller.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException anfe) {

                // With no app for the market link, its package name is turned into a web page URL
                // and opened instead.
                String packageName = AndroidMarket.getPackageNameFromMarketUrl(url);

                String staticUrl = AndroidMarket.getGooglePlayHttpUrl(packageName);

                controller.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(staticUrl)));

            }
            // Market links are always consumed, so the WebView never loads them itself.
            return true;
        }


        // The flag is read under the same lock its setter uses. When processUrl handles the URL,
        // the view loads nothing.
        synchronized (this) {
            if (forcedOverrideUrlLoading) {

                if (controller.processUrl(url)) {
                    return true;
                }
            }
        }


        // Empty URLs and about:blank are not loaded. Any other URL is loaded into this view
        // explicitly before returning false.
        if (!TextUtils.isEmpty(url) && !url.equals("about:blank")) {
            view.loadUrl(url);
        }

        // Reset after every URL that reaches this point, so a false value from the setter applies
        // to one URL only.
        forcedOverrideUrlLoading = true;
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d(LOG_TAG, "finished loading " + url);

        super.onPageFinished(view, url);

        // These scripts call the jQuery $ function, so they only take effect when the loaded page
        // provides jQuery. Each one runs as its own javascript: URL.
        view.loadUrl("javascript:$('table[style]').removeAttr('style');");
        view.loadUrl("javascript:$('td[style]').removeAttr('style');");
        view.loadUrl("javascript:$('tr[style]').removeAttr('style');");
        view.loadUrl("javascript:$('th[style]').removeAttr('style');");
        view.loadUrl("javascript:$('div.thumbinner').removeAttr('style');");


        // The stylesheet link is added after the inline styles are removed, and it points at the
        // app's bundled asset.
        view.loadUrl("javascript:$('head')."
                + "append( $('<link rel=\"stylesheet\" type=\"text/css\" />')."
                + "attr('href', 'file:///android_asset/css/wikipedia.css'))");
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onFormResubmission(WebView view,
                                   Message dontResend,
                                   Message resend) {
        super.onFormResubmission(view, dontResend, resend);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    public synchronized void setForcedOverrideUrlLoading(boolean overrideWebLoading) {
        this.forcedOverrideUrlLoading = overrideWebLoading;
    }

}
