package ixviza.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Timer;
import java.util.TimerTask;

import ru.ixviza.R;

import ixviza.utils.LogManager;
import ixviza.utils.Resizer;
import ixviza.video.Video;
import ixviza.video.VideoManager;

/**
 * Full-screen player for one video chosen by the "videoId" extra. The on-screen controls hide
 * themselves during playback.
 */
public class VideoAct extends Activity implements
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {
	private static final String TAG = "MediaPlayerDemo";

	private MediaPlayer mMediaPlayer;
	private SurfaceView mPreview;
	private SurfaceHolder holder;

	private int mVideoWidth;
	private int mVideoHeight;
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;

	private boolean isUpdateProgress = true;
	
	private Video video;
	
	private SeekBar video_progress;
	private Button btn_play;
	private Button btn_back;
	private TextView txt_time;
	private String durationTime; 
			
	private Timer updateTimer;
	private Timer closeControlTimer;
	private boolean isAnimCloseControl = false;
	final static private int TIME_ANIM_CLOSE_CONTROL = 700;
	final static private int TIME_CLOSE_CONTROL = 6000; // 6 сек

	private LinearLayout l_control;
	
	/**
	 * Сколько миллисекунд играло видео
	 * Видео становится на паузу, если приложение сворачивается
	 * Поэтому приходится использовать такую переменную
	 */
	public static int play_milis = 0;
	public static boolean isBegin;
	
	private PowerManager.WakeLock wl;
	PowerManager pm;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.video);

		// Volume keys control the music stream that the player uses.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		btn_play = (Button) findViewById(R.id.video_play);
		btn_play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				setCloseControlTimer();
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
					setBtnPlay();
				} else 
				{
					if (mMediaPlayer.getCurrentPosition() == mMediaPlayer.getDuration())//видео закончило игру
					{
						mMediaPlayer.seekTo(0);
						mMediaPlayer.start();
					}
					else 
					{
						mMediaPlayer.start();
					}
					setBtnPause();
				}
			}
		});
		
		l_control = (LinearLayout) findViewById(R.id.video_control_layout);
		l_control.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				setCloseControlTimer();
			}
		});
		
		btn_back =  (Button) findViewById(R.id.video_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				restartVideo();
			}
		});
		
		txt_time = (TextView) findViewById(R.id.video_time);
		video_progress = (SeekBar) findViewById(R.id.video_progress);
		video_progress.setOnSeekBarChangeListener(mSeekListener);
		
		mPreview = (SurfaceView) findViewById(R.id.video_surface_view);
		mPreview.setKeepScreenOn(true);
		
		mPreview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				changeMediaController();
			}
		});
		
		holder = mPreview.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		Intent intent = this.getIntent();
		int videoId = intent.getExtras().getInt("videoId");
		video = VideoManager.getInstance().getVideoById(videoId);
		
		LogManager.saveLog("play " + video.getVideoPath());
		
		// The saved position is kept only when isBegin is false. When the activity is recreated
		// for the same video, it resumes from play_milis instead of from zero.
		if(isBegin)play_milis = 0; //Начали играть новое видео 
		isBegin = false;
		
		closeControlTimer = new Timer();
		setCloseControlTimer();
		
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE); 
	  wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag"); 
	  wl.acquire(); //включаем экран

		// Таймер обновления прогресса
		updateTimer = new Timer();
		updateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Timer tasks run on a background thread. The views must be updated on the UI
				// thread.
				runOnUiThread(new Runnable() {
					public void run() {
						checkPlayVideo();
						updateProgress();
					}
				});
			}
		}, 1000, 1000);
	}


	public void setBtnPlay(){
		btn_play.setBackgroundResource(R.drawable.player_btn_play);
	}
	
	public void setBtnPause(){
		btn_play.setBackgroundResource(R.drawable.player_btn_pause);
	}
	
	public void changeMediaController() {
		// Taps are ignored while an animation is running. The flag is cleared in onAnimationEnd.
		if (!isAnimCloseControl) {
			int h = l_control.getHeight();
			isAnimCloseControl = true;
			if (l_control.getVisibility() == View.VISIBLE) {
				Animation anim = new TranslateAnimation(0, 0, 0, h);
				anim.setDuration(TIME_ANIM_CLOSE_CONTROL);
				anim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						l_control.setVisibility(View.INVISIBLE);
						isAnimCloseControl = false;
					}
				});
				l_control.startAnimation(anim);
			} else {
				Animation anim = new TranslateAnimation(0, 0, h, 0);
				anim.setDuration(TIME_ANIM_CLOSE_CONTROL);
				anim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						l_control.setVisibility(View.VISIBLE);
						isAnimCloseControl = false;
					}
				});
				l_control.startAnimation(anim);
				// After the controls are shown, their automatic hiding is scheduled.
				setCloseControlTimer();
			}
		}
	}

	private int countTimerCloseControl = 0;

	/**
	 * Each call schedules another hide task and increments the counter. Each task decrements it,
	 * so only the most recently scheduled task sees zero and may hide the controls. Any
	 * interaction therefore restarts the 6-second countdown.
	 */
	public void setCloseControlTimer() {
		countTimerCloseControl++;
		closeControlTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						countTimerCloseControl--;
						if (l_control != null && mMediaPlayer != null)
							if (l_control.getVisibility() == View.VISIBLE
									&& countTimerCloseControl == 0) {
								// Controls are hidden automatically only during playback. A paused
								// video keeps them visible.
								if (mMediaPlayer.isPlaying())
									changeMediaController();
							}
					}
				});
			}
		}, TIME_CLOSE_CONTROL);
	}

	/** обновляем время и прогресс бар*/
	public void updateProgress() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying() && isUpdateProgress) {
			changeTime(mMediaPlayer.getCurrentPosition()); //обновляем время проигрования
			
			int position = mMediaPlayer.getCurrentPosition();
			int duration = mMediaPlayer.getDuration();
			
			if (video_progress != null && duration > 0) {
				// Converts to percent with the multiplication first so it is not truncated to
				// zero. 30000 ms of 120000 ms gives 25.
				int pos = position * 100 / duration;
				video_progress.setProgress(pos);
			}
		}
	}

	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// setProgress from updateProgress also triggers this callback. Without the check,
			// every timer tick would seek.
			if (!fromUser)
				return; // обновление не от пользователя

			setCloseControlTimer();
			int duration = mMediaPlayer.getDuration();

			// Converts the percent back to milliseconds. Progress 25 of a 120000 ms video seeks to
			// 30000 ms.
			int mils = progress * duration / 100;
			changeTime(mils);

			mMediaPlayer.seekTo(mils);
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			// Periodic progress updates stop while the thumb is dragged, so the bar does not jump
			// back under the finger.
			isUpdateProgress = false;
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			isUpdateProgress = true;
		}
	};

	private void playVideo() {
		doCleanUp();
		try {
			mMediaPlayer = new MediaPlayer();

			// Видео читается из файла, пропуская первые LENGTH_CODE байт
			File videoFile = new File(video.getVideoPath());
			FileInputStream fileStream=new FileInputStream(videoFile);  
			FileDescriptor fd = fileStream.getFD();
			int lc=VideoManager.LENGTH_CODE;
			long video_length=videoFile.length();
			
			// The player reads only the part of the file after the first LENGTH_CODE bytes: offset
			// lc, length file size minus lc. With LENGTH_CODE 64 and a 1,000,064-byte file, it
			// reads 1,000,000 bytes starting at byte 64.
			mMediaPlayer.setDataSource(fd, lc, video_length-lc);
			fileStream.close(); // the player keeps its own copy of the descriptor
			mMediaPlayer.setDisplay(holder);
			mMediaPlayer.prepare();
			
			durationTime = getTime(mMediaPlayer.getDuration());
   
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		} catch (FileNotFoundException e){
			LogManager.saveLog("playVideo -- FileNotFoundException -- " + e.getMessage());
			Toast.makeText(this, "Файл не найден", Toast.LENGTH_LONG).show();
			this.finish();
		} catch (Exception e) {
			LogManager.saveLog("playVideo -- Exception -- " + e.getMessage());
			
			Toast.makeText(this, "Видео не может быть воспроизведено. Попробуйте удалить и скачать заново",
					Toast.LENGTH_LONG).show();
			this.finish();
		}
	}
	
	/**
	 * Formats milliseconds as h:mm:ss or mm:ss. 3725000 gives "1:02:05", and 65000 gives "01:05".
	 */
	public String getTime(int f){
		int seconds = (f / 1000) % 60;
		int minutes = ((f / 1000) / 60) % 60;
		int hours = (f / 1000) / 3600;
 
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		} else {
			return String.format("%02d:%02d", minutes, seconds);
		}
	}
  
	public void restartVideo(){
		Log.d(TAG, "Restart video");
		setCloseControlTimer();
		changeTime(0);
		mMediaPlayer.seekTo(0);
		mMediaPlayer.start();
		setBtnPause();
	}
	
	public void changeTime(int f) {
		String time = String.format("%s   %s", getTime(f), durationTime);
		txt_time.setText(time);
	}

	public void onBufferingUpdate(MediaPlayer arg0, int percent) {
		Log.d(TAG, "onBufferingUpdate percent:" + percent);
	}

	public void onCompletion(MediaPlayer arg0) {
		setBtnPlay();
		Log.d(TAG, "onCompletion called");
	}

	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.v(TAG, "onVideoSizeChanged called w=" + width + " h=" + height);

		if (width == 0 || height == 0) {
			Log.e(TAG, "invalid video width(" + width + ") or height(" + height
					+ ")");
			width = Resizer.realWidth;
			height = Resizer.realHeight;
		}

		// Fits the video inside the screen and keeps its aspect ratio. A 640x480 video on an
		// 800x480 screen gives k_w 1.25 and k_h 1.0, so r is 1.0 and the view is 640x480.
		float k_w = ((float)Resizer.realWidth) / width;
		float k_h = ((float)Resizer.realHeight) / height;
		float r = Math.min(k_w, k_h);
		
		float w_new = width * r;
		float h_new = height * r;
		
		mVideoWidth = (int)w_new;
		mVideoHeight = (int)h_new;
		
		mPreview.getLayoutParams().width = mVideoWidth;
		mPreview.getLayoutParams().height = mVideoHeight;
		
		mIsVideoSizeKnown = true;
		
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			startVideoPlayback();
		}
	}

	public void onPrepared(MediaPlayer mediaplayer) {
		Log.d(TAG, "onPrepared called");
		mIsVideoReadyToBePlayed = true;
		
		// Playback starts only once both the prepared and size-known flags are set, whichever
		// callback arrives last. doCleanUp clears both flags for each new player.
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			startVideoPlayback();
		}
		// продолжаем воспроизведение
		if (mMediaPlayer != null) {
			changeTime(VideoAct.play_milis);
			mMediaPlayer.seekTo(VideoAct.play_milis);
			
		}
		// The wake lock is released in onPause and acquired again here after a resume.
		if (wl == null) {
			wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
					"My Tag");
			wl.acquire(); // включаем экран
		}
	}

	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
		Log.d(TAG, "surfaceChanged called");

	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.d(TAG, "surfaceDestroyed called");
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated called");
		// The player needs the holder's surface for setDisplay, so it is created only once the
		// surface exists.
		playVideo();
	}

	@Override
	protected void onPause() {
		if (mMediaPlayer != null)
		{
			// The position must be read before the player is released below. onPrepared seeks back
			// to it.
			VideoAct.play_milis = mMediaPlayer.getCurrentPosition();
		}
		
		if (wl != null) {
			wl.release();
			wl = null;
		}
		super.onPause();
		// The player is released on pause. A new one is built when the surface is created again.
		releaseMediaPlayer();
		doCleanUp();
	}

	@Override
	protected void onDestroy() {
		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer = null;
		}
		closeControlTimer.cancel();

		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		super.onDestroy();
		System.gc();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	private void doCleanUp() {
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}

	private void startVideoPlayback() {
		try {
			Log.v(TAG, "startVideoPlayback");
			holder.setFixedSize(mVideoWidth, mVideoHeight);
			mMediaPlayer.start();
		}
		catch (Exception e) {
			LogManager.saveLog("startVideoPlayback  -- " + e.getMessage());
			Toast.makeText(this, "Видео не может быть воспроизведено.", Toast.LENGTH_LONG).show();
			this.finish();
		}
	}
	
	int curpos = 0;
	
	//проверяем видео
	private void checkPlayVideo(){
		if (mMediaPlayer == null || !mMediaPlayer.isPlaying())return;
		int position = mMediaPlayer.getCurrentPosition();
		if (position != curpos) {
			curpos = position;
			Log.d(TAG, "video play " + curpos);
		} else {
			curpos += 500;
			mMediaPlayer.seekTo(curpos);
			Log.d(TAG, "video not play");
		}
	}
}
