/*
 * Stand-in for the device's service manager, which Robolectric leaves out (it only records startService and
 * bindService). Registered in robolectric.properties as the shadow of ContextImpl: started and bound services
 * of this app are created, started, bound, unbound and destroyed for real on the main thread, as Android does.
 */
package stubs;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class DeviceServices extends ShadowContextImpl {

	/** A running service: started, bound or both. */
	static final class Record {
		final ComponentName name;
		final Service service;
		boolean started;
		int lastStartId;
		final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
		final Map<ServiceConnection, Intent> connections = new LinkedHashMap<>();

		Record(ComponentName name, Service service) {
			this.name = name;
			this.service = service;
		}
	}

	static final Map<ComponentName, Record> running = new LinkedHashMap<>();

	/** After each test, as when the process ends: the services still running are destroyed. */
	@Resetter
	public static void reset() {
		for (Record record : new ArrayList<>(running.values())) {
			try {
				record.service.onDestroy();
			} catch (RuntimeException ignored) {
				// The test's process is going away.
			}
		}
		running.clear();
	}

	private static Handler main() {
		return new Handler(Looper.getMainLooper());
	}

	private static ComponentName resolve(Intent intent) {
		ComponentName name = intent.getComponent();
		if (name == null) {
			throw new IllegalArgumentException("Service Intent must be explicit: " + intent);
		}
		return name;
	}

	private static Record record(ComponentName name, Intent intent) {
		Record record = running.get(name);
		if (record == null) {
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Service> type = (Class<? extends Service>) RuntimeEnvironment.getApplication()
						.getClassLoader().loadClass(name.getClassName());
				// Recorded before onCreate, since creating runs the main looper, where a start or bind
				// of the same service may be waiting.
				ServiceController<? extends Service> controller = Robolectric.buildService(type, intent);
				record = new Record(name, controller.get());
				running.put(name, record);
				controller.create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("No such service " + name, e);
			}
		}
		return record;
	}

	@Implementation
	protected ComponentName startService(Intent intent) {
		final ComponentName name = resolve(intent);
		final Intent copy = new Intent(intent);
		main().post(() -> {
			Record record = record(name, copy);
			record.started = true;
			record.lastStartId++;
			clearSelfStop(record.service);
			record.service.onStartCommand(copy, 0, record.lastStartId);
		});
		// The name comes back even for a class that doesn't exist, which then fails later on the
		// main looper; Android returns null for a service it can't find.
		return name;
	}

	@Implementation
	protected ComponentName startForegroundService(Intent intent) {
		return startService(intent);
	}

	@Implementation
	protected boolean stopService(Intent intent) {
		final ComponentName name = resolve(intent);
		main().post(() -> {
			Record record = running.get(name);
			if (record != null) {
				record.started = false;
				destroyIfIdle(record);
			}
		});
		// Always true, unlike Android, which returns false when no such service was running.
		return true;
	}

	@Implementation
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		final ComponentName name = resolve(intent);
		final Intent copy = new Intent(intent);
		main().post(() -> {
			if (running.get(name) == null && (flags & Context.BIND_AUTO_CREATE) == 0) {
				// The binding is dropped for good, unlike Android, which keeps such a binding and
				// connects it once a start creates the service.
				return;
			}
			Record record = record(name, copy);
			IBinder binder = record.binders.get(new Intent.FilterComparison(copy));
			if (binder == null) {
				binder = record.service.onBind(copy);
				record.binders.put(new Intent.FilterComparison(copy), binder);
			}
			record.connections.put(connection, copy);
			if (binder != null) {
				connection.onServiceConnected(name, binder);
			} else {
				connection.onNullBinding(name);
			}
		});
		return true;
	}

	@Implementation
	protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
		return bindService(intent, connection, flags);
	}

	@Implementation
	protected void unbindService(ServiceConnection connection) {
		main().post(() -> {
			// An unknown connection is silently ignored here, where Android throws
			// IllegalArgumentException.
			for (Record record : new ArrayList<>(running.values())) {
				Intent intent = record.connections.remove(connection);
				if (intent != null) {
					if (record.connections.isEmpty()) {
						// onUnbind runs only when the last connection of any intent goes, and its
						// result is ignored, so onRebind never follows; Android tracks this per
						// intent.
						record.service.onUnbind(intent);
					}
					destroyIfIdle(record);
				}
			}
		});
	}

	/** Applies each service's own stopSelf calls, as the service manager does (called by Device while it runs). */
	static void applySelfStops() {
		for (Record record : new ArrayList<>(running.values())) {
			ShadowService shadow = Shadow.extract(record.service);
			if (shadow.isStoppedBySelf()) {
				int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
				clearSelfStop(record.service);
				if (id <= 0 || id == record.lastStartId) {
					record.started = false;
					destroyIfIdle(record);
				}
			}
		}
	}

	private static void destroyIfIdle(Record record) {
		if (!record.started && record.connections.isEmpty() && running.remove(record.name) != null) {
			record.service.onDestroy();
		}
	}

	private static void clearSelfStop(Service service) {
		ShadowService shadow = Shadow.extract(service);
		try {
			for (String field : new String[] {"selfStopped", "stopSelfId", "stopSelfResultId"}) {
				Field f = ShadowService.class.getDeclaredField(field);
				f.setAccessible(true);
				if (f.getType() == boolean.class) {
					f.setBoolean(shadow, false);
				} else {
					f.setInt(shadow, 0);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
