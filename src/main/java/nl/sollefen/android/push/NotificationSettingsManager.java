package nl.sollefen.android.push;

import android.content.Context;

public class NotificationSettingsManager {
	
	/**
	 * SENDER_ID is the account used for C2DM registration
	 */
	public static final String SENDER_ID = "sender@push.example";

	/**
	 * Every new instance sends a C2DM registration request for SENDER_ID.
	 */
	public NotificationSettingsManager(Context _context) {
		// register with google api
		C2DMessaging.register(_context, SENDER_ID);
	}

	// Hook for server-side registration with the new ID
	public static void updateServerRegistration(Context _context, String _registrationId) {
	}
	
}
