/*
 * A WebView that locks down file and mixed-content access at construction and keeps its own copies
 * of the web and chrome clients. It loads wiki pages either from a WikiPage, saving the HTML to
 * the cache first, or from a raw HTML string. Touch events feed an optional pinch detector whose
 * combined scale goes to a PinchListener. Theme switching runs JavaScript in the loaded page. The
 * associated anchor is held in a static field, so every instance reads and writes the same value.
 */
package au.com.dalvetra.wt.ui.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import au.com.dalvetra.android.AndroidUtils;
import au.com.dalvetra.android.gesture.PinchListener;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wt.App;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.JavaScriptInterface;
import au.com.dalvetra.wt.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;

public class WikiWebView extends WebView {
	public static final String LOG_TAG = "WikiWebViewPage";
	
	public static final int MESSAGE_JUMPING_PAGE = 0x0040;
	
	private Controller controller;
	protected WebChromeClient wikiWebChromeClient;
	protected WebViewClient wikiWebViewClient;

	private PinchListener listener;
	private ScaleGestureDetector pinch;
	private float pinchScale;
	private JavaScriptInterface jsInterface;

	/**
	 * Static, so an anchor set through any instance, including by the two-argument
	 * loadUrlInAnotherView, is seen by all instances.
	 */
	private static String associatedAnchor; 
	
	public WikiWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public WikiWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public WikiWebView(Context context) {
		super(context);
		init();
	}
	
