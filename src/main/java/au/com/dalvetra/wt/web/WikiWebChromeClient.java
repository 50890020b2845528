/*
 * Watches a WebView's load progress and, once it reaches 100, tells the controller the full
 * article is loaded by sending a message with no payload.
 */
package au.com.dalvetra.wt.web;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import au.com.dalvetra.wt.Constants;
import au.com.dalvetra.wt.Controller;

/**
 * Wiki Web ChromeClient
 */
public class WikiWebChromeClient extends WebChromeClient {

    private Controller controller;

    public WikiWebChromeClient(Controller controller) {
        super();
        this.controller = controller;

    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (newProgress == 100) {
            controller.sendMessage(Constants.MESSAGE_FULL_ARTICLE_LOADED_IN_WEBVIEW, null);
        }
    }
}
