package au.com.dalvetra.wt.ui.activity;

import au.com.dalvetra.wt.ui.page.PageFullArticle;

public class ActivityFullArticle extends ActivityCommon {

    /**
     * Load Page Context which represents the page that to be loaded
     */
    @Override
    protected void loadPageClass() {
        // The page class has to be set before the base call, which uses it.
        this.setPageClass(PageFullArticle.class);
        super.loadPageClass();
    }
}
