/*
 * Thin wrapper over the legacy text ClipboardManager. The context constructor looks up the
 * clipboard service and records its current text, and the other methods read, overwrite or empty
 * that text.
 */
package au.com.dalvetra.wt.listener;

import android.content.Context;
import android.text.ClipboardManager;

public class ClipboardListener {
    /**
     * Snapshot of the clipboard text taken when the context constructor runs.
     */
    private CharSequence oldText;
    private ClipboardManager clipBoard;

    public ClipboardListener() {

    }

    public ClipboardListener(Context context) {
        clipBoard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        oldText = clipBoard.getText();
    }

    public CharSequence getClipboardtext() {
        return clipBoard.getText();
    }

    public void clearClipboard() {
        clipBoard.setText("");
    }

    public void setText(String text) {
        clipBoard.setText(text);
    }
}
