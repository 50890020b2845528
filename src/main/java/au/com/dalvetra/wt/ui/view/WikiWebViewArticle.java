/*
 * Article variant of the wiki web view. It adds DOM storage, the app cache and cache-first loading
 * to the base settings, and returns its clients as the wiki-specific client types.
 */
package au.com.dalvetra.wt.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;

import au.com.dalvetra.wt.web.WikiWebChromeClient;
import au.com.dalvetra.wt.web.WikiWebViewClient;

public class WikiWebViewArticle extends WikiWebView {

	public WikiWebViewArticle(Context context) {
		super(context);
		init();
	}

	public WikiWebViewArticle(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WikiWebViewArticle(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Casts the stored client, so a client of another type set on this view throws
	 * ClassCastException here, and a null client returns null.
	 */
	public WikiWebViewClient getWikiWebViewClient() {
		return (WikiWebViewClient)this.getWebViewClient();
	}

	public WikiWebChromeClient getWikiWebChromeClient() {
		return (WikiWebChromeClient)this.getWebChromeClient();
	}
	
	/**
	 * Runs twice per view: once when the base constructor calls init() and dispatch reaches this
	 * override, and again from this class's constructor. The cache mode uses cached resources when
	 * present and goes to the network only otherwise.
	 */
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void init() {
		super.init();
		
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		getSettings().setAppCacheEnabled(true);
		getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	}
}
