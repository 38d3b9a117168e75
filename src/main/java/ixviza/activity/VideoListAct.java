/*
 * Shows the user's paid videos as a horizontal gallery of cover images, followed by one extra
 * download tile, and routes taps on them. onCreate sizes the layout, installs the AddImgAdp
 * adapter and wires the click and long-click listeners. A tap on the last tile opens
 * VideoDownloadAct. A tap on a video checks it with VideoManager and starts playback, and a long
 * press asks whether to delete it. The adapter and both listeners index VideoManager's paid video
 * list by gallery position, so positions 0 to count-1 must match that list and position count is
 * the download tile.
 */
package ixviza.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import ru.ixviza.R;

import ixviza.utils.AppHelper;
import ixviza.utils.LazyLoader;
import ixviza.utils.Resizer;
import ixviza.video.Video;
import ixviza.video.VideoManager;
import ixviza.video.VideoServer;

public class VideoListAct extends Activity {

	private RelativeLayout videoListLayout;
	/**
	 * Kept so the anonymous listeners can pass the activity as a Context without writing
	 * VideoListAct.this.
	 */
	private VideoListAct videoList;
	/**
	 * Holds the builder of the most recent delete confirmation; each long press on a video
	 * replaces it.
	 */
	private AlertDialog.Builder deleteDialog;
	private VideoManager videoManager;
	/**
	 * Kept as a field so the delete handler can install a fresh adapter after a video is removed.
	 */
	private Gallery gallery;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		videoList = this;		
		setContentView(R.layout.video_list);
		// Hardware volume keys adjust media volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		videoListLayout = (RelativeLayout) findViewById(R.id.video_list_layout);
		Resizer.setSize(videoListLayout.getBackground(),videoListLayout.getLayoutParams());

		Button btn_menu = (Button) findViewById(R.id.btn_menu);
		Resizer.setSize(btn_menu);
		RelativeLayout.LayoutParams menu_lparams = (RelativeLayout.LayoutParams) btn_menu.getLayoutParams();
		menu_lparams.leftMargin = Resizer.getXFromProcent(3.2f);
		menu_lparams.bottomMargin = Resizer.getYFromProcent(5.0f);

		videoManager = VideoManager.getInstance();
		gallery = (Gallery) findViewById(R.id.gallery_video);     
		gallery.setAdapter(new AddImgAdp(VideoListAct.this));               

		RelativeLayout seats = (RelativeLayout) findViewById(R.id.video_list_seats_layout);
		Resizer.setSize(seats);

		Intent intent = getIntent();
		// The launching intent must carry extras, because getExtras() is dereferenced directly; if
		// the "select" key is missing, getInt yields 0, the first item.
		int selectItem = intent.getExtras().getInt("select");

