/*
 * Checks the Show screen, the video player and the local video server under Robolectric. show()
 * writes prefs for videos 1 and 3 and stores their files as a finished download leaves them,
 * FILE_CODE then the host's bytes, before opening Show from the menu. player() goes on from there
 * into VideoAct, with ShadowMediaPlayer knowing media only at the offset just past the code. Tests
 * then tap, seek and long-press, and read back views, toasts, started intents and files.
 */
package ixviza.show;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import ru.ixviza.R;

import ixviza.AppTest;
import ixviza.activity.StartAct;
import ixviza.activity.VideoAct;
import ixviza.activity.VideoDownloadAct;
import ixviza.activity.VideoListAct;
import ixviza.shop.ShopTest;
import ixviza.utils.Resizer;
import ixviza.video.VideoManager;
import ixviza.video.VideoServer;

public class ShowTest extends AppTest {

	/** Videos 1 and 3 downloaded (stored with this device's code) and the menu's Show. */
	static VideoListAct show() throws Exception {
		// Writes straight into IxvizaPrefs: a status of 1 for videos 1 and 3, a count of 3, and
		// the big picture URLs for both.
		RuntimeEnvironment.getApplication().getSharedPreferences("IxvizaPrefs", Context.MODE_PRIVATE).edit()
				.putInt("videocount", 3).putInt("video1", 1).putInt("video3", 1)
				.putString("video1big", "http://video-host.example/v2/img/1.png#1")
				.putString("video3big", "http://video-host.example/v2/img/3.png#1").commit();
		StartAct start = menu();
		store(1, VideoManager.FILE_CODE);
		store(3, VideoManager.FILE_CODE);
		// Both files exist before Show is opened, so Show finds them.
		start.findViewById(R.id.btn_show).performClick();
		VideoListAct act = Robolectric.buildActivity(VideoListAct.class, nextStarted(start)).setup().get();
		frames(500);
		return act;
	}

	/**
	 * Writes code's bytes, then the host's; passing a different code gives a file that doesn't
	 * match this device.
	 */
	static void store(int id, String code) throws Exception {
		try (FileOutputStream out = new FileOutputStream(VideoManager.VIDEOS_PATH + "video" + id)) {
			out.write(code.getBytes());
			out.write(ShopTest.hostBytes(id));
		}
	}

	static Gallery gallery(VideoListAct act) {
		return act.findViewById(R.id.gallery_video);
	}

	static void tap(VideoListAct act, int position) {
		// A null view is passed, so any position can be tapped whether or not it is laid out.
		gallery(act).performItemClick(null, position, position);
	}

	@Test
	public void galleryShowsVideosThenTheDownloadTile() throws Exception {
		VideoListAct act = show();
		Gallery g = gallery(act);
		// Two downloaded videos plus a last tile that opens the shop give 3.
		assertEquals(3, g.getAdapter().getCount());
		// Position 0's spinner going away marks its picture as loaded.
		idleUntil(() -> g.getChildAt(0).findViewById(R.id.video_progress).getVisibility() == View.GONE, 10000);
		assertNotNull(((ImageView) g.getChildAt(0).findViewById(R.id.video_pic)).getDrawable());
		g.setSelection(2);
		frames(200);
		ImageView last = g.getSelectedView().findViewById(R.id.video_pic);
		assertEquals(R.drawable.video_download, shadowOf(last.getDrawable()).getCreatedFromResId());
		assertNotEquals(View.VISIBLE, g.getSelectedView().findViewById(R.id.video_progress).getVisibility());

		tap(act, 2);
		assertEquals(VideoDownloadAct.class.getName(), nextStarted(act).getComponent().getClassName());
		assertTrue(act.isFinishing());

		// A Show built directly with select 0, to check its menu button.
		VideoListAct again = Robolectric.buildActivity(VideoListAct.class, new Intent().putExtra("select", 0)).setup().get();
		again.findViewById(R.id.btn_menu).performClick();
		assertTrue(again.isFinishing());
	}

