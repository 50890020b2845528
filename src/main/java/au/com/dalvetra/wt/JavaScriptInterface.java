/*
 * Exposes methods to a WebView's JavaScript; showHTML and setContainerSize only log what the page
 * reports, and setFontSize does nothing.
 */
package au.com.dalvetra.wt;

import android.util.Log;
import android.webkit.JavascriptInterface;

public class JavaScriptInterface {
	public static final String LOG_TAG = "JavaScriptInterface";
	
	@JavascriptInterface
	@SuppressWarnings("unused")
	public void showHTML(String html) {
		
		if (html != null) {
			Log.d(LOG_TAG, "HTML main is: " + html  + "\n"
					+ "Size:" + html.length() + " bytes");
		}
	}

	@JavascriptInterface
	@SuppressWarnings("unused")
	public void setFontSize(float fontSize) {

	}

	@JavascriptInterface
	@SuppressWarnings("unused")
	public void setContainerSize(int width, int height) {
		Log.e(LOG_TAG, "container size: (" + width + ", " + height + ")");
	}
}
