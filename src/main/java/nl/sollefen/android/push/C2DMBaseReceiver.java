/*
 * onHandleIntent dispatches on the action. A registration answer goes to handleRegistration, which
 * stores or clears the id through C2DMessaging, calls the matching subclass hook and broadcasts
 * the outcome within the app's package. A message goes straight to onMessage.
 */
package nl.sollefen.android.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

/**
 * Handles the intents of the C2DM push service on a worker thread: registration answers and
 * messages. C2DMBroadcastReceiver hands them on to the app's subclass.
 */
public abstract class C2DMBaseReceiver extends IntentService {

	public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";

	public static final String PUSH_REGISTRATION_CALLBACK_ACTION = "nl.sollefen.android.push.PUSH_REGISTRATION_CALLBACK_ACTION";
	public static final String PUSH_REGISTRATION_CALLBACK_ID = "nl.sollefen.android.push.PUSH_REGISTRATION_CALLBACK_ID";

	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";

	public C2DMBaseReceiver(String _senderId) {
		// IntentService uses this string as the name of its worker thread.
		super(_senderId);
	}

	protected abstract void onMessage(Context _context, Intent _intent);

	public abstract void onError(Context _context, String _errorId);

	public abstract void onRegistered(Context _context, String _registrationId) throws IOException;

	public abstract void onUnregistered(Context _context);

	@Override
	protected final void onHandleIntent(Intent _intent) {
		Context context = getApplicationContext();
		// Intents with any other action are ignored.
		if (REGISTRATION_CALLBACK_INTENT.equals(_intent.getAction())) {
			handleRegistration(context, _intent);
		} else if (C2DM_INTENT.equals(_intent.getAction())) {
			onMessage(context, _intent);
		}
	}

	/**
	 * Starts the app's receiver service, C2DMReceiver, with the given push intent.
	 */
	static void runIntentInService(Context _context, Intent _intent) {
		Intent serviceIntent = new Intent(_intent);
		// The target is found by name, the app's package plus .C2DMReceiver, so the subclass has
		// to be declared under exactly that name in that package.
		serviceIntent.setClassName(_context, _context.getPackageName() + ".C2DMReceiver");
		_context.startService(serviceIntent);
	}

	private void handleRegistration(Context _context, Intent _intent) {
		String registrationId = _intent.getStringExtra(EXTRA_REGISTRATION_ID);
		String error = _intent.getStringExtra(EXTRA_ERROR);

		// Unregistration is checked first, so an intent carrying both the unregistered and error
		// extras counts as an unregistration. The stored id is set to the empty string, and no
		// callback is broadcast.
		if (_intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
			C2DMessaging.setRegistrationId(_context, "");
			onUnregistered(_context);
		} else if (error != null) {
			onError(_context, error);
			// no id: the activation screen asks to retry
			sendRegistrationCallback(_context, null);
		} else if (registrationId != null) {
			C2DMessaging.setRegistrationId(_context, registrationId);
			try {
				onRegistered(_context, registrationId);
			} catch (IOException e) {
				e.printStackTrace();
			}
			sendRegistrationCallback(_context, registrationId);
		}
	}

	private void sendRegistrationCallback(Context _context, String _registrationId) {
		Intent callback = new Intent(PUSH_REGISTRATION_CALLBACK_ACTION);
		// setPackage keeps the broadcast inside this app, and a null PUSH_REGISTRATION_CALLBACK_ID
		// tells receivers that registration failed.
		callback.setPackage(_context.getPackageName());
		callback.putExtra(PUSH_REGISTRATION_CALLBACK_ID, _registrationId);
		_context.sendBroadcast(callback);
	}
}
