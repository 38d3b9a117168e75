/*
 * Drives the shop screen end to end under Robolectric. shop() opens it from the start menu and
 * waits until the video list is in place. Tests then pick and tap gallery tiles through tile() and
 * tap() and check status signs, Prefs and the files the app writes. The videos come over HTTP from
 * the folder named by the videohost.data property, so hostBytes() gives the exact bytes a finished
 * download must hold after the device code. VideoManager and Prefs are read through getInstance(),
 * and downloads are awaited with waitFor(), since the app changes them off the test's own steps.
 */
package ixviza.shop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.robotmedia.billing.model.Transaction;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.ixviza.R;

import ixviza.AppTest;
import ixviza.activity.StartAct;
import ixviza.activity.VideoDownloadAct;
import ixviza.activity.VideoListAct;
import ixviza.utils.AppHelper;
import ixviza.utils.LazyLoader;
import ixviza.utils.Prefs;
import ixviza.video.Chiper;
import ixviza.video.Video;
import ixviza.video.VideoLayout;
import ixviza.video.VideoManager;

public class ShopTest extends AppTest {

	/**
	 * If videohost.data is unset, File gets a null parent and v2 resolves against the working
	 * directory.
	 */
	static final File HOST = new File(System.getProperty("videohost.data"), "v2");

	/** The menu's Shop, with the list loaded and the loading cover faded out. */
	static VideoDownloadAct shop() {
		StartAct start = menu();
		start.findViewById(R.id.btn_shop).performClick();
		// The intent the Shop button's click produced is used to build the activity, so the shop
		// starts with what the menu passed.
		VideoDownloadAct act = Robolectric.buildActivity(VideoDownloadAct.class, nextStarted(start)).setup().get();
		Gallery g = act.findViewById(R.id.gallery_video_download);
		// A non-null adapter is taken as the sign that the list has arrived; the limit here is
		// half of what waitFor() allows.
		idleUntil(() -> g.getAdapter() != null, 10000);
		// frames(1500) lets the loading cover fade before its visibility is checked below.
		frames(1500);
		assertEquals(View.INVISIBLE, act.findViewById(R.id.download_progress_back).getVisibility());
		sleep(Video.TIME_PAUSE); // a video takes no tap in its first half second
		return act;
	}

	/**
	 * Selects position, then lets frames(100) run so the Gallery lays that tile out and
	 * getSelectedView() returns it.
	 */
	static VideoLayout tile(VideoDownloadAct act, int position) {
		Gallery g = act.findViewById(R.id.gallery_video_download);
		g.setSelection(position);
		frames(100);
		return (VideoLayout) g.getSelectedView();
	}

	/**
	 * Goes through the Gallery's item-click path with the laid-out tile as the view, as a touch
	 * would; position is also passed as the id.
	 */
	static void tap(VideoDownloadAct act, int position) {
		Gallery g = act.findViewById(R.id.gallery_video_download);
		g.performItemClick(tile(act, position), position, position);
	}

	/**
	 * Returns the resource id the status sign was made from, or 0 when the sign isn't visible, so
	 * "no sign" differs from every sign; a free, undownloaded tile gives paused_sign and a paid
	 * one 0.
	 */
	static int sign(VideoLayout tile) {
		ImageView sign = tile.findViewById(R.id.video_status);
		return sign.getVisibility() == View.VISIBLE ? shadowOf(sign.getDrawable()).getCreatedFromResId() : 0;
	}

	/**
	 * The cache file expected for url, named by url.hashCode(); the whole string, fragment
	 * included, goes into the hash, so "...1s.png#1" and "...1s.png" map to different files.
	 */
	static File cached(String url) {
		return new File(VideoManager.VIDEOS_PATH + "cache/" + url.hashCode());
	}

	/**
	 * Public so the Show tests can write the same content a finished download holds.
	 */
	public static byte[] hostBytes(int id) throws Exception {
		return Files.readAllBytes(new File(HOST, "video/" + id + ".mp4").toPath());
	}

	static byte[] stored(int id) throws Exception {
		return Files.readAllBytes(new File(VideoManager.VIDEOS_PATH + "video" + id).toPath());
	}

	/**
	 * A complete download is FILE_CODE's bytes followed by exactly the host's bytes. Arrays.copyOf
	 * pads with zeros when the file is shorter than the code, so that case fails the first check;
	 * a short or padded tail fails the second.
	 */
	static void assertStoredWhole(int id) throws Exception {
		byte[] file = stored(id);
		byte[] code = VideoManager.FILE_CODE.getBytes();
		assertArrayEquals(code, Arrays.copyOf(file, code.length));
		assertArrayEquals(hostBytes(id), Arrays.copyOfRange(file, code.length, file.length));
	}

