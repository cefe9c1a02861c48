package nl.sollefen.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.os.Vibrator;
import android.widget.ListView;

import com.google.android.maps.MapView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

import nl.sollefen.android.helpers.MapOverlay;
import nl.sollefen.android.helpers.MapRouteOverlay;
import nl.sollefen.android.model.PushNotification;

/** Receiving a push, helping as a supplier, and what to do. */
public class SupplierTest extends AppTest {

	/**
	 * Server id of the request from the latest newRequestPush; zero before the first call.
	 */
	private long mRequestId;

	/** Another user's fire request on the server, 1.1 km north-east of this helper. */
	private Bundle newRequestPush() {
		// The push repeats the row's id, type and coordinates, so the supplier screen and the
		// server describe the same request.
		Map<String, String> request = new HashMap<>();
		request.put("app_user_id", "1");
		request.put("e_type", "5");
		request.put("location_lat", "52.3800");
		request.put("location_long", "4.9000");
		mRequestId = host.server.insert("e_requests", request);
		Bundle push = new Bundle();
		push.putString("push_type", "1");
		push.putString("id", Long.toString(mRequestId));
		push.putString("e_type", "5");
		push.putString("lla", "52.3800");
		push.putString("llo", "4.9000");
		push.putString("lp", "20");
		push.putString("title", "HELP! Brand");
		push.putString("message", "Iemand in de buurt heeft hulp nodig. Open HELP! voor meer info.");
		return push;
	}

	/**
	 * Delivery is handled in the app's own time, so this polls with settle until a notification is
	 * posted under NEW_PUSH_ID and then returns it.
	 */
	private Notification deliver(Bundle _push) {
		host.push.deliver(data().queryAppUser().getAndroidPushId(), _push);
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the notification", () -> shadowOf(notifications).getNotification(C2DMReceiver.NEW_PUSH_ID) != null);
		return shadowOf(notifications).getNotification(C2DMReceiver.NEW_PUSH_ID);
	}

	/** Registers, gets a fix, receives a new request and opens it from the notification. */
	private Activity helperScreen() {
		return helperScreen("Damrak 12");
	}

	/**
	 * Gives the geocoder exactly one address; a null line leaves an address with only its
	 * locality. The notification's saved intent opens an activity that in turn starts
	 * SupplierActivity, and more than two overlays means a route overlay has been added after the
	 * two MapOverlay markers.
	 */
	private Activity helperScreen(String _addressLine) {
		registerUser();
		fix(52.3702, 4.8952, 30);
		Address address = new Address(Locale.getDefault());
		if (_addressLine != null)
			address.setAddressLine(0, _addressLine);
		address.setLocality("Amsterdam");
		DeviceGeocoder.sAddresses.clear();
		DeviceGeocoder.sAddresses.add(address);
		Notification notification = deliver(newRequestPush());
		open(shadowOf(notification.contentIntent).getSavedIntent());
		Intent intent = nextIntent(5000);
		assertEquals(SupplierActivity.class.getName(), intent.getComponent().getClassName());
		Activity supplier = open(intent);
		waitFor("the route on the map", () -> ((MapView) supplier.findViewById(R.id.mvSituation)).getOverlays().size() > 2);
		return supplier;
	}

