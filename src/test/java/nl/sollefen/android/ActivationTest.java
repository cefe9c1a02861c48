/*
 * Drives the activation screens through AppTest's helpers and the AppHost in host. The first test
 * registers a user and checks everything activation leaves behind: the device id, the push id held
 * both locally and on the server, the tip categories and the tracker service. Other tests check
 * each step's input rules and the retry paths when the push service stays silent or reports an
 * error. The last test checks that a later push id reaches the server.
 */
package nl.sollefen.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import nl.sollefen.android.controller.HelpTrackerService;
import nl.sollefen.android.model.AppUser;
import nl.sollefen.android.model.TipCategory;

/** The start, and the three activation steps. */
public class ActivationTest extends AppTest {

	@Test
	public void newUserActivatesWithPushIdTipsAndServerIdThenHomeStartsTracking() throws Exception {
		// a platform that keeps the device identifier from apps: the installation id stands in
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		// Util's static sDeviceId is reset to null by reflection before registering, so the id
		// compared below is the one obtained with phone state denied.
		java.lang.reflect.Field deviceId = me.nortavel.rad.smodel.util.Util.class.getDeclaredField("sDeviceId");
		deviceId.setAccessible(true);
		deviceId.set(null, null);
		Activity home = registerUser();
		// With phone state unreadable, the device id must equal the id kept in the installation
		// file.
		assertEquals(me.nortavel.rad.smodel.util.Installation.id(host.app), me.nortavel.rad.smodel.util.Util.getDeviceID());
		assertTrue(home instanceof HelpappActivity);
		AppUser appUser = data().queryAppUser();
		// Activation must store a push id beginning with reg- and send the same value to the
		// user's app_users record on the server.
		assertTrue(appUser.getAndroidPushId().startsWith("reg-"));
		assertEquals(appUser.getAndroidPushId(), host.server.get("app_users", appUser.getId()).get("android_push_id"));
		// Activation must also have loaded the tips, and seven categories are expected.
		assertEquals(7, data().getDao(TipCategory.class).countOf());
		// host.service returns an instance only for services AppHost has run, so this checks that
		// home started HelpTrackerService.
		assertNotNull(host.service(HelpTrackerService.class));

		// registered: the start opens home, with its eight emergency buttons
		Activity again = launch();
		assertFalse(again.isFinishing());
		assertEquals(getString(R.string.fire), text(again, R.id.btnFire));
	}

	@Test
	public void phoneNumberIsCheckedBeforeTheTerms() {
		launch();
		Activity activateA = next(5000);
		assertTrue(activateA instanceof ActivateAActivity);
		assertTrue(shadowOf((android.webkit.WebView) activateA.findViewById(R.id.wvTerms)).getLastLoadDataWithBaseURL().data.contains("Voorwaarden"));
		((EditText) activateA.findViewById(R.id.etxtPhoneNumber)).setText("12345");
		click(activateA, R.id.btnNext);
		// The short number 12345 is rejected with the phone number toast and no dialog. The full
		// international number opens a dialog, and answering it with the first button must start
		// no further screen.
		assertEquals(getString(R.string.phonenumber_required), ShadowToast.getTextOfLatestToast());
		assertNull(alert());

		((EditText) activateA.findViewById(R.id.etxtPhoneNumber)).setText("+31612345678");
		click(activateA, R.id.btnNext);
		assertNotNull(alert());
		answer(0);
		assertNull(shadowOf(host.app).getNextStartedActivity());
	}

