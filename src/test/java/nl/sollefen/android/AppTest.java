package nl.sollefen.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app from its launcher activity as the system would: started activities are created,
 * finished ones destroyed, and the stand-ins answer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected AppHost host;
	private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();

	@Before
	public void startHost() {
		host = new AppHost();
	}

	@After
	public void stopHost() {
		for (ActivityController<? extends Activity> controller : mActivities)
			if (!controller.get().isDestroyed())
				controller.pause().stop().destroy();
		host.shutdown();
	}

	/** Starts the launcher activity, HelpappActivity. */
	protected Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, HelpappActivity.class);
		return open(intent);
	}

	protected Activity open(Intent _intent) {
		try {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					Class.forName(_intent.getComponent().getClassName()).asSubclass(Activity.class), _intent);
			mActivities.add(controller);
			controller.setup();
			settle();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Lets the app run: services, looper, and the destruction of finished activities. */
	protected void settle() {
		host.step();
		for (ActivityController<? extends Activity> controller : new ArrayList<>(mActivities))
			if (controller.get().isFinishing() && !controller.get().isDestroyed())
				controller.pause().stop().destroy();
	}

	/** Waits until the app starts an activity and opens it. */
	protected Activity next(long _timeoutMs) {
		Intent[] started = new Intent[1];
		host.waitFor("an activity to start", _timeoutMs, () -> (started[0] = shadowOf(host.app).getNextStartedActivity()) != null);
		if (started[0].getComponent() == null)
			return null;
		return open(started[0]);
	}

	protected Intent nextIntent(long _timeoutMs) {
		Intent[] started = new Intent[1];
		host.waitFor("an activity to start", _timeoutMs, () -> (started[0] = shadowOf(host.app).getNextStartedActivity()) != null);
		return started[0];
	}

	protected void waitFor(String _what, java.util.function.BooleanSupplier _condition) {
		host.waitFor(_what, 45000, () -> {
			settle();
			return _condition.getAsBoolean();
		});
	}

	protected static void click(Activity _activity, int _id) {
		_activity.findViewById(_id).performClick();
	}

	protected static String text(Activity _activity, int _id) {
		return text(_activity.getWindow().getDecorView(), _id);
	}

	protected static String text(View _view, int _id) {
		return ((TextView) _view.findViewById(_id)).getText().toString();
	}

	protected static boolean visible(Activity _activity, int _id) {
		return _activity.findViewById(_id).getVisibility() == View.VISIBLE;
	}

	/** The alert showing now, or null. */
	protected static AlertDialog alert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog) ? (AlertDialog) dialog : null;
	}

	/** Runs the activation as a new user does and answers the home screen. */
	protected Activity registerUser() {
		launch();
		click(acceptTerms(next(5000)), R.id.btnNext);
		click(next(5000), R.id.btnNext);
		return next(15000);
	}

	/** Enters a phone number on activation screen A, accepts the terms and answers screen B. */
	protected Activity acceptTerms(Activity _activateA) {
		((android.widget.EditText) _activateA.findViewById(R.id.etxtPhoneNumber)).setText("0612345678");
		click(_activateA, R.id.btnNext);
		answer(1);
		return next(5000);
	}

	/** A fix from the network location provider. */
	protected void fix(double _lat, double _long, float _accuracy) {
		android.location.Location location = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
		location.setLatitude(_lat);
		location.setLongitude(_long);
		location.setAccuracy(_accuracy);
		location.setTime(System.currentTimeMillis());
		org.robolectric.shadows.ShadowLocationManager locations = shadowOf((android.location.LocationManager) host.app.getSystemService(android.content.Context.LOCATION_SERVICE));
		locations.setLastKnownLocation(location.getProvider(), location);
		// to each listener, as the platform does; Robolectric's own delivery drops fixes within the requested interval
		for (android.location.LocationListener listener : locations.getLocationUpdateListeners(location.getProvider()))
			listener.onLocationChanged(location);
		settle();
	}

	/** The app's own view of its stored models. */
	protected nl.sollefen.android.controller.HelpSyncServiceWrapper data() {
		return new nl.sollefen.android.controller.HelpSyncServiceWrapper(host.app);
	}

	protected void answer(int _button) {
		alert().getButton(_button == 1 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
	}
}
