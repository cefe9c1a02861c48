package nl.sollefen.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import nl.sollefen.android.model.AppUser;
import nl.sollefen.android.model.ERequest;

/** Raising an alarm, and calling 112 only. */
public class RequesterTest extends AppTest {

	/** Presses an emergency button on home, confirms, and opens the requester screen. */
	private Activity raise(Activity _home, int _button) {
		click(_home, _button);
		// Presses the positive button of the confirmation alert the emergency button opens; answer
		// fails if no alert is showing.
		answer(1);
		Intent intent = nextIntent(5000);
		assertEquals(RequesterActivity.class.getName(), intent.getComponent().getClassName());
		return open(intent);
	}

	private Map<String, String> serverRequest() {
		// The first e_requests row, which in these tests is the only request this user raised.
		return host.server.all("e_requests").get(0);
	}

	@Test
	public void alarmWaitsForLocationPostsCallsPollsListsTipsAndStops() throws Exception {
		// Before any fix the screen says it waits for a location, yet the dialer for 112 is
		// already started; the request reaches the server only after fix.
		Activity home = registerUser();
		Activity requester = raise(home, R.id.btnFire);
		assertEquals(host.app.getString(R.string.erequest_waitingforlocation), text(requester, R.id.txtvStatus));
		Intent dial = nextIntent(5000);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:112", dial.getDataString());

		fix(52.3702, 4.8952, 30);
		waitFor("the request on the server", () -> text(requester, R.id.txtvStatus).equals(getString(R.string.erequest_availablehelpers)));
		// The fire button posts e_type "5", and the server row keeps the fix's latitude.
		assertEquals("5", serverRequest().get("e_type"));
		assertEquals(52.3702, Double.parseDouble(serverRequest().get("location_lat")), 1e-6);
		assertEquals("0", text(requester, R.id.txtvCounter));

		// a helper accepts on the server; the next poll shows it
		Map<String, String> helper = new HashMap<>();
		// Links a supplier row to the request by its server id, which the requester's polling then
		// counts.
		helper.put("e_request_id", serverRequest().get("id"));
		host.server.insert("suppliers", helper);
		waitFor("the helper count", () -> text(requester, R.id.txtvCounter).equals("1"));

		// an active request routes the start back to the requester screen
		launch();
		// With a request still active, a fresh launch starts the requester screen rather than
		// home.
		assertEquals(RequesterActivity.class.getName(), nextIntent(5000).getComponent().getClassName());

		assertEquals(getString(R.string.fire), text(requester, R.id.txtvTitle));
		ListView tips = requester.findViewById(R.id.lvTips);
		// Rows exist only after populateItems, so getChildAt returns views.
		shadowOf(tips).populateItems();
		assertEquals(2, tips.getCount());
		tips.getChildAt(0).performClick();
		Activity tip = next(5000);
		assertEquals("Vluchten", text(tip, R.id.txtvTitle));

		click(requester, R.id.btnStop);
		answer(1);
		// peekNextStartedActivity leaves the intent queued, so next can still open the thank-you
		// screen.
		waitFor("the thank-you screen", () -> shadowOf(host.app).peekNextStartedActivity() != null);
		Activity thanks = next(5000);
		assertTrue(thanks instanceof ThankYouRequesterActivity);
		assertEquals("0", serverRequest().get("reason_closed"));
		// The stop is sent as a PUT addressed by the client-side request id, not the server id.
		assertTrue(host.server.requests.contains("PUT /e_requests/" + serverRequest().get("client_e_request_id")));
		assertFalse(data().oneActiveERequestExists());
		click(thanks, R.id.btnWebsite);
		assertEquals(Intent.ACTION_VIEW, nextIntent(5000).getAction());
	}

