/*
 * Entry screen for Lines with start and menu buttons, whose panels are sized and padded through
 * Resizer. Starting raises AppHelper's start flag, so LinesGameAct begins a new game instead of
 * restoring a save. Either button closes this screen.
 */
package ixviza.activity.lines;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import ru.ixviza.R;

import ixviza.utils.AppHelper;
import ixviza.utils.Resizer;

public class LinesStartAct extends Activity{
		
	Button btn_start;
	Button btn_menu;
	LinearLayout layout_lines_start;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	/* Create */
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lines_start);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        btn_start = (Button)findViewById(R.id.btn_lines_start);
        btn_menu = (Button)findViewById(R.id.btn_lines_start_menu);
        Resizer.setSize(btn_menu);
        Resizer.setSize(btn_start);
        
        /* Layout */
        layout_lines_start = (LinearLayout)findViewById(R.id.layout_lines_start);
        // Padding is a percentage of screen width and height, set before Resizer.setSize sizes the
        // layout.
        int lls_padding_x = Resizer.getXFromProcent(7.3f);
        int lls_padding_y = Resizer.getYFromProcent(8.7f);
        layout_lines_start.setPadding(lls_padding_x, lls_padding_y, lls_padding_x, lls_padding_y);
        Resizer.setSize(layout_lines_start);
        LinearLayout lines_start_menu = (LinearLayout)findViewById(R.id.lines_start_menu);
        Resizer.setSize(lines_start_menu);
        
    }

    public void click_btn_start(View view){
    	AppHelper.getInstance().btn_click();
    	// The flag must be set before LinesGameAct is launched, because its onCreate reads the
    	// flag and then clears it.
    	AppHelper.getInstance().setLinesStart(true);
    	startActivity(new Intent(this, LinesGameAct.class));
    	// Finishing here removes the start screen from the back stack, so leaving the game skips
    	// it.
    	finish();
    }
    
    public void click_btn_menu(View view){
    	AppHelper.getInstance().btn_click();
    	finish();
    }

    @Override
    protected void onPause() {
    	super.onPause();
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// clean mem
    	System.gc();
    }
}