	/**
	 * Wraps InterruptedException so helpers such as shop(), which declare no exceptions, can
	 * pause.
	 */
	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Downloads get 20000, twice the limit shop() gives the list.
	 */
	static void waitFor(java.util.function.BooleanSupplier c) {
		idleUntil(c, 20000);
	}

	@Test
	public void listShowsThumbnailsFromTheCacheAndStatusSigns() {
		VideoDownloadAct act = shop();
		// Three videos are listed; the other tests use ids 1, 2 and 3 at positions 0, 1 and 2.
		assertEquals(3, VideoManager.getInstance().videos.size());
		// The URL's #1 fragment is pinned here so cached() hashes the same string the loader was
		// given.
		String small = "http://video-host.example/v2/img/1s.png#1";
		assertEquals(small, VideoManager.getInstance().getVideoById(1).getImgSmallUrl());
		VideoLayout free = tile(act, 0);
		// The file and the drawable are checked only once the tile's spinner is gone.
		waitFor(() -> free.getProgress().getVisibility() == View.GONE);
		assertTrue(cached(small).isFile());
		assertNotNull(free.getImageView().getDrawable());
		// A free video not yet downloaded shows the paused sign; the paid one at position 1 shows
		// none.
		assertEquals(R.drawable.paused_sign, sign(free));
		VideoLayout paid = tile(act, 1);
		waitFor(() -> paid.getProgress().getVisibility() == View.GONE);
		assertEquals(0, sign(paid));
	}

	@Test
	public void pictureThatFailsToLoadReportsOnlyItsError() {
		// The listener writes this list while waitFor() reads it, which need not happen on the
		// same thread.
		List<String> calls = new CopyOnWriteArrayList<String>();
		LazyLoader.getInstance().displayImage("http://video-host.example/v2/img/none.png", new ImageView(menu()),
				new LazyLoader.LazyListener() {
					public void load() { calls.add("load"); }
					public void error(Exception e) { calls.add("error"); }
				});
		waitFor(() -> !calls.isEmpty());
		// frames(100) gives a late load() time to arrive, so equality with just "error" shows
		// load() was not also called.
		frames(100);
		assertEquals(Arrays.asList("error"), calls);
	}