	/**
	 * Seeds two earlier requests by this user, each with a supplier row closed with reason "0";
	 * with that history the alarm is refused, the dialog finishes the screen, and the count of two
	 * rows shows no new request was posted. The fix comes before raising so the alarm is not left
	 * waiting for a location.
	 */
	@Test
	public void bannedUserGetsTheBannedDialog() throws Exception {
		Activity home = registerUser();
		String appUserId = Long.toString(data().queryAppUser().getId());
		for (int i = 0; i < 2; i++) {
			Map<String, String> earlier = new HashMap<>();
			earlier.put("app_user_id", appUserId);
			earlier.put("reason_closed", "0");
			Map<String, String> falseAlarm = new HashMap<>();
			falseAlarm.put("e_request_id", Long.toString(host.server.insert("e_requests", earlier)));
			falseAlarm.put("reason_closed", "0");
			host.server.insert("suppliers", falseAlarm);
		}
		fix(52.3702, 4.8952, 30);
		Activity requester = raise(home, R.id.btnHeart);
		waitFor("the banned dialog", () -> alert() != null && shadowOf(alert()).getMessage() != null
				&& shadowOf(alert()).getMessage().toString().equals(getString(R.string.requester_bannednotsend)));
		answer(1);
		assertTrue(requester.isFinishing());
		assertFalse(data().oneActiveERequestExists());
		assertEquals(2, host.server.all("e_requests").size());
	}

	/**
	 * A closing push for the active request shows only the first sentence of the push message,
	 * finishes the requester screen, leads to the thank-you screen and leaves no unconsumed push.
	 */
	@Test
	public void closingPushEndsTheAlarm() throws Exception {
		Activity home = registerUser();
		fix(52.3702, 4.8952, 30);
		Activity requester = raise(home, R.id.btnInjury);
		waitFor("the request on the server", () -> text(requester, R.id.txtvStatus).equals(getString(R.string.erequest_availablehelpers)));
		// The injury button posts e_type "1".
		assertEquals("1", serverRequest().get("e_type"));

		host.push.deliver(data().queryAppUser().getAndroidPushId(), closingPush(serverRequest().get("id")));
		waitFor("the closing dialog", () -> alert() != null && "Je alarm is gestopt na de maximale tijd.".equals(String.valueOf(shadowOf(alert()).getMessage())));
		answer(1);
		assertTrue(requester.isFinishing());
		assertTrue(next(5000) instanceof ThankYouRequesterActivity);
		assertFalse(data().oneUnconsumedPushNotificationExists());
	}

	/**
	 * A closing push stored before any request exists, here for server id 999, still routes the
	 * launch to the requester screen, and the first fix then creates no active request.
	 */
	@Test
	public void pendingClosingPushPostsNoAlarmOnTheFirstFix() {
		registerUser();
		host.push.deliver(data().queryAppUser().getAndroidPushId(), closingPush("999"));
		waitFor("the push", () -> data().oneUnconsumedPushNotificationExists());
		launch();
		assertTrue(next(5000) instanceof RequesterActivity);
		fix(52.3702, 4.8952, 30);
		assertFalse(data().oneActiveERequestExists());
	}

	/**
	 * Push type "4" is the closing push both tests above deliver.
	 */
	private Bundle closingPush(String _eRequestId) {
		Bundle push = new Bundle();
		push.putString("push_type", "4");
		push.putString("id", _eRequestId);
		push.putString("title", "HELP!");
		push.putString("message", "Je alarm is gestopt na de maximale tijd. Open HELP! voor meer info.");
		return push;
	}

	/**
	 * The 112 button only starts the dialer: no confirmation alert and no request on the server.
	 */
	@Test
	public void call112OnlyOpensTheDialer() {
		Activity home = registerUser();
		click(home, R.id.btnCall112);
		settle();
		Intent dial = nextIntent(5000);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:112", dial.getDataString());
		assertNull(alert());
		assertEquals(0, host.server.all("e_requests").size());
	}

	private String getString(int _id) {
		return host.app.getString(_id);
	}
}
