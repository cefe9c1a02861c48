package nl.sollefen.android.model;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import me.nortavel.rad.smodel.sync.SyncTask;
import me.nortavel.rad.smodel.sync.annotations.RESTEntity;
import me.nortavel.rad.smodel.sync.annotations.RESTField;
import me.nortavel.rad.smodel.util.RADAConfig;
import me.nortavel.rad.smodel.util.Util;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Models the device's app user as a database row and a REST resource: seven alarm-type interest
 * flags, an extra flag, contact details and the last location. The constructor fills every field
 * and seeds the location from the system's last known fix, and HelpTrackerService later overwrites
 * the three location fields as new fixes come in. The two overrides shape sync requests:
 * getSyncUrl swaps the host on production PUTs, and getHttpListNameValuePairs appends the OS type
 * and device ID, then cuts a PUT down to location pairs unless mFullUpdate is set.
 */
@DatabaseTable(tableName = AppUser.TABLE_NAME)
@RESTEntity(entityName="app_user", syncRelativeUrl="app_users")
public class AppUser extends HelpAutoModel {
	public static final String TABLE_NAME = "app_users";
	private static final String TAG = "AppUser";
	
	public static final String COLUMN_FULL_UPDATE = "full_update";

	public static final String DEVICE_ANDROID = "android";
	
	@DatabaseField
	@RESTField(readFromREST=false)
	private String mAndroidPushId;
	
	/**
	 * hasAnyETypeSet ORs the seven interest flags, and HelpTrackerService uses that result to
	 * choose passive tracking when it has no accepted ERequest.
	 */
	@DatabaseField
	@RESTField
	private boolean mTypeHart;
	@DatabaseField
	@RESTField
	private boolean mTypeInjury;
	@DatabaseField
	@RESTField
	private boolean mTypePoison;
	@DatabaseField
	@RESTField
	private boolean mTypeChoking;
	@DatabaseField
	@RESTField
	private boolean mTypeDrowning;
	@DatabaseField
	@RESTField
	private boolean mTypeFire;
	@DatabaseField
	@RESTField
	private boolean mTypeViolence;
	/**
	 * Synced like the type flags but left out of hasAnyETypeSet, so on its own it does not keep
	 * tracking running.
	 */
	@DatabaseField
	@RESTField
	private boolean mBigEnabled;
	
	@DatabaseField
	private String mLastName; 
	@DatabaseField
	private String mPostalCode;
	@DatabaseField
	private String mPhoneNumber;

	/**
	 * Location in degrees, with accuracy in meters as given by Android's Location; 0 in both
	 * coordinates means no location yet. These three are package-private, unlike the other fields.
	 */
	@DatabaseField
	@RESTField
	double mLocationLong;
	@DatabaseField
	@RESTField
	double mLocationLat;
	@DatabaseField
	@RESTField
	float mLocationPrecision;
	
	/**
	 * False by default, so a PUT posts only location pairs. Set true to
	 * send every field.
	 */
	@DatabaseField(columnName=COLUMN_FULL_UPDATE)
	private boolean mFullUpdate = false; 

	
	// used by OrmLite
	protected AppUser() {
		super();
	}

	/**
	 * Fills every field through its setter, then reads the last known fix through the Context,
	 * which must be able to return the location service.
	 */
	public AppUser(String _androidPushId, boolean _typeHart,
			boolean _typeInjury, boolean _typePoison, boolean _typeChoking,
			boolean _typeDrowning, boolean _typeFire, boolean _typeViolence,
			boolean _bigEnabled, String _phoneNumber, String _postalCode,
			String _lastName, Context _context) {
		super();
		setAndroidPushId(_androidPushId);
		setTypeHart(_typeHart);
		setTypeInjury(_typeInjury);
		setTypePoison(_typePoison);
		setTypeChoking(_typeChoking);
		setTypeDrowning(_typeDrowning);
		setTypeFire(_typeFire);
		setTypeViolence(_typeViolence);
		setBigEnabled(_bigEnabled);
		setPhoneNumber(_phoneNumber);
		setLastName(_lastName);
		setPostalCode(_postalCode);
		setLastKnownLocation(_context);
	}
	
	@Override
	//use this to save dataobject to different location
	public String getSyncUrl(int _syncMethod) {
		String result = super.getSyncUrl(_syncMethod);
		// Only for a PUT in production is the push host prefix swapped for the location host.
		// Any other URL passes through unchanged.
		if (_syncMethod == SyncTask.ACTION_PUT && RADAConfig.ENV == RADAConfig.ENV_PRODUCTION) result = result.replace("http://push.rescue-service.example/", "http://location.rescue-service.example/");
		// String.replace leaves the URL unchanged when the prefix is absent, so a URL with another
		// host passes through even on a production PUT.
		return result;
	}
	
