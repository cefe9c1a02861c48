/*
 * Map counterpart of the app's base activity. It sets the device id on creation and lazily owns
 * one HelpSyncServiceWrapper, closed in onDestroy. It wraps the subclass layout in the shared base
 * layout that holds the title, and shares the same options menu and slide animations. Its menu
 * filter checks only for PreferencesActivity and InfoActivity in the class name. setContentView
 * must run before setTextViewTitle, because txtvTitle lives in the base layout.
 */
package nl.sollefen.android;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import me.nortavel.rad.smodel.util.RADAConfig;
import me.nortavel.rad.smodel.util.Util;

import nl.sollefen.android.controller.HelpSyncServiceWrapper;
import nl.sollefen.android.controller.HelpTrackerService;

import roboguice.activity.RoboMapActivity;

public class HelpBaseMapActivity extends RoboMapActivity {

    private static final int MENU_PREFERENCES = Menu.FIRST;
	private static final int MENU_INFO = Menu.FIRST + 1;

	// NOTE that the DB object is available for all sub activities.
	// this removes the need for multiple DB instances!
	private HelpSyncServiceWrapper mHelpSyncServiceWrapper;

	@Override
	protected boolean isRouteDisplayed() {
		// The map framework requires this override; returning false reports that no route is
		// shown.
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    // Sets the device id before subclass setup that follows super.onCreate.
	    Util.setDeviceIdIfNeeded(this);
		
	}
	
	public HelpSyncServiceWrapper getSyncServiceWrapper() {
		if(mHelpSyncServiceWrapper == null) {
			mHelpSyncServiceWrapper = new HelpSyncServiceWrapper(this);
		}
		return mHelpSyncServiceWrapper;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(mHelpSyncServiceWrapper != null) {
			mHelpSyncServiceWrapper.close();
		}
	}
	
	/**
	 * Start the HelpTrackerService
	 */
	protected void startHelpTrackerService() {
		Intent intent = new Intent(Intent.ACTION_SYNC, null,  HelpBaseMapActivity.this,  HelpTrackerService.class);
		startService(intent);
	}
	
	@Override
	public void setContentView(int id) {
		LayoutInflater inflater = LayoutInflater.from(this);

		// Base layout wraps the subclass layout inside linContent, so the title view is available
		// afterwards.
		View v = inflater.inflate(R.layout.base, null);
		LinearLayout linContent = (LinearLayout) v.findViewById(R.id.linContent);
		
		linContent.addView(inflater.inflate(id, null));
		
		// set our contentview to be the new view
		super.setContentView(v);
	
	}
	
	
	public void setContentView(int layoutResID, String title) {
		
		setContentView(layoutResID);

		setTextViewTitle(title);
	}
	
	
	protected void setTextViewTitle(CharSequence title) {
		TextView txtvTitle = (TextView) findViewById(nl.sollefen.android.R.id.txtvTitle);
		txtvTitle.setText(title);
		
	}
	
    public boolean onCreateOptionsMenu(Menu menu) {
        // Example: a map screen whose name contains neither PreferencesActivity nor InfoActivity
        // gets both items, even if its name starts with Activate.
        if(this.getClass().getSimpleName().indexOf("PreferencesActivity") == -1 &&
           this . getClass().getSimpleName().indexOf("InfoActivity") == -1) {
            
        	menu.add(0, MENU_PREFERENCES, 0, R.string.menu_preferences).setIcon(android.R.drawable.ic_menu_preferences);
            menu.add(0, MENU_INFO, 0, R.string.menu_info).setIcon(android.R.drawable.ic_menu_info_details);
        }

        // Debug only: two database reset items.
        if(RADAConfig.DEBUG) {
	        menu.add(0, Menu.FIRST + 1336, 0, "hard db reset").setIcon(android.R.drawable.ic_menu_revert);
	        menu.add(0, Menu.FIRST + 1337, 0, "soft db reset").setIcon(android.R.drawable.ic_menu_sort_by_size);
        }

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case MENU_PREFERENCES:
            Intent pref = new Intent(this, PreferencesActivity.class);
            startActivity(pref);
            // Runs after startActivity, so the vertical transition overrides the default slide.
            setInfoPendingTransition(false);
            break;
        case MENU_INFO:
            Intent info = new Intent(this, InfoActivity.class);
            startActivity(info);
            setInfoPendingTransition(false);
            break;
        case Menu.FIRST + 1336:
        	this.getSyncServiceWrapper().resetDB();
        	Toast.makeText(this, "db reset succesful", Toast.LENGTH_SHORT).show();
        	break;
        case Menu.FIRST + 1337:
        	this.getSyncServiceWrapper().deleteAllExceptAppUser();
        	Toast.makeText(this, "db reset except AppUser succesful", Toast.LENGTH_SHORT).show();
        	break;
        default:
        	// do nothing
        	break;
        }
        // Returns false for every item, handled or not.
        return false;
    }

	/**
	 * Set default animation when finish is called
	 */
	@Override
    public void finish() {
    	super.finish();
    	// Every screen except HelpappActivity slides out to the right when it finishes.
    	if(!this.getLocalClassName().equals("HelpappActivity"))
    		this.setDefaultPendingTransition(true);
    }

	@Override
    public void startActivityForResult(Intent intent, int requestCode) {
    	super.startActivityForResult(intent, requestCode);
    	this.setDefaultPendingTransition(true);
    }


	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Opening another screen slides in from the right, the opposite of finish.
		this.setDefaultPendingTransition(false);
	}

	private void setDefaultPendingTransition(boolean direction) {
        if(direction) {
	    	this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        else {
	    	this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
	}
	
	protected void setInfoPendingTransition(boolean direction) {
        if(direction) {
	    	this.overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
        }
        else {
	    	this.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
        }
	}
	
	protected void cancelSystemBarPushNotifications() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the push notification posted under NEW_PUSH_ID.
		notificationManager.cancel(C2DMReceiver.NEW_PUSH_ID);
	}
}
