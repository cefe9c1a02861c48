package nl.sollefen.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.widget.CheckBox;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

import nl.sollefen.android.controller.HelpTrackerService;
import nl.sollefen.android.model.AppUser;

/** Location tracking. */
public class TrackerTest extends AppTest {

	private ShadowLocationManager locations() {
		return shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE));
	}

	private boolean listening(String _provider) {
		// True while at least one location listener is registered for the provider.
		return !locations().getLocationUpdateListeners(_provider).isEmpty();
	}

	@Test
	public void betterFixesGoToTheUserTheServerAndTheScreens() {
		registerUser();
		assertTrue(listening(LocationManager.NETWORK_PROVIDER));
		assertFalse(listening(LocationManager.GPS_PROVIDER));
		AppUser appUser = data().queryAppUser();
		// The server hands back its stored record map itself, so this field lands in the record; a
		// PUT only overwrites the fields it carries, so the field must survive the app's update.
		host.server.get("app_users", appUser.getId()).put("type_fire", "untouched");

		fix(52.3702, 4.8952, 50);
		Map<String, String> onServer = host.server.get("app_users", appUser.getId());
		// onServer is that live record, so polling it sees the app's update as soon as the server
		// applies it.
		waitFor("the location on the server", () -> "52.3702".equals(onServer.get("location_lat")));
		assertEquals("4.8952", onServer.get("location_long"));
		assertEquals("untouched", onServer.get("type_fire"));
		assertEquals(52.3702, data().queryAppUser().getLocationLat(), 1e-9);
		assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> HelpTrackerService.LOCATION_UPDATE.equals(i.getAction())));

		// a worse fix close by is no improvement, a better one is
		fix(52.3710, 4.8952, 200);
		assertEquals(52.3702, data().queryAppUser().getLocationLat(), 1e-9);
		fix(52.3710, 4.8952, 10);
		assertEquals(52.3710, data().queryAppUser().getLocationLat(), 1e-9);

		// stopped by the system: it listens no more
		host.stop(HelpTrackerService.class);
		assertFalse(listening(LocationManager.NETWORK_PROVIDER));
	}

	@Test
	public void noAlarmTypesStopTheService() {
		Activity home = registerUser();
		fix(52.3702, 4.8952, 30);
		org.robolectric.Shadows.shadowOf(home).clickMenuItem(android.view.Menu.FIRST);
		Activity preferences = next(5000);
		// With all seven alarm types off, the tracker has no reason to keep running.
		for (int id : new int[] { R.id.cbHeart, R.id.cbInjury, R.id.cbPoison, R.id.cbSuffocation, R.id.cbDrowning, R.id.cbFire, R.id.cbViolence })
			((CheckBox) preferences.findViewById(id)).setChecked(false);
		click(preferences, R.id.btnNext);
		waitFor("the saved preferences", preferences::isFinishing);
		launch();
		waitFor("the tracker to stop", () -> shadowOf(host.service(HelpTrackerService.class)).isStoppedBySelf());
		assertFalse(listening(LocationManager.NETWORK_PROVIDER));
	}
}
