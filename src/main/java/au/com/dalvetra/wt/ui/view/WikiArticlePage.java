/*
 * Hosts the full-article web view inside a progress-bar container and tracks whether the page's
 * collapsible sections are all expanded. Inflation adds the article layout, enables zoom and
 * exposes a JavaScript bridge named articleStatus, which is how the page writes expandedAll.
 * setupComponents must then attach the controller-backed web and chrome clients. displayArticle
 * and loadUrl start loads. expandOrCollapsePage and invokeFindOnPage drive the page's own script
 * from the last state the page reported.
 */
package au.com.dalvetra.wt.ui.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;

import au.com.dalvetra.android.AndroidUtils;
import au.com.dalvetra.android.gesture.PinchListener;
import au.com.dalvetra.app.ui.view.ViewContainerWithProgressBar;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.R;
import au.com.dalvetra.wt.web.WikiWebChromeClient;
import au.com.dalvetra.wt.web.WikiWebViewClient;

public class WikiArticlePage extends ViewContainerWithProgressBar {

	private boolean visible;
	
	private WikiWebViewArticle wvArticle;
	
	private Controller controller;
	
	/**
	 * This is volatile because the bridge writes it from the web view's JavaScript thread while UI
	 * code reads it.
	 */
	private volatile boolean expandedAll;
	
	private WikiWebViewClient webViewClient;
	
    @TargetApi(11)
    public WikiArticlePage(Context context, AttributeSet attrs, int defStyle) {
        
        super(context, attrs, defStyle);
        init();
    }

    public WikiArticlePage(Context context, AttributeSet attrs) {

        super(context, attrs);
        init();
    }

    public WikiArticlePage(Context context) {
    	
        super(context);
        init();
    }	
    
	private void init() {

		resetExpandedAll();
	}
	
    public void setVisible(boolean visible) {
    	
    	this.visible = visible;
    }
    
    public boolean isVisible() {
    	
    	return visible;
    }
    
    protected void onFinishInflate() {
    	
    	super.onFinishInflate();
    	
    	addContentView(R.layout.article_content);
    	
        wvArticle = (WikiWebViewArticle)findViewById(R.id.wv_full_article);
        
        wvArticle.enableZoomSupport();
        wvArticle.addJavascriptInterface(new JavaScriptInterface(), "articleStatus");

        // Overview mode is turned on only when AndroidUtils reports version 7 or later.
        if (AndroidUtils.getAndroidVersion() >= 7) 
        	wvArticle.getSettings().setLoadWithOverviewMode(true);
    }
    
    public void setController(Controller controller) {
    	
    	this.controller = controller;
    }
    
	public void displayArticle(WikiPage article) {

		// The flag is cleared before loading because the new page has not reported its state yet.
		// Until it calls setArticleExpansionStatus, toggling treats the page as collapsed.
		resetExpandedAll();
		
		wvArticle.getWikiWebViewClient().setPage(article);
		wvArticle.loadPage(article);
    }
	
    /**
     * JavaScript bridge exposed to the article page as "articleStatus"
     *
     */
    private class JavaScriptInterface {

        /**
         * Called by JavaScript to set the state of the full article.
         *
         * @param expandedAll {@code true} if the article is displayed in expanded mode, {@code false} otherwise
         */
        @JavascriptInterface
        public void setArticleExpansionStatus(boolean expandedAll) {
        	
        	WikiArticlePage.this.expandedAll = expandedAll;
        }	
    }	
    
    public void setupComponents(Controller ctr) {
    	
        controller = ctr;
       
        webViewClient = new WikiWebViewClient(controller);
        
        wvArticle.setWebChromeClient(new WikiWebChromeClient(controller));
        wvArticle.setWebViewClient(webViewClient);
        wvArticle.addPinchListener((PinchListener) controller);
    }
    
    public boolean canGoBack() {
    	
    	return wvArticle.canGoBack();
    }
    
    public void goBack() {
    	
    	wvArticle.goBack();
    }
    
    public void loadUrl(String urlString) {
    	
		((WikiWebViewClient) this.getArticleWebView().getWebViewClient()).
			setForcedOverrideUrlLoading(false);
    	
		// Loading is flagged on the controller's state before the web view starts, after the
		// current client's forced override flag has been turned off.
		controller.getPageLoadingState().setLoading(true);
    	wvArticle.loadUrl(urlString);
    }
    
    @SuppressLint("NewApi")
	public void invokeFindOnPage() {

    	// Sections are expanded first when the page last reported them collapsed, so the find
    	// dialog can reach text in every section. The dialog is posted, so it opens on a later
    	// pass of the UI thread, after the expand call has been issued.
    	if (this.expandedAll == false)
    		expandOrCollapsePage();

          //-- ask UI thread to do it later
          post(new Runnable() {
              public void run() {
					wvArticle.showFindDialog(null, true);
              };
          });    	
    }
    
    public void expandOrCollapsePage() {
    	
		// Requests the opposite of the last reported state: with expandedAll false, the loaded URL
		// is javascript:expandOrCollapse(true);. expandedAll itself changes only when the page
		// calls the bridge.
		wvArticle.loadUrl("javascript:expandOrCollapse(" + Boolean.toString(!this.expandedAll) + ");");
    }
    
    public boolean getArticleExpansionStatus() {
    	
    	return this.expandedAll;
    }
    
    public void resetExpandedAll() {
    	
    	this.expandedAll = false;
    }
    
    public WikiWebViewArticle getArticleWebView() {
    	
    	return wvArticle;
    }
}
