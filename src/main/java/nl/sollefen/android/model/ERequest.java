/*
 * Models one emergency request, kept in a local table through ORMLite and synced over REST as the
 * e_request entity. A requester builds it from its own user and location. A supplier's copy is
 * built from a push notification, saved at once and then given the server's request id. Each
 * request also holds a client id taken from the clock, which getSyncUrl puts in PUT URLs in place
 * of the row id. The sync overrides drop the closing reason while the request is open, and on a
 * ban response they set mBanned and keep the current id.
 */
package nl.sollefen.android.model;

import android.content.Context;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import me.nortavel.rad.smodel.database.DatabaseHelper;
import me.nortavel.rad.smodel.sync.SyncTask;
import me.nortavel.rad.smodel.sync.annotations.RESTEntity;
import me.nortavel.rad.smodel.sync.annotations.RESTField;
import me.nortavel.rad.smodel.util.RADAConfig;

import nl.sollefen.android.R;
import nl.sollefen.android.util.DistanceCalculator;

import org.apache.http.NameValuePair;

@DatabaseTable(tableName = ERequest.TABLE_NAME)
@RESTEntity(entityName="e_request", syncRelativeUrl="e_requests")
public class ERequest extends HelpAutoModel {
	public static final String TABLE_NAME = "e_requests";
	
	
	
	/**
	 * Which side of the request this device's user is on; stored only locally, since mRole carries
	 * no RESTField.
	 */
	public static final int ROLE_NONE = 0;
	public static final int ROLE_SUPPLIER = 1;
	public static final int ROLE_REQUESTER = 2;
	
	public static final int REASON_CLOSED_BY_REQUESTER = 0;
	public static final int REASON_FALSE_REQUEST = 3;
	public static final int REASON_TIMEOUT = 6;

	public static final int TYPE_HEART = 0;
	public static final int TYPE_INJURY = 1;
	public static final int TYPE_POISON = 2;
	public static final int TYPE_SUFFOCATE = 3;
	public static final int TYPE_DROWNING = 4;
	public static final int TYPE_FIRE = 5;
	public static final int TYPE_VIOLENCE = 6;
	public static final int TYPE_ONLY_112 = 7;
	
	/**
	 * readIdFromPost treats a response equal to exactly this text as a ban, the same as any
	 * response containing banned.
	 */
	private static final String ERRONEOUS_BANNED_STRING = "created:";
	
	@DatabaseField private int mRole = ROLE_NONE;
	/**
	 * Defaults to 0, the same value as REASON_CLOSED_BY_REQUESTER, so getHttpListNameValuePairs
	 * drops it from the params until mClosed is set.
	 */
	@DatabaseField @RESTField int mReasonClosed = REASON_CLOSED_BY_REQUESTER;
	
	
	@DatabaseField(columnName="closed") boolean mClosed = false;
	public static final String COLUMN_CLOSED="closed";

	/**
	 * True for requests made on this device; the push-notification constructor sets it false.
	 */
	@DatabaseField(columnName="accepted") boolean mAccepted = true;
	public static final String COLUMN_ACCEPTED = "accepted";
	
	/**
	 * Set from System.currentTimeMillis() in both constructors, and used by getSyncUrl for PUT
	 * URLs.
	 */
	@DatabaseField(columnName=COLUMN_CLIENT_E_EREQUEST_ID) @RESTField private long mClientERequestId;
	public static final String COLUMN_CLIENT_E_EREQUEST_ID = "ClientERequestId";
	
	@DatabaseField @RESTField long mAppUserId;
	@DatabaseField @RESTField int mEType;
	@DatabaseField @RESTField String mPhoneNumber;
	@DatabaseField @RESTField double mLocationLat;
	@DatabaseField @RESTField double mLocationLong;
	@DatabaseField @RESTField float mLocationPrecision;

	@DatabaseField @RESTField(writeToREST=false) private int mSupplierCount;
	/**
	 * Local only; readIdFromPost sets it true when the server response reports a ban.
	 */
	@DatabaseField private boolean mBanned;
	
	/**
	 * No-argument constructor for ORMLite to build the rows it reads.
	 */
	protected ERequest() {
		
	}
	
	/**
	 * Copies the user's id, phone number and location at creation, so later changes to the user do
	 * not change the request; nothing is saved here.
	 */
	public ERequest(AppUser _appUser, int _eType) {
		mClientERequestId = System.currentTimeMillis();// client e_request_id as primary key instead of the id

		mAppUserId = _appUser.getId();
		mEType = _eType;
		mPhoneNumber = _appUser.getPhoneNumber();
		mRole = ROLE_REQUESTER;
		mLocationLat =_appUser.getLocationLat();
		mLocationLong =_appUser.getLocationLong();
		mLocationPrecision = _appUser.getLocationPrecision();
	}
	
	
	/**
	 * Builds the supplier's copy of a request announced by a push, leaving AppUserId and the phone
	 * number unset. mClientERequestId is set before create so the stored row carries it, and
	 * SQLException is thrown when the insert or the id change fails.
	 */
	public ERequest(PushNotification _pushNotification, DatabaseHelper _databaseHelper) throws SQLException {
		//Store locally
		mEType = _pushNotification.getEType();
		mLocationLat = _pushNotification.getLatitude();
		mLocationLong = _pushNotification.getLongitude();
		mLocationPrecision = _pushNotification.getPrecision();
		mClientERequestId=System.currentTimeMillis();
		mAccepted = false;
		setSynchronizedId(true);
		
		mRole = ROLE_SUPPLIER;
		
		//Save the ERequest to the database using the clientErequestId, then change the id attribute.
		_databaseHelper.getSModelDao(ERequest.class).create(this);
		
		changeId(_databaseHelper, _pushNotification.getERequestId());
	}
	
	
	/**
	 * Removes the reason_closed pair while the request is open. The match is remembered and
	 * removed after the loop, because removing inside a for-each would throw
	 * ConcurrentModificationException; if several pairs matched, only the last is removed.
	 */
	@Override
	public List<NameValuePair> getHttpListNameValuePairs(int _httpMethod) {
		List<NameValuePair> result =  super.getHttpListNameValuePairs(_httpMethod);
		
		//If this e_request has not been closed then remove the reason closed param.
		if (!mClosed) {
			NameValuePair deleteMe = null;
			for(NameValuePair nvp : result) {
				if (nvp.getName().equals("e_request[reason_closed]")) {
					deleteMe = nvp;
				}
			}
			
			if (deleteMe != null) {
				result.remove(deleteMe);
			}
			
			return result;
		} else {
			return result;
		}
		
	}
	
