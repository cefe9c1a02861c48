package nl.sollefen.android.controller;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import java.sql.SQLException;

import me.nortavel.rad.smodel.sync.SyncTask;
import me.nortavel.rad.smodel.util.RADAConfig;
import me.nortavel.rad.smodel.util.Util;

import nl.sollefen.android.model.AppUser;
import nl.sollefen.android.model.ERequest;
import nl.sollefen.android.util.DistanceCalculator;

/**
 * Background location tracker whose state picks the listeners: NONE stops the service, PASSIVE
 * uses network only, ACTIVE uses network plus GPS. Each accepted fix is written to the AppUser row
 * and announced with a LOCATION_UPDATE broadcast.
 */
public class HelpTrackerService extends Service implements LocationListener {
	
	/**
	 * Receivers must match this exact string. It spells HelpTrackService, not the class name.
	 */
	public static final String LOCATION_UPDATE = "nl.sollefen.android.controller.HelpTrackService.LOCATION_UPDATE";
	
	private static final int STATE_NONE = 0;
	private static final int STATE_PASSIVE = 1;
	private static final int STATE_ACTIVE = 2;
	
	/**
	 * Minimum gaps in ms: 1000 / 2 = 500 ms while active, 1000 * 60 * 10 = 600000 ms (10 minutes)
	 * while passive.
	 */
	private static final long MIN_GAP_LOCATION_UPDATE_ACTIVE = 1000 / 2;
	private static final long MIN_GAP_LOCATION_UPDATE_PASSIVE = 1000 * 60 * 10;
	
	private HelpSyncServiceWrapper mHelpSyncServiceWrapper;
	private boolean mIsListeningNetwork;
	private LocationManager mLocationNetworkManager;
	private boolean mIsListeningGPS;
	private LocationManager mLocationGPSManager;

	private AppUser mAppUser;
	private ERequest mERequest;
	/**
	 * Starting at STATE_NONE means the first refresh that yields PASSIVE or ACTIVE counts as a
	 * change and starts listeners. A first result of NONE is no change, so nothing is stopped or
	 * started.
	 */
	private int mState = STATE_NONE;
	private int mPreviousState;
	
	

	@Override
	public IBinder onBind(Intent _intent) {
		// we never allow binds to this Service
		return null;
	}

	/**
	 * Every start re-reads the db and re-evaluates state. A repeat start with an unchanged state
	 * leaves the listeners as they are.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Util.setDeviceIdIfNeeded(this);
		// initialize the service
		init();
		// update all used data that is available on this moment
		refreshData();
		// depending on state, we want to enable our location listeners
		updateLocationListeners();
		
		// keep this service running, so location changes keep being synced

		return START_STICKY;
	}
	
	/**
	 * The wrapper is created once and reused by every later start until onDestroy closes it.
	 */
	private void init() {
		// if not yet started, create a new wrapper for the active Android context
		if (mHelpSyncServiceWrapper == null) {
			mHelpSyncServiceWrapper = new HelpSyncServiceWrapper(this);
		}
	}
	
	public void onDestroy() {
		stopNetworkListener();
		stopGPSListener();
		mHelpSyncServiceWrapper.close();
		if (RADAConfig.DEBUG) Toast.makeText(this, "HelpTrackerService Stopped", Toast.LENGTH_SHORT).show();
	}
	
