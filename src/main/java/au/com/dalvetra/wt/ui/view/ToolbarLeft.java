/*
 * Manages the left toolbar's text-to-speech toggle. setupComponents stores the controller and
 * finds the toggle. It wires clicks to swap the icon and enable or disable speech through the
 * controller, then syncs the toggle with the saved setting. showTtsStatus hides the toggle when
 * the controller reports no speech service. Both it and updateTtsIcon need setupComponents to have
 * run first.
 */
package au.com.dalvetra.wt.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import au.com.dalvetra.wt.AppSettings;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.R;

public class ToolbarLeft extends LinearLayout {

	private Controller controller;
	private ToggleButton tbTtsStatus;

	@TargetApi(11)
    public ToolbarLeft(Context context, AttributeSet attrs, int defStyle) {
        
        super(context, attrs, defStyle);
        init();
    }

    public ToolbarLeft(Context context, AttributeSet attrs) {

        super(context, attrs);
        init();
    }

    public ToolbarLeft(Context context) {
    	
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
    	
    	this.tbTtsStatus = (ToggleButton) findViewById(R.id.tb_tts_status);
    	
    	this.tbTtsStatus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// By the time onClick runs, the ToggleButton has already flipped its checked
				// state, so isChecked returns the value the user just chose.
				if (tbTtsStatus.isChecked()) {

					updateTtsIcon(true);
					ToolbarLeft.this.controller.enableTTS(true);
				}
				else {

					updateTtsIcon(false);
					ToolbarLeft.this.controller.enableTTS(false);
				}
			}
		});
    	
    	// The icon and the toggle's checked state follow the saved setting.
    	updateTtsIcon(((AppSettings) this.controller.getSettings()).isTtsOn());
    }
    
    public void updateTtsIcon(boolean isOn) {
    	
		// The background drawable serves as the on or off icon. Checked is set too, so icon and
		// state agree when this is called from code rather than from a click.
		if (isOn)
			this.tbTtsStatus.setBackgroundResource(R.drawable.tts_on);
		else
			this.tbTtsStatus.setBackgroundResource(R.drawable.tts_off);    	
		this.tbTtsStatus.setChecked(isOn);
    }
    
    public void showTtsStatus() {
    	
    	if (controller.isTtsServiceAvailable())
    		tbTtsStatus.setVisibility(View.VISIBLE);
    	else
    		tbTtsStatus.setVisibility(View.GONE);
    }
}
