/*
 * Checks the start screen that the launcher intent opens. The two logo intros give way to the
 * menu, saved videos are read back from preferences, the switch flips the boy and girl themes, and
 * each menu button asks for its screen. Every test builds the activity through launch, after the
 * base class has reset the singletons and emptied the videos folder. Timers and threads are driven
 * by idleUntil on the main looper. Button tests read the intent the activity asked to start,
 * through nextStarted, rather than building the screen it names.
 */
package ixviza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.ixviza.R;

import ixviza.activity.StartAct;
import ixviza.activity.VideoDownloadAct;
import ixviza.activity.VideoListAct;
import ixviza.activity.WallpaperAct;
import ixviza.activity.lines.LinesStartAct;
import ixviza.activity.patefon.PatefonStartAct;
import ixviza.utils.AppHelper;
import ixviza.utils.Prefs;
import ixviza.utils.Sex;
import ixviza.video.Video;
import ixviza.video.VideoManager;

public class StartMenuTest extends AppTest {

	@Test
	public void introEndsInMenuWithSavedVideosLoaded() {
		// The preferences are written before launch so the app finds them on start: videocount is
		// 3, but only ids 1 and 3 have a status. The test expects exactly two videos back, and
		// expects a download that was still in progress to come back paused.
		RuntimeEnvironment.getApplication().getSharedPreferences(Prefs.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putInt("videocount", 3).putInt("video1", Video.DOWNLOADED).putInt("video3", Video.DOWNLOADING).commit();
		StartAct act = launch();
		View menu = act.findViewById(R.id.layout_start);
		// Right after onCreate the menu is hidden and the studio logo is showing. The menu turns
		// visible only after both intros have run on the looper's timers, which is why the wait
		// allows up to 10 s.
		assertEquals(View.INVISIBLE, menu.getVisibility());
		assertEquals(View.VISIBLE, act.findViewById(R.id.layout_logo_studio).getVisibility());

		idleUntil(() -> menu.getVisibility() == View.VISIBLE, 10000);
		assertEquals(View.INVISIBLE, act.findViewById(R.id.layout_logo_studio).getVisibility());
		assertEquals(View.INVISIBLE, act.findViewById(R.id.layout_logo_smesh).getVisibility());
		VideoManager vm = VideoManager.getInstance();
		assertTrue(vm.isLoaded());
		assertEquals(2, vm.videos.size());
		assertEquals(Video.DOWNLOADED, vm.getVideoById(1).getStatus());
		assertEquals(Video.PAUSE, vm.getVideoById(3).getStatus());
	}

	@Test
	public void switchFlipsSexBackgroundAndButtons() {
		StartAct act = launch();
		assertEquals(Sex.BOY, Prefs.getInstance().get_sex());
		assertEquals(R.drawable.btn_show_boy, shadowOf(act.findViewById(R.id.btn_show).getBackground()).getCreatedFromResId());

		act.findViewById(R.id.btn_switch).performClick();
		View back = act.findViewById(R.id.start_background);
		idleUntil(() -> Prefs.getInstance().get_sex() == Sex.GIRL, 5000);
		assertEquals(R.drawable.start_back_girl, shadowOf(back.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.btn_play_girl, shadowOf(act.findViewById(R.id.btn_play).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.btn_shop_girl, shadowOf(act.findViewById(R.id.btn_shop).getBackground()).getCreatedFromResId());

		act.findViewById(R.id.btn_switch).performClick();
		idleUntil(() -> Prefs.getInstance().get_sex() == Sex.BOY, 5000);
		assertEquals(R.drawable.start_back_boy, shadowOf(back.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.btn_wall_boy, shadowOf(act.findViewById(R.id.btn_wall).getBackground()).getCreatedFromResId());
	}

	@Test
	public void playOpensTheThemesGame() {
		StartAct act = launch();
		act.findViewById(R.id.btn_play).performClick();
		// The Play button picks the game from the stored sex: patefon on boy, lines on girl.
		// Setting the preference directly skips the switch animation.
		assertEquals(PatefonStartAct.class.getName(), nextStarted(act).getComponent().getClassName());
		Prefs.getInstance().set_sex(Sex.GIRL);
		act.findViewById(R.id.btn_play).performClick();
		assertEquals(LinesStartAct.class.getName(), nextStarted(act).getComponent().getClassName());
	}

	@Test
	public void showWallpapersSiteAndShopOpenTheirScreens() {
		StartAct act = launch();
		act.findViewById(R.id.btn_show).performClick();
		// Show opens the video list with a select extra of 0; the default of -1 tells a missing
		// extra apart from 0.
		Intent show = nextStarted(act);
		assertEquals(VideoListAct.class.getName(), show.getComponent().getClassName());
		assertEquals(0, show.getIntExtra("select", -1));

		act.findViewById(R.id.btn_wall).performClick();
		assertEquals(WallpaperAct.class.getName(), nextStarted(act).getComponent().getClassName());

		act.findViewById(R.id.btn_goto_site).performClick();
		Intent site = nextStarted(act);
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://www.cartoon-studio.example", site.getDataString());

		act.findViewById(R.id.btn_shop).performClick();
		assertEquals(VideoDownloadAct.class.getName(), nextStarted(act).getComponent().getClassName());
		// The base class sets close to true before each test. With it false, a second Shop click
		// starts nothing, and nextStarted returns null.
		VideoDownloadAct.close = false; // a shop screen is open
		act.findViewById(R.id.btn_shop).performClick();
		assertNull(nextStarted(act));
	}

	@Test
	public void localIdIsStoredApartFromTheDeviceId() {
		launch();
		String id = AppHelper.getInstance().getDeviceId();
		Prefs.getInstance().set_local_devid(42);
		assertEquals(id, Prefs.getInstance().get_devid());
	}

	@Test
	public void rConstantsNameTheirResources() {
		// The drawable, layout, id, anim and raw constants the tests rely on resolve to resources
		// of the expected names.
		android.content.res.Resources r = RuntimeEnvironment.getApplication().getResources();
		assertEquals("start_back_boy", r.getResourceEntryName(R.drawable.start_back_boy));
		assertEquals("btn_switch", r.getResourceEntryName(R.drawable.btn_switch));
		assertEquals("start", r.getResourceEntryName(R.layout.start));
		assertEquals("btn_shop", r.getResourceEntryName(R.id.btn_shop));
		assertEquals("btn_exit", r.getResourceEntryName(R.anim.btn_exit));
		assertEquals("knobe", r.getResourceEntryName(R.raw.knobe));
	}
}
