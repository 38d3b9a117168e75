/*
 * Hosts the Lines game screen: onCreate sizes the layout through Resizer, builds a LinesGame bound
 * to this activity, attaches its cell views and three next-ball views, then either restores the
 * saved game or starts a new one. Touches are converted into coordinates relative to the field and
 * passed to LinesGame.gameAction. The public setters update the score and next-ball views.
 * finishGame opens the game-over screen, whose OK result resets the game. The game is written into
 * SavedLinesGame when the activity is destroyed.
 */
package ixviza.activity.lines;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ru.ixviza.R;

import ixviza.game.lines.Ball;
import ixviza.game.lines.Cell;
import ixviza.game.lines.GameField;
import ixviza.game.lines.LinesGame;
import ixviza.game.lines.SavedLinesGame;
import ixviza.utils.AppHelper;
import ixviza.utils.Prefs;
import ixviza.utils.Resizer;

public class LinesGameAct extends Activity{

	/**
	 * Request code for the game-over screen; onActivityResult acts only on results carrying this
	 * code.
	 */
	private static final int GAME_OVER_CODE	= 324;  
	
	private AbsoluteLayout	layout_game_field;
	private LinearLayout layout_next;
	
	private Button btn_help;
	private Button btn_reset;
	private Button btn_menu;
	private Button btn_volume;
	private Button score;
	
	private ImageView[] nextBalls;
	
	private LinesGame   	lines_game;
	private GameField		game_field;

	/**
	 * Field origin in the same percentage units that Resizer.getXInProcent returns, shifted by
	 * half of Resizer's black X. These initializers run when the activity object is constructed,
	 * before onCreate, so Resizer must already be set up by then.
	 */
	private float start_field_x = Resizer.getScaledXInProc(390, 174, 174)
								+ Resizer.getXInProcent(Resizer.getBlackX() / 2);
	private float start_field_y = Resizer.getScaledYInProc(12, 10, 10)
								+ Resizer.getYInProcent(Resizer.getBlackY() / 2);
	

