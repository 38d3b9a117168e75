package ixviza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import ixviza.activity.StartAct;
import ixviza.video.VideoManager;

/** Starts the app as Android does and waits for what its timers and threads post. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void resetSingletons() throws Exception {
		// the app's singletons outlive a test in the same class loader
		Field f = VideoManager.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		// frames only as the clock advances: the lines game pulses a selected ball for as long as
		// it stays selected, which an unpaused choreographer would run without end
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
	}

	/** The launcher intent of the manifest: runs MyApp and StartAct's onCreate. */
	public static StartAct launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("ru.ixviza");
		return Robolectric.buildActivity(StartAct.class, intent).setup().get();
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
