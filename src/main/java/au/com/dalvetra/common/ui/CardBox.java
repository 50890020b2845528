/*
 * Shows one image scaled to fit its width. addPreviewItem decodes the image on a new background
 * thread, then posts the bitmap to the UI thread. The image comes from a file when the string is
 * an absolute path, and otherwise from bytes fetched through HttpPool. clear() empties the image
 * and increments a generation counter that each load captures, so a load started before clear() is
 * not shown after it.
 */
package au.com.dalvetra.common.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import au.com.dalvetra.services.HttpPool;

/**
 * An image preview card: addPreviewItem loads the image at a URL (or a local file path) in the
 * background through the HTTP layer and shows it; clear() empties the card.
 */
public class CardBox extends FrameLayout {

    private static final String TAG = "CardBox";

    private final ImageView imageView;
    /**
     * Bumped by clear(), so a load finishing after it is dropped.
     */
    private int generation;

    public CardBox(Context context) {
        this(context, null);
    }

    public CardBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void clear() {
        generation++;
        imageView.setImageDrawable(null);
    }

    public void addPreviewItem(final String imageUrl) {
        final int gen = generation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    if (imageUrl.startsWith("/") && !imageUrl.startsWith("//")) {
                        bitmap = BitmapFactory.decodeFile(imageUrl);
                    } else {
                        byte[] data = HttpPool.getConnection().getBytes(imageUrl.startsWith("//") ? "https:" + imageUrl : imageUrl);
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                } catch (Exception e) {
                    // A failed load is only logged, and the card is left as it is.
                    Log.e(TAG, "failed to load preview image " + imageUrl, e);
                }
                final Bitmap result = bitmap;
                if (result != null) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Several loads started without a clear() between them all match, so
                            // whichever finishes last is shown.
                            if (gen == generation)
                                imageView.setImageBitmap(result);
                        }
                    });
                }
            }
        }, TAG).start();
    }
}
