/*
 * Runs the hexagon board round. onCreate sizes the controls through Resizer and builds an
 * absolute-positioned play area holding the crow and conveyor images, a self-redrawing antenna
 * view and the field's hexagon views, then starts a new PatefonField game. Each touch recomputes
 * the antenna's rotation matrix and transparency, and lifting the finger hands a Line to
 * patefonField.action. setScore, setActionCount and endGame are public entry points that update
 * the two counters or switch to PatefonEndGameAct. Antenna bitmaps and the conveyor timer live as
 * long as the activity and are released in onDestroy.
 */
package ixviza.activity.patefon;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import ru.ixviza.R;

import ixviza.game.patefon.Hexagon;
import ixviza.game.patefon.Line;
import ixviza.game.patefon.PatefonField;
import ixviza.utils.AppHelper;
import ixviza.utils.Resizer;

public class PatefonGameAct extends Activity {
	public static final float ANTENA_ANIM_TIME = 100;
	public static final float ANTENA_ROTATE_TIME = 100;
	public static final float ANTENA_STEP_ROTATE = 2;
	public static final float ANTENA_MAX_ROTATE = 45;
	public static final int ANTENA_DIR_LEFT = 0;
	public static final int ANTENA_DIR_RIGHT = 1;
	
	/**
	 * The 17 drawable ids are decoded index by index into antenaBitmaps in createLayout, so both
	 * arrays must keep the same length; onDraw also counts 17 frames.
	 */
	private int[] antena_frames = {
		R.drawable.antena1, R.drawable.antena2, R.drawable.antena3,
		R.drawable.antena4, R.drawable.antena5, R.drawable.antena6,
		R.drawable.antena7, R.drawable.antena8, R.drawable.antena9,
		R.drawable.antena10, R.drawable.antena11, R.drawable.antena12,
		R.drawable.antena13, R.drawable.antena14, R.drawable.antena15,
		R.drawable.antena16, R.drawable.antena17};
	private Bitmap[] antenaBitmaps = new Bitmap[17]; 
	/**
	 * Conveyor frames stepped by animPP; cur_pp_frame indexes the next one and stays between 0 and
	 * pp_frames.length - 1.
	 */
	private int[] pp_frames = { R.drawable.pp1, R.drawable.pp2, R.drawable.pp3,
			R.drawable.pp4, R.drawable.pp5, R.drawable.pp6, R.drawable.pp7,
			R.drawable.pp8, R.drawable.pp9, R.drawable.pp10, R.drawable.pp11,
			R.drawable.pp12, R.drawable.pp13, R.drawable.pp14, R.drawable.pp15,
			R.drawable.pp16, R.drawable.pp17, R.drawable.pp18, };
	private int cur_pp_frame = 0;
	
	/**
	 * Antenna angle in degrees, changed only by touches whose angle is strictly between -90 and 90
	 * and 0 until then; createMatrix reads it for both rotation and alpha.
	 */
	private float cur_antena_rotate = 0;
	
	/**
	 * Shared by every animPP step; onDestroy cancels it and sets it to null, which the scheduled
	 * callback checks.
	 */
	private Timer ppTimer = new Timer();
	
	private PatefonField patefonField;
	private AbsoluteLayout layoutPatefonGame;
	private ImageView conveyor;
	
	/**
	 * Origin of the aiming line in the play area's percent units, fixed once in onCreate and read
	 * by onTouchEvent.
	 */
	private float startLineX;
	private float startLineY;
	private float startY;
	
	
	private Paint paintAntena;

	private Matrix mAntena;
	
	private TextView txt_score;
	private TextView txt_action_count;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// startLineX uses the Y helper and the two Y values the X helper, the same pairing
		// onTouchEvent uses when it converts touch x and y.
		startLineX = Resizer.getScaledYInProc( 300, 150, 300 );
		startLineY = Resizer.getScaledXInProc( 570, 280, 610 );
		startY = Resizer.getScaledXInProc( 687, 280, 432 );
		
		setContentView(R.layout.patefon_game);
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		
		if ( AppHelper.isRoverPad() ) 
		{
	         this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
		}
		
