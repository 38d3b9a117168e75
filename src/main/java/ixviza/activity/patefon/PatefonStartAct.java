/*
 * Entry screen of the game: it sizes its background, two buttons and text image through Resizer.
 * On RoverPad devices it locks landscape and calls Resizer.changeOrientation(false), which no
 * other patefon screen does. The rules button opens PatefonHelpAct and the play button
 * PatefonGameAct, each finishing this screen so back skips it.
 */
package ixviza.activity.patefon;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ru.ixviza.R;

import ixviza.utils.AppHelper;
import ixviza.utils.Resizer;

public class PatefonStartAct extends Activity {
   
   @Override
   protected void onCreate( Bundle savedInstanceState )
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.patefon_start);
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
      if ( AppHelper.isRoverPad() ) {
         this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
         // Runs before any Resizer.setSize call below, so every size on this screen is worked out
         // after the change.
         Resizer.changeOrientation( false );
      }
      
      LinearLayout lBack = (LinearLayout)findViewById( R.id.patefon_start_layout );
      Resizer.setSize( lBack );
      
      Button btn_pravila = (Button)findViewById(R.id.btn_patefon_start_pravila);
      Resizer.setSize( btn_pravila );
      
      Button btn_play = (Button)findViewById(R.id.btn_patefon_start_play);
      Resizer.setSize( btn_play );
   
      ImageView txt = (ImageView)findViewById( R.id.patefon_start_text );
      Resizer.setSize( txt );   
   }
  
   public void click_btn_pravila( View view )
   {
      AppHelper.getInstance().btn_click();
      startActivity( new Intent( this, PatefonHelpAct.class ) );
      finish();
   }
   
   public void click_btn_play( View view )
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

      // Asks for a garbage collection once the screen is torn down; the VM may ignore it.
      System.gc();
   }
}
