/*
 * Keeps the app-wide video list and saves it. loadVideos rebuilds Video objects from their saved
 * Prefs statuses and then merges in the XOR-encoded paid-id file. downloadVideoList fetches the
 * XML product list on a background thread, merges it with the known videos and swaps in the new
 * list. The constructor sets FILE_CODE, the header that Video writes at the start of each file and
 * that checkVideo compares, so the singleton must exist before any download.
 */
package ixviza.video;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.core.Persister;

import ixviza.utils.AppHelper;
import ixviza.utils.LogManager;
import ixviza.utils.Prefs;
import ixviza.utils.Resizer;
import ixviza.video.xml.XmlVideo;
import ixviza.video.xml.XmlVideos;

public class VideoManager
{
	public static String VIDEOS_PATH = Environment.getExternalStorageDirectory() + "/Ixviza/";
	public static String VIDEOS_INFO_PATH = VIDEOS_PATH + "content";

	/**
	 * Both are set by the constructor; LENGTH_CODE is the header's character length and is used as
	 * the header size when reading files.
	 */
	public static String FILE_CODE;
	public static int LENGTH_CODE;

	public volatile List<Video> videos = new ArrayList<Video>();
	
	private volatile boolean isDownloaded = false;
	private boolean isLoaded = false;

	public static String smsPrice;
	public static String smsNumber;
	public static String smsPrefix;

	private Thread downThread;

	private VideoListDownloadListener listener;

	private static VideoManager instance;

	private Context cont;

	public VideoManager()
	{
		FILE_CODE = AppHelper.getInstance().getEncodedDeviceId();
		LENGTH_CODE = FILE_CODE.length();
	}

	/**
	 * Runs once per manager. Ids from 0 through the saved count, inclusive, are probed; a status
	 * of -1, which deleteVideo also writes, skips the id.
	 */
	public void loadVideos() throws Exception
	{
		if (isLoaded)
			return;

		int c = Prefs.getInstance().get_video_count();

		for (int i = 0; i <= c; i++)
		{
			int status = Prefs.getInstance().get_video_status(i);
			if (status == -1)
				continue;
			Video video = new Video(i);
			video.loadVideo(status);
			videos.add(video);
		}

		setLoaded(true);
		LogManager.saveLog("VideoList loaded " + videos.size());

		loadPaidVideos();
	}

