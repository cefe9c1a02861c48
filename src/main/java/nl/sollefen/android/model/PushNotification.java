/*
 * Turns an incoming push message, a Bundle whose values are all read as strings, into a record
 * kept in the push_notifications table. validPush can check a bundle before construction, because
 * the constructor requires a numeric push_type and that is the only key it reads unconditionally.
 * Optional keys fill the request id, title, message, type and location, and absent keys leave the
 * field defaults. ERequest's supplier constructor reads the type, location and request id from
 * this object, and mConsumed records whether the user has acted on it.
 */
package nl.sollefen.android.model;

import android.os.Bundle;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import me.nortavel.rad.smodel.SModel;

@DatabaseTable(tableName = PushNotification.TABLE_NAME)
public class PushNotification extends SModel {
	public static final String TABLE_NAME = "push_notifications";

	//PUSH TYPES
	public static final int PUSH_TYPE_DEFAULT = 99;
	/**
	 * validPush accepts only the types it lists, so PUSH_TYPE_SELF_BANNED,
	 * PUSH_TYPE_SELF_ALERT_NEW and PUSH_TYPE_DEFAULT are rejected.
	 */
	public static final int PUSH_TYPE_SUP_ALERT_NEW = 1;
	public static final int PUSH_TYPE_SUP_OVERTIME = 5;
	public static final int PUSH_TYPE_SUP_CLOSED = 3;
	public static final int PUSH_TYPE_SUP_FALSE_TWICE = 9;
	public static final int PUSH_TYPE_SUP_FALSE_ONCE = 7;
	
	public static final int PUSH_TYPE_SELF_BANNED = 11;
	public static final int PUSH_TYPE_SELF_ALERT_NEW = 2;
	public static final int PUSH_TYPE_SELF_OVERTIME = 4;
	public static final int PUSH_TYPE_SELF_FALSE_TWICE = 8;
	public static final int PUSH_TYPE_SELF_FALSE_ONCE = 6;
	
	

	public static final String OPEN_FOR_MORE = " Open HELP! voor meer info.";

	/**
	 * -1 marks a record whose type was never parsed; the Bundle constructor always overwrites it.
	 */
	@DatabaseField(columnName = COLUMN_PUSH_TYPE) private int mPushType=-1;
	@DatabaseField private String mTitle="";
	@DatabaseField private String mMessage="";
	@DatabaseField private int mEType=0;
	@DatabaseField(columnName = COLUMN_EREQUEST_ID) private long mERequestId=0;
	@DatabaseField private double mLatitude=0;
	@DatabaseField private double mLongitude=0;
	@DatabaseField private float mPrecision=0;

	@DatabaseField(columnName = COLUMN_CONSUMED) private boolean mConsumed=false;//set to true if reaction on push has been shown/taken by user
	/**
	 * Not a DatabaseField, so it is kept only in memory and is null on records loaded from the
	 * table.
	 */
	private Bundle mSourceBundle;
	
	public static final String COLUMN_CONSUMED = "consumed";
	public static final String COLUMN_PUSH_TYPE = "push_type";
	public static final String COLUMN_EREQUEST_ID = "e_request_id";
	
	/**
	 * Bundle keys as they arrive in the push; lla, llo and lp feed latitude, longitude and
	 * precision.
	 */
	private static final String PUSH_TYPE = "push_type";
	private static final String PUSH_TITLE = "title";
	private static final String PUSH_MESSAGE = "message";
	private static final String PUSH_E_TYPE = "e_type";
	private static final String PUSH_E_REQUST_ID = "id";
	private static final String PUSH_LATITUDE = "lla";
	private static final String PUSH_LONGITUDE = "llo";
	private static final String PUSH_PRECISION = "lp";
	
	/**
	 * No-argument constructor for ORMLite.
	 */
	private PushNotification() {
		
	}
	
	public PushNotification(Bundle _notification) {
		// getString returns null for a missing push_type, and Integer.parseInt then throws
		// NumberFormatException, as it does for any non-numeric value under the keys below.
		setPushType(Integer.parseInt(_notification.getString(PUSH_TYPE)));
		mSourceBundle = _notification;

		// Each optional key is parsed only when present, so a push without coordinates keeps
		// latitude, longitude and precision at 0.
		if (_notification.containsKey(PUSH_E_REQUST_ID)) {
			setERequestId(Long.parseLong(_notification.getString(PUSH_E_REQUST_ID)));
		}
		
		if (_notification.containsKey(PUSH_TITLE)) {
			setTitle(_notification.getString(PUSH_TITLE));
		}
		if (_notification.containsKey(PUSH_MESSAGE)) {
			setMessage(_notification.getString(PUSH_MESSAGE));
		}
		
		if (_notification.containsKey(PUSH_E_TYPE)) {
			setEType(Integer.parseInt(_notification.getString(PUSH_E_TYPE)));
		}
		
		if (_notification.containsKey(PUSH_LATITUDE)) {
			setLatitude(Double.parseDouble(_notification.getString(PUSH_LATITUDE)));
		}
		
		if (_notification.containsKey(PUSH_LONGITUDE)) {
			setLongitude(Double.parseDouble(_notification.getString(PUSH_LONGITUDE)));
		}
		
		if (_notification.containsKey(PUSH_PRECISION)) {
			setPrecision(Float.parseFloat(_notification.getString(PUSH_PRECISION)));
		}
		
	
	}
	
	/**
	 * checks if the passed bundle is a valid notification bundle
	 * @param _notification
	 * @return boolean indicating the validity of the bundle
	 */
	public static boolean validPush(Bundle _notification) {
		boolean result = false;
		if (_notification!= null) {//must have something
			if (_notification.containsKey(PUSH_TYPE)) {//must have a push type key
				// A push_type that is not a number makes parseInt throw NumberFormatException
				// instead of returning false; a null bundle or one without the key returns false.
				int pushType = Integer.parseInt(_notification.getString(PUSH_TYPE));	
				//return true if it is a wanted push type
				if (	(PUSH_TYPE_SUP_ALERT_NEW==pushType)
					||	(PUSH_TYPE_SUP_CLOSED==pushType)
					||	(PUSH_TYPE_SUP_OVERTIME==pushType)
					||	(PUSH_TYPE_SUP_FALSE_ONCE==pushType)
					||	(PUSH_TYPE_SUP_FALSE_TWICE==pushType)
					||	(PUSH_TYPE_SELF_OVERTIME==pushType)
					||	(PUSH_TYPE_SELF_FALSE_ONCE==pushType)
					||	(PUSH_TYPE_SELF_FALSE_TWICE==pushType)){
					result=true;
				}
			}
		}
		return result;
	}

	public int getPushType() {
		return mPushType;
	}

	/**
	 * Private, so the type can only be set from the bundle in the constructor.
	 */
	private void setPushType(int pushType) {
		this.mPushType = pushType;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		this.mMessage = message;
	}

	public int getEType() {
		return mEType;
	}

	public void setEType(int eType) {
		this.mEType = eType;
	}

	public long getERequestId() {
		return mERequestId;
	}

	public void setERequestId(long eRequestId) {
		this.mERequestId = eRequestId;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double latitude) {
		this.mLatitude = latitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double longitude) {
		this.mLongitude = longitude;
	}

	public float getPrecision() {
		return mPrecision;
	}

	public void setPrecision(float _precision) {
		mPrecision = _precision;
	}
	
	public Bundle getSourceBundle() {
		return mSourceBundle;
	}

	public boolean isConsumed() {
		return mConsumed;
	}

	public void setConsumed(boolean _value) {
		mConsumed = _value;
	}
	
	
	
}
