/*
 * Marks the shared app fragment as the full-article page by setting its index at construction.
 */
package au.com.dalvetra.wt.ui.fragment;

import au.com.dalvetra.wt.ui.view.WikieTalkieFragment;

public class FragmentFullPage extends WikieTalkieFragment {


    public FragmentFullPage() {
        super();

        this.setIndex(INDEX_PAGE_FULL_ARTICLE);
    }


}
