/*
 * Builds the Gallery item view for one Video by inflating video_pic and placing a status badge
 * over the scaled picture. setStatus picks the badge from a status value and the bound video.
 * While a download runs, it steps through 21 percentage images, one for each 5%.
 */
package ixviza.video;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import ru.ixviza.R;

import ixviza.activity.VideoDownloadAct;
import ixviza.utils.Resizer;

public class VideoLayout extends RelativeLayout
{
	/* image signs */
	public static final int[] downSigns =
	{ R.drawable.down000sign, R.drawable.down005sign, R.drawable.down010sign, R.drawable.down015sign,
			R.drawable.down020sign, R.drawable.down025sign, R.drawable.down030sign, R.drawable.down035sign,
			R.drawable.down040sign, R.drawable.down045sign, R.drawable.down050sign, R.drawable.down055sign,
			R.drawable.down060sign, R.drawable.down065sign, R.drawable.down070sign, R.drawable.down075sign,
			R.drawable.down080sign, R.drawable.down085sign, R.drawable.down090sign, R.drawable.down095sign,
			R.drawable.down100sign };

	private Video video;

	private ImageView imgView;
	private ImageView imgSign;
	private ProgressBar progress;

	public VideoLayout(VideoDownloadAct context, Video video)
	{
		super(context);

		setVideo(video);

		LayoutInflater factory = LayoutInflater.from(context);
		View vi = factory.inflate(R.layout.video_pic, null);
		addView(vi);

		imgView = (ImageView) findViewById(R.id.video_pic);
		imgSign = (ImageView) findViewById(R.id.video_status);
		progress = (ProgressBar) findViewById(R.id.video_progress);

		// Picture size comes from Resizer so it follows the screen scale.
		imgView.getLayoutParams().width = Resizer.getScaledSize(413, 197, 197);
		imgView.getLayoutParams().height = Resizer.getScaledSize(272, 130, 130);

		setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT));
	}

	public ImageView getImageView()
	{
		return imgView;
	}

	public ProgressBar getProgress()
	{
		return progress;
	}

	private void setDownloadProgress(int procent)
	{

		// Integer division picks the step, e.g. 47% gives index 9 (down045sign); an input of 0 to
		// 100 keeps the index within the 21 entries.
		int numImg = procent / 5;

		imgSign.setImageResource(downSigns[numImg]);
	}

	public void setStatus()
	{
		setStatus(getVideo().getStatus());
	}

	public void setStatus(int status)
	{
		// Every status but NOT_PAID shows the badge; for NOT_PAID, the case below decides.
		if (status != Video.NOT_PAID)
			imgSign.setVisibility(ImageView.VISIBLE);

		switch (status)
		{
		case Video.DOWNLOADED:
			imgSign.setImageResource(R.drawable.ready_sign);
			break;
		case Video.PAUSE:
			imgSign.setImageResource(R.drawable.paused_sign);
			break;
		case Video.NOT_PAID:
			// Free videos show the paused badge even when not paid; videos that are not free hide
			// it.
			if (video.isFree())
			{
				imgSign.setVisibility(ImageView.VISIBLE);
				imgSign.setImageResource(R.drawable.paused_sign);
			}
			else
				imgSign.setVisibility(ImageView.INVISIBLE);
			break;
		case Video.DOWNLOADING:
			// Progress comes from the bound video, not from the status argument; a value of 0
			// shows the plain download badge.
			int progress = video.getCurDownProgress();

			if (progress == 0)
				imgSign.setImageResource(R.drawable.download_sign);
			else
				setDownloadProgress(progress);

			break;
		}
	}

	public void setVideo(Video video)
	{
		this.video = video;
	}

	public Video getVideo()
	{
		return video;
	}
}
