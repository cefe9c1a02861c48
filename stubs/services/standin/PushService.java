// Stand-in for Google's C2DM push service, which can't be had here: it answers an app's REGISTER request with a
// registration id that it issues, and delivers pushes to a registered app, both as the broadcasts C2DM sends.
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PushService {
	public static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";

	private final Context mContext;
	private final Map<String, String> mRegistrations = new HashMap<String, String>();
	/** While set, a REGISTER request is answered with this error, as C2DM does when it can't register the app. */
	public String error;

	public PushService(Context _context) {
		mContext = _context;
	}

	/** Handles a REGISTER intent sent to the push service; answers whether it was one. */
	public boolean handle(Intent _intent) {
		if (!REGISTER.equals(_intent.getAction()))
			return false;
		PendingIntent app = _intent.getParcelableExtra("app");
		String appPackage = app.getCreatorPackage();
		if (error != null) {
			send(appPackage, "com.google.android.c2dm.intent.REGISTRATION", new Bundle(), "error", error);
			return true;
		}
		String registrationId = "reg-" + UUID.randomUUID();
		mRegistrations.put(appPackage, registrationId);
		send(appPackage, "com.google.android.c2dm.intent.REGISTRATION", new Bundle(), "registration_id", registrationId);
		return true;
	}

	/** Delivers a push with the given data to the app registered under that id. */
	public void deliver(String _registrationId, Bundle _data) {
		for (Map.Entry<String, String> registration : mRegistrations.entrySet())
			if (registration.getValue().equals(_registrationId))
				send(registration.getKey(), "com.google.android.c2dm.intent.RECEIVE", _data, "collapse_key", "help");
	}

	private void send(String _appPackage, String _action, Bundle _extras, String _key, String _value) {
		Intent intent = new Intent(_action);
		intent.setPackage(_appPackage);
		intent.addCategory(_appPackage);
		intent.putExtras(_extras);
		intent.putExtra(_key, _value);
		mContext.sendBroadcast(intent);
	}
}