	/**
	 * True only if the file exists and its first LENGTH_CODE bytes match FILE_CODE.
	 */
	public boolean checkVideo(Video video) throws IOException
	{
		File file = new File(video.getVideoPath());

		if (file.exists())
		{
			DataInputStream dStream = new DataInputStream(new FileInputStream(file));

			byte[] buffer = new byte[LENGTH_CODE];
			dStream.read(buffer);
			
			String video_code = new String(buffer);

			if (!video_code.equals(FILE_CODE))
			{
				LogManager.saveLog("Wrong code " + video.getVideoPath());
				return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * Reads at most 10 KB in a single read, decodes it and parses space-separated ids; e.g. "3 7 "
	 * yields 3 and 7 because split drops the trailing empty string. Known ids are marked paid, and
	 * NOT_PAID ones move to PAUSE, which is saved. Unknown ids are added as paused only when
	 * checkVideo accepts their file.
	 */
	public void loadPaidVideos() throws IOException
	{
		File file = new File(VIDEOS_INFO_PATH);

		if (file.exists())
		{
			DataInputStream dStream = new DataInputStream(new FileInputStream(file));

			byte[] buffer = new byte[10 * 1024];
			int length = dStream.read(buffer);

			if (length > 0)
			{
				byte[] b = new byte[length];
				
				System.arraycopy(buffer, 0, b, 0, length);
				
				b = Chiper.cryptBytes(b);

				String[] video_param = new String(b).split(" ");

				for (String videoStrId : video_param)
				{
					int videoId = Integer.parseInt(videoStrId);

					Video v = getVideoById(videoId);

					if (v != null)
					{
						v.setPaid(true);

						if (v.getStatus() == Video.NOT_PAID)
							v.setStatus(Video.PAUSE);
					}
					else
					{
						Video video = new Video(videoId);
						video.loadVideo(Video.PAUSE);
						video.setPaid(true);

						if (checkVideo(video))
							videos.add(video);
					}
				}
			}

			dStream.close();
		}
	}

	/**
	 * Overwrites the file with the ids of paid videos, each followed by a space, in the encoded
	 * form that loadPaidVideos reads.
	 */
	public void savePaidVideos() throws IOException
	{
		FileOutputStream fos = new FileOutputStream(VIDEOS_INFO_PATH);
		DataOutputStream dStream = new DataOutputStream(fos);

		String str = "";

		for (Video video : videos)
		{
			if (video.isPaid())
				str = str + video.getVideoId() + " ";
		}

		dStream.write(Chiper.cryptBytes(str.getBytes()));

		dStream.close();
		fos.close();
	}

	public static abstract class VideoListDownloadListener
	{
		public abstract void error(Exception e);

		public abstract void endDownload();
	}

	/**
	 * Stores the listener first, so a call made during a running fetch redirects its callbacks.
	 * Once the list is downloaded, it reports at once on the caller's thread. downThread is
	 * cleared only on error, which is what allows a retry.
	 */
	public void downloadVideoList(VideoListDownloadListener listener)
	{
		this.listener = listener;

		if (isDownloaded)
		{
			listener.endDownload();
			return;
		}

		if (downThread != null)
			return;

		downThread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					URL listUrl = new URL(getProdlistUrl());
					HttpURLConnection conn = (HttpURLConnection) listUrl.openConnection();
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					conn.setInstanceFollowRedirects(true);
					InputStream is = conn.getInputStream();

					Persister serializer = new Persister();
					XmlVideos xmlVideos;
					try {
						xmlVideos = serializer.read(XmlVideos.class, is, false);
					} finally {
						is.close();
					}

					List<Video> newVideos = new ArrayList<Video>();

					Video video, pausedVideo;

					// An item becomes a fresh NOT_PAID Video unless a known entry with its id has
					// another status. An existing PAUSE entry, then a DOWNLOADED one, takes
					// precedence and keeps its local state. An id known in any other status, such
					// as DOWNLOADING, ends as null and is left out. Known videos absent from the
					// XML also drop out.
					for (XmlVideo xmlVideo : xmlVideos.videos)
					{
						video = null;

						if (isVideoNotPaid(xmlVideo.id))
						{
							video = new Video(xmlVideo.id);
							// A new Video already has status NOT_PAID, so this call writes nothing
							// to Prefs.
							video.setStatus(Video.NOT_PAID);
						}

						pausedVideo = getPausedVideo(xmlVideo.id);

						if (pausedVideo != null)
							video = pausedVideo;

						Video paidVideo = getPaidVideo(xmlVideo.id);

						if (paidVideo != null)
							video = paidVideo;

						if (video == null)
							continue;

						video.setVideoUrl(xmlVideo.videofile);
						video.setVideoSize(xmlVideo.filesize);
						video.setFree(xmlVideo.inAppId.equals("free"));

						// The date after '#' makes the stored URL change whenever the icon date
						// changes, and setImgBigUrl saves it.
						video.setImgBigUrl(xmlVideo.icon + "#" + xmlVideo.icon_big_date);
						video.setImgSmallUrl(xmlVideo.icon_small + "#" + xmlVideo.icon_small_date);
						video.setInAppID(xmlVideo.inAppId);

						newVideos.add(video);
					}

					smsNumber = xmlVideos.sms.number;
					smsPrefix = xmlVideos.sms.prefix;
					smsPrice = xmlVideos.sms.price;

					videos = newVideos;
					isDownloaded = true;

					LogManager.saveLog("VideoList downloaded " + videos.size());

					// loadVideos probes ids up to this saved count on the next start.
					Prefs.getInstance().set_video_count(videos.size());

					// Callbacks go through the static instance, so the manager must come from
					// getInstance.
					if (instance.listener != null)
						instance.listener.endDownload();
				}
				catch (Exception e)
				{
					downThread = null;
					LogManager.saveLog("VideoList download error " + e.getMessage());
					if (instance.listener != null)
						instance.listener.error(e);
				}
			}
		});