	private AlertDialog.Builder	resetDialog;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	/* Create */
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lines_game);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        /* Layout */
        RelativeLayout lines_game_layout = (RelativeLayout)findViewById(R.id.lines_game_layout);
        Resizer.setSize(lines_game_layout);

        /* Score */
        score = (Button)findViewById(R.id.game_score);
        Resizer.setSize(score);
        LinearLayout.LayoutParams lpscore = (LinearLayout.LayoutParams)score.getLayoutParams();
        int score_margin = Resizer.getScaledSize(45, 26, 26);
        lpscore.setMargins(0, score_margin, 0, 0);
        
        /* Next */        
        layout_next = (LinearLayout)findViewById(R.id.game_next_layout);
        Resizer.setSize(score.getBackground(), layout_next.getLayoutParams());
        LinearLayout.LayoutParams lpnext = (LinearLayout.LayoutParams)layout_next.getLayoutParams();
        int next_margin = Resizer.getScaledSize(42, 22, 22);
        lpnext.setMargins(0, next_margin, 0, 0);
        
        /* Button */
        btn_help = (Button)findViewById(R.id.btn_lines_game_help);
        Resizer.setSize(btn_help);
        btn_reset = (Button)findViewById(R.id.btn_lines_game_reset);
        Resizer.setSize(btn_reset);
        btn_menu = (Button)findViewById(R.id.btn_lines_game_menu);
        Resizer.setSize(btn_menu);
        btn_volume = (Button)findViewById(R.id.btn_lines_game_volume);
        Resizer.setSize(btn_volume);
        if(Resizer.isLdpi()){
        	int margin_ldpi = Resizer.getScaledSize(5);
        	((LinearLayout.LayoutParams)btn_help.getLayoutParams()).setMargins(0, margin_ldpi, 0, 0);
        	((LinearLayout.LayoutParams)btn_reset.getLayoutParams()).setMargins(0, margin_ldpi, 0, margin_ldpi);
        }
        LinearLayout panel = (LinearLayout)findViewById(R.id.lines_panel_layout);
        if(Resizer.isMdpi() || Resizer.isLdpi())
        	((LinearLayout.LayoutParams)panel.getLayoutParams()).weight = 40;
        
        RelativeLayout.LayoutParams vol_lparam = (RelativeLayout.LayoutParams)btn_volume.getLayoutParams();
        vol_lparam.rightMargin = Resizer.getXFromProcent(5.5f);
        // Applies the stored sound preference to the button icon; setVolume also writes the same
        // value back to Prefs.
        setVolume(Prefs.getInstance().get_sound());
        
        /* Field */
        lines_game = new LinesGame(this);
        // game_field comes from lines_game, so createGameField below must run after this line.
        game_field = lines_game.getGameField();
        
        /* score */
        score.setTextSize(Resizer.getScaledSize(25));
        
		
        /* Field */
        layout_game_field = (AbsoluteLayout)findViewById(R.id.lines_game_field);
		createGameField();
		
		/* Next balls */
		createNextBalls();
		
		/* Start */
		boolean isStart = AppHelper.getInstance().isLinesStart();
		// A saved game is restored only if one exists and the start screen did not raise the start
		// flag. Clearing the flag afterwards makes later re-creations of this activity resume the
		// save.
		if(SavedLinesGame.isSave() && !isStart)
			lines_game.loadGame();
		else
			lines_game.newGame();
		
		AppHelper.getInstance().setLinesStart(false);
		/* Dialogs */
		create_reset_dialog();
    }
    
    /**
	 * Create 8 * 8 game field
	 */
	private void createGameField(){
		/* Create cells */
		Cell cells[][] = game_field.getCells();
		// Cells are indexed [x][y], and each Cell is itself a view added to the absolute layout.
		for(int i = 0; i < GameField.COUNT_CELL_X; i ++)
			for(int j = 0; j < GameField.COUNT_CELL_Y; j++){
				Cell cell = cells[i][j];
				layout_game_field.addView(cell);
			}
	}
	
	/**
	 * Create next random balls
	 */
	private void createNextBalls(){
		/* Layout */
		int padding = Resizer.getScaledSize(5, 0, 0);
		layout_next.setPadding(padding, padding, padding, padding);
		/* Balls */
		nextBalls = new ImageView[3];
		// Each ImageView gets zero width and weight 1, so the three previews share the row
		// equally.
		for(int i = 0; i < nextBalls.length; i++){
			ImageView nextBall = new ImageView(this);
			nextBalls[i] = nextBall;
			LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			int margin = Resizer.getScaledSize(5, 5, 5);
			lparam.setMargins(margin, 0, margin, 0);
			nextBall.setLayoutParams(lparam);
			layout_next.addView(nextBall);
		}
	}
	
	/**
	 * Reads one type per preview, so nextBallsType needs at least nextBalls.length (3) entries.
	 * createNextBalls must already have run.
	 */
	public void setNextBalls(int nextBallsType[]){
		int i = 0;
		for(ImageView ball : nextBalls){
			ball.setBackgroundResource(Ball.getBallRes(nextBallsType[i]));
			// The preview size is recomputed and applied on every call, overriding the
			// WRAP_CONTENT height set at creation.
			int next_size = Resizer.getScaledSize(70, 34, 34);
			Resizer.setSizeWithoutScale(next_size, next_size, ball.getLayoutParams());
			i++;
		}
	}
	
	/**
	 * Set new score
	 */
	public void setScore(CharSequence text){
		score.setText(text);
	}
	
	
	
	/**
	 * Open help activity
	 */
	public void click_btn_help(View view){
		AppHelper.getInstance().btn_click();
		startActivity(new Intent(this, LinesHelpAct.class));
	}
	
	/**
	 * Reset game
	 */
	public void click_btn_reset(View view){
		AppHelper.getInstance().btn_click();
		resetDialog.show();
	}
	
	/**
	 * Dialog for reset game
	 */
	private void create_reset_dialog(){
		/* make listeners */
		DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
			// Confirming resets the game through LinesGame. Cancelling only plays the click sound.
			public void onClick(DialogInterface arg0, int arg1) {
				AppHelper.getInstance().btn_click();
				lines_game.resetGame();
			}
		};
		DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				AppHelper.getInstance().btn_click();
			}
		};
		
		/* create dialog */
		resetDialog = new AlertDialog.Builder(this)
							.setTitle("Подтверждение")
							.setMessage("Начать заново?")
							.setPositiveButton("Да", okButtonListener)
							.setNegativeButton("Нет", cancelButtonListener);
	}
	
	/**
	 * Go to main menu and interrupt this activity
	 */
	public void click_btn_menu(View view){
		AppHelper.getInstance().btn_click();
		// Finishing triggers onDestroy, which saves the game, so it can be resumed from the start
		// flow.
		finish();
	}
	
	/**
	 * Change volume
	 */
	public void click_btn_volume(View view){
		AppHelper.getInstance().btn_click();
		changeVolume();
	}
	
	/**
	 * Finish game
	 */
	public void finishGame(int score){
		Intent intent = new Intent(LinesGameAct.this, LinesGameOverAct.class);
		// The extra key "score" must match the key read in LinesGameOverAct.
		intent.putExtra("score", score);
		startActivityForResult(intent, GAME_OVER_CODE);
	}
	
	/**
	 * Restart game
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the OK button of the game-over screen sets RESULT_OK. Leaving it with Back gives
		// RESULT_CANCELED, and the board is left as it is.
		if (requestCode == GAME_OVER_CODE)
			if (resultCode == RESULT_OK)
				lines_game.resetGame();
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Set volume
	 */
	public void setVolume(boolean volume){
		if(volume)
			btn_volume.setBackgroundResource(R.drawable.btn_volume_on);
		else
			btn_volume.setBackgroundResource(R.drawable.btn_volume_off);
			
		// The preference is written even when the value is unchanged, as happens on the call from
		// onCreate.
		Prefs.getInstance().set_sound(volume);
	}
	
	
	/**
	 * Change volume
	 */
	public void changeVolume(){
		// Toggles the sound: the current preference is read and its opposite is applied through
		// setVolume.
		boolean volume = Prefs.getInstance().get_sound();
		if(volume)
			setVolume(false);
		else
			setVolume(true);
	}
	
	/**
	 * Save game before interrupt activity
	 */
	public void saveGame(){
		// Stores the score, the cells and the upcoming balls; onCreate restores them via loadGame
		// when SavedLinesGame.isSave() reports a save.
		SavedLinesGame.setGamePoint(lines_game.getGamePoint());
		SavedLinesGame.setSaveCells(game_field.getCells());
		SavedLinesGame.setNextBalls(lines_game.getNextBalls());
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Acts only on finger release. The position becomes a percentage offset from the field
		// origin: with start_field_x at 20 and a touch at 25%, x is 5. Touches left of or above
		// the field, or exactly on its edge, are dropped.
		if(event.getAction() == MotionEvent.ACTION_UP){
			float x = Resizer.getXInProcent((int)event.getX()) - start_field_x;
			float y = Resizer.getYInProcent((int)event.getY()) - start_field_y;
			if(x > 0 && y > 0)
				lines_game.gameAction(x, y);
		}
        return super.onTouchEvent(event);
	}
	
	@Override
	protected void onDestroy() {
    	// Saves the game before the base class tears the activity down.
    	saveGame();
    	super.onDestroy();
    	// clean mem
    	System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
