package nl.sollefen.android;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's clock, but SystemClock.sleep on a background thread really sleeps, as on a device:
 * the sync service, the push registration timeout and the 112 call wait on worker threads.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepClock extends ShadowPausedSystemClock {
	private static final java.util.Set<Thread> sSleepers = java.util.concurrent.ConcurrentHashMap.newKeySet();

	/** Ends the sleeps under way now. */
	static void wakeAll() {
		for (Thread sleeper : sSleepers)
			sleeper.interrupt();
	}

	@Implementation
	protected static void sleep(long _millis) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			ShadowPausedSystemClock.sleep(_millis);
			return;
		}
		sSleepers.add(Thread.currentThread());
		try {
			Thread.sleep(_millis);
		} catch (InterruptedException e) {
			// woken early by wakeAll
		} finally {
			sSleepers.remove(Thread.currentThread());
		}
	}
}