	private void refreshData() {
		// if we have an AppUser, try to get the newest data or a new value from the db
		if (mHelpSyncServiceWrapper.oneAppUserExists()) {
			if (mAppUser != null) {
				try {
					// On failure the cached user is dropped so the block below reloads it from the
					// db.
					mHelpSyncServiceWrapper.getDao(AppUser.class).refresh(mAppUser);
				} catch (SQLException e) {
					e.printStackTrace();
					mAppUser = null;
				}
				
			}
			if (mAppUser == null) {
				mAppUser = mHelpSyncServiceWrapper.queryAppUser();
				// (0,0) means no fix yet. A fix with either coordinate exactly 0 is not copied
				// here.
				if (mCurrentLat != 0 && mCurrentLong != 0) {
					// a position was received before the AppUser was available, so store it in the db now
					mAppUser.setLocationLat(mCurrentLat);
					mAppUser.setLocationLong(mCurrentLong);
					try {
						mHelpSyncServiceWrapper.update(mAppUser, SyncTask.PRIORITY_MEDIUM);
						if (RADAConfig.DEBUG) Toast.makeText(this, "location set - new way", Toast.LENGTH_SHORT).show();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					
				}
			}
		} else {
			mAppUser = null;
		}
		
		if (mHelpSyncServiceWrapper.oneActiveERequestExists()) {
			if (mERequest == null) {
				mERequest = mHelpSyncServiceWrapper.queryERequest();
			} else {
				try {
					mHelpSyncServiceWrapper.getDao(ERequest.class).refresh(mERequest);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		} else {
			mERequest = null;
		}
		
		// Taken before mState changes so updateLocationListeners can detect the transition.
		mPreviousState = mState;
		// ACTIVE wins over PASSIVE: an accepted ERequest keeps tracking even if the user has no
		// alarm types set.
		if (mERequest != null && mERequest.isAccepted()) {
			// when we have an accepted ERequest, we are in active state
			mState = STATE_ACTIVE;
		} else if (mAppUser != null && mAppUser.hasAnyETypeSet()) {
			// when no ERequest is set, but the user is interested in one of the HELP!-alarms, we are in passive state
			mState = STATE_PASSIVE;
		} else {
			// no AppUser, or user has no interests set, so we are no longer listening and will exit this Service
			mState = STATE_NONE;
		}
	}

	private void updateLocationListeners() {
		// lets only do something if the status changed
		if (mPreviousState != mState) {
			if (RADAConfig.DEBUG) Toast.makeText(this, "Changing from state " + mPreviousState + " to state " + mState, Toast.LENGTH_SHORT).show();
			// stop all listeners and recreate the ones needed for the new state
			stopNetworkListener();
			stopGPSListener();
			if (mState == STATE_NONE) {
				// no interests set and no alarms active, so this service is no longer needed
				stopSelf();
			} else if (mState == STATE_PASSIVE) {
				// personal interest are set this time, and no alarms are active
				startNetworkListener();
			} else if (mState == STATE_ACTIVE) {
				// we have an active ERequest, so use both network and GPS to get the best possible location
				startNetworkListener();
				startGPSListener();
			}
		}
	}
	
	private void stopGPSListener() {
		if (mLocationGPSManager != null) {
			mLocationGPSManager.removeUpdates(this);
			mLocationGPSManager = null;
			if (RADAConfig.DEBUG) Toast.makeText(this, "gpsListener stopped", Toast.LENGTH_SHORT).show();
		}
		// The flag is cleared even when no manager was held, so a later start can retry.
		mIsListeningGPS = false;
	}

	private void stopNetworkListener() {
		if (mLocationNetworkManager != null) {
			mLocationNetworkManager.removeUpdates(this);
			mLocationNetworkManager = null;
			if (RADAConfig.DEBUG) Toast.makeText(this, "networkListener stopped", Toast.LENGTH_SHORT).show();
		}
		// The flag is cleared even when no manager was held, so a later start can retry.
		mIsListeningNetwork = false;
	}

	private void startNetworkListener() {
		// we only want to start our listener when we are not currently listening
		if (!mIsListeningNetwork) {
			if (mLocationNetworkManager == null) {
				mLocationNetworkManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			}
			if (mLocationNetworkManager != null) {
				
				// make sure we set the correct duration
				long minGap;
				if (mState == STATE_ACTIVE) {
					minGap = MIN_GAP_LOCATION_UPDATE_ACTIVE;
				} else {
					minGap = MIN_GAP_LOCATION_UPDATE_PASSIVE;
				}
				if (RADAConfig.DEBUG) Toast.makeText(this, "netWorkListener started with interval " + minGap, Toast.LENGTH_SHORT).show();

				// populate the values from the last known location when they are not present yet
				if (mCurrentLat == 0 && mCurrentLong == 0) {
					Location loc = mLocationNetworkManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					onLocationChanged(loc);
				}
				// Network updates also need 20 m of movement. GPS uses 0 so every fix arrives.
				mLocationNetworkManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minGap, 20, this);
				mIsListeningNetwork = true;
			} else {
				if (RADAConfig.DEBUG) Toast.makeText(this, "netWorkListener not available", Toast.LENGTH_SHORT).show();
			}
			
		}
	}
	
	private void startGPSListener() {
		if (!mIsListeningGPS) {
			if (mLocationGPSManager == null) {
				mLocationGPSManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			}
			if (mLocationGPSManager != null) {
				if (RADAConfig.DEBUG) Toast.makeText(this, "gpsListener started", Toast.LENGTH_SHORT).show();
				// Always the active gap, since GPS is only started in STATE_ACTIVE.
				mLocationGPSManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_GAP_LOCATION_UPDATE_ACTIVE, 0, this);
				mIsListeningGPS = true;
			} else {
				if (RADAConfig.DEBUG) Toast.makeText(this, "gpsListener not available", Toast.LENGTH_SHORT).show();
			}
		}
		
	}

	public void onStatusChanged(String _provider, int _status, Bundle _extras) {
		//ignore
	}

	public void onProviderEnabled(String _provider) {
		//ignore
	}

	public void onProviderDisabled(String _provider) {
		//ignore
	}
	
	/**
	 * 0,0 is the "no fix" marker. Accuracy starts at 1000 m, so the first fix with any accuracy
	 * replaces it.
	 */
	double mCurrentLong = 0;
	double mCurrentLat = 0;
	float mCurrentAccuracy = 1000;//default to 1 km
	
	public void onLocationChanged(Location _location) {
		//one gets informed of a changed in position, lets check for better accuracy
		if (_location != null) {
			double nextLat = _location.getLatitude();
			double nextLong = _location.getLongitude();
			float nextAccuracy = 1000;  
			
			if (_location.hasAccuracy()) {
				// when we got an accuracy result, replace the default value; without accuracy it stays on 1000
				nextAccuracy = _location.getAccuracy();
			}

			DistanceCalculator dc = new DistanceCalculator(mCurrentLat, mCurrentLong, nextLat, nextLong);
			
			// Example: current accuracy 50 m, new accuracy 200 m. A new point 350 m away is taken
			// (350 > 200), one 150 m away is dropped.
			if (mCurrentLat == 0 && mCurrentLong == 0) {
				// no previous location yet (still 0,0), so take whatever we get
				setNewLocation(nextLat, nextLong, nextAccuracy);
			} else if (nextAccuracy <= mCurrentAccuracy) {
				// when the accuracy is better the last value, we must take this value.
				setNewLocation(nextLat, nextLong, nextAccuracy);
			} else if (dc.getDistanceInMeters() > nextAccuracy) {
				// we moved further than the new accuracy, so the new location is still an improvement
				setNewLocation(nextLat, nextLong, nextAccuracy);
			}
		}
	}

	/**
	 * The in-memory fix is updated even without an AppUser. refreshData later copies only lat and
	 * long from it, not accuracy.
	 */
	private void setNewLocation(double _newLat, double _newLong, float _newAccuracy) {
		mCurrentLat = _newLat;
		mCurrentLong = _newLong;
		mCurrentAccuracy = _newAccuracy;

		if (mAppUser != null) {
			try {
				// make sure we work on the newest data before updating
				mHelpSyncServiceWrapper.refresh(mAppUser);

				mAppUser.setLocationLat(mCurrentLat);
				mAppUser.setLocationLong(mCurrentLong);
				mAppUser.setLocationPrecision(mCurrentAccuracy);
				
				mHelpSyncServiceWrapper.update(mAppUser, SyncTask.PRIORITY_MEDIUM);
				if (RADAConfig.DEBUG) Toast.makeText(this, "location set - old way", Toast.LENGTH_SHORT).show();

				// lets broadcast this event
				Intent intent = new Intent(LOCATION_UPDATE);
				// Sent only after the db update succeeded. On SQLException there is no broadcast,
				// but the in-memory fix is already replaced.
				sendBroadcast(intent);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
}
