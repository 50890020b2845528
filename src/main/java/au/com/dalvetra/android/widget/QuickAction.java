/*
 * The popup is built once in the constructor and reused by each show. Items are appended to the
 * track group in the order they are added. show measures the content, picks a side of the anchor,
 * clamps the position to the screen and chooses an animation by the anchor's horizontal position.
 */
package au.com.dalvetra.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;

import au.com.dalvetra.android.R$anim;
import au.com.dalvetra.android.R$id;
import au.com.dalvetra.android.R$layout;
import au.com.dalvetra.android.R$style;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup menu anchored to a view, inflated from the popup layout; action items go into its
 * quickaction_tracks group. It opens below the anchor, or above it when there is more room
 * there, and animates from the side of the screen the anchor is on.
 */
public class QuickAction {

    private final Context context;
    private final View root;
    private final ViewGroup tracks;
    private final PopupWindow window;
    private final List<ActionItem> actionItems = new ArrayList<ActionItem>();

    public QuickAction(Context context) {
        this.context = context;
        root = LayoutInflater.from(context).inflate(R$layout.popup, null);
        tracks = root.findViewById(R$id.quickaction_tracks);
        window = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(true);
    }

    public View findViewById(int id) {
        return root.findViewById(id);
    }

    public void addActionItem(ActionItem item, View itemView) {
        actionItems.add(item);
        // The title becomes the content description so accessibility services can announce the
        // item.
        itemView.setContentDescription(item.title);
        tracks.addView(itemView);
    }

    public void show(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int anchorTop = location[1];
        int anchorBottom = anchorTop + anchor.getHeight();
        int anchorCenterX = location[0] + anchor.getWidth() / 2;

        // Measured unconstrained to get the popup's natural size before it is shown; root has no
        // parent yet, so its laid-out width would be 0.
        root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = root.getMeasuredWidth();
        int height = root.getMeasuredHeight();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        // Above only when there is strictly more room above: on a screen 1920 tall with the anchor
        // at 1200-1300, room above is 1200 and below 620, so y = 1200 - height, clamped to 0.
        boolean above = anchorTop > dm.heightPixels - anchorBottom;
        int y = above ? Math.max(0, anchorTop - height) : anchorBottom;
        // Centres on the anchor but keeps the popup on screen: width 400, screen 1080 and centre
        // 1000 give min(800, 680) = 680.
        int x = Math.max(0, Math.min(anchorCenterX - width / 2, dm.widthPixels - width));

        // An anchor centre in the left quarter picks index 0, the right quarter 2, otherwise 1; on
        // a screen 1080 wide, centre 200 < 270 gives 0.
        int side = anchorCenterX < dm.widthPixels / 4 ? 0 : anchorCenterX > dm.widthPixels * 3 / 4 ? 2 : 1;
        int[] styles = above
                ? new int[] {R$style.Animations_PopUpMenu_Left, R$style.Animations_PopUpMenu_Center, R$style.Animations_PopUpMenu_Right}
                : new int[] {R$style.Animations_PopDownMenu_Left, R$style.Animations_PopDownMenu_Center, R$style.Animations_PopDownMenu_Right};
        window.setAnimationStyle(styles[side]);

        if (tracks != null)
            tracks.startAnimation(AnimationUtils.loadAnimation(context, R$anim.rail));
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    public void dismiss() {
        window.dismiss();
    }
}
