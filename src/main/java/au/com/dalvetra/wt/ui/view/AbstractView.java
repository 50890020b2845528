package au.com.dalvetra.wt.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.dalvetra.android.gesture.PinchListener;
import au.com.dalvetra.android.images.utils.BitmapUtils;
import au.com.dalvetra.android.widget.ActionItem;
import au.com.dalvetra.android.widget.QuickAction;
import au.com.dalvetra.app.ui.view.ViewContainerWithProgressBar;
import au.com.dalvetra.services.sn.SocialNetwork;
import au.com.dalvetra.wiki.wiki.WikiAbstract;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.R;

/**
 * Abstract panel: a title bar with a popup article menu above an AbstractContainer.
 * setupComponents, setEntryView and setAbstract must run before showAbstract or a tweet click.
 */
public class AbstractView extends ViewContainerWithProgressBar implements View.OnClickListener {

    private ViewGroup titleBarView;
    private TextView tvTitle;

    private QuickAction popupMenu;
    private View popupMenuItemShare;
    private View popupMenuItemTweet;
    private View popupMenuItemLoadFullArticle;
    /**
     * The controller.
     */
    private Controller controller;
    /**
     * The wiki abs.
     */
    private WikiAbstract wikiAbs;

    private AbstractContainer wvAbstract;

    /**
     * The entry view.
     */
    private EntryView entryView;

    private ImageButton ibArticleMenu;

    /**
     * Instantiates a new abstract view.
     *
     * @param context
     *            the context
     */
    public AbstractView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Instantiates a new abstract view.
     *
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     */
    public AbstractView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Instantiates a new abstract view.
     *
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     * @param defStyle
     *            the def style
     */
    @TargetApi(11)
    public AbstractView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Sets up the popup menu and its items.
     *
     * @param context
     *            the context
     */
    private void init(Context context) {
        wikiAbs = null;
        LayoutInflater inflater;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        popupMenu = new QuickAction(context);

        // The three menu entries are looked up in the popup's own views, not in this layout.
        popupMenuItemLoadFullArticle = popupMenu.findViewById(R.id.popup_load_full);
        popupMenuItemTweet = popupMenu.findViewById(R.id.popup_tweet);
        popupMenuItemShare = popupMenu.findViewById(R.id.popup_share);

        setOnContextMenuItemClickListener(this);
    }

    /**
     * Sets the on context menu item click listener.
     *
     * @param listener
     *            the new on context menu item click listener
     */
    public void setOnContextMenuItemClickListener(View.OnClickListener listener) {

        // Replaces the listener on all three items, including the one init sets to this view.
        popupMenuItemShare.setOnClickListener(listener);
        popupMenuItemTweet.setOnClickListener(listener);
        popupMenuItemLoadFullArticle.setOnClickListener(listener);

    }

    /**
     * Adds the popup menu item.
     *
     * @param inflater
     *            the inflater
     * @param context
     *            the context
     * @param layoutId
     *            the layout id
     * @param textId
     *            the text id
     */
    private void addPopupMenuItem(LayoutInflater inflater, Context context, int layoutId, int textId) {
        // setup the action items
        ActionItem item = new ActionItem(0, context.getResources().getString(textId));
        View menuItem = inflater.inflate(layoutId, null);
        ImageView imageIcon = (ImageView) menuItem.findViewById(R.id.popup_item_icon);
        TextView labelText = (TextView) menuItem.findViewById(R.id.popup_item_title);
        labelText.setText(textId);
        item.addChildView(imageIcon);
        item.addChildView(labelText);

        popupMenu.addActionItem(item, menuItem);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The content layout is added first, because the title, the menu button and the container
        // below are found inside it.
        addContentView(R.layout.abstract_screen_content);
        // Title Bar
        this.tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setClickable(true);

        titleBarView = (ViewGroup) findViewById(R.id.abstract_title_view);

        this.ibArticleMenu = (ImageButton) findViewById(R.id.btn_article_menu);
        this.ibArticleMenu.setOnClickListener(this);

        wvAbstract = (AbstractContainer) findViewById(R.id.wv_container);

    }

    /**
     * Sets the title.
     *
     * @param title
     *            the new title
     */
    public void setTitle(String title) {
        this.tvTitle.setText(title);
    }

    /**
     * Show abstract.
     *
     * @param wikiAbs
     *            the wiki abs
     */
    public void showAbstract(WikiPage wikiAbs) {
        // wikiAbs is null until setAbstract runs, so setAbstract must be called before this.
        this.wikiAbs.update(wikiAbs);
        this.tvTitle.setText(this.wikiAbs.getTitle());

        wvAbstract.loadPage(wikiAbs);
    }

    /**
     * Adds the on pinch listener.
     *
     */
    public void addOnPinchListener(PinchListener listener) {
        wvAbstract.addPinchListener(listener);
    }

    /**
     * Setup components.
     *
     * @param controller
     *            the controller
     */
    public void setupComponents(Controller controller) {
        this.controller = controller;

        this.wvAbstract.setupComponents(controller);
    }

    /**
     * Sets the abstract.
     *
     * @param wikiAbstract
     *            wikiAbstract
     */
    public void setAbstract(WikiAbstract wikiAbstract) {
        this.wikiAbs = wikiAbstract;

        WikiPage wikiPage = wikiAbstract.getPage();
        // Hidden only when the page has no parsed sections and no successful response. For
        // example, 0 sections with a 404 hides it, while 0 sections with a 200, or 3 sections with
        // any code, keeps it.
        boolean needTitleBarHidden = (wikiPage.countParsedSections() <= 0 && (wikiPage.getRequest() == null || wikiPage.getRequest().getResponseCode() != 200));

        if (!needTitleBarHidden) {
            if (wikiPage.hasFullText()) {
                showLoadFullArticleMenuItem();
            } else {
                hideLoadFullArticleMenuItem();
            }

            String title = wikiAbstract.getTitle();

            // A null or empty title also hides the bar, even when the page loaded.
            if (title == null || title.length() <= 0) {
                needTitleBarHidden = true;
            } else {
                setTitleBarViewVisible(true);
                setTitle(title);
            }
        }

        if (needTitleBarHidden) {
            setTitleBarViewVisible(false);
        }

        // The page is loaded whether or not the title bar shows.
        wvAbstract.loadPage(wikiAbstract.getPage());
    }

    private void hideLoadFullArticleMenuItem() {
        popupMenuItemLoadFullArticle.setVisibility(GONE);
    }

    private void showLoadFullArticleMenuItem() {
        popupMenuItemLoadFullArticle.setVisibility(VISIBLE);
    }

    public void setTitleBarViewVisible(boolean visible) {
        // INVISIBLE rather than GONE, so the bar keeps its space in the layout.
        titleBarView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Sets the entry view.
     *
     * @param entryView
     *            the new entry view
     */
    public void setEntryView(EntryView entryView) {
        this.entryView = entryView;
    }

    @Override
    public void onClick(View view) {
        if (view == ibArticleMenu) {
            popupMenu.show(view);
        } else {
            if (view == popupMenuItemTweet) {
                // A snapshot of entryView is shared along with the page.
                Bitmap bmp = BitmapUtils.getViewBitmapFromCache(entryView);
                controller.shareToSocialNetwork(SocialNetwork.TWITTER, wikiAbs.getPage(), bmp);
            }
            // Any popup item click closes the menu. Dismissal is posted so it runs after this
            // click has been handled. Share and load-full items only close the menu here.
            view.post(new Runnable() {

                @Override
                public void run() {
                    popupMenu.dismiss();
                }
            });
        }
    }

    public View getTitleView() {
        return tvTitle;
    }
}
