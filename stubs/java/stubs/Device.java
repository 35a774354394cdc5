/*
 * Stand-in for the device's own part that Robolectric leaves out, used by the start command and the tests:
 * starts the podcast host, mounts external storage, registers what media sources hold (DeviceMedia), lets the device's clock run with
 * real time while it pumps the main looper, applies the services' stopSelf calls (DeviceServices) and opens the
 * screens that the app starts, keeping each one's lifecycle.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

public final class Device {
	private long lastPump = System.nanoTime();
	private final Map<Activity, ActivityController<?>> screens = new HashMap<>();

	private Device() {
	}

	/**
	 * A device with the podcast host running and the media decoders' stand-in installed. The services an
	 * earlier test left running end first: Robolectric runs no @Resetter of a shadow named in robolectric.properties.
	 */
	public static Device get() {
		DeviceServices.reset();
		try {
			PodcastHost.start();
		} catch (IOException e) {
			throw new IllegalStateException("The podcast host can't start", e);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DeviceMedia.install();
		return new Device();
	}

	/** One step: the clock moves on by the real time passed (at most 200 ms), due work runs, stopped services end. */
	public void pump() {
		long now = System.nanoTime();
		long elapsed = Math.min(200, Math.max(0, (now - lastPump) / 1_000_000));
		lastPump = now;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
		DeviceServices.applySelfStops();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pumps until the condition holds; false when it still doesn't after the timeout. */
	public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (true) {
			pump();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	/** Lets the device run for a while. */
	public void run(long ms) {
		waitFor(() -> false, ms);
	}

	/** Moves the device's clock on at once, as if that much time had passed (playback moves on with it). */
	public void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		DeviceServices.applySelfStops();
	}

	/** The running instance of a service of this app, or null. */
	public <T extends Service> T service(Class<T> type) {
		for (DeviceServices.Record record : DeviceServices.running.values()) {
			if (type.isInstance(record.service)) {
				return type.cast(record.service);
			}
		}
		return null;
	}

	/** Opens a screen as the launcher does: created, started, resumed and shown. */
	public <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		screens.put(controller.get(), controller);
		pump();
		return controller.get();
	}

	/** What moves a screen that this device opened through its lifecycle (to the background, back, closed). */
	public ActivityController<?> controller(Activity screen) {
		return screens.get(screen);
	}

	/** Opens the screen that an activity started last, or returns null when it started none. */
	public Activity openStarted(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type =
					(Class<? extends Activity>) from.getClassLoader().loadClass(intent.getComponent().getClassName());
			return launch(type, intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
