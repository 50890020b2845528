/*
 * Shows a page's content inside a fragment. onCreateView wraps the layout named by the
 * PageFragment's content resource id in a FragmentView root. onViewCreated then runs the
 * initialiseTitle and setupComponents hooks. The PageFragment's receiver is live only between
 * onStart and onStop.
 */
package au.com.dalvetra.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import au.com.dalvetra.app.ui.page.PageFragment;

/**
 * A fragment showing the content layout of its PageFragment; setupComponents() runs once the view
 * exists.
 */
public class CommonFragment extends Fragment {

    /**
     * The fragment's root view; knows where it is on the screen.
     */
    public static class FragmentView extends FrameLayout {
        /**
         * Y coordinate in pixels of the view's top edge on screen, as of the last layout or
         * explicit check.
         */
        private int screenLocationY;

        public FragmentView(Context context) {
            super(context);
        }

        void checkLocationOnScreen() {
            int[] location = new int[2];
            getLocationOnScreen(location);
            // getLocationOnScreen puts x in index 0 and y in index 1; only y is kept.
            screenLocationY = location[1];
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Reading after super.onLayout means the recorded position matches the layout just
            // done.
            checkLocationOnScreen();
        }

        public int getScreenLocationY() {
            return screenLocationY;
        }
    }

    private final PageFragment pageFragment = new PageFragment();
    private FragmentView fragmentView;

    public CommonFragment() {
    }

    public PageFragment getPageFragment() {
        return pageFragment;
    }

    public FragmentView getFragmentView() {
        return fragmentView;
    }

    public View findViewById(int id) {
        // The root is null before onCreateView, so lookups return null instead of failing.
        return fragmentView == null ? null : fragmentView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = new FragmentView(inflater.getContext());
        // A resource id of 0 means no content layout, which leaves an empty FrameLayout root.
        if (pageFragment.getContentViewResId() != 0) {
            inflater.inflate(pageFragment.getContentViewResId(), fragmentView, true);
        }
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initialiseTitle();
        setupComponents();
    }

    protected void initialiseTitle() {
    }

    protected void setupComponents() {
    }

    public void checkLocationOnScreen() {
        if (fragmentView != null) {
            fragmentView.checkLocationOnScreen();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        pageFragment.registerReceiver(requireContext());
    }

    @Override
    public void onStop() {
        // Unregisters with the same context used in onStart, before super.onStop runs.
        pageFragment.unregisterReceiver(requireContext());
        super.onStop();
    }
}
