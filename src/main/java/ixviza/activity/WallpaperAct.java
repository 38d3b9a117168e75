/*
 * Lets the user pick one of twelve bundled images and set it as the device wallpaper. onCreate
 * uses AddImgAdp to build one thumbnail view per entry and adds them all at once to a
 * LinearLayout, without view recycling, tagging each view with its index. A tap reads that tag,
 * looks up the full-size resource at the same index and opens a confirmation dialog; its positive
 * button decodes, scales and installs the bitmap. The two arrays must stay the same length and
 * order, because one index selects both the thumbnail and the full image.
 */
package ixviza.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;

import ru.ixviza.R;

import ixviza.utils.AppHelper;
import ixviza.utils.LogManager;
import ixviza.utils.Resizer;

public class WallpaperAct extends Activity {
	
	/**
	 * Referenced from the click and dialog listeners, both as the Context and as the holder of the
	 * two arrays.
	 */
	private WallpaperAct wallpaperAct;
	private ImageView wallpaper_back;
	/**
	 * Full-size drawables applied as wallpaper; index i must correspond to wallpapers_small[i].
	 */
	public Integer[] wallpapers = {
			R.drawable.wallpaper_1,
			R.drawable.wallpaper_2,
			R.drawable.wallpaper_3,
			R.drawable.wallpaper_4, 
			R.drawable.wallpaper_5,
			R.drawable.wallpaper_6, 
			R.drawable.wallpaper_7,
			R.drawable.wallpaper_8, 
			R.drawable.wallpaper_9,
			R.drawable.wallpaper_10,
			R.drawable.wallpaper_11,
			R.drawable.wallpaper_12,
	};

	/**
	 * Thumbnails shown in the strip. The adapter takes its count from wallpapers, so this array
	 * needs at least as many entries.
	 */
	public Integer[] wallpapers_small = {
			R.drawable.wallpaper_1smal,
			R.drawable.wallpaper_2smal,
			R.drawable.wallpaper_3smal,
			R.drawable.wallpaper_4smal, 
			R.drawable.wallpaper_5smal,
			R.drawable.wallpaper_6smal, 
			R.drawable.wallpaper_7smal,
			R.drawable.wallpaper_8smal, 
			R.drawable.wallpaper_9smal,
			R.drawable.wallpaper_10smal,
			R.drawable.wallpaper_11smal,
			R.drawable.wallpaper_12smal,
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		wallpaperAct = this;

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.wallpaper);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		wallpaper_back = (ImageView)findViewById(R.id.wallpaper_back);
		wallpaper_back.setBackgroundResource(AppHelper.getInstance().get_back());
		Resizer.setSize(wallpaper_back.getBackground(),wallpaper_back.getLayoutParams());

		RelativeLayout wLayout = (RelativeLayout)findViewById(R.id.wallpaper_layout);				
		// The outer layout is passed the same background drawable as the backdrop image, so both
		// are sized from one source.
		Resizer.setSize(wallpaper_back.getBackground(),wLayout.getLayoutParams());

		Button btn_menu = (Button) findViewById(R.id.btn_wall_menu);
		Resizer.setSize(btn_menu.getBackground(),btn_menu.getLayoutParams());
		RelativeLayout.LayoutParams menu_lparams = (RelativeLayout.LayoutParams) btn_menu.getLayoutParams();
		menu_lparams.leftMargin = Resizer.getXFromProcent(3.2f);
		menu_lparams.bottomMargin = Resizer.getYFromProcent(5.0f);

