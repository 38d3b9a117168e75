package ixviza;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import ru.ixviza.R;

import ixviza.activity.StartAct;

/**
 * Not a test: the README's start command. Starts the app through its launcher intent on a
 * 1024x600 landscape mdpi screen, runs the intro to the menu and saves the screen as a PNG.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTest {

	@Test
	public void start() throws Exception {
		StartAct act = launch();
		View menu = act.findViewById(R.id.layout_start);
		idleUntil(() -> menu.getVisibility() == View.VISIBLE, 10000);
		frames(1000); // the menu's fade-in
		File png = screenshot(act.getWindow().getDecorView(), "menu");
		System.out.println("Menu screen saved to " + png.getAbsolutePath());
	}

	public static File screenshot(View root, String name) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File png = new File("target/screens/" + name + ".png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return png;
	}
}
