package au.com.dalvetra.android.images.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap conversions (PNG bytes) and snapshots of views.
 */
public class BitmapUtils {

    public static ByteArrayOutputStream bitmapToByteArrayOutputStream(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out;
    }

    public static byte[] bitmapToBytes(Bitmap bitmap) {
        return bitmapToByteArrayOutputStream(bitmap).toByteArray();
    }

    public static Bitmap bytesToBitmap(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * What the view shows now, drawn into a new bitmap; null for a view not laid out.
     */
    public static Bitmap getViewBitmapFromCache(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0)
            return null;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
