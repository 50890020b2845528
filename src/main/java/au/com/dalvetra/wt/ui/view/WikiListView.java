/*
 * Base for views that list wiki pages in a ListView and turn taps into controller searches. Every
 * display overload ends in one method. That method records the source type, picks an adapter if
 * none is given, clears the list's previous items, installs the adapter and registers this view as
 * click listener. onItemClick chooses a search call from the tapped item's type. list must be set
 * by a subclass, and setupComponents must supply the controller before display or taps.
 */
package au.com.dalvetra.wt.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.com.dalvetra.android.adapter.ListViewItemAdapter;
import au.com.dalvetra.app.model.Searchable;
import au.com.dalvetra.app.ui.view.ViewContainerWithProgressBar;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wiki.wiki.WikiSearch;
import au.com.dalvetra.wt.AppSettings;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.adapter.ImageTextListViewAdapter;
import au.com.dalvetra.wt.adapter.WikiSuggestionsAdapter;

import java.util.ArrayList;

public class WikiListView extends ViewContainerWithProgressBar implements AdapterView.OnItemClickListener {
	
    protected ListView list;
    
    protected Controller controller;
    protected ListViewItemAdapter adapter;
    
    /**
     * Holds the source type from the last display call. It is passed back to controller.search for
     * page, text and fallback taps.
     */
    private long fromType = 0;
    
	public WikiListView(Context context) {
		
		super(context);
	}

	public WikiListView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public WikiListView(Context context, AttributeSet attrs, int defStyle) {
		
		super(context, attrs, defStyle);
	}

	public ListViewItemAdapter getAdapter() {
		
		return adapter;
	}
	
	public void setupComponents(Controller controller) {
		
		this.controller = controller;
	}
	
	public static boolean doesItemsFitInScreen(ListView list) {
		
	    int count = list.getChildCount();
	    
	    // A list with no child views counts as fitting.
	    if (count == 0)
	    	return true;

	    int lastVisiblePosition = list.getLastVisiblePosition();
	    
	    // If the last item is not the last visible one, the list needs scrolling. For example,
	    // with 10 items and last visible position 7, this returns false.
	    if (lastVisiblePosition != list.getCount() - 1) 
	        return false;
	    
	    // no child at that index means the list is scrolled, so the items don't fit
	    View lastVisibleChild = list.getChildAt(lastVisiblePosition);
	    
	    // getChildAt takes an index among the visible children, while lastVisiblePosition is an
	    // adapter position. The two match only when position 0 is the first visible item.
	    return lastVisibleChild != null && 
	    	lastVisibleChild.getBottom() <= list.getHeight();		
	}

	public boolean doesItemsFitInScreen() {
		
		return doesItemsFitInScreen(list);
	}
	
	public void display(ListViewItemAdapter adapter, ArrayList<WikiPage> sections, int fromType) {
		
		// This overload passes isCrossLink as true.
		display(list, adapter, controller, sections, true, fromType);
	}
	
	public void display(ListView list, Controller controller, ArrayList<WikiPage> sections, int fromType) {
		
		display(list, controller, sections, false, fromType);
	}
	
	public void display(ListView list, Controller controller, ArrayList<WikiPage> sections, boolean isCrossLink, long fromType) {
		
		display(list, new ImageTextListViewAdapter(controller, sections, isCrossLink), controller, sections, isCrossLink, fromType);
	}
	
	public void display(ListView list, ListViewItemAdapter adapter, Controller controller, ArrayList<WikiPage> sections, boolean isCrossLink, long fromType) {

		this.fromType = fromType;
		
        if (adapter == null) {
        	
        	// Source types 1 and 4 get the plain ListViewItemAdapter. Every other type gets the
        	// image-and-text adapter.
        	if (fromType == 1L)
        		adapter = new ListViewItemAdapter(sections);
        	else if (fromType == 4L)
        		adapter = new ListViewItemAdapter(sections);
        	else
        		adapter = new ImageTextListViewAdapter(controller, sections, isCrossLink);
        }

        // Before the swap, the old items are cleared for the two adapter types that offer clear.
        // Any other adapter is left as it is.
        if (list.getAdapter() != null) {
        	
        	if (list.getAdapter() instanceof ListViewItemAdapter)
        		((ListViewItemAdapter) list.getAdapter()).clear();
        	else if (list.getAdapter() instanceof WikiSuggestionsAdapter)
        		((WikiSuggestionsAdapter) list.getAdapter()).clear();
        	else {
        		BaseAdapter baseAdapter = (BaseAdapter) list.getAdapter();
        	}
        }    	

        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        
        // An existing click listener is kept, so a caller that set its own keeps receiving taps.
        if (list.getOnItemClickListener() == null)
        	list.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The item is read from the parent's adapter at the tapped position, so it comes from
		// whichever adapter display last installed.
		Object item = parent.getAdapter().getItem(position);

		if (item instanceof WikiPage) {
			WikiPage page = (WikiPage) item;
			controller.search(page, fromType, false);
		}
		else if (item instanceof WikiSearch) {
			WikiSearch search = (WikiSearch) item;
			// Search results and Searchable entries are searched by title with type 16 and
			// crosslink off. Searchable entries use the main language domain rather than a domain
			// of their own.
			controller.search(search.getTitle(), search.getDomain(), 16L, false, 0);
		}
		else if (item instanceof Searchable) {
			Searchable entry = (Searchable) item;
			controller.search(entry.getTitle(), controller.getAppSettings().getMainLanguageDomain(), 16L, false, 0);
		} 
		else if (view != null && view instanceof TextView) {
			controller.search(((TextView)view).getText().toString(), fromType, ((AppSettings) controller.getSettings()).isCrosslinkOn());
		} 
		else {
			controller.search(item.toString(), fromType, ((AppSettings) controller.getSettings()).isCrosslinkOn());
		}
	}
}
