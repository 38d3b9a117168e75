/*
 * Models one video: its id, its persisted status, its network metadata and a resumable background
 * download into a local file. downloadVideo runs at most one thread at a time. That thread appends
 * to the file after a FILE_CODE header from VideoManager, asks the server for the remaining byte
 * range and reports through the stored VideoDownloadListener. stopDownload sets a synchronized
 * flag that the thread polls once per chunk. setStatus writes changes to Prefs and tells the
 * ChangeStatusListener, while loadVideo restores a status without doing either. VideoManager must
 * be constructed first so that FILE_CODE and LENGTH_CODE are set.
 */
package ixviza.video;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ixviza.utils.AppHelper;
import ixviza.utils.Prefs;

public class Video implements Comparable<Video>
{
	/**
	 * Minimum gap in ms between download starts; lastTimePause starts at construction, so a new
	 * Video cannot start downloading in its first 500 ms.
	 */
	public final static int TIME_PAUSE = 500;

	public static final int NOT_PAID = 0;
	public static final int DOWNLOADED = 1;
	public static final int DOWNLOADING = 2;
	public static final int PAUSE = 3;

	private int videoId;
	private int status;

	public long lastTimePause = System.currentTimeMillis();

	/* downloading */
	private volatile int progress = 0;
	private volatile Thread downloadThread = null;
	/**
	 * Cleared only when a download thread finishes, so a stop requested while nothing runs carries
	 * over and ends the next download at its first chunk.
	 */
	private boolean dThreadStopped = false;

	private VideoDownloadListener dListener = null;
	private ChangeStatusListener sListener = null;

	/* network part */
	private String videoUrl;
	private long videoSize;

	private boolean free;
	private String imgSmallUrl;
	private String imgBigUrl;
	private String inAppID;

	public Video()
	{
	}

	public Video(int id)
	{
		setVideoId(id);
	}

	/**
	 * A saved DOWNLOADING becomes PAUSE because this object has no download thread yet; always
	 * returns true.
	 */
	public boolean loadVideo(int status)
	{
		this.status = status;

		if (status == DOWNLOADING)
			this.status = PAUSE;

		return true;
	}

	public abstract static class VideoDownloadListener
	{
		public abstract void error(Exception e);

		public abstract void beginDownload();

		public abstract void endDownload();

		public abstract void stopDownload();

		public abstract void updateProgress(int curProgress);
	}

	public abstract static class ChangeStatusListener
	{
		public abstract void changeStatus();
	}

