/*
 * Shows recommended wiki pages in a list, using the display routine inherited from WikiListView.
 */
package au.com.dalvetra.wt.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.R;
import au.com.dalvetra.wt.adapter.ImageTextListViewAdapter;

import java.util.ArrayList;

public class RecommendationView extends WikiListView {
	
	public RecommendationView(Context context) {
		super(context);
		init();
	}

	public RecommendationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RecommendationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	protected void onFinishInflate() {
		
		super.onFinishInflate();
		addContentView(R.layout.recommendation_content);
		
		// The list sits in the layout added on the line above, so it can only be found after
		// addContentView has run.
		list = (ListView) findViewById(R.id.recommendation_list);
	}
	
	private void init() {
		
	}
	
	public void displayFeed(Controller controller, long fromType, ArrayList<WikiPage> feedItems) {

		hideProgressBar();
		
		// An empty feed only hides the progress bar. The list keeps whatever adapter and items it
		// had before.
		if (feedItems.size() == 0)
			return;

		adapter = new ImageTextListViewAdapter(controller, feedItems, false, R.layout.image_text_list_cell_for_all);
		display(list, adapter, controller, feedItems, false, fromType);
	}
}
