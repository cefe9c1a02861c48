package nl.sollefen.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.AppServer;
import standin.PushService;

/**
 * What the device does around the app under Robolectric: it runs the services the app starts
 * (Robolectric only records startService), hands push service requests to the push stand-in,
 * and runs the main looper while the app's worker threads answer.
 */
public class AppHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public final AppServer server;
	public final PushService push = new PushService(app);
	/** While set, requests to the push service get no answer. */
	public boolean pushOffline;
	private final Map<Class<?>, ServiceController<? extends Service>> mServices = new HashMap<>();

	public AppHost() {
		try {
			server = AppServer.start();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the services started so far and what the main looper has queued. */
	public void step() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (PushService.REGISTER.equals(intent.getAction())) {
				if (!pushOffline)
					push.handle(intent);
			} else
				runService(intent);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private void runService(Intent _intent) {
		try {
			Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(_intent.getComponent().getClassName());
			ServiceController<? extends Service> controller = mServices.get(serviceClass);
			if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
				controller.destroy();
				controller = null;
			}
			if (controller == null) {
				controller = Robolectric.buildService(serviceClass, _intent).create();
				mServices.put(serviceClass, controller);
			}
			controller.withIntent(_intent).startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Steps until the condition holds; fails after the timeout. */
	public void waitFor(String _what, long _timeoutMs, BooleanSupplier _condition) {
		long end = System.currentTimeMillis() + _timeoutMs;
		step();
		while (!_condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + _what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			step();
		}
	}

	private static boolean syncThreadRunning() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().startsWith("me.nortavel.rad.smodel.syncservice.SyncService"))
					return true;
		return false;
	}

	/** Destroys a running service, as the system may. */
	public void stop(Class<? extends Service> _class) {
		ServiceController<? extends Service> controller = mServices.remove(_class);
		if (controller != null)
			controller.destroy();
	}

	public Service service(Class<? extends Service> _class) {
		ServiceController<? extends Service> controller = mServices.get(_class);
		return controller == null ? null : controller.get();
	}

	/**
	 * Stops the services and drops the shared database helper, as a new process would. The sync
	 * service's threads are let run out first on an empty queue, so none reaches the next test.
	 */
	public void shutdown() {
		try {
			new nl.sollefen.android.controller.HelpSyncServiceWrapper(app).getDatabaseHelper().getSyncTaskDao().deleteBuilder().delete();
		} catch (java.sql.SQLException e) {
			throw new RuntimeException(e);
		}
		long end = System.currentTimeMillis() + 15000;
		while (syncThreadRunning() && System.currentTimeMillis() < end) {
			RealSleepClock.wakeAll();
			step();
		}
		for (ServiceController<? extends Service> controller : mServices.values())
			controller.destroy();
		mServices.clear();
		try {
			Field helper = OpenHelperManager.class.getDeclaredField("helper");
			helper.setAccessible(true);
			if (helper.get(null) != null)
				((com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper) helper.get(null)).close();
			helper.set(null, null);
			Field count = OpenHelperManager.class.getDeclaredField("instanceCount");
			count.setAccessible(true);
			count.setInt(null, 0);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
