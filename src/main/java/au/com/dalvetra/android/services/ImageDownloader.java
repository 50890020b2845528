package au.com.dalvetra.android.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Loads images by URL (or file path) into ImageViews, keeping the downloaded files in its cache
 * folder.
 */
public class ImageDownloader extends ResourceFetcher<Bitmap, ImageView> {

    public ImageDownloader(Context context, String folder) {
        super(context, folder);
    }

    /**
     * Off the main thread, blocks until the image is taken from the cache or downloaded. On the
     * main thread, a cached image is set at once; otherwise it is fetched in the background and
     * set when it arrives, unless the view has been asked for another image meanwhile. Returns the
     * image, or null while it is still coming.
     */
    @Override
    public Bitmap fetch(String location, ImageView imageView) {
        if (location == null || Looper.myLooper() != Looper.getMainLooper())
            return super.fetch(location, imageView);
        if (imageView != null)
            imageView.setTag(location);
        Bitmap bitmap;
        try {
            bitmap = fileCheck(location);
        } catch (Exception e) {
            bitmap = null;
        }
        if (bitmap != null)
            handleResult(imageView, bitmap);
        else
            fetch(location, imageView, true);
        return bitmap;
    }

    /**
     * The image at url, from the cache or downloaded; blocks.
     */
    public Bitmap downloadFileWithUrl(String url) {
        return super.fetch(url, null);
    }

    @Override
    protected void deliver(String location, ImageView caller, Bitmap object) {
        if (caller != null && location.equals(caller.getTag()))
            handleResult(caller, object);
    }

    @Override
    public void handleResult(ImageView imageView, Bitmap bitmap) {
        if (imageView != null && bitmap != null)
            imageView.setImageBitmap(bitmap);
    }

    @Override
    protected Bitmap processInputStream(InputStream stream, String encoding) {
        return BitmapFactory.decodeStream(stream);
    }

    @Override
    public Bitmap read(File file) {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    @Override
    public void write(Bitmap bitmap, File file) throws Exception {
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
