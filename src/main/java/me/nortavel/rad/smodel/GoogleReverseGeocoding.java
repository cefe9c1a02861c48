package me.nortavel.rad.smodel;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.util.List;

import me.nortavel.rad.smodel.util.ProcessingException;

/**
 * Class to provide reverse geocoding information for coordinates
 * such as the address and the locality, using the Android Geocoder.
 *
 */
@DatabaseTable(tableName = GoogleReverseGeocoding.TABLE_NAME)
public class GoogleReverseGeocoding extends QModel {

	public static final String TABLE_NAME = "google_reverse_geocoding";
	
	/* All fields */
	@DatabaseField private double mLatitude;
	@DatabaseField private double mLongitude;
	@DatabaseField private String mAddress;
	@DatabaseField private String mLocality;
	
	/* Constructors */
	private GoogleReverseGeocoding() {};

	public GoogleReverseGeocoding(double _latitude, double _longitude) {
		mLatitude = _latitude;
		mLongitude = _longitude;
	}

	/**
	 * We perform the heavywork to retrieve the address and the locality with
	 * reverse geocoding. Trailing house numbers are stripped from the address.
	 * 
	 */
	@Override
	protected void doHeavyWork(Context _context) throws ProcessingException {
		// The Geocoder is built for every call, so this needs a live Context and never runs
		// without one.
		Geocoder geocoder = new Geocoder(_context);
		try {
			// At most one result is asked for. An empty list leaves the address and locality
			// unchanged, which is null if they were never set.
			List<Address> addresses = geocoder.getFromLocation(mLatitude, mLongitude, 1);
			if (addresses.size() > 0) {
				Address address = addresses.get(0);
				mLocality = address.getLocality();
				try {
					// Strips one to four trailing digits, for example "Main Street 12" becomes
					// "Main Street " with the space kept.
					mAddress = address.getAddressLine(0).replaceAll("[0-9]{1,4}$", "");
				} catch (IllegalArgumentException | NullPointerException e) {
					// An address without address lines falls back to the locality, so the address
					// can end up equal to it.
					mAddress = address.getLocality();
				}
			}
		} catch (IOException e) {
			// Geocoder reports network and service failures as IOException; callers only see
			// ProcessingException.
			throw new ProcessingException(e);
		}
	}
	
	public String getAddress() {
		return mAddress;
	}
	
	public String getLocality() {
		return mLocality;
	}
	
}
