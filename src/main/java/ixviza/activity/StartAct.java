/*
 * Builds the app's start screen. onCreate first sets up the shared helpers (Prefs, AppHelper,
 * Resizer, LogManager, VideoManager and the Chiper key), then inflates the layout and scales each
 * view to its drawable through Resizer. Two logo animations are chained by one-shot Timers, two
 * seconds each; the chain ends by loading videos and fading in the menu. The stored sex preference
 * picks the background, the button skins and which game the play button opens, and the switch
 * button flips that preference partway through a fade. All five click handlers call AppHelper's
 * btn_click before doing anything else.
 */
package ixviza.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import ru.ixviza.R;

import ixviza.activity.lines.LinesStartAct;
import ixviza.activity.patefon.PatefonStartAct;
import ixviza.utils.AppHelper;
import ixviza.utils.LogManager;
import ixviza.utils.Prefs;
import ixviza.utils.Resizer;
import ixviza.utils.Sex;
import ixviza.video.Chiper;
import ixviza.video.VideoManager;

public class StartAct extends Activity {
	
	RelativeLayout 	layout_start;
	RelativeLayout 	start_layout_left;
	LinearLayout 	start_layout_right;
	
	RelativeLayout	layout_logo_studio;
	ImageView		logo_studio;
	RelativeLayout	layout_logo_smesh;
	ImageView		logo_smesh;
	
	//кнопки
	ImageView			start_background;
	Button 				btn_goto_site;
	ImageView 			switch_blick;
	Button 				btn_switch;
	Button 				btn_show;
	Button 				btn_play;
	Button 				btn_wall;
	Button 				btn_shop;
	
	/**
	 * Both backgrounds are loaded once in onCreate so that switch_back_bmp can swap them without
	 * loading resources again.
	 */
	Drawable back_girl;
	Drawable back_boy;
	
	/**
	 * Points at this activity so the anonymous Runnables can pass it as a Context, because inside
	 * them `this` is the Runnable.
	 */
	StartAct cont;
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    cont = this;
	    
	    //set resizer
	    Display display = getWindowManager().getDefaultDisplay();
	    // Prefs and AppHelper are built for their constructors' side effects; later code goes
	    // through getInstance().
	    new Prefs(this);
	    new AppHelper(this);
		// Every later Resizer call (setSize, getScaledSize, getXFromProcent, getYFromProcent)
		// depends on the density and screen size set here, so this must run before any view is
		// sized.
		Resizer.setResizer(	getResources().getDisplayMetrics().densityDpi,
							new Point(display.getWidth(),display.getHeight()));
		
		//create dirs
		AppHelper.getInstance().createDir();
		
		//get deviceID information
		LogManager.init(this);
		// VideoManager needs this context before startAct calls loadVideos at the end of the logo
		// sequence.
		VideoManager.getInstance().setContext(this);
		AppHelper.getInstance().saveDeviceInfo();
		LogManager.saveLog("deviceID -- EncoodedDevID -- " + AppHelper.getInstance().getEncodedDeviceId());
		// The cipher key comes from the device ID and is set here, well before startAct loads any
		// videos.
		Chiper.setKey(AppHelper.getInstance().getDeviceId());
		
		//set layout
	    setContentView(R.layout.start);
	    
	    // volume keys control the music stream
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
	    //make layout
	    start_background 	= (ImageView) findViewById(R.id.start_background);
	    // get_back picks the background from the stored preference, so the first screen matches
	    // whichever side was last chosen.
	    start_background.setBackgroundResource(get_back());
	    Resizer.setSize(start_background.getBackground(), start_background.getLayoutParams());
	    
	    //layout_start
	    layout_start = (RelativeLayout) findViewById(R.id.layout_start);
	    // The container is sized from the background picture, not from its own drawable, so the
	    // menu area matches the picture exactly.
	    Resizer.setSize(start_background.getBackground(), layout_start.getLayoutParams());
	    
	    //btn_goto_site
	    btn_goto_site = (Button) findViewById(R.id.btn_goto_site);
	    Resizer.setSize(btn_goto_site.getBackground(), btn_goto_site.getLayoutParams());
	    