		LinearLayout scroll=(LinearLayout)findViewById(R.id.scroll_wall);
		AddImgAdp imgAdp = new AddImgAdp(this);    
		// The adapter serves only as a view factory: getView is called directly with a null
		// convertView and parent, and every returned view is kept in the layout.
		for (int i=0;i<imgAdp.getCount();i++) {
			View v = imgAdp.getView(i, null, null);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppHelper.getInstance().btn_click();
					// The tag set in getView is the index into wallpapers, so thumbnail i installs
					// wallpapers[i].
					int position = (Integer) v.getTag();					
					show_dialog_change_wall(wallpaperAct.wallpapers[position]);

				}
			});
			scroll.addView(v);			
		}
	}

	/**
	 * Shows a yes/no dialog in which only the yes button touches the wallpaper; resId is final so
	 * that listener can capture it.
	 */
	public void show_dialog_change_wall(final int resId) {
		final DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				AppHelper.getInstance().btn_click();
				// Declared outside the try so the catch blocks can log whatever size was reached
				// before the failure, or 0x0 if decoding never finished.
				int wx = 0, wy = 0;
				try {
					int x = WallpaperManager.getInstance(wallpaperAct).getDesiredMinimumWidth();
					int y = WallpaperManager.getInstance(wallpaperAct).getDesiredMinimumHeight();
					Bitmap bmp = BitmapFactory.decodeResource(wallpaperAct.getResources(), resId);
					wx = bmp.getWidth();
					wy = bmp.getHeight();
					// Fits the image inside the desired minimum wallpaper size while keeping its
					// aspect ratio. For a desired size of 960x800 and a 1280x800 image, the ratio
					// is min(0.75, 1.0) = 0.75, giving 960x600.
					float ratio = Math.min((float)x / wx, (float)y / wy);
					// The compound assignment multiplies in float and truncates back to int, so
					// fractional pixels are dropped, e.g. 801 * 0.75 = 600.75 becomes 600.
					wx *= ratio;
					wy *= ratio;
					Bitmap wall = Bitmap.createScaledBitmap(bmp, wx, wy, true);					
					// Each bitmap is recycled right after its last use in this handler.
					bmp.recycle();
					WallpaperManager.getInstance(wallpaperAct).setBitmap(wall);					
					wall.recycle();
					LogManager.saveLog(String.format("Set wallpaper %d - %dx%d", resId, wx, wy));
				} catch (IOException e) {
					// An IOException and any other exception get the same handling: a log line
					// with the resource id and size, then a toast with the message.
					LogManager.saveLog(String.format("Set wallpaper %d - %dx%d error %s", resId, wx, wy, e.getMessage())); 
					Toast.makeText(wallpaperAct, e.getMessage(), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					LogManager.saveLog(String.format("Set wallpaper %d - %dx%d error %s", resId, wx, wy, e.getMessage()));
					Toast.makeText(wallpaperAct, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		};


		final DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				AppHelper.getInstance().btn_click();
			}
		};


		new AlertDialog.Builder(this)
		.setTitle("Подтверждение")
		.setMessage("Хотите установить обои?")
		.setPositiveButton("Да",okButtonListener)
		.setNegativeButton("Нет", cancelButtonListener)
		.show();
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
		System.gc();
	}

	public class AddImgAdp extends BaseAdapter {        
		int GalItemBg; 
		private WallpaperAct cont;

		public AddImgAdp(WallpaperAct c) {
			cont = c;
			TypedArray typArray = obtainStyledAttributes(R.styleable.GalleryTheme);            
			GalItemBg = typArray.getResourceId(0, 0);            
			typArray.recycle();
		}         

		public int getCount(){
			// The count comes from the full-size array, so one thumbnail is built per settable
			// image.
			return cont.wallpapers.length;
		}
		public Object getItem(int position) {            
			return position;
		}
		public long getItemId(int position) {            
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {            
			// A new ImageView is built on every call and convertView is ignored, which matches
			// onCreate calling this once per index.
			ImageView imgView = new ImageView(cont);
			imgView.setImageResource(cont.wallpapers_small[position]); 

			LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
					);
			
			int margin = Resizer.getScaledSize(10,5,5);

			lParam.leftMargin = margin;
			lParam.rightMargin = margin;
			imgView.setLayoutParams(lParam);
			
			Resizer.setSize(imgView.getDrawable(), imgView.getLayoutParams());

			// The position tag is what the click listener in onCreate reads back to choose the
			// image.
			imgView.setTag(position);
			return imgView;            
		}
	}
}
