/*
 * Fragment that builds one of two pages by index: the startup (main) view or the full-article
 * layout. The index comes from setIndex or from the ARG_PAGE argument that create() stores. The
 * controller comes from create() or, when missing, from the activity through CommonAppInitializer.
 * The main page registers itself with the front page, announces it is ready, then wires its
 * components.
 */
package au.com.dalvetra.wt.ui.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import au.com.dalvetra.app.CommonAppInitializer;
import au.com.dalvetra.wt.App;
import au.com.dalvetra.wt.Constants;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.R;
import au.com.dalvetra.wt.UI;

public class WikieTalkieFragment extends Fragment {
	public static final String ARG_PAGE = "PAGE";
	public static final int INDEX_PAGE_MAIN = 0;
	public static final int INDEX_PAGE_FULL_ARTICLE = 1;
	
	/**
	 * -1 means not set; onCreate then takes the index from the arguments.
	 */
	private int index = -1;
	
	private Controller controller;
	
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	
	public void setController(Controller controller) {
		this.controller = controller;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// An index set through setIndex before creation wins over the arguments.
		if (index == -1) {
			Bundle args = this.getArguments();
			if (args != null)
				index = this.getArguments().getInt(WikieTalkieFragment.ARG_PAGE);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A fragment rebuilt by the system has no controller from create(), so it is looked up
		// from the activity.
		if (controller == null) {
			controller = (Controller) CommonAppInitializer.getController(getActivity());
		}
		switch(index) {
		case INDEX_PAGE_MAIN:
			return createPageMainView(inflater, container);
		case INDEX_PAGE_FULL_ARTICLE:
			return createPageFullArticleView(inflater, container);
		// Any other index falls back to the base Fragment behaviour.
		default:
			return super.onCreateView(inflater, container, savedInstanceState);
		}
	}
	
	/**
	 * Inflates the full-article layout without attaching it to the container and returns it as it
	 * is.
	 */
	private ViewGroup createPageFullArticleView(LayoutInflater inflater,
			ViewGroup container) {
		ViewGroup multiView = (ViewGroup)inflater.inflate(R.layout.full_article_page, container, false);
		
		UI ui = controller.getUi();
		WikiArticlePage articlePage = (WikiArticlePage)multiView.findViewById(R.id.article_view);
		// TODO: get the controller, initialise and set it up
		
		return multiView;
	}

	/**
	 * Without a UI, the startup view is returned without setup. Otherwise it must become the front
	 * page's main view before the ready message is sent with index 0, and its components are set
	 * up last.
	 */
	private ViewGroup createPageMainView(LayoutInflater inflater, ViewGroup container) {
		StartupView startup = (StartupView)inflater.inflate(R.layout.startup, container, false);
		if (controller.getUi() != null) {
			controller.getUi().getFrontPage().setMainView(startup);
			
			// send the show top level message
	        controller.sendMessage(Constants.MESSAGE_SCREEN_PAGE_READY, new App.MessagePackage(Integer.valueOf(INDEX_PAGE_MAIN)));

	        startup.setupComponents(controller);
		}
		return startup;
	}
	
    /**
     * Factory method for this fragment class. Constructs a new fragment for the given page number.
     */
	public static WikieTalkieFragment create(Controller controller, int page) {
    	WikieTalkieFragment pageFragment = new WikieTalkieFragment();
    	pageFragment.setController(controller);
    	Bundle args = new Bundle();
    	args.putInt(WikieTalkieFragment.ARG_PAGE, page);
    	pageFragment.setArguments(args);
    	return pageFragment;
    }
}
