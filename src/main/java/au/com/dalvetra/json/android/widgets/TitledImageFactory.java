package au.com.dalvetra.json.android.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.dalvetra.json.android.interfaces.FieldItem;
import au.com.dalvetra.json.form.FormField;

/**
 * Builds the row of a form field whose type is this class's simple name: the value's image
 * (a {@link FieldItem}) beside the field title.
 */
public class TitledImageFactory {

    public static View createView(Context context, FormField field) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);

        ImageView image = new ImageView(context);
        Object value = field.getValue();
        Drawable drawable = value instanceof FieldItem ? ((FieldItem) value).getImageDrawable() : null;
        if (drawable != null)
            image.setImageDrawable(drawable);
        row.addView(image, new LinearLayout.LayoutParams(pad * 5, pad * 5));

        TextView title = new TextView(context);
        title.setText(field.getTitle());
        title.setPadding(pad, 0, 0, 0);
        row.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        row.setEnabled(field.isEnabled());
        title.setEnabled(field.isEnabled());
        return row;
    }
}
