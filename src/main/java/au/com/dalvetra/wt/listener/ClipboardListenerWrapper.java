/*
 * Uses the ClipData-based ClipboardManager. Text is read from the first item of the primary clip
 * and written as a plain-text clip with a fixed label. When the object is registered as a primary
 * clip listener, each change stores the new text in a static field.
 */
package au.com.dalvetra.wt.listener;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ClipboardListenerWrapper extends ClipboardListener implements ClipboardManager.OnPrimaryClipChangedListener {

	private static final String CLIPBOARD_LABEL = "ClipboardListener";
	private ClipboardManager manager;
	/**
	 * Static, so the latest text seen by any registered instance is shared by all instances.
	 */
	private static CharSequence newText;

	/**
	 * Uses the no-argument super constructor, so the inherited legacy clipboard stays unset; all
	 * three base methods are overridden to use manager instead.
	 */
	public ClipboardListenerWrapper (Context context) {
		manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE );
	}
	
	@Override
	public void onPrimaryClipChanged() {
		newText = getClipboardtext();
	}

	@Override
	public CharSequence getClipboardtext() {
		// Returns null when there is no primary clip, and only item 0 of the clip is read.
		if (manager.hasPrimaryClip()) {
			return manager.getPrimaryClip().getItemAt(0).getText();
		}
		return null;
	}
	
	@Override
	public void setText(String text) {
		ClipData aData = ClipData.newPlainText(CLIPBOARD_LABEL, text);
		manager.setPrimaryClip(aData);
	}

	@Override
	public void clearClipboard() {
	}
}
