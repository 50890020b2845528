/*
 * Supplies the main pager's fragments: each requested position gets a new WikieTalkieFragment
 * built with the shared controller, and the page count comes from Constants.PAGES_NUM.
 */
package au.com.dalvetra.wt.ui.view;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import au.com.dalvetra.wt.Constants;
import au.com.dalvetra.wt.Controller;

/**
 * The two screens of the main pager: the main view (0) and the full article (1).
 */
public class PageStateAdapter extends FragmentStatePagerAdapter {

    private final Controller controller;

    public PageStateAdapter(FragmentManager fragmentManager, Controller controller) {
        super(fragmentManager);
        this.controller = controller;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentStatePagerAdapter calls this only when it needs a new fragment for the position.
        return WikieTalkieFragment.create(controller, position);
    }

    @Override
    public int getCount() {
        return Constants.PAGES_NUM;
    }
}
