package nl.sollefen.android.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Registers the app with the C2DM push service and keeps the registration id it hands back.
 */
public class C2DMessaging {

	public static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	public static final String GSF_PACKAGE = "com.google.android.gsf";
	public static final String EXTRA_SENDER = "sender";
	public static final String EXTRA_APPLICATION_PENDING_INTENT = "app";

	private static final String PREFERENCE = "com.google.android.c2dm";
	private static final String REGISTRATION_ID = "dm_registration";

	/**
	 * Asks the push service for a registration id; the answer arrives as a REGISTRATION broadcast.
	 */
	public static void register(Context _context, String _senderId) {
		Intent registrationIntent = new Intent(REQUEST_REGISTRATION_INTENT);
		registrationIntent.setPackage(GSF_PACKAGE);
		// identifies this app to the push service
		registrationIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT, PendingIntent.getBroadcast(_context, 0, new Intent(), 0));
		registrationIntent.putExtra(EXTRA_SENDER, _senderId);
		_context.startService(registrationIntent);
	}

	/**
	 * The id stored at the last registration, "" when there is none.
	 */
	public static String getRegistrationId(Context _context) {
		return _context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).getString(REGISTRATION_ID, "");
	}

	static void setRegistrationId(Context _context, String _registrationId) {
		SharedPreferences.Editor editor = _context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putString(REGISTRATION_ID, _registrationId);
		editor.commit();
	}
}
