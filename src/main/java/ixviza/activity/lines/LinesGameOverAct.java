/*
 * Game-over screen: it sizes and positions its panel through Resizer, shows the score passed in
 * the "score" extra, and plays the game-over sound. Its click handler returns RESULT_OK, which
 * makes LinesGameAct reset the game.
 */
package ixviza.activity.lines;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.ixviza.R;

import ixviza.utils.AppHelper;
import ixviza.utils.Resizer;

public class LinesGameOverAct extends Activity{

	private TextView text_score;
	private LinearLayout game_over_back;
	private Button btn_ok;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.lines_game_over);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        game_over_back = (LinearLayout)findViewById(R.id.lines_game_over_back);
        Resizer.setSize(game_over_back);
        
        text_score = (TextView)findViewById(R.id.game_over_score);
        
        btn_ok = (Button)findViewById(R.id.game_over_ok);
        Resizer.setSize(btn_ok);
        
        // The margins add half of Resizer's black bars, so the panel stays inside the scaled area.
        int marginHelp_y = Resizer.getScaledSize(90, 25, 25) + Resizer.blackY / 2;
        int marginHelp_x = Resizer.getScaledSize(130, 25, 25) + Resizer.blackX / 2;
        ((RelativeLayout.LayoutParams)game_over_back.getLayoutParams())
        		.setMargins(0, marginHelp_y, marginHelp_x, marginHelp_y);
        text_score.setTextSize(Resizer.getYFromProcent(8.3f));
        
        Intent intent = getIntent();
        // Expects to be started with extras containing "score", as LinesGameAct.finishGame
        // provides.
        int score = intent.getExtras().getInt("score");
        text_score.setText(""+score);
        
        AppHelper.getInstance().playGameOver();
	}

	   
	public void click(View view){
		// RESULT_OK is what LinesGameAct.onActivityResult checks before resetting the game.
		setResult(RESULT_OK);		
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
