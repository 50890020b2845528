/*
 * Renders WikiPage rows whose cell holds an image view, choosing each page's image source in
 * order. Stored image bytes come first, then a thumbnail link fetched through the controller's
 * image downloader. Failing both, the flag set at construction decides between a hidden image view
 * and a placeholder icon on a dark background.
 */
package au.com.dalvetra.wt.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import au.com.dalvetra.android.adapter.ListViewItemAdapter;
import au.com.dalvetra.android.images.utils.BitmapUtils;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.R;

import java.util.ArrayList;

public class ImageTextListViewAdapter extends ListViewItemAdapter {

    protected Controller controller;
    /**
     * When true, pages with neither bytes nor a thumbnail link get their image view set to GONE
     * instead of the placeholder.
     */
    protected boolean hideImageViewWhenImageUnavaiable;

    public ImageTextListViewAdapter(Controller ctrl){
        this(ctrl,null, false);
    }

    public ImageTextListViewAdapter(Controller ctrl, ArrayList<WikiPage> data, boolean hideWhenNoPic){
        this(ctrl,data, hideWhenNoPic, R.layout.image_text_list_cell_for_all);
    }

    public ImageTextListViewAdapter(Controller controller, ArrayList<WikiPage> objects, boolean hideWhenNoPic, int resLay) {
        super(resLay, objects);
        this.controller = controller;
        this.hideImageViewWhenImageUnavaiable = hideWhenNoPic;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WikiPage wp = (WikiPage) items.get(position);

        View cellView = super.getView(position, convertView, parent);

        ImageView iv = (ImageView) cellView.findViewById(R.id.itl_image_view);
        // Cells are recycled, so a view hidden for an earlier page must be made visible again
        // before this page is bound.
        iv.setVisibility(View.VISIBLE);
        if(wp.getImgBytes()!=null){
            Bitmap bitmap = BitmapUtils.bytesToBitmap(wp.getImgBytes());
            iv.setImageBitmap(bitmap);
        }
        else{
            String thumbnailLink = wp.getThumbnailLink();
            if(thumbnailLink != null){
                int index = thumbnailLink.indexOf("file://");
                if(index > -1){
                    thumbnailLink = thumbnailLink.substring(index+"file://".length());
                }
                controller.getImageDownloader().fetch(thumbnailLink, iv);
            }
            else if(hideImageViewWhenImageUnavaiable){
                iv.setVisibility(View.GONE);
            }
            else{
                iv.setImageResource(R.drawable.ic_image);
                iv.setBackgroundResource(R.color.theme_dark_background_color);
            }
        }
        return cellView;
    }
}
