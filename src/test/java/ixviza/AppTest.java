package ixviza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import ru.ixviza.R;

import ixviza.activity.StartAct;
import ixviza.activity.VideoDownloadAct;
import ixviza.utils.LazyLoader;
import ixviza.video.VideoManager;
import videohost.VideoHost;

/** Starts the app as Android does and waits for what its timers and threads post. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	private static boolean hostStarted;

	/** The app's singletons outlive a test in the same class loader, as they wouldn't a process. */
	public static void newProcess() throws Exception {
		Field f = VideoManager.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		LazyLoader.getInstance().clearCache();
	}

	@Before
	public void resetSingletons() throws Exception {
		newProcess();
		// VIDEOS_PATH is fixed at the first test's storage: empty it, as on a new install
		try (Stream<Path> files = Files.walk(new File(VideoManager.VIDEOS_PATH).toPath())) {
			files.map(Path::toFile).filter(File::isFile).forEach(File::delete);
		}
		VideoDownloadAct.close = true;
		startHost();
		// frames only as the clock advances: the lines game pulses a selected ball for as long as
		// it stays selected, which an unpaused choreographer would run without end
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
	}

	/** The video host stand-in, where the JVM's http.proxyHost/http.proxyPort send the app. */
	static synchronized void startHost() throws Exception {
		if (hostStarted) return;
		try {
			VideoHost.start(Integer.getInteger("http.proxyPort"), new File(System.getProperty("videohost.data")));
		} catch (BindException e) {
			// already serving, from another sandbox's class loader
		}
		hostStarted = true;
	}

	/** The launcher intent of the manifest: runs MyApp and StartAct's onCreate. */
	public static StartAct launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("ru.ixviza");
		return Robolectric.buildActivity(StartAct.class, intent).setup().get();
	}

	/** The launcher's start and its two logo intros, up to the menu. */
	public static StartAct menu() {
		StartAct act = launch();
		View menu = act.findViewById(R.id.layout_start);
		idleUntil(() -> menu.getVisibility() == View.VISIBLE, 10000);
		return act;
	}

	/** Runs the main looper until the condition holds (timers and threads post to it). */
	public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/** Advances the clock frame by frame, as a paused choreographer draws only as it moves. */
	public static void frames(long ms) {
		for (long t = 0; t < ms; t += 16)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	public static Intent nextStarted(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}
}