	/** Video 3 tapped in Show, its player started and its surface created. */
	static VideoAct player() throws Exception {
		VideoListAct list = show();
		// The transform names a file source by its offset, and media info is registered only for
		// offset LENGTH_CODE. The player therefore prepares only if it skips exactly the code;
		// MediaInfo sets a duration of 120000 ms.
		DataSource.setFileDescriptorTransform((fd, offset) -> "stored video from " + offset);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("stored video from " + VideoManager.LENGTH_CODE),
				new ShadowMediaPlayer.MediaInfo(120000, 0));
		// Position 1 is video 3, the second of the two downloaded.
		tap(list, 1);
		Intent intent = nextStarted(list);
		assertEquals(VideoAct.class.getName(), intent.getComponent().getClassName());
		assertEquals(3, intent.getIntExtra("videoId", 0));
		VideoAct act = Robolectric.buildActivity(VideoAct.class, intent).setup().get();
		SurfaceView surface = act.findViewById(R.id.video_surface_view);
		// Each callback registered on the surface gets surfaceCreated, as when the surface appears
		// on a device.
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(surface.getHolder());
		return act;
	}

	@Test
	public void playerPlaysFromAfterTheCode() throws Exception {
		VideoAct act = player();
		SurfaceView surface = act.findViewById(R.id.video_surface_view);
		assertFalse(act.isFinishing()); // the player found its media at the offset

		View play = act.findViewById(R.id.video_play);
		play.performClick();
		assertEquals(R.drawable.player_btn_pause, shadowOf(play.getBackground()).getCreatedFromResId());
		play.performClick();
		assertEquals(R.drawable.player_btn_play, shadowOf(play.getBackground()).getCreatedFromResId());

		SeekBar seek = act.findViewById(R.id.video_progress);
		// Progress 50 of a 120000 ms video is 60000 ms, shown as "01:00" beside the total "02:00".
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 50, true);
		TextView time = act.findViewById(R.id.video_time);
		assertEquals("01:00   02:00", time.getText().toString());

		// The back button returns to 00:00 and keeps playing, so the button still shows pause.
		act.findViewById(R.id.video_back).performClick();
		assertEquals("00:00   02:00", time.getText().toString());
		assertEquals(R.drawable.player_btn_pause, shadowOf(play.getBackground()).getCreatedFromResId());

		View controls = act.findViewById(R.id.video_control_layout);
		idleUntil(() -> controls.getVisibility() == View.INVISIBLE, 12000); // 6 s after the last tap
		// A tap on the picture brings the hidden controls back.
		surface.performClick();
		frames(1000);
		assertEquals(View.VISIBLE, controls.getVisibility());
	}

	@Test
	public void playerStartsAgainAfterTheEndAndFillsTheScreenForAnUnknownSize() throws Exception {
		VideoAct act = player();
		View play = act.findViewById(R.id.video_play);
		play.performClick();
		SeekBar seek = act.findViewById(R.id.video_progress);
		// Progress 99 is 118800 ms, leaving 1.2 s, which frames(1300) plays through to the end.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 99, true);
		frames(1300); // plays to its end
		assertEquals(R.drawable.player_btn_play, shadowOf(play.getBackground()).getCreatedFromResId()); // the end
		play.performClick();
		TextView time = act.findViewById(R.id.video_time);
		// The next play starts over, so the time soon reads "00:0".
		idleUntil(() -> time.getText().toString().startsWith("00:0"), 5000); // plays again from the start

		// A 0×0 size makes the surface take Resizer's screen size.
		act.onVideoSizeChanged(null, 0, 0);
		SurfaceView surface = act.findViewById(R.id.video_surface_view);
		assertEquals(Resizer.realWidth, surface.getLayoutParams().width);
		assertEquals(Resizer.realHeight, surface.getLayoutParams().height);
	}

	@Test
	public void anotherDevicesFileIsNotPlayed() throws Exception {
		VideoListAct act = show();
		// Changing only the first character of the code makes the file fail the device check, so
		// the tap toasts and starts nothing.
		store(1, "-" + VideoManager.FILE_CODE.substring(1));
		tap(act, 0);
		assertEquals("Видео не может быть воспроизведено на данном устройстве", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(act));
	}

	@Test
	public void longPressDeletesAfterYes() throws Exception {
		VideoListAct act = show();
		Gallery g = gallery(act);
		// The long-press listener is called directly for item 0, video 1; No keeps the file and
		// the tile, Yes removes both.
		g.getOnItemLongClickListener().onItemLongClick(g, null, 0, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		frames(100);
		assertTrue(new File(VideoManager.VIDEOS_PATH + "video1").exists());
		assertEquals(3, g.getAdapter().getCount());

		g.getOnItemLongClickListener().onItemLongClick(g, null, 0, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		frames(100);
		assertFalse(new File(VideoManager.VIDEOS_PATH + "video1").exists());
		assertEquals(2, g.getAdapter().getCount());
		// With video 1 gone, video 3 is first among the paid videos.
		assertEquals(3, VideoManager.getInstance().getPaidVideoList().get(0).getVideoId());
	}

	@Test
	public void roverPadGetsTheVideoFromTheLocalServer() throws Exception {
		ShadowBuild.setBrand("cideko");
		ShadowBuild.setDevice("Cideko");
		VideoListAct act = show();
		tap(act, 1);
		Intent view = nextStarted(act);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(VideoServer.getVideoAddr(3), view.getDataString());
		assertEquals("http://127.0.0.1:15224/3", view.getDataString());

		byte[] video = ShopTest.hostBytes(3);
		// The body and Content-Range must match the host's bytes from 100003, so offsets count
		// from the video's first byte, not the stored file's.
		int from = 100003;
		HttpURLConnection c = null;
		// Up to 50 tries, about 5 s in all.
		for (int i = 0; i < 50 && c == null; i++) {
			try {
				c = (HttpURLConnection) new URL(view.getDataString()).openConnection();
				c.setRequestProperty("Range", "bytes=" + from + "-");
				c.connect();
			} catch (java.net.ConnectException e) {
				c = null;
				Thread.sleep(100); // the server thread is still binding
			}
		}
		// A range request must be answered with 206 and the usual Content-Range, Accept-Ranges and
		// length.
		assertEquals(206, c.getResponseCode());
		assertEquals("bytes " + from + "-" + (video.length - 1) + "/" + video.length, c.getHeaderField("Content-Range"));
		assertEquals("bytes", c.getHeaderField("Accept-Ranges"));
		assertEquals(video.length - from, c.getContentLengthLong());
		try (InputStream in = c.getInputStream()) {
			assertArrayEquals(Arrays.copyOfRange(video, from, video.length), in.readAllBytes());
		}
	}
}