	    //btn_switch
	    btn_switch = (Button) findViewById(R.id.btn_switch);
	    Resizer.setSize(btn_switch.getBackground(), btn_switch.getLayoutParams());
	    
	    //switch_blick
	    switch_blick = (ImageView) findViewById(R.id.switch_blick);
	    Resizer.setSize(switch_blick.getBackground(), switch_blick.getLayoutParams());
	    
	    //btns
	    int btn_margin = Resizer.getScaledSize(12, 7, 5);
	    btn_show = (Button) findViewById(R.id.btn_show);
	    Resizer.setSize(btn_show.getBackground(), btn_show.getLayoutParams());
	    // The cast assumes the button's parent is a RelativeLayout; any other parent would make it
	    // throw ClassCastException.
	    LayoutParams lp = (LayoutParams) btn_show.getLayoutParams();
	    lp.setMargins(0, btn_margin, 0, 0);
	    
	    btn_play = (Button) findViewById(R.id.btn_play);
	    Resizer.setSize(btn_play.getBackground(), btn_play.getLayoutParams());
	    lp = (LayoutParams) btn_play.getLayoutParams();
	    lp.setMargins(0, btn_margin, 0, 0);
	    
	    btn_wall = (Button) findViewById(R.id.btn_wall);
	    Resizer.setSize(btn_wall.getBackground(), btn_wall.getLayoutParams());
	    lp = (LayoutParams) btn_wall.getLayoutParams();
	    lp.setMargins(0, btn_margin, 0, 0);
	    
	    btn_shop = (Button) findViewById(R.id.btn_shop);
	    Resizer.setSize(btn_shop.getBackground(), btn_shop.getLayoutParams());
	    lp = (LayoutParams) btn_shop.getLayoutParams();
	    lp.setMargins(0, btn_margin, 0, 0);
	    
	    // The four buttons must already be found, because this replaces their backgrounds with the
	    // boy or girl skin. Their sizes were taken from the drawables the layout set before this
	    // swap.
	    setBackBtns();
	    
	    ///back pic for switch
	    back_boy = getResources().getDrawable(R.drawable.start_back_boy); 
	    back_girl = getResources().getDrawable(R.drawable.start_back_girl);
	        
        
        //fix left layout position
            //calclate paddings
	    start_layout_right	= (LinearLayout) findViewById(R.id.start_layout_right);
	    // Padding is worked out as a share of the screen, so the left column keeps the same
	    // relative inset on every display.
	    int left_p_x = Resizer.getXFromProcent(4.3f);
	    int left_p_y = Resizer.getYFromProcent(5f);
	    	//fix paddings
	    start_layout_left	= (RelativeLayout) findViewById(R.id.start_layout_left);
	    start_layout_left.setPadding(left_p_x, 0, 0, left_p_y);
	    	//fix switch position
	    RelativeLayout switch_layout = (RelativeLayout) findViewById(R.id.start_swith_layout);
	    // The switch area gets the same horizontal inset as the left column, with a smaller bottom
	    // inset.
	    switch_layout.setPadding(0, 0, Resizer.getXFromProcent(4.3f), Resizer.getYFromProcent(3.3f));
	    