		gallery.setSelection(selectItem);
		gallery.setSpacing(Resizer.getXFromProcent(4.1f));
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) { 
				AppHelper.getInstance().btn_click();
				// With N paid videos the adapter reports N+1 items, so position N is the download
				// tile. For 3 videos, positions 0–2 play, while position 3 opens VideoDownloadAct
				// and closes this list.
				if (position == videoManager.getCountPaidVideo()) {
					startActivity(new Intent(videoList, VideoDownloadAct.class));
					finish();
				} else {  					
					final Video video = videoManager.getPaidVideoList().get(position);
					try {
						// A false result from checkVideo shows a toast, and an IOException shows a
						// not-found toast; in both cases the handler returns before any player is
						// started.
						if (VideoManager.getInstance().checkVideo(video) == false) {							
							Toast.makeText(videoList, "Видео не может быть воспроизведено на данном устройстве", Toast.LENGTH_LONG).show();
							return;
						}
					} catch (IOException e) {
						Toast.makeText(videoList, "Видео не найдено", Toast.LENGTH_LONG).show();
						return;
					}
					if (AppHelper.isRoverPad()) { //если roverpad, то используем внешний плеер
						// getInstance() runs before the static getVideoAddr and its return value
						// is unused; the address built from the video id is then passed to
						// whatever app handles ACTION_VIEW for that URI.
						VideoServer.getInstance();
						String videoAddr = VideoServer.getVideoAddr(video.getVideoId());						
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoAddr)));
					} 
					else {					
						Intent intent = new Intent(videoList, VideoAct.class); 
						intent.putExtra("videoId", video.getVideoId());
						// Sets VideoAct's static isBegin flag to true before launching the
						// built-in player with the video id in the "videoId" extra.
						VideoAct.isBegin = true;
						startActivity(intent);
					}

				}
			}
		});

		gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				// the last item is the download tile, not a video
				if (position >= videoManager.getCountPaidVideo()) {
					return false;
				}
				Video video = videoManager.getPaidVideoList().get(position);
				create_delete_dialog(video.getVideoId());
				// Returns false in both branches, so the long press is never reported as consumed.
				return false;
			}
		});
	}

	public void play_video(File file){
		Intent movieIntent = new Intent();
		movieIntent.setAction(Intent.ACTION_VIEW);
		movieIntent.setDataAndType(Uri.fromFile(file), "video/*");         	
		startActivity(movieIntent);	
	}


	/**
	 * Asks for confirmation before deleting the video with this id; the id is final so the
	 * positive-button listener can capture it.
	 */
	private void create_delete_dialog(final int id) {
		DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				AppHelper.getInstance().btn_click();
				try {
					videoManager.deleteVideo(id);
					// A new adapter is set only after deleteVideo succeeds, which makes the
					// gallery query getCount again and drop the removed tile. If deleteVideo
					// throws, the gallery keeps its current adapter and the exception message is
					// toasted.
					gallery.setAdapter(new AddImgAdp(videoList));	
				} catch (IOException e) {
					Toast.makeText(videoList, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		};


		DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				AppHelper.getInstance().btn_click();
			}
		};


		deleteDialog = new AlertDialog.Builder(this)
		.setTitle("Подтверждение")
		.setMessage("Удалить видео?")
		.setPositiveButton("Да",okButtonListener)
		.setNegativeButton("Нет", cancelButtonListener);
		deleteDialog.show();
	}

	/**
	 * Provides one tile per paid video plus the trailing download tile, reading VideoManager on
	 * each call, so counts and covers follow the list as it is when the gallery asks.
	 */
	public class AddImgAdp extends BaseAdapter {        
		int GalItemBg;        
		private VideoManager videoManager;

		public AddImgAdp(Context c) {          

			videoManager = VideoManager.getInstance();

			TypedArray typArray = obtainStyledAttributes(R.styleable.GalleryTheme);            
			GalItemBg = typArray.getResourceId(0, 0);            
			typArray.recycle();
		}          

		public int getCount(){
			return videoManager.getCountPaidVideo() + 1;
		}
		public Object getItem(int position) {            
			return position;
		}
		public long getItemId(int position) {            
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent){
			// Tiles are inflated only when no recycled view is supplied; the image size is set
			// once at inflation, and a reused view keeps it.
			if (convertView == null) {
				convertView = LayoutInflater.from(VideoListAct.this).inflate(R.layout.video_pic, null);
				ImageView imgView = (ImageView)convertView.findViewById(R.id.video_pic);								
				imgView.getLayoutParams().width = Resizer.getScaledSize(621,341,341);
                imgView.getLayoutParams().height = Resizer.getScaledSize(368,202,202);

            }
			// The last position is the download tile and gets a fixed drawable instead of a loaded
			// cover.
			if (position == getCount() - 1) {				
				((ImageView)convertView.findViewById(R.id.video_pic)).setImageResource(R.drawable.video_download);                
            }
			else {
				// The progress bar is made visible before the cover is requested, and the load
				// callback hides it once LazyLoader reports the image is in place.
				final ProgressBar pb = (ProgressBar)convertView.findViewById(R.id.video_progress);
				pb.setVisibility(View.VISIBLE);
				Video video = videoManager.getPaidVideoList().get(position);				
					LazyLoader.getInstance().displayImage(video.getImgBigUrl(), (ImageView)convertView.findViewById(R.id.video_pic), new LazyLoader.LazyListener() {
						
						@Override
						public void load() {
							pb.setVisibility(View.GONE);							
						}

						@Override
						public void error(Exception e) {
								
						}
					});					
				}
			return convertView;            
		}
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
		// Requests a garbage collection as the screen is torn down.
		System.gc();
	}
}
