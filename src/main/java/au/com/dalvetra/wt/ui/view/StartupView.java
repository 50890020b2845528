/*
 * Builds the start screen by inflating its layout into this LinearLayout when the view is
 * constructed. setupComponents later stores the controller, finds the search bar, the body area
 * and the suggestion view, and passes the controller on to the search and suggestion views.
 * showSuggestionView switches which of the body and the suggestion view is visible.
 * setupComponents must run before setInputText or showSuggestionView, because both use fields it
 * fills.
 */
package au.com.dalvetra.wt.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import au.com.dalvetra.app.ui.view.SearchView;
import au.com.dalvetra.app.ui.view.SuggestionView;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.R;
import au.com.dalvetra.wt.UI;

public class StartupView extends LinearLayout {
	
	private static final String LOG_TAG = "StartupView";
	
	private AttributeSet attrs;
	private int defStyle;
	private Context context;
	private UI ui;
	private Controller controller;
	
	private SearchView searchView;
	private ViewGroup bodyView;
	private SuggestionView suggestionView;

	@TargetApi(11)
    public StartupView(Context context, AttributeSet attrs, int defStyle) {
        
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
    }

    public StartupView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Constructors that take no style pass -1 as defStyle, and init only stores that value.
        init(context, attrs, -1);
    }
    
    public StartupView(Context context) {
        super(context);

        init(context, null, -1);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

        this.attrs = attrs;
        this.defStyle = defStyle;
        this.context = context;
    	
        // inflate
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        // now layout itself
        layoutInflater.inflate(R.layout.wikie_talkie, this);
    }
    
    public void setController(Controller controller) {
    	
    	this.controller = controller;
    }
    
    public void setupComponents(Controller controller) {

    	setController(controller);
    	
        searchView = (SearchView)findViewById(R.id.search_nav_bar);
        // The child views are given this.controller, the value setController has just stored, so
        // this view and both children share one controller.
        searchView.setupComponents(this.controller);
        
        bodyView = (ViewGroup)findViewById(R.id.body_view);
        
        suggestionView = (SuggestionView) findViewById(R.id.suggestion_view);
        suggestionView.setupComponents(this.controller);        
    }
    
	public SearchView getSearchView() {
		
		return searchView;
	}

	public void setSearchView(SearchView searchView) {
		this.searchView = searchView;
	}
	
	public void setInputText(String queryString) {
		
		searchView.setText(queryString);	
	}
	
	public SuggestionView getSuggestionView() {
		
		return suggestionView;
	}
	
	/**
	 * Exactly one of the two views is visible afterwards. True shows the suggestions and removes
	 * the body from layout with GONE; false does the reverse.
	 */
	public void showSuggestionView(boolean show) {

		if (show) {
			
			suggestionView.setVisibility(View.VISIBLE);
			bodyView.setVisibility(View.GONE);
		}
		else {
			
			bodyView.setVisibility(View.VISIBLE);
			suggestionView.setVisibility(View.GONE);
		}
	}
	
    public void collapseButtonPanel() {
    	
    }
    
    public void expandButtonPanel() {
    	
    }
}
