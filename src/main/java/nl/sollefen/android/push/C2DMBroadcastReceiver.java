package nl.sollefen.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push service's REGISTRATION and RECEIVE broadcasts and hands them to the app's
 * C2DMReceiver service.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context _context, Intent _intent) {
		C2DMBaseReceiver.runIntentInService(_context, _intent);
	}
}