	/**
	 * The detector is built lazily, only once a listener exists, and the event always reaches
	 * super so normal scrolling and zoom keep working. pinchScale restarts at 1 on each pinch and
	 * is multiplied by every step's factor, so steps of 1.1 and 1.2 hand 1.32 to the listener,
	 * together with the current orientation.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// a finished pinch gives the listener the scale from its start to its end
		if (listener != null) {
			if (pinch == null)
				pinch = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScaleBegin(ScaleGestureDetector detector) {
						pinchScale = 1f;
						return true;
					}

					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						pinchScale *= detector.getScaleFactor();
						return true;
					}

					@Override
					public void onScaleEnd(ScaleGestureDetector detector) {
						listener.onScaleChanged(getResources().getConfiguration().orientation, pinchScale);
					}
				});
			pinch.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * Runs from every constructor, and a subclass override is also reached here during the base
	 * constructor. On API 16 and later, pages loaded from file URLs may not read other files or
	 * other origins; on 21 and later, HTTP content inside an HTTPS page is blocked.
	 */
	protected void init() {
		this.controller = App.getInstance();
		
		int	androidVersion = Build.VERSION.SDK_INT;
		if (androidVersion >= 16) {
		    getSettings().setAllowFileAccessFromFileURLs(false);
		    getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		
		getSettings().setJavaScriptEnabled(true);
		
		if (androidVersion >= 21) {
		    getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
	}

	/**
	 * Returns the client recorded by setWebViewClient, so it is null until one has been set
	 * through this class.
	 */
	@Override
	public WebViewClient getWebViewClient() {
		return wikiWebViewClient;
	}
	
	@Override
	public void setWebViewClient(WebViewClient client) {
		wikiWebViewClient = client;
		super.setWebViewClient(client);
	}
	
	@Override
	public WebChromeClient getWebChromeClient() {
		return wikiWebChromeClient;
	}
	
	@Override
	public void setWebChromeClient(WebChromeClient client) {
		wikiWebChromeClient = client;
		super.setWebChromeClient(client);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}
	
	/**
	 * Calls the method with no arguments; if the lookup or the call throws anything, the trace is
	 * printed and a left-shift key-down is dispatched to this view instead.
	 */
	public void selectAndCopyText() {
		try {
			// hidden method, looked up by reflection
			Method m = WebView.class.getMethod("emulateShiftHeld", (Class<?>[])null);
			m.invoke(this, (Object[])null);
		} catch (Exception e) {
			// fallback: simulate a shift key press
			e.printStackTrace();
		    KeyEvent shiftPressEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
		    
			shiftPressEvent.dispatch(this);
		}
	}

	/**
	 * Wraps the URL in an AnchorHandler and asks the WebView, through requestFocusNodeHref, to
	 * deliver the focused link's data to that handler in the message.
	 */
	public void loadUrlInAnotherView(String nativeUrl) {
		Message m = new Message();
		
		Handler handler = new AnchorHandler(nativeUrl);
		m.setTarget(handler);
		
		requestFocusNodeHref(m);
	}

	/**
	 * Only records the anchor in the shared static field; the URL is not loaded here.
	 */
	public void loadUrlInAnotherView(String nativeUrl, String associatedAnchor) {
		WikiWebView.associatedAnchor = associatedAnchor;
	}

    private class AnchorHandler extends Handler {
    	
    	String url;
    	
    	public AnchorHandler(String url) {
    		this.url = url;
    	}
    	
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
        
    }
	
	/**
	 * With headers the URL loads straight into this view; with null headers it goes to the
	 * single-argument version instead.
	 */
	@TargetApi(8)
	public void loadUrlInAnotherView(String nativeUrl, Map<String, String> headers, boolean isReferal) {
		if (headers != null) {
			super.loadUrl(nativeUrl, headers);
		} else {
			loadUrlInAnotherView(nativeUrl);
		}
	}
	
	/**
	 * Nothing is loaded if the page or its HTML is null. The HTML is first saved as current.html
	 * in the HTML cache, and a write failure is only logged. Pages whose source is 1 get the fixed
	 * custom base URL; otherwise a null base URL falls back to the cache directory's absolute
	 * path. The page's own URL becomes the history URL.
	 */
	@SuppressLint("NewApi")
	public void loadPage(WikiPage page) {
		String defaultBaseUrl = controller.getAppData().getHtmlCache().getCacheDir().getAbsolutePath();
		
		if (page != null) {
			String baseUrl = page.getBaseUrl();
			String text = page.getHtml();
			
			if (text != null) {
				try {
					controller.getAppData().getHtmlCache().writeText("current.html", text);
				} catch (Exception e) {
					Log.e(LOG_TAG, "saving html cache error", e);
				}
			}

			if (text != null) {
				if (page.getFromSource() == 1) {
					// this is to differentiate from loading locally available resources
					baseUrl = "tyokiie://localhost";
				}
				
				if (baseUrl == null)
					baseUrl = defaultBaseUrl;

				loadDataWithBaseURL(baseUrl, text, "text/html", "UTF-8", page.getUrl());
			} 
		}
	}
    
    /**
     * Looks at the entry just before the current one: if its original URL is null, about:blank,
     * contains api.php or starts with the file separator, back navigation is refused. At index 0
     * the target is -1, so the decision goes to the WebView's own check, as it does for any other
     * previous URL.
     */
    @Override
	public boolean canGoBack() {
		WebBackForwardList backForwardList = this.copyBackForwardList();
		int target = backForwardList.getCurrentIndex() - 1;
		String url;
		
		if (target > -1) {
			url = backForwardList.getItemAtIndex(target).getOriginalUrl();
            if (url != null) {
                if (url.equalsIgnoreCase("about:blank")) {
                    return false;
                } else if (url.contains("api.php")) {
                    return false;
                } else if (url.startsWith(File.separator)) {
                    return false;
                }
            } else {
                return false;
            }
        }

		return super.canGoBack();
	}
	
	/**
	 * Uses the asset folder as base and no history URL. Loading returns before the content is laid
	 * out, so the scroll to the top is posted 500 ms later on a Handler of the calling thread,
	 * which therefore needs a Looper.
	 */
	public void loadPage(String text, boolean backToTop) {
		if (text != null) {
			loadDataWithBaseURL("file:///android_asset/", text, "text/html", "UTF-8", null);
			if (backToTop)
				new Handler().postDelayed(new Runnable() {
	                
	                @Override
	                public void run() {
	                	scrollTo(0, 0);
	                }
	            }, 500);
		}
	}

	public String getAssociatedAnchor() {
		return associatedAnchor;
	}

	public void setAssociatedAnchor(String associatedAnchor) {
		WikiWebView.associatedAnchor = associatedAnchor;
	}

	/**
	 * On API 11 and later a software layer is set along with the transparent colour; a
	 * NoSuchMethodError there is logged and the colour still applies.
	 */
	@SuppressLint("NewApi")
	public void setTransparentBackground() {
		this.setBackgroundColor(Color.TRANSPARENT);
		
		if (AndroidUtils.getAndroidVersion() >= 11) {
			try {
				this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			} catch (NoSuchMethodError e) {
				Log.e(LOG_TAG, "Error in setting transparent background");
			}
		}
	}
	
	public void setText(String text, boolean backToTop) {
		loadPage(text, backToTop);
	}
	
	/**
	 * Always scrolls back to the top.
	 */
	public void setText(String text) {
		loadPage(text, true);
	}
	
	/**
	 * Overview mode is turned on for API 7 and later; the wide viewport is enabled on every
	 * version.
	 */
	@SuppressLint("NewApi")
	public void enableOverviewMode() {
		if (AndroidUtils.getAndroidVersion() >= 7) {
			getSettings().setLoadWithOverviewMode(true);
		}
		getSettings().setUseWideViewPort(true);
	}

	public void enableZoomSupport() {
		getSettings().setSupportZoom(true);
		
        // The text-autosizing layout is only available from API 19.
        if (Build.VERSION.SDK_INT >= 19) {
            getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
    }
	
	/**
	 * Themes other than the light and dark styles leave the page as it is.
	 */
	public void fireThemeChangeScript(int theme) {
		if (theme == R.style.AppTheme_Light) {
			enableLightTheme();
		} else if (theme == R.style.AppTheme_Dark) {
			enableDarkTheme();
		}
	}
	
	/**
	 * Calls the page's enableCss twice, with true for the dark sheet and false for the light one;
	 * enableDarkTheme does the mirror image. What the flag means is up to the page's script, and
	 * the calls only take effect once a page defining enableCss is loaded.
	 */
	public void enableLightTheme() {
		// TODO: more flexible code base to use a parameter to
		// TODO: indicate which CSS to load for other themes
		loadUrl("javascript:enableCss('dark.css', true);");	
		loadUrl("javascript:enableCss('light.css', false);");	
	}

	public void enableDarkTheme() {
		// TODO: more flexible code base to use a parameter to
		// TODO: indicate which CSS to load for other themes
		loadUrl("javascript:enableCss('light.css', true);");	
		loadUrl("javascript:enableCss('dark.css', false);");	
	}

	/**
	 * Replaces any earlier listener; the pinch detector is created on the next touch.
	 */
	public void addPinchListener(PinchListener listener) {
		this.listener = listener;		
	}

	
	  /**
	   * Content height is in CSS pixels, so it is scaled to screen pixels before the bottom test.
	   * For example, height 1000 at scale 1.5 gives 1500; with a measured height of 800, a scroll
	   * of 700 reaches 1500 and logs the end.
	   */
	  @Override
	   protected void onScrollChanged (int l, int t, int oldl, int oldt) {
	      int h = (int) Math.floor(getContentHeight() * getScale());
	      int H = getMeasuredHeight();
	      if (getScrollY() + H >= h) {
	          Log.i("THE END", "reached");
	      }
	      super.onScrollChanged(l, t, oldl, oldt);
	   }

	/**
	 * Reports hover events as not handled and never passes them on to the WebView.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) @Override
	public boolean onHoverEvent(MotionEvent event) {
		return false;
	}
}
