/*
 * Shows the help image, sized and inset through Resizer plus half of its black X and Y bars. Any
 * click routed to click_help closes the screen and returns to the game.
 */
package ixviza.activity.lines;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ru.ixviza.R;

import ixviza.utils.Resizer;

public class LinesHelpAct extends Activity{

	private ImageView help;
      
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	/* Create */
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lines_help);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        help = (ImageView)findViewById(R.id.lines_game_help);
        Resizer.setSize(help);
        // The right margin uses a scaled size, while the top and bottom margins use a percentage
        // of screen height.
        int marginHelp_x = Resizer.getScaledSize(75, 17, 17) + Resizer.blackX / 2;
        int marginHelp_y = Resizer.getYFromProcent(6.7f) + Resizer.blackY / 2;
        ((RelativeLayout.LayoutParams)help.getLayoutParams())
        		.setMargins(0, marginHelp_y, marginHelp_x, marginHelp_y);
    }
    
    public void click_help(View view){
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