	/**
	 * Prefers the network fix over GPS and uses GPS only when the network fix is null. If neither
	 * exists, the location fields keep their default 0, so hasLocationSet stays false.
	 */
	private void setLastKnownLocation(Context _context) {
		LocationManager locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
		Location networkLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		Location gpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (networkLoc != null) {
			setLocationLong(networkLoc.getLongitude());
			setLocationLat(networkLoc.getLatitude());
			setLocationPrecision(networkLoc.getAccuracy());
			if (RADAConfig.DEBUG) Toast.makeText(_context, "Set last known location via networkListener", Toast.LENGTH_SHORT).show();
		} else if (gpsLoc != null) {
			setLocationLong(gpsLoc.getLongitude());
			setLocationLat(gpsLoc.getLatitude());
			setLocationPrecision(gpsLoc.getAccuracy());
			if (RADAConfig.DEBUG) Toast.makeText(_context, "Set last known location via gpsListener", Toast.LENGTH_SHORT).show();
		} else {
			if (RADAConfig.DEBUG) Toast.makeText(_context, "Error: no last known location available via networkListener or gpsListener", Toast.LENGTH_SHORT).show();
		}
	}
		
	
	/**
	 * On a PUT without mFullUpdate, only pairs whose name contains "location_" survive, and that
	 * drops the two pairs added here as well: of app_user[os_type], app_user[device_id] and a
	 * location pair, only the location pair is sent. Other methods keep every pair.
	 */
	@Override
	public List<NameValuePair> getHttpListNameValuePairs(int _httpMethod) {
		List<NameValuePair> result = super.getHttpListNameValuePairs(_httpMethod);
		NameValuePair osType = new BasicNameValuePair("app_user[os_type]", DEVICE_ANDROID);
		NameValuePair deviceId =  new BasicNameValuePair("app_user[device_id]", Util.getDeviceID());

		// The superclass must return a modifiable list, or these add calls throw.
		result.add(osType);
		result.add(deviceId);
		
		// unless a full update is requested, only send the location values on update
		if (!mFullUpdate && _httpMethod == SyncTask.ACTION_PUT) {
			// Filtering fills a new list, so the superclass list is left with all its pairs.
			List<NameValuePair> tempResult = result;
			result = new ArrayList<NameValuePair>();
			for (NameValuePair nvp : tempResult) {
				// indexOf is a substring test, so the match may sit anywhere in the name, e.g.
				// inside the brackets.
				if (nvp.getName().indexOf("location_") >= 0) {
					result.add(nvp);
				}
			}
		}

		// In debug builds, logs each pair that is actually returned, after filtering.
		if (RADAConfig.DEBUG) {
			Log.i(TAG, "posted value pairs");
			for (NameValuePair nvp : result) {
				Log.i(TAG, "Valuepair: " + nvp.getName() + "=" + nvp.getValue());
			}
		} 
		return result;
	}
	
	
	
	/**
	 * Both coordinates must be non-zero, so a fix exactly on the equator or the zero meridian
	 * counts as not set.
	 */
	public boolean hasLocationSet() {
		return mLocationLat != 0 && mLocationLong != 0;
	}

	public String getAndroidPushId() {
		return mAndroidPushId;
	}

	/**
	 * mBigEnabled is not part of this test.
	 */
	public boolean hasAnyETypeSet() {		
		return isTypeChoking() || isTypeDrowning() || isTypeFire() || isTypeHart() || isTypeInjury() || isTypePoison() || isTypeViolence();
	}
	
	public double getLocationLat() {
		return mLocationLat;
	}

	public void setLocationLat(double locationLat) {
		this.mLocationLat = locationLat;
	}

	public double getLocationLong() {
		return mLocationLong;
	}

	public void setLocationLong(double locationLong) {
		this.mLocationLong = locationLong;
	}

	/**
	 * Converts degrees to integer microdegrees by truncation, e.g. latitude 52.3702157 becomes
	 * 52370215.
	 */
	public GeoPoint getLocation() {
		return new GeoPoint((int) (mLocationLat * 1e6), (int) (mLocationLong * 1e6));
	}

	public float getLocationPrecision() {
		return mLocationPrecision;
	}

	public void setLocationPrecision(float locationPrecision) {
		this.mLocationPrecision = locationPrecision;
	}

	public boolean isTypeHart() {
		return mTypeHart;
	}

	public void setTypeHart(boolean typeHart) {
		this.mTypeHart = typeHart;
	}

	public boolean isTypeInjury() {
		return mTypeInjury;
	}
	
	/**
	 * Decides whether getHttpListNameValuePairs sends all pairs or only location pairs on a PUT.
	 * The flag is mapped to the full_update column.
	 */
	public void setFullUpdate(boolean _fullUpdate) {
		this.mFullUpdate = _fullUpdate;
	}