	    layout_logo_studio	= (RelativeLayout) findViewById(R.id.layout_logo_studio);
	    logo_studio			= (ImageView) findViewById(R.id.logo_studio);
	    Resizer.setSize(logo_studio.getBackground(), logo_studio.getLayoutParams());
        layout_logo_smesh	= (RelativeLayout) findViewById(R.id.layout_logo_smesh);
	    logo_smesh			= (ImageView) findViewById(R.id.logo_smesh);
	    Resizer.setSize(logo_smesh.getBackground(), logo_smesh.getLayoutParams());
	    // Only starts the logo chain; onCreate returns at once and the menu appears about four
	    // seconds later.
	    logo_studio_anim();
	}
	
	protected void onResume() {
	    //orientation
	    Resizer.changeOrientation(true);
	    super.onResume();
	}
	
	protected void onDestroy() {
	      super.onDestroy();
	      System.gc();
	}
	
	/**
	 * Fades in the first logo. After 2000 ms a Timer hides it and starts the second logo. The
	 * TimerTask runs on the Timer's own thread, so the view changes are posted back with
	 * runOnUiThread.
	 */
	public void logo_studio_anim() {
		Animation anim_fade = AnimationUtils.loadAnimation(this, R.anim.logo_studio);
		logo_studio.startAnimation(anim_fade);

		final Timer timer = new Timer(false);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Without this cancel, the non-daemon Timer thread would keep running after its
				// single task.
				timer.cancel(); // one run, then the thread ends
				runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		        	    layout_logo_studio.setVisibility(View.INVISIBLE);
		        	    logo_smesh_anim(); 
		            }
		        });
			}
		}, 2000);
	}
	
	/**
	 * The second logo layout is made visible before its animation starts. After another 2000 ms
	 * the menu replaces it.
	 */
	public void logo_smesh_anim() {
		layout_logo_smesh.setVisibility(View.VISIBLE);
		Animation anim_fade = AnimationUtils.loadAnimation(this, R.anim.logo_smesh);
		logo_smesh.startAnimation(anim_fade);
		
		final Timer timer = new Timer(false);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel(); // one run, then the thread ends
				runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		            	// Videos are loaded before the menu fades in, so the buttons are shown
		            	// with the video list already loaded, or with a Toast if loading failed.
		            	startAct();
		        	    layout_logo_smesh.setVisibility(View.INVISIBLE);
		        	    layout_start.setVisibility(View.VISIBLE);
		        	    Animation anim_alpha_appear = AnimationUtils.loadAnimation(cont, R.anim.fade_in_anim);
		        	    layout_start.startAnimation(anim_alpha_appear);
		            }
		        });
			}
		}, 2000);
	}
	
	/**
	 * Any Exception from loadVideos is caught, and its message is shown in a long Toast instead of
	 * ending the activity.
	 */
	public void startAct() {
		try{
			VideoManager.getInstance().loadVideos();
    	} catch (Exception e) {
    		Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
    	}
	}
	
	public void click_btn_shop(View v) {
		AppHelper.getInstance().btn_click();
		// The download screen opens only while VideoDownloadAct.close is true. Otherwise the tap
		// only plays the click.
		if(VideoDownloadAct.close)
			startActivity(new Intent(this, VideoDownloadAct.class));
	}
	
	public void click_btn_goto_site(View v) {
		AppHelper.getInstance().btn_click();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.cartoon-studio.example"));
		startActivity(intent);
	}
	
	public void click_btn_show(View v) {
		AppHelper.getInstance().btn_click();
		Intent intent = new Intent(this, VideoListAct.class);
		// VideoListAct receives 0 as its "select" extra.
		intent.putExtra("select", 0);
		startActivity(intent);
	}
	
	public void click_btn_wall(View v) {
		AppHelper.getInstance().btn_click();
		startActivity(new Intent(this, WallpaperAct.class));
	}
	
	public void click_btn_play(View v) {
		AppHelper.getInstance().btn_click();
		// Only BOY and GIRL open a game; any other stored value makes the tap do nothing beyond the
		// click.
		switch(Prefs.getInstance().get_sex()) {
			case Sex.BOY:
				startActivity(new Intent(this, PatefonStartAct.class));
				break;
			case Sex.GIRL:
				startActivity(new Intent(this, LinesStartAct.class));
				break;
		}
	}
	
	public void click_btn_switch(View v) {
		AppHelper.getInstance().btn_click();
		// The pivot uses half the height for both x and y, so a square button turns half a turn
		// about its centre in 500 ms.
		int rotate_point = (btn_switch.getHeight() / 2);
		Animation	btn_switch_anim = new RotateAnimation(0f, 180f, rotate_point, rotate_point);
		btn_switch_anim.setDuration(500);
		btn_switch.startAnimation(btn_switch_anim);
		exit_btns_animation();
		
		Animation fade_out_anim = AnimationUtils.loadAnimation(this, R.anim.fade_out_anim);
		start_background.startAnimation(fade_out_anim);
		
		final Animation	fade_in_anim = AnimationUtils.loadAnimation(this, R.anim.fade_in_anim);
		
		// At 900 ms the background has faded out, so the swap happens unseen. switch_back_bmp must
		// run before setBackBtns because it writes the new preference that setBackBtns reads. For
		// example, with BOY stored it returns back_girl and stores GIRL, and then the buttons get
		// their girl skins.
		final Timer t = new Timer(false);
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				t.cancel(); // one run, then the thread ends
				runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		        	    start_background.setBackgroundDrawable(switch_back_bmp());
		        	    setBackBtns();
			        	start_background.startAnimation(fade_in_anim);
		            }
		        });	
			}
		}, 900);
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	protected void onStart() {
		super.onStart();
		// Runs on every onStart, including the return from any screen this menu opens, so the
		// buttons slide in again each time.
		enter_btns_animation();
	}
	
	/**
	 * The four buttons start 0, 100, 200 and 300 ms apart, top to bottom, so they arrive one after
	 * another.
	 */
	private void enter_btns_animation() {
		Animation anim_enter_1 			= AnimationUtils.loadAnimation(this, R.anim.btn_enter);
		btn_show.startAnimation(anim_enter_1);
		
		Animation anim_enter_2 			= AnimationUtils.loadAnimation(this, R.anim.btn_enter);
		anim_enter_2.setStartOffset(100);
		btn_play.startAnimation(anim_enter_2);
		
		Animation anim_enter_3 			= AnimationUtils.loadAnimation(this, R.anim.btn_enter);
		anim_enter_3.setStartOffset(200);
		btn_wall.startAnimation(anim_enter_3);
		
		Animation anim_enter_4 			= AnimationUtils.loadAnimation(this, R.anim.btn_enter);
		anim_enter_4.setStartOffset(300);
		btn_shop.startAnimation(anim_enter_4);
	}
	
	/**
	 * Mirrors enter_btns_animation with the same 100 ms stagger, and is used while the background
	 * switches.
	 */
	private void exit_btns_animation() {
		Animation anim_exit_1 			= AnimationUtils.loadAnimation(this, R.anim.btn_exit);
		btn_show.startAnimation(anim_exit_1);
		
		Animation anim_exit_2 			= AnimationUtils.loadAnimation(this, R.anim.btn_exit);
		anim_exit_2.setStartOffset(100);
		btn_play.startAnimation(anim_exit_2);
		
		Animation anim_exit_3 			= AnimationUtils.loadAnimation(this, R.anim.btn_exit);
		anim_exit_3.setStartOffset(200);
		btn_wall.startAnimation(anim_exit_3);
		
		Animation anim_exit_4 			= AnimationUtils.loadAnimation(this, R.anim.btn_exit);
		anim_exit_4.setStartOffset(300);
		btn_shop.startAnimation(anim_exit_4);
	}
	
	private int get_back() {
		// Any stored value other than BOY gives the girl background, as in setBackBtns, but
		// click_btn_play opens nothing for such a value.
		return Prefs.getInstance().get_sex() == Sex.BOY ?  R.drawable.start_back_boy : R.drawable.start_back_girl;
	}
	
	/**
	 * Toggles the stored preference and returns the matching cached drawable. A value that is not
	 * BOY is treated like GIRL and becomes BOY.
	 */
	private Drawable switch_back_bmp() {
		Drawable result = null;
		if(Prefs.getInstance().get_sex() == Sex.BOY) {
			result = back_girl;
			Prefs.getInstance().set_sex(Sex.GIRL);
		}else {
			result = back_boy;
			Prefs.getInstance().set_sex(Sex.BOY);
		}
		return result;
	}
	
	private void setBackBtns() {
		// The button skins follow the stored preference; any value other than BOY gets the girl
		// set.
		if(Prefs.getInstance().get_sex() == Sex.BOY) {
			 btn_show.setBackgroundResource(R.drawable.btn_show_boy);
			 btn_play.setBackgroundResource(R.drawable.btn_play_boy);
			 btn_wall.setBackgroundResource(R.drawable.btn_wall_boy);
			 btn_shop.setBackgroundResource(R.drawable.btn_shop_boy);
		 } else {
			 btn_show.setBackgroundResource(R.drawable.btn_show_girl);
			 btn_play.setBackgroundResource(R.drawable.btn_play_girl);
			 btn_wall.setBackgroundResource(R.drawable.btn_wall_girl);
			 btn_shop.setBackgroundResource(R.drawable.btn_shop_girl);
		 }
	}
	
	protected void onPause() {
		super.onPause();
	}
}