	@Override
	protected long readIdFromPost(String _resultSource) {
		long id = 0;
		
		
		// A response containing banned anywhere, or exactly created:, sets mBanned and returns
		// getId() unchanged instead of parsing; for created: the parent would parse the empty text
		// after the colon and throw NumberFormatException.
		if ((_resultSource.indexOf("banned")>=0)||(_resultSource.equals(ERRONEOUS_BANNED_STRING))){
			mBanned = true;
			id = getId();
		} else {
			id = super.readIdFromPost(_resultSource);
		}
		
		return id;
	}
	
	
	/**
	 * Marks the request closed locally; from then on reason_closed is sent with value 0.
	 */
	public void setClosedByAppUser() {
		mReasonClosed = REASON_CLOSED_BY_REQUESTER;
		mClosed=true;
	}
	
	public boolean isClosed() {
		return mClosed;
	}
	
	/**
	 * The parent returns the URL with the device_id query appended, so for PUT the row id just
	 * before ? is swapped for the client id: with id 42 and client id 5000, .../42?device_id=...
	 * becomes .../5000?device_id=.... If the id is not found right before ?, the URL stays as it
	 * is.
	 */
	@Override
	public String getSyncUrl(int _syncMethod) {
		String result = super.getSyncUrl(_syncMethod);
		
		//Use the client request id for the PUT method's url.
		if (_syncMethod==SyncTask.ACTION_PUT) {
			// The id is replaced only where it ends the path, before the device and key query.
			result = result.replaceAll("/"+getId()+"\\?", "/"+getClientERequestId()+"?");
			
			if (RADAConfig.DEBUG) {
				Log.i("ERquest", "PUT method: using client request id");
			}
		}
		
		return result;
	}
	
	public boolean isBanned() {
		return mBanned;
	}
	
	public long getClientERequestId() {
		return mClientERequestId;
	}

	public void setClientERequestId(long clientERequestId) {
		mClientERequestId = clientERequestId;
	}

	public int getSupplierCount() {
		return mSupplierCount;
	}

	public void setSupplierCount(int supplierCount) {
		mSupplierCount = supplierCount;
	}

	/**
	 * Maps mEType to a localized label; a type with no case returns the empty string.
	 */
	public String getTypeDescription(Context _context) {
		String result = "";
		
		switch(mEType) {
			case TYPE_HEART: result=_context.getResources().getString(R.string.heart); break;
			case TYPE_INJURY: result=_context.getResources().getString(R.string.injury); break;
			case TYPE_POISON: result=_context.getResources().getString(R.string.poison_flat); break;
			case TYPE_DROWNING: result=_context.getResources().getString(R.string.drowning_flat); break;
			case TYPE_FIRE: result=_context.getResources().getString(R.string.fire); break;
			case TYPE_VIOLENCE: result=_context.getResources().getString(R.string.violence); break;
			case TYPE_SUFFOCATE: result=_context.getResources().getString(R.string.suffocation); break;
			case TYPE_ONLY_112: result=_context.getResources().getString(R.string.call_only_112_flat); break;
		}
		return result;
	}
	
	public double getLocationLat() {
		return mLocationLat;
	}
	
	public double getLocationLong() {
		return mLocationLong;
	}
	
	/**
	 * GeoPoint takes integer microdegrees, so each coordinate is multiplied by a million and
	 * truncated toward zero: 52.3731234 becomes 52373123.
	 */
	public GeoPoint getLocation() {
		return new GeoPoint((int)(mLocationLat*1E6), (int)(mLocationLong*1E6));
	}
	
	/**
	 * Distance from this request's location to the given point, with m. appended to the number
	 * that DistanceCalculator returns.
	 */
	public String getDistanceDescription(double _lat, double _long) {
		DistanceCalculator distanceCalculator = new DistanceCalculator(mLocationLat, mLocationLong, _lat,_long);
		
		return (distanceCalculator.getDistanceInMeters())+"m.";
	}
	
	public String getLocationDescription() {
		String result = "";
		return result;
	}
	
	public int getRole() {
		return mRole;
	}
	
	public int getEType() {
		return mEType;
	}

	public void setAccepted(boolean _accepted) {
		mAccepted =_accepted;
	}
	
	public boolean isAccepted() {
		return mAccepted;
	}
	
	
}