	@Test
	public void unreachableHostToastsAndCloses() {
		StartAct start = menu();
		String port = System.getProperty("http.proxyPort");
		// With the HTTP proxy on port 9, every request to the host fails to connect; finally puts
		// the old port back so later tests reach the host.
		System.setProperty("http.proxyPort", "9"); // nothing listens there
		try {
			start.findViewById(R.id.btn_shop).performClick();
			VideoDownloadAct act = Robolectric.buildActivity(VideoDownloadAct.class, nextStarted(start)).setup().get();
			// A failed list makes the shop finish itself after showing a toast.
			waitFor(act::isFinishing);
			assertNotNull(ShadowToast.getTextOfLatestToast());
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void freeVideoDownloadsWithTheDeviceCode() throws Exception {
		VideoDownloadAct act = shop();
		Video video = VideoManager.getInstance().getVideoById(1);
		tap(act, 0);
		// Once the status is DOWNLOADED, the saved status, the file and the tile's sign are
		// checked too.
		waitFor(() -> video.getStatus() == Video.DOWNLOADED);
		assertEquals(Video.DOWNLOADED, Prefs.getInstance().get_video_status(1));
		assertStoredWhole(1);
		assertEquals(R.drawable.ready_sign, sign(tile(act, 0)));
		waitFor(() -> cached(video.getImgBigUrl()).isFile()); // the big picture, for Show
	}

	@Test
	public void tapPausesDownloadAndNextTapResumesIt() throws Exception {
		VideoDownloadAct act = shop();
		Video video = VideoManager.getInstance().getVideoById(3);
		tap(act, 2);
		// Waiting for some progress makes the second tap land mid-download, so it pauses rather
		// than starts.
		waitFor(() -> video.getStatus() == Video.DOWNLOADING && video.getCurDownProgress() > 0);
		tap(act, 2);
		waitFor(() -> video.getStatus() == Video.PAUSE);
		frames(100);
		assertEquals(R.drawable.paused_sign, sign(tile(act, 2)));
		// The length is read, then read again after more than TIME_PAUSE: an equal length shows
		// writing stopped, and a value below code plus video length shows it stopped short.
		int part = stored(3).length;
		sleep(Video.TIME_PAUSE + 100);
		assertEquals(part, stored(3).length);
		assertTrue(part < VideoManager.LENGTH_CODE + hostBytes(3).length);

		// A third tap resumes; the sign is then download_sign or one of VideoLayout.downSigns,
		// whichever is showing at that moment.
		tap(act, 2);
		waitFor(() -> video.getStatus() == Video.DOWNLOADING);
		frames(100);
		int s = sign(tile(act, 2));
		assertTrue(s == R.drawable.download_sign || Arrays.stream(VideoLayout.downSigns).anyMatch(d -> d == s));
		waitFor(() -> video.getStatus() == Video.DOWNLOADED);
		assertStoredWhole(3);
	}

	@Test
	public void paidVideoOffersMarketAndSmsWhichStayUnpaid() throws Exception {
		VideoDownloadAct act = shop();
		Video video = VideoManager.getInstance().getVideoById(2);
		tap(act, 1);
		Dialog choice = ShadowDialog.getLatestDialog();
		ListView list = choice.findViewById(R.id.billing_choise_list_view);
		// Five billing choices; the test uses index 0 (Market) and index 1 (SMS).
		assertEquals(5, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0); // Market
		frames(500);
		// Market ends unpaid: the dialog closes, the status stays NOT_PAID and no file appears.
		assertFalse(choice.isShowing());
		assertEquals(Video.NOT_PAID, video.getStatus());
		assertFalse(new File(video.getVideoPath()).exists());

		tap(act, 1);
		list = ShadowDialog.getLatestDialog().findViewById(R.id.billing_choise_list_view);
		list.performItemClick(null, 1, 1); // SMS
		Dialog sms = ShadowDialog.getLatestDialog();
		// The SMS text joins "IXV ", the video id and the short device id, e.g. video 2 and hw
		// 4711 give "IXV 24711".
		int hw = AppHelper.getInstance().getShortDeviceId();
		assertEquals("Номер: 7132", text(sms, R.id.dialog_sms_number));
		assertEquals("Текст SMS: IXV 2" + hw, text(sms, R.id.dialog_sms_prefix));
		assertEquals("Цена: 30 руб.", text(sms, R.id.dialog_sms_price));

		// c is computed from the video id and hw; for hw 0, c = (2 << 16) | 0xDE31 = 0x2DE31. The
		// loop tries an empty code, "123" and c XOR 0x34fdeac3, and each must be refused with the
		// same toast.
		int c = ((2 ^ hw) << 16) | (hw ^ 0xDE31);
		for (String code : new String[] { "", "123", String.valueOf(c ^ 0x34fdeac3) }) {
			// Reset so each check sees only this round's toast; the code is the assertion message,
			// naming the input that failed.
			ShadowToast.reset();
			((EditText) sms.findViewById(R.id.dialog_sms_code)).setText(code);
			sms.findViewById(R.id.dialog_sms_btn_ok).performClick();
			assertEquals(code, "Неверный код", ShadowToast.getTextOfLatestToast());
		}
		assertEquals(Video.NOT_PAID, video.getStatus());
		// frames(500) gives any download an accepted code would start time to create the file, so
		// its absence counts.
		frames(500);
		assertFalse(new File(video.getVideoPath()).exists());
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void reportedPurchaseDownloadsAndIsPaidAtNextStart() throws Exception {
		VideoDownloadAct act = shop();
		Video video = VideoManager.getInstance().getVideoById(2);
		// Calls the purchase callback directly, reporting video_2 as bought.
		act.onPurchaseStateChanged("video_2", Transaction.PurchaseState.PURCHASED);
		waitFor(() -> video.getStatus() == Video.DOWNLOADED);
		assertStoredWhole(2);
		// The info file holds the paid ids encrypted: cryptBytes of its content gives "2 ", while
		// the raw bytes differ from "2 ".
		byte[] content = Files.readAllBytes(new File(VideoManager.VIDEOS_INFO_PATH).toPath());
		assertEquals("2 ", new String(Chiper.cryptBytes(content)));
		assertNotEquals("2 ", new String(content));

		newProcess(); // a new start of the app
		menu();
		Video again = VideoManager.getInstance().getVideoById(2);
		// Paid and DOWNLOADED must come back from disk in the new process.
		assertTrue(again.isPaid());
		assertEquals(Video.DOWNLOADED, again.getStatus());
	}

	@Test
	public void downloadedVideoOpensShowAndMenuCloses() {
		// Writes the prefs first, so video 3 is already DOWNLOADED when the shop opens.
		RuntimeEnvironment.getApplication().getSharedPreferences(Prefs.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putInt("videocount", 3).putInt("video3", Video.DOWNLOADED).commit();
		VideoDownloadAct act = shop();
		tap(act, 2);
		// Tapping a downloaded video finishes the shop and starts Show with select 0.
		assertTrue(act.isFinishing());
		Intent show = nextStarted(act);
		assertEquals(VideoListAct.class.getName(), show.getComponent().getClassName());
		assertEquals(0, show.getIntExtra("select", -1));

		VideoDownloadAct again = shop();
		// A fresh shop's menu button just finishes it.
		again.findViewById(R.id.btn_download_menu).performClick();
		assertTrue(again.isFinishing());
	}
}
