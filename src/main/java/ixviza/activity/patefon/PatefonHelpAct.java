/*
 * Shows the rules and lets the player start a game or go back. onCreate sizes the background, both
 * buttons and the text image through Resizer, and on mdpi it reweights the top and text sections.
 * Play opens PatefonGameAct and closes this screen, while the menu button only closes it.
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

public class PatefonHelpAct extends Activity {
   
   @Override
   protected void onCreate( Bundle savedInstanceState )
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.patefon_help);
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
      // On RoverPad devices the screen is locked to landscape, as the other patefon screens do.
      if ( AppHelper.isRoverPad() ) {
         this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
      }
      
      LinearLayout lBack = (LinearLayout)findViewById( R.id.patefon_help_layout );
      Resizer.setSize( lBack );
      
      Button btn_vmenu = (Button)findViewById(R.id.btn_patefon_help_vmenu);
      Resizer.setSize( btn_vmenu );
      
      Button btn_play = (Button)findViewById(R.id.btn_patefon_start_play);
      Resizer.setSize( btn_play );
   
      ImageView txt = (ImageView)findViewById( R.id.patefon_help_txt );
      Resizer.setSize( txt );   
      
      //Detect table versions 
      if ( Resizer.isMdpi() )
      {
    	  //top_layout
  		LinearLayout top_layout = (LinearLayout)findViewById( R.id.patefon_help_top_layout );
  		// On mdpi, weights set here before the first layout pass are what the LinearLayout
  		// measures with: 53.7 for the top section and 33.0 for the text.
  		LinearLayout.LayoutParams top_params = (LinearLayout.LayoutParams)top_layout.getLayoutParams();
  		top_params.weight = 53.7f;
  		
  		//text_layout
  		LinearLayout text_layout = (LinearLayout)findViewById( R.id.patefon_help_text_layout );
  		LinearLayout.LayoutParams text_params = (LinearLayout.LayoutParams)text_layout.getLayoutParams();
  		text_params.weight = 33.0f;
      }
   }
   
   public void click_btn_vmenu( View view )
   {
      AppHelper.getInstance().btn_click();
      // Returns to whichever activity lies below in the back stack.
      finish();
   }
   
   public void click_btn_play( View view )
   {
	   AppHelper.getInstance().btn_click();
	   startActivity( new Intent( this, PatefonGameAct.class ) );
	   // Finishing after the start means back from the game skips the rules screen.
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

      // Asks for a garbage collection after teardown; the VM is free to ignore the request.
      System.gc();
   }
}