		RelativeLayout lBack = (RelativeLayout)findViewById( R.id.patefon_game_layout );
		Resizer.setSize( lBack );
		
		Button btn_menu = (Button)findViewById(R.id.btn_patefon_game_vmenu);
		Resizer.setSize( btn_menu );
			
		Button btn_help = (Button)findViewById(R.id.btn_patefon_game_help);
		Resizer.setSize( btn_help );
		
		layoutPatefonGame = (AbsoluteLayout)findViewById(R.id.layout_patefon_game);
		// Offsets the play area from the top by getXFromProcent(17), which onTouchEvent undoes by
		// subtracting 17 from the converted touch y.
		layoutPatefonGame.setLayoutParams( new AbsoluteLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, Resizer.getXFromProcent( 17.0f ) ) );
		
		txt_score = (TextView)findViewById( R.id.patefon_game_score );
		txt_score.setTextSize( Resizer.getYFromProcent( 4.0f ) );
		
		txt_action_count = (TextView)findViewById( R.id.patefon_game_action_count );
		txt_action_count.setTextSize( Resizer.getYFromProcent( 4.0f ) );
		
		// Needs layoutPatefonGame from above; its antenna view is added before the hexagons, so
		// the hexagons draw on top of it.
		createLayout();
		
		//Detect table versions 
		if ( Resizer.isMdpi() || Resizer.isLdpi() )
		{
			RelativeLayout texts_left = (RelativeLayout)findViewById( R.id.patefon_texts_left );
			RelativeLayout texts_right = (RelativeLayout)findViewById( R.id.patefon_texts_right );
			
			LinearLayout.LayoutParams left_params = (LinearLayout.LayoutParams)texts_left.getLayoutParams();
			LinearLayout.LayoutParams right_params = (LinearLayout.LayoutParams)texts_right.getLayoutParams();

			// Weights changed here, before the first layout pass, take effect without an explicit
			// requestLayout.
			left_params.weight = 32.0f;
			right_params.weight = 12.0f;			
		}
		LinearLayout textviews = (LinearLayout)findViewById( R.id.patefon_textviews_layout );
		int padding_texts = Resizer.getScaledSize( 0, 8, 7 );
		textviews.setPadding( 0, padding_texts, 0, 0 );		
		
		
		patefonField = new PatefonField( this );
		
		Hexagon[][] hexagons = patefonField.getHexagons();
		// Every cell of the COUNT_CELL_X by COUNT_CELL_Y grid gets the same scaled size and sits
		// at its own pixel position, shifted by 1% and 0.3% through getYFromProcent.
		for (int i = 0; i < PatefonField.COUNT_CELL_X; ++i) {
			for (int j = 0; j < PatefonField.COUNT_CELL_Y; ++j) {
				Hexagon hexagon = hexagons[i][j];

				int w = Resizer.getScaledSize( 45, 23, 23 );
				int h = Resizer.getScaledSize( 51, 26, 26 );
				hexagon.setLayoutParams( new AbsoluteLayout.LayoutParams( w, h, hexagon.getPosXPix() + Resizer.getYFromProcent(1.0f), hexagon.getPosYPix() + Resizer.getYFromProcent(0.3f) ) );
				layoutPatefonGame.addView( hexagon );
			}
		}
		
		// nextHexs is read only after newGame() and findAllFreeNeighbors() have run, and these
		// preview views are placed without the grid's shift.
		patefonField.newGame();
		patefonField.findAllFreeNeighbors();
		//set next hexagons
		for ( Hexagon hexagon : patefonField.nextHexs ) 
		{
			int w = Resizer.getScaledSize( 44, 23, 23 );
			int h = Resizer.getScaledSize( 51, 26, 26 );
			hexagon.setLayoutParams( new AbsoluteLayout.LayoutParams( w, h, hexagon.getPosXPix(), hexagon.getPosYPix() ) );
			layoutPatefonGame.addView( hexagon );
		}

		
		// Sets mAntena and paintAntena before the antenna view's first onDraw, which reads both.
		createMatrix();
	}
	
	/**
	 * Passes the points as the "score" extra that PatefonEndGameAct reads, and finishes this
	 * activity so back does not reopen the ended round.
	 */
	public void endGame( int point )
	{
		Intent intent = new Intent(this, PatefonEndGameAct.class);
		intent.putExtra("score", point );
		startActivity(intent);
		finish();
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) { 

	    int action = event.getAction();
	    
	    // Touch pixels become percent units after half of each black border is removed;
	    // subtracting 17 moves y into the play area's frame.
	    float x = Resizer.getYInProcent( (int)event.getX() - Resizer.getBlackY()/2 );
	    float y = Resizer.getXInProcent( (int)event.getY() - Resizer.getBlackX()/2 ) - 17;
	    
	    Line l = patefonField.getLine();
	    
	    // Angle of the touch seen from the field line's first point, turned so 0 is straight up.
	    // Example: touching straight above gives atan2(positive, 0) = 90 minus 90 = 0; level to
	    // the right gives 180 - 90 = 90, level to the left gives 0 - 90 = -90, and straight below
	    // gives -180, all three rejected by the strict test below.
	    double angleR = Math.atan2( l.y1 - y, l.x1 - x ) - Math.PI / 2;
	    double angle = Math.toDegrees( angleR );

	    if ( angle > -90 && angle < 90 )
	    {
	    	cur_antena_rotate = (float)angle;
	    }
	    
	    // Horizontal shift of the line's start across the height between startY and startLineY: at
	    // 45 degrees it equals that full height, at 0 it is zero.
	    float p = (startY - startLineY) * (float)Math.tan( angleR );
	    // Rebuilt on every touch event, moves included, so the antenna follows the finger.
	    createMatrix();
	    
	    // Only lifting the finger fires a shot: the Line runs from (startLineX, startY) to the
	    // touch, then its start is moved to (startLineX + p, startLineY) before
	    // patefonField.action receives it.
	    if (action == MotionEvent.ACTION_UP )
	    {
	    	Line line = new Line( startLineX, startY, x, y );
	    	line.startX = startLineX + p;
	    	line.startY = startLineY;
	    	patefonField.action( line );
	    }
		 
	    return super.onTouchEvent(event);
	}
	
	/**
	 * Builds the antenna's draw transform from new objects on each call and assigns mAntena only
	 * once it is complete.
	 */
	private void createMatrix() {
		//translate matrix
		
		Matrix mtAntena = new Matrix();
		mtAntena.setTranslate( Resizer.getYFromProcent( 39.2f ), Resizer.getXFromProcent( 58.5f ) );
		
		//rotate matrix
		Matrix mrAntena = new Matrix();
		int antena_rotate_x = Resizer.getScaledSize( 61, 31, 31 );
		int antena_rotate_y = Resizer.getScaledSize( 106, 53, 53 );
		mrAntena.setRotate(cur_antena_rotate, antena_rotate_x, antena_rotate_y);
		
		
		//scale matrix
		Matrix msAntena = new Matrix();
		Point dpi = Resizer.dpiSize;
		msAntena.setScale( (float)Resizer.windowHeight / dpi.y, (float)Resizer.windowWidth / dpi.x );
	
		//всё скопом
		mAntena = new Matrix();
		// setConcat(a, b) gives a × b, so a point is scaled first, then rotated about the pivot in
		// scaled units, then moved by the two percent offsets.
		mAntena.setConcat(mtAntena, mrAntena);
		mAntena.setConcat(mAntena, msAntena);	
		
		
		paintAntena = new Paint();    
		// Fades the antenna as it tilts, capped at 255: at 0 degrees 255 + 20 is capped to 255,
		// and at 45 degrees round(127.5) = 128 plus 20 gives 148.
		int alpha = Math.min( Math.round( 255 * ( 1 - Math.abs( cur_antena_rotate ) / 90 ) ) + 20, 255  );
		paintAntena.setAlpha( alpha );
	}
	
	/**
	 * Adds a full-size view over the play area that redraws without end: each onDraw picks a frame
	 * from the clock and calls invalidate() to ask for the next.
	 */
	public void draw () 
	{
		view = new View( this )
		{
		    @Override
		    protected void onDraw(Canvas canvas) {  
		    	// The frame moves on every 50 ms and the 17 frames repeat every 850 ms, however
		    	// often onDraw runs.
		    	int cur_antena_frame = (int)((System.currentTimeMillis() / 50) % 17);
		    	Bitmap bAntena = antenaBitmaps[ cur_antena_frame ];
		    	canvas.drawBitmap(bAntena, mAntena, paintAntena);
		    	invalidate();
		    }
		};
		
		layoutPatefonGame.addView( view, new AbsoluteLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0 ));
	}
	
	/**
	 * Shows one conveyor frame and schedules the next one 25 ms later through runOnUiThread, since
	 * views may only be changed on the UI thread. Example with 18 frames: indexes 0 to 17 are
	 * shown, then the index reaches 18 and resets to 0 with nothing scheduled, so each call plays
	 * one pass and stops.
	 */
	public void animPP() {
		conveyor.setBackgroundResource( pp_frames[cur_pp_frame] );
		cur_pp_frame++;
		if ( cur_pp_frame >= pp_frames.length ) {
			cur_pp_frame = 0;
		} else {
			ppTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (ppTimer != null) animPP(); // not after onDestroy
						}
					});
				}
			}, 25);
		}
	}
	
	View view;

	/**
	 * Places the crow and conveyor images at percent positions, the crow a little higher on mdpi
	 * and ldpi, and decodes every antenna bitmap before draw() so its view never renders an empty
	 * slot.
	 */
	private void createLayout() 
	{
		ImageView btn_patefon_vorons;
		
		float vorona_y = 63.5f;
		if ( Resizer.isMdpi() || Resizer.isLdpi() )
		{
			vorona_y = 59.5f;
		}
		
		btn_patefon_vorons = new ImageView(this);
		btn_patefon_vorons.setLayoutParams(new AbsoluteLayout.LayoutParams( Resizer.getYFromProcent( 36.6f ), Resizer.getXFromProcent( 12.7f ), Resizer.getYFromProcent( 35.3f ), Resizer.getXFromProcent( vorona_y ) ) );
		btn_patefon_vorons.setBackgroundResource(R.drawable.vorona);
		Resizer.setSize(btn_patefon_vorons);
		layoutPatefonGame.addView(btn_patefon_vorons);
		conveyor = new ImageView(this);
		conveyor.setLayoutParams(new AbsoluteLayout.LayoutParams( Resizer.getYFromProcent( 35.0f ), Resizer.getXFromProcent( 8.4f ), 0, Resizer.getXFromProcent( 68.87f ) ));
		conveyor.setBackgroundResource(R.drawable.pp1);
		Resizer.setSize(conveyor);
		layoutPatefonGame.addView(conveyor);
		
		for (int i = 0; i < antenaBitmaps.length; i++) {
			antenaBitmaps[i] = BitmapFactory.decodeResource(getResources(),
					antena_frames[i]);
		}

		draw();
	}
		
	/**
	 * Finishes without starting anything, returning to the activity below in the back stack.
	 */
	public void click_btn_vmenu( View view )
	{
		AppHelper.getInstance().btn_click();
		finish();
	}
	
	public void click_btn_help( View view )
	{
		AppHelper.getInstance().btn_click();
		startActivity( new Intent( this, PatefonHelpAct.class ) );
		finish();
	}
	
	
	public void setScore( String text )
	{
		txt_score.setText( text );
	}
	
	public void setActionCount( String text )
	{
		txt_action_count.setText( text );
	}
	
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Recycles the antenna bitmaps and drops the array, then cancels the timer and nulls it so a
	 * conveyor step already posted to the UI thread does nothing.
	 */
	@Override
	protected void onDestroy()
	{
		if ( antenaBitmaps != null )
		{
			for ( Bitmap bmp : antenaBitmaps )
			{
				bmp.recycle();
			}
			antenaBitmaps = null;
		}
		ppTimer.cancel();
		ppTimer = null;
		
		super.onDestroy();

		System.gc();
	}
}