	/**
	 * The first delivery is stored once, shown with the push title as ticker, vibrates and
	 * broadcasts NEW_PUSH; sending the same push again and a copy with push_type "2" leaves a
	 * single stored push.
	 */
	@Test
	public void validPushIsStoredOnceNotifiedAndBroadcastOthersAreDropped() throws Exception {
		registerUser();
		Bundle push = newRequestPush();
		Notification notification = deliver(push);
		assertEquals("HELP! Brand", notification.tickerText);
		waitFor("the vibration", () -> shadowOf((Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		waitFor("the broadcast", () -> shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> C2DMReceiver.NEW_PUSH.equals(i.getAction())));
		assertEquals(1, data().getDao(PushNotification.class).countOf());

		host.push.deliver(data().queryAppUser().getAndroidPushId(), push);
		Bundle ownAlert = new Bundle(push);
		ownAlert.putString("push_type", "2");
		host.push.deliver(data().queryAppUser().getAndroidPushId(), ownAlert);
		host.waitFor("the pushes", 3000, () -> false == shadowOf(host.app).getBroadcastIntents().isEmpty());
		// Gives the later deliveries time to be handled before the count, so a stored duplicate
		// would show up.
		Thread.sleep(500);
		settle();
		assertEquals(1, data().getDao(PushNotification.class).countOf());
	}

	@Test
	public void helperSeesRequestAcceptsAndStopsAsSolved() throws Exception {
		Activity supplier = helperScreen();
		// The helper's fix lies about 1.1 km from the request, shown rounded to whole metres.
		assertEquals("1137m.", text(supplier, R.id.txtvDistanceContent));
		assertEquals(host.app.getString(R.string.fire), text(supplier, R.id.txtvTypeContent));
		// The geocoder line "Damrak 12" is shown as "Damrak ", without the house number.
		waitFor("the address", () -> text(supplier, R.id.txtvLocationContent).equals("Damrak "));
		MapView map = supplier.findViewById(R.id.mvSituation);
		assertTrue(map.getOverlays().get(0) instanceof MapOverlay);
		assertTrue(map.getOverlays().get(1) instanceof MapOverlay);
		assertEquals(3, map.getOverlays().stream().filter(o -> o instanceof MapRouteOverlay).count());
		assertTrue(visible(supplier, R.id.relloChoice));

		click(supplier, R.id.btnAccept);
		// Accepting posts a supplier row and swaps the choice buttons for the toolbar.
		waitFor("the supplier on the server", () -> host.server.all("suppliers").size() == 1 && visible(supplier, R.id.relloToolbar));
		assertEquals(Long.toString(mRequestId), host.server.all("suppliers").get(0).get("e_request_id"));
		assertFalse(visible(supplier, R.id.relloChoice));
		// an accepted request: the tracker adds GPS
		waitFor("GPS tracking", () -> !shadowOf((android.location.LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE))
				.getLocationUpdateListeners(android.location.LocationManager.GPS_PROVIDER).isEmpty());

		click(supplier, R.id.btnStop);
		// Item 2 of the stop list is sent as reason_closed "2".
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitFor("the thank-you screen", () -> shadowOf(host.app).peekNextStartedActivity() != null);
		assertTrue(next(5000) instanceof ThankYouSupplierActivity);
		assertEquals("2", host.server.all("suppliers").get(0).get("reason_closed"));
		assertFalse(data().oneActiveERequestExists());
	}

	/**
	 * With no address lines the location field falls back to the locality.
	 */
	@Test
	public void addressWithoutLinesShowsTheLocality() {
		Activity supplier = helperScreen(null);
		waitFor("the address", () -> text(supplier, R.id.txtvLocationContent).equals("Amsterdam"));
	}

	/**
	 * The what-to-do row names the request type and opens the tips of that type, whose first is
	 * "Vluchten".
	 */
	@Test
	public void whatToDoShowsTheTipsOfTheRequestType() {
		Activity supplier = helperScreen();
		assertEquals("Wat te doen bij: Brand", text(supplier, R.id.txtvWhatToDo));
		click(supplier, R.id.relloWhatToDo);
		Activity tips = next(5000);
		assertTrue(tips instanceof TipsActivity);
		assertEquals(host.app.getString(R.string.fire), text(tips, R.id.txtvTitle));
		ListView list = tips.findViewById(R.id.lvTips);
		shadowOf(list).populateItems();
		assertEquals("Vluchten", text(list.getChildAt(0), R.id.txtvContent));
	}

	/**
	 * Ignoring finishes the screen, removes the local request and consumes its push.
	 */
	@Test
	public void ignoreCleansUp() {
		Activity supplier = helperScreen();
		click(supplier, R.id.btnIgnore);
		settle();
		assertTrue(supplier.isFinishing());
		assertFalse(data().oneActiveERequestExists());
		assertFalse(data().oneUnconsumedPushNotificationExists());
	}

	/**
	 * Once the server row carries a reason_closed, accepting shows the already-stopped dialog and
	 * then the thank-you screen.
	 */
	@Test
	public void acceptingAClosedRequestSaysSo() {
		Activity supplier = helperScreen();
		host.server.get("e_requests", mRequestId).put("reason_closed", "0");
		click(supplier, R.id.btnAccept);
		waitFor("the closed dialog", () -> alert() != null
				&& host.app.getString(R.string.supplier_stopped_already).equals(String.valueOf(shadowOf(alert()).getMessage())));
		answer(1);
		assertTrue(next(5000) instanceof ThankYouSupplierActivity);
	}

	/**
	 * A push of type "3" for this request shows the first sentence of its message in a dialog, and
	 * confirming leads to the thank-you screen.
	 */
	@Test
	public void closingPushEndsTheHelp() {
		Activity supplier = helperScreen();
		Bundle closed = new Bundle();
		closed.putString("push_type", "3");
		closed.putString("id", Long.toString(mRequestId));
		closed.putString("message", "De hulpvraag is gesloten. Open HELP! voor meer info.");
		host.push.deliver(data().queryAppUser().getAndroidPushId(), closed);
		waitFor("the closing dialog", () -> alert() != null && "De hulpvraag is gesloten.".equals(String.valueOf(shadowOf(alert()).getMessage())));
		answer(1);
		assertTrue(next(5000) instanceof ThankYouSupplierActivity);
	}
}
