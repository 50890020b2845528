/*
 * Holds the right toolbar's article-ready icon. setupComponents wires the icon so a tap clears the
 * front page's full-article-ready hint and then opens the full article view. The show and hide
 * methods switch the icon between VISIBLE and GONE, and rely on setupComponents having found it.
 */
package au.com.dalvetra.wt.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.R;
import au.com.dalvetra.wt.UI;

public class ToolbarRight extends LinearLayout {

	private Controller controller;
	private ImageView ivArticleReady;
	
	@TargetApi(11)
    public ToolbarRight(Context context, AttributeSet attrs, int defStyle) {
        
        super(context, attrs, defStyle);
        init();
    }

    public ToolbarRight(Context context, AttributeSet attrs) {

        super(context, attrs);
        init();
    }

    public ToolbarRight(Context context) {
    	
        super(context);
        init();
    }

    private void init() {

    }

    public void setController(Controller controller) {
    	
    	this.controller = controller;
    }
    
    public void setupComponents(Controller controller) {

    	setController(controller);
    	
    	// The UI is read once, at setup, into a final local. The click handler keeps using that
    	// instance even if the controller later returns another.
    	final UI ui = this.controller.getUi();
    	ivArticleReady = (ImageView) findViewById(R.id.iv_article_ready);
        ivArticleReady.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

	            ui.getFrontPage().removeFullArticleReadyHint();
	            ui.getFrontPage().goToFullArticleView();
			}
		});
    }
    
    public void hideArticleReadyIcon() {
    	
    	ivArticleReady.setVisibility(View.GONE);
    }
    
    public void showArticleReadyIcon() {
    	
    	ivArticleReady.setVisibility(View.VISIBLE);
    }
}
