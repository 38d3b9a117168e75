/*
 * Shows the final score of a round and sends the player back to a fresh game. The score arrives as
 * the "score" int extra and is printed in a text view sized from a scaled 33. A knob sound plays
 * once on creation, and OK starts PatefonGameAct and closes this screen so back does not return
 * here.
 */
package ixviza.activity.patefon;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.ixviza.R;

import ixviza.utils.AppHelper;
import ixviza.utils.Resizer;

public class PatefonEndGameAct extends Activity {
   
   @Override
   protected void onCreate( Bundle savedInstanceState )
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.patefon_end_game);
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
      if ( AppHelper.isRoverPad() ) {
         this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
      }
      
      LinearLayout lBack = (LinearLayout)findViewById( R.id.patefon_end_game_layout );
      Resizer.setSize( lBack );
      
      TextView text_score = (TextView)findViewById( R.id.patefon_end_game_score );

      //set score on patefon
      Intent intent = getIntent();
      // Bundle.getInt returns 0 when the "score" key is absent, so a launch without the extra
      // shows 0.
      int score = intent.getExtras().getInt("score");
      // Concatenating with an empty string turns the int into its decimal text, e.g. 125 becomes
      // "125".
      text_score.setText( "" + score );
      
      int score_size = Resizer.getScaledSize( 33 );
      text_score.setTextSize( score_size );      
      
      AppHelper.getInstance().playKnobe();

      
      Button btn_ok = ( Button ) findViewById( R.id.btn_patefon_ok );
      Resizer.setSize( btn_ok );
   }
   
   public void click_btn_ok( View view )
   {
      AppHelper.getInstance().btn_click();
      startActivity( new Intent( this, PatefonGameAct.class ) );
      finish();
   }
   
   @Override
   protected void onPause()
   {
      super.onPause();
   }
   
   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      System.gc();
   }
}
