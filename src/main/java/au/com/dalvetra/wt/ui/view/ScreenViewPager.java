package au.com.dalvetra.wt.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import au.com.dalvetra.wt.UI;

/**
 * A ViewPager whose touch paging is off until setEnabled(true). While off, it neither intercepts
 * nor handles touches, so they go to child views.
 */
public class ScreenViewPager extends ViewPager {
	public static final String LOG_TAG  = "ScreenViewPager";
	
    private boolean enabled;  
	
	private UI ui;
	
	float xDown;
	float yDown;
	float xUp;
	float yUp;
	
	float dx;
	float dy;
	
	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;		
	
	public ScreenViewPager(Context context) {
		
		super(context);
		init();
	}

	public ScreenViewPager(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		init();
	}

	private void init() {
		
		// Starts disabled, so swipes do nothing until a caller turns paging on.
		this.enabled = false;
		
		setOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(final int position) {
            	
                //-- ask UI thread to do it later
                ScreenViewPager.this.post(new Runnable() {
                    public void run() {
                    	// This runs later on the UI thread, after the page change. setUI must have
                    	// been called before any page is selected, otherwise ui is null here.
                    	ui.getFrontPage().onScreenViewShowing(position);
                    };
                });
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
	}
	
	public void setUI(UI ui) {
		
		this.ui = ui;
	}
	
	/**
	 * This overrides View.setEnabled without calling super, so it only switches swipe handling and
	 * leaves the view's own enabled state alone.
	 */
	public void setEnabled(boolean enabled) {
		
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		
		return this.enabled;
	}
	
    @Override  
    public boolean onInterceptTouchEvent(MotionEvent event) {  

    	if (enabled)
    		return super.onInterceptTouchEvent(event); 
    	else
    		return false;
    }	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
    	if (!enabled)
    		return false;
		  
        switch (event.getAction()) {  
          
        case MotionEvent.ACTION_DOWN:
        	
        	xDown = event.getX();
            yDown = event.getY();
            
            break;
            
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_MOVE:
        	
        	// dx and dy are measured from the last ACTION_DOWN. If vertical drift exceeds 250 px
        	// a move is refused, so mostly vertical drags don't page. For example, down at
        	// y=100 and move to y=400 gives dy=300, which is refused. The lift always reaches the
        	// pager, so a drag it has begun ends on a page.
        	getEntPoint(event);
        	
            // too much vertical movement, leave the event to others
            if (Math.abs(dy) > SWIPE_MAX_OFF_PATH && event.getAction() == MotionEvent.ACTION_MOVE){
                try{
                    return false;
                }catch(Exception e){
                }
            }         
            
            break;
        }
        
		// Only moves within the vertical limit, and every lift, reach the ViewPager's own paging logic.
		return super.onTouchEvent(event);
	}

	// call in onTouchEvent
    private void getEntPoint(MotionEvent event){
        xUp = event.getX();
        yUp = event.getY();

        dy = yUp - yDown;
        dx = xUp - xDown;
    }

    private boolean isItSwiping(MotionEvent event){

        if(Math.abs(dx) > SWIPE_MIN_DISTANCE){
        	
        	Log.d(LOG_TAG, "swiping, distance greater than " + SWIPE_MIN_DISTANCE, null);
            return true;
        }

        return false;
    }
}