	@Test
	public void bigNeedsPostalCodeAndNameAndChoicesAreKept() {
		launch();
		Activity activateA = next(5000);
		Activity activateB = acceptTerms(activateA);
		assertFalse(visible(activateB, R.id.relPostalcode));
		((CheckBox) activateB.findViewById(R.id.cbBig)).setChecked(true);
		// The postal code row is hidden until cbBig is checked.
		assertTrue(visible(activateB, R.id.relPostalcode));
		((EditText) activateB.findViewById(R.id.etxtPostalcode)).setText("12 AB");
		((EditText) activateB.findViewById(R.id.etxtLastName)).setText("Jansen");
		click(activateB, R.id.btnNext);
		// "12 AB" must draw the postal code error. Once "1234AB" is given, the one-letter name J
		// must draw the last name error, and neither case starts a screen.
		assertEquals(getString(R.string.error_postalcode), ShadowToast.getTextOfLatestToast());
		((EditText) activateB.findViewById(R.id.etxtPostalcode)).setText("1234AB");
		((EditText) activateB.findViewById(R.id.etxtLastName)).setText("J");
		click(activateB, R.id.btnNext);
		assertEquals(getString(R.string.error_lastname), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.app).getNextStartedActivity());

		((CheckBox) activateB.findViewById(R.id.cbFire)).setChecked(false);
		// Going back from step B and pressing Next on step A must reopen step B with the cleared
		// fire box, the checked big box and the name J all kept.
		activateB.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle();
		click(activateA, R.id.btnNext);
		Activity reopened = next(5000);
		assertFalse(((CheckBox) reopened.findViewById(R.id.cbFire)).isChecked());
		assertTrue(((CheckBox) reopened.findViewById(R.id.cbBig)).isChecked());
		assertEquals("J", text(reopened, R.id.etxtLastName));

		((EditText) reopened.findViewById(R.id.etxtLastName)).setText("Jansen");
		click(reopened, R.id.btnNext);
		assertTrue(next(5000) instanceof ActivateCActivity);
	}

	@Test
	public void noAnswerFromThePushServiceAsksToRetry() {
		// While pushOffline is set, AppHost drops register requests, so no registration answer
		// arrives, and the app must offer a retry without creating any app_users record.
		host.pushOffline = true;
		launch();
		click(acceptTerms(next(5000)), R.id.btnNext);
		Activity activateC = next(5000);
		click(activateC, R.id.btnNext);
		waitFor("the retry dialog", () -> alert() != null);
		assertEquals(getString(R.string.activate_register_retry), shadowOf(alert()).getMessage());
		assertEquals(0, host.server.all("app_users").size());

		host.pushOffline = false;
		// Once register requests are answered again, choosing the dialog's second button must
		// carry activation through to HelpappActivity.
		answer(1);
		assertTrue(next(15000) instanceof HelpappActivity);
	}

	@Test
	public void pushServiceErrorIsShownAndAsksToRetry() {
		// With the push service set to answer with this error, the test expects the notifications
		// error toast as well as the same retry dialog.
		host.push.error = "SERVICE_NOT_AVAILABLE";
		launch();
		click(acceptTerms(next(5000)), R.id.btnNext);
		click(next(5000), R.id.btnNext);
		waitFor("the retry dialog", () -> alert() != null);
		assertEquals(getString(R.string.base_notifications_error), ShadowToast.getTextOfLatestToast());
		assertEquals(getString(R.string.activate_register_retry), shadowOf(alert()).getMessage());
	}

	@Test
	public void newPushIdOfARegisteredUserGoesToTheServer() {
		registerUser();
		AppUser appUser = data().queryAppUser();
		new nl.sollefen.android.push.NotificationSettingsManager(host.app);
		// The wait compares against appUser as it was read before, so it ends once the server's
		// push id differs from the first one registered.
		waitFor("the new push id on the server", () -> !appUser.getAndroidPushId().equals(host.server.get("app_users", appUser.getId()).get("android_push_id")));
		// The new id must then agree in three places: the stored AppUser, the server record and
		// the registration id kept by C2DMessaging.
		assertEquals(data().queryAppUser().getAndroidPushId(), host.server.get("app_users", appUser.getId()).get("android_push_id"));
		assertEquals(data().queryAppUser().getAndroidPushId(), nl.sollefen.android.push.C2DMessaging.getRegistrationId(host.app));
	}

	private String getString(int _id) {
		return host.app.getString(_id);
	}
}