	/**
	 * Ignored while a thread runs or within TIME_PAUSE ms of the last start. The listener lives in
	 * the field that setDownListener also sets, so replacing it later redirects the running
	 * thread's callbacks.
	 */
	public void downloadVideo(VideoDownloadListener listener)
	{
		if (downloadThread != null)
			return;

		if (System.currentTimeMillis() - lastTimePause < TIME_PAUSE)
			return;

		dListener = listener;

		lastTimePause = System.currentTimeMillis();

		downloadThread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{

					FileOutputStream outStream;

					File toFile = new File(getVideoPath());

					// An existing file is appended to, which resumes the download; a new file gets
					// the FILE_CODE header first, which checkVideo later compares.
					if (toFile.exists())
						outStream = new FileOutputStream(toFile, true);
					else
					{
						outStream = new FileOutputStream(toFile);
						outStream.write(VideoManager.FILE_CODE.getBytes());
					}

					// Video bytes already stored, which is also the Range start offset; e.g. a
					// 1,040-byte file with a 40-byte header resumes at byte 1,000.
					long total = outStream.getChannel().size();
					total -= VideoManager.LENGTH_CODE;

					long fileSize = getVideoSize();

					if (total >= fileSize)
					{
						outStream.close();
						if (dListener != null)
							dListener.endDownload();
						return;
					}

					URL url = new URL(getVideoUrl());
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();

					connection.setRequestMethod("GET");

					connection.addRequestProperty("Range", "bytes=" + total + "-");
					connection.connect();

					InputStream stream = connection.getInputStream();

					int bufferSize = 1024;
					byte[] data = new byte[bufferSize];
					int count = -1;
					int curProgress = -1;

					if (dListener != null)
						dListener.beginDownload();

					// The stop flag is checked after each read and before the write, so the chunk
					// read when the stop is noticed is dropped.
					while ((count = stream.read(data)) > 0)
					{
						if (isStopDownload())
						{
							if (dListener != null)
								dListener.stopDownload();
							break;
						}

						outStream.write(data, 0, count);

						total += count;

						// Whole percent of the full size, e.g. 500 of 2,000 bytes gives 25;
						// listeners are called only when this number changes.
						progress = (int) ((total * 100) / fileSize);

						if (progress != curProgress)
						{
							if (dListener != null)
								dListener.updateProgress(progress);
							curProgress = progress;
						}
					}

					outStream.close();
					stream.close();
					connection.disconnect();

					// Only an exact size match reports completion; a stopped or short transfer
					// leaves the partial file for the next resume.
					if (total == fileSize)
					{
						if (dListener != null)
							dListener.endDownload();
					}
				}
				catch (Exception e)
				{
					if (dListener != null)
						dListener.error(e);
				}

				// Runs after success, stop or error, so the flag resets and downloadVideo may
				// start a new thread.
				setStopDownload(false);
				downloadThread = null;
			}
		});

		downloadThread.start();
	}

	public synchronized void stopDownload()
	{
		dThreadStopped = true;
	}

	private synchronized boolean isStopDownload()
	{
		return dThreadStopped;
	}

	private synchronized void setStopDownload(boolean b)
	{
		dThreadStopped = b;
	}

	/**
	 * Writes the id as 9s followed by the remainder, so the digits add up to the id: 20 gives 992,
	 * 9 gives 90 and 5 gives 5.
	 */
	public String getSMSVideoId()
	{
		int id = videoId;
		String result = "";
		while (id >= 9)
		{
			result += "9";
			id -= 9;
		}

		return result + id;
	}

	public boolean checkSMSCode(String code)
	{
		String deviceId = String.valueOf(AppHelper.getInstance().getShortDeviceId());
		return code.equals(deviceId);
	}

	public void setVideoId(int vID)
	{
		this.videoId = vID;
	}

	public int getVideoId()
	{
		return videoId;
	}

	/**
	 * Does nothing when the status is unchanged; otherwise it saves to Prefs under this id and
	 * then notifies the listener.
	 */
	public void setStatus(int status)
	{
		if (this.status != status)
		{
			this.status = status;
			Prefs.getInstance().set_video_status(videoId, status);

			if (sListener != null)
				sListener.changeStatus();
		}
	}

	public int getStatus()
	{
		return status;
	}

	/* network part */

	public void setVideoUrl(String v)
	{
		this.videoUrl = v;
	}

	public String getVideoUrl()
	{
		return videoUrl;
	}

	/**
	 * Sorts by descending id; a smaller or equal id returns 1, so the result is never 0.
	 */
	@Override
	public int compareTo(Video arg0)
	{
		return videoId <= arg0.getVideoId() ? 1 : -1;
	}

	public void setVideoSize(long v)
	{
		this.videoSize = v;
	}

	public long getVideoSize()
	{
		return videoSize;
	}

	public void setFree(boolean v)
	{
		this.free = v;
	}

	public boolean isFree()
	{
		return free;
	}

	public void setImgBigUrl(String imgBigUrl)
	{
		if (getImgBigUrl() != imgBigUrl)
		{
			this.imgBigUrl = imgBigUrl;
			Prefs.getInstance().set_video_big_url(getVideoId(), imgBigUrl);
		}
	}

	/**
	 * Reads Prefs lazily. If Prefs is empty too, it returns a fallback with the id zero-padded to
	 * three digits (7 gives 007) and does not cache it.
	 */
	public String getImgBigUrl()
	{
		if (imgBigUrl == null || imgBigUrl.equals(""))
		{
			imgBigUrl = Prefs.getInstance().get_video_big_url(getVideoId());

			if (imgBigUrl.equals(""))
				return String.format("http://video-host.example/v2/ipad/%03dbig.png", getVideoId());
		}

		return imgBigUrl;
	}

	public void setImgSmallUrl(String imgSmallUrl)
	{
		this.imgSmallUrl = imgSmallUrl;
	}

	public String getImgSmallUrl()
	{
		return imgSmallUrl;
	}

	public void setInAppID(String s)
	{
		this.inAppID = s;
	}

	public String getInAppID()
	{
		return inAppID;
	}

	private boolean isPaid;

	public void setPaid(boolean isPaid)
	{
		this.isPaid = isPaid;
	}

	public boolean isPaid()
	{
		return isPaid;
	}

	/**
	 * For example, id 12 gives video12 under VIDEOS_PATH; VideoManager checks and deletes this
	 * same path.
	 */
	public String getVideoPath()
	{
		return VideoManager.VIDEOS_PATH + "video" + getVideoId();
	}

	public void setDownListener(VideoDownloadListener dListener)
	{
		this.dListener = dListener;
	}

	public VideoDownloadListener getDownListener()
	{
		return dListener;
	}

	public void setStatusListener(ChangeStatusListener sListener)
	{
		this.sListener = sListener;
	}

	public ChangeStatusListener getStatusListener()
	{
		return sListener;
	}

	public int getCurDownProgress()
	{
		return progress;
	}

	/**
	 * Resets only the progress; VideoManager.deleteVideo removes the file and the saved status.
	 */
	public void delete()
	{
		progress = 0;
	}
}