	public void setTypeInjury(boolean typeInjury) {
		this.mTypeInjury = typeInjury;
	}

	public boolean isTypePoison() {
		return mTypePoison;
	}

	public void setTypePoison(boolean typePoison) {
		this.mTypePoison = typePoison;
	}

	public boolean isTypeChoking() {
		return mTypeChoking;
	}

	public void setTypeChoking(boolean typeChoking) {
		this.mTypeChoking = typeChoking;
	}

	public boolean isTypeDrowning() {
		return mTypeDrowning;
	}

	public void setTypeDrowning(boolean typeDrowning) {
		this.mTypeDrowning = typeDrowning;
	}

	public boolean isTypeFire() {
		return mTypeFire;
	}

	public void setTypeFire(boolean typeFire) {
		this.mTypeFire = typeFire;
	}

	public boolean isTypeViolence() {
		return mTypeViolence;
	}

	public void setTypeViolence(boolean typeViolence) {
		this.mTypeViolence = typeViolence;
	}

	public boolean isBigEnabled() {
		return mBigEnabled;
	}

	public void setBigEnabled(boolean bigEnabled) {
		this.mBigEnabled = bigEnabled;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String lastName) {
		this.mLastName = lastName;
	}

	public String getPostalCode() {
		return mPostalCode;
	}

	public void setPostalCode(String postalCode) {
		this.mPostalCode = postalCode;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.mPhoneNumber = phoneNumber;
	}

	public void setAndroidPushId(String androidPushId) {
		this.mAndroidPushId = androidPushId;
	}

	/**
	 * Mixes the same fields that equals compares, with 1231/1237 for booleans and bit patterns for
	 * the floating values. mFullUpdate and anything in HelpAutoModel are left out, so objects
	 * differing only there hash alike.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((mAndroidPushId == null) ? 0 : mAndroidPushId.hashCode());
		result = prime * result + (mBigEnabled ? 1231 : 1237);
		result = prime * result
				+ ((mLastName == null) ? 0 : mLastName.hashCode());
		long temp;
		temp = Double.doubleToLongBits(mLocationLat);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(mLocationLong);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + Float.floatToIntBits(mLocationPrecision);
		result = prime * result
				+ ((mPhoneNumber == null) ? 0 : mPhoneNumber.hashCode());
		result = prime * result
				+ ((mPostalCode == null) ? 0 : mPostalCode.hashCode());
		result = prime * result + (mTypeChoking ? 1231 : 1237);
		result = prime * result + (mTypeDrowning ? 1231 : 1237);
		result = prime * result + (mTypeFire ? 1231 : 1237);
		result = prime * result + (mTypeHart ? 1231 : 1237);
		result = prime * result + (mTypeInjury ? 1231 : 1237);
		result = prime * result + (mTypePoison ? 1231 : 1237);
		result = prime * result + (mTypeViolence ? 1231 : 1237);
		return result;
	}

	/**
	 * Requires the exact same class and compares the fields one by one. Doubles and floats are
	 * compared by bit pattern, so NaN equals NaN, while 0.0 and -0.0 differ.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AppUser other = (AppUser) obj;
		if (mAndroidPushId == null) {
			if (other.mAndroidPushId != null)
				return false;
		} else if (!mAndroidPushId.equals(other.mAndroidPushId))
			return false;
		if (mBigEnabled != other.mBigEnabled)
			return false;
		if (mLastName == null) {
			if (other.mLastName != null)
				return false;
		} else if (!mLastName.equals(other.mLastName))
			return false;
		if (Double.doubleToLongBits(mLocationLat) != Double
				.doubleToLongBits(other.mLocationLat))
			return false;
		if (Double.doubleToLongBits(mLocationLong) != Double
				.doubleToLongBits(other.mLocationLong))
			return false;
		if (Float.floatToIntBits(mLocationPrecision) != Float
				.floatToIntBits(other.mLocationPrecision))
			return false;
		if (mPhoneNumber == null) {
			if (other.mPhoneNumber != null)
				return false;
		} else if (!mPhoneNumber.equals(other.mPhoneNumber))
			return false;
		if (mPostalCode == null) {
			if (other.mPostalCode != null)
				return false;
		} else if (!mPostalCode.equals(other.mPostalCode))
			return false;
		if (mTypeChoking != other.mTypeChoking)
			return false;
		if (mTypeDrowning != other.mTypeDrowning)
			return false;
		if (mTypeFire != other.mTypeFire)
			return false;
		if (mTypeHart != other.mTypeHart)
			return false;
		if (mTypeInjury != other.mTypeInjury)
			return false;
		if (mTypePoison != other.mTypePoison)
			return false;
		if (mTypeViolence != other.mTypeViolence)
			return false;
		return true;
	}
}