		downThread.start();
	}

	public Video getVideoById(int id)
	{
		for (Video video : videos)
			if (video.getVideoId() == id)
				return video;

		return null;
	}

	/**
	 * The id must be in the list, because the lookup result is used without a null check. The
	 * status first goes to PAUSE, which is saved and announced, and then Prefs gets -1, so the
	 * next loadVideos skips the id.
	 */
	public void deleteVideo(int id) throws IOException
	{
		Video video = getVideoById(id);
		
		File f = new File(video.getVideoPath());
		
		if (f.exists())
			f.delete();

		video.setStatus(Video.PAUSE);
		Prefs.getInstance().set_video_status(video.getVideoId(), -1);

		video.delete();

		LogManager.saveLog("Video removed " + video.getVideoPath());
	}

	public void sortVideoList()
	{
		Collections.sort(videos);
	}

	public boolean checkSmsPurchase(int seria, int hw) throws IOException
	{

		URL url = new URL("http://video-host.example/android/check_purchase.php?uid=" + hw + "&seria=" + seria);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		connection.setDoInput(true);
		connection.connect();

		DataInputStream buf_stream = new DataInputStream(connection.getInputStream());

		String s = buf_stream.readLine();

		// Purchase counts as confirmed only when the first response line is exactly 1.
		return s.equals("1");
	}

	/**
	 * Returns null for non-numeric codes. The number is unmasked with fixed XOR constants: its low
	 * 16 bits give a device value, and its upper bits XORed with that value give the video id. The
	 * video must exist and be NOT_PAID, and the device value must equal the short device id,
	 * before the server is asked. A network failure shows a toast using the context from
	 * setContext. The status is left unchanged here.
	 */
	public Video checkSMSCode(String code)
	{
		int c;

		try
		{
			c = Integer.parseInt(code);
		}
		catch (Exception e)
		{
			return null;
		}

		c = c ^ 0x34fdeac3;

		int hw = (c & 0xFFFF) ^ 0xDE31;
		int item = (c >> 16) ^ hw;

		Video video = getVideoById(item);

		if (video == null || hw != AppHelper.getInstance().getShortDeviceId() || video.getStatus() != Video.NOT_PAID)
		{
			LogManager.saveLog("Video not paid sms -- " + code);
			return null;
		}

		try
		{
			boolean p = checkSmsPurchase(item, hw);

			if (p)
				LogManager.saveLog("Video paid sms -- " + video.getVideoPath() + " -- " + code);
			else
				return null;
		}
		catch (IOException e)
		{
			Toast.makeText(cont, "Нет доступа к интернету", Toast.LENGTH_LONG).show();
			return null;
		}

		return video;
	}

	/**
	 * Any exception during the scan, such as a video with no in-app id, ends the search with null.
	 */
	public Video findVideoByInAppID(String inApp)
	{
		try
		{
			for (Video video : videos)
				if (video.getInAppID().equals(inApp))
					return video;
		}
		catch (Exception e)
		{
		}

		return null;
	}

	public ArrayList<Video> getPaidVideoList()
	{
		ArrayList<Video> result = new ArrayList<Video>();

		for (Video vIndex : videos)
		{
			// Video defines no equals, so contains compares identity and skips only a repeated
			// object.
			if (vIndex.getStatus() == Video.DOWNLOADED && !result.contains(vIndex))
				result.add(vIndex);
		}

		return result;
	}

	/**
	 * An unknown id also gives 0, the same as the first entry.
	 */
	public int getPosPaidVideo(int videoId)
	{
		ArrayList<Video> paidVideos = getPaidVideoList();

		for (int i = 0; i < paidVideos.size(); i++)
		{
			Video video = paidVideos.get(i);
			if (video.getVideoId() == videoId)
				return i;
		}

		return 0;
	}

	public ArrayList<Video> getNotPaidVideoList()
	{
		ArrayList<Video> result = new ArrayList<Video>();

		for (Video vIndex : videos)
		{
			if (vIndex.getStatus() == Video.NOT_PAID)
				result.add(vIndex);
		}

		return result;
	}

	/**
	 * Also true when no video has this id; false if any entry with the id has a status other than
	 * NOT_PAID.
	 */
	public boolean isVideoNotPaid(int id)
	{
		boolean result = true;

		for (Video video : videos)
			if (video.getVideoId() == id && video.getStatus() != Video.NOT_PAID)
				result = false;

		return result;
	}

	public Video getPausedVideo(int id)
	{
		Video video = getVideoById(id);

		if (video != null && video.getStatus() == Video.PAUSE)
			return video;

		return null;
	}

	public Video getPaidVideo(int id)
	{
		Video video = getVideoById(id);

		if (video != null && video.getStatus() == Video.DOWNLOADED)
			return video;

		return null;
	}

	public int getCountPaidVideo()
	{
		int result = 0;

		for (Video vIndex : videos)
			if (vIndex.getStatus() == Video.DOWNLOADED)
				result++;

		return result;
	}

	public int getCountNotPaidVideo()
	{
		int result = 0;

		for (Video vIndex : videos)
			if (vIndex.getStatus() == Video.NOT_PAID)
				result++;

		return result;
	}

	public static VideoManager getInstance()
	{
		return instance == null ? (instance = new VideoManager()) : instance;
	}

	public void setDownloaded(boolean isDownloaded)
	{
		this.isDownloaded = isDownloaded;
	}
	
	public boolean isDownloaded()
	{
		return isDownloaded;
	}

	public void setLoaded(boolean isLoaded)
	{
		this.isLoaded = isLoaded;
	}
	
	public boolean isLoaded()
	{
		return isLoaded;
	}

	public int getVideoIndex(Video v)
	{
		return videos.indexOf(v);
	}

	public void setContext(Context cont)
	{
		this.cont = cont;
	}

	public String getProdlistUrl()
	{
		return String.format("http://video-host.example/v2/prodlist2.php?type=android&w=%d&h=%d", Resizer.realWidth, Resizer.realHeight);  
	}
}
