/*
 * Home screen that sets the device id, when needed, before HomeActivity's onCreate runs.
 */
package nl.sollefen.android;

import android.os.Bundle;

import me.nortavel.rad.smodel.util.Util;

public class HelpappActivity extends HomeActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Util.setDeviceIdIfNeeded(this);
		super.onCreate(savedInstanceState);
	}

		
}
