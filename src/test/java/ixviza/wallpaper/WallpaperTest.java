/*
 * Checks the wallpaper screen: its background follows the chosen sex, it shows twelve thumbnails,
 * confirming one sets the system wallpaper, and cancelling sets none. Tests open it from the menu
 * with open() and read the result back from Robolectric's wallpaper shadow through wallpaper().
 * desiredSize() replaces the manager's service with a proxy so the app sees a desired wallpaper
 * size.
 */
package ixviza.wallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.ixviza.R;

import ixviza.AppTest;
import ixviza.activity.StartAct;
import ixviza.activity.WallpaperAct;
import ixviza.utils.Prefs;
import ixviza.utils.Sex;

public class WallpaperTest extends AppTest {

	static WallpaperAct open() {
		StartAct start = launch();
		start.findViewById(R.id.btn_wall).performClick();
		return Robolectric.buildActivity(WallpaperAct.class, nextStarted(start)).setup().get();
	}

	static Bitmap wallpaper(WallpaperAct act) {
		// Null until the app sets a system wallpaper.
		return shadowOf(WallpaperManager.getInstance(act)).getBitmap(WallpaperManager.FLAG_SYSTEM);
	}

	/** What a device's wallpaper service reports and Robolectric's leaves at 0. */
	static void desiredSize(Context c, int w, int h) throws Exception {
		// Called first so the static sGlobals exists before reflection reads it.
		WallpaperManager.getInstance(c);
		Field g = WallpaperManager.class.getDeclaredField("sGlobals");
		g.setAccessible(true);
		Object globals = g.get(null);
		Field s = globals.getClass().getDeclaredField("mService");
		s.setAccessible(true);
		Object real = s.get(globals);
		Class<?> service = Class.forName("android.app.IWallpaperManager");
		// The proxy answers getWidthHint and getHeightHint with w and h and passes every other
		// call to the original service.
		s.set(globals, Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] { service },
				(p, m, a) -> m.getName().equals("getWidthHint") ? w
						: m.getName().equals("getHeightHint") ? h : m.invoke(real, a)));
	}

	@Test
	public void showsThemeBackgroundAndTwelveThumbnails() {
		WallpaperAct act = open();
		// With the default sex the background is back_boy; after set_sex(GIRL) a new activity
		// shows back_girl.
		assertEquals(R.drawable.back_boy, shadowOf(act.findViewById(R.id.wallpaper_back).getBackground()).getCreatedFromResId());
		ViewGroup scroll = act.findViewById(R.id.scroll_wall);
		assertEquals(12, scroll.getChildCount());
		assertEquals(R.drawable.wallpaper_12smal, shadowOf(((android.widget.ImageView) scroll.getChildAt(11)).getDrawable()).getCreatedFromResId());

		Prefs.getInstance().set_sex(Sex.GIRL);
		WallpaperAct girl = Robolectric.buildActivity(WallpaperAct.class).setup().get();
		assertEquals(R.drawable.back_girl, shadowOf(girl.findViewById(R.id.wallpaper_back).getBackground()).getCreatedFromResId());
	}

	@Test
	public void confirmedThumbnailBecomesTheScaledWallpaper() throws Exception {
		WallpaperAct act = open();
		// With a desired 960×800 the result must be 960 wide and 600 high, so the height does not
		// follow the hint.
		desiredSize(act, 960, 800);
		((ViewGroup) act.findViewById(R.id.scroll_wall)).getChildAt(2).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		frames(100);
		Bitmap wall = wallpaper(act);
		assertNotNull(wall);
		assertEquals(960, wall.getWidth());
		assertEquals(600, wall.getHeight());
		Bitmap third = android.graphics.BitmapFactory.decodeResource(act.getResources(), R.drawable.wallpaper_3);
		// The scaled pixel at (10, 10) must match the source's top-left pixel and must not be
		// black.
		assertEquals(third.getPixel(0, 0), wall.getPixel(10, 10));
		assertNotEquals(Color.BLACK, wall.getPixel(10, 10));
	}

	@Test
	public void cancelSetsNothingAndMenuCloses() {
		WallpaperAct act = open();
		((ViewGroup) act.findViewById(R.id.scroll_wall)).getChildAt(0).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		frames(100);
		// After No, no wallpaper has been set; the menu button then finishes the screen.
		assertNull(wallpaper(act));
		act.findViewById(R.id.btn_wall_menu).performClick();
		assertTrue(act.isFinishing());
	}
}
