package me.nortavel.rad.smodel;

import com.google.android.maps.GeoPoint;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import me.nortavel.rad.smodel.sync.HttpRequestWrapper;
import me.nortavel.rad.smodel.util.ProcessingException;

import nl.sollefen.android.helpers.MapRouteOverlay;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Class that models routes between locations as provided
 * by the REST API of Google Directions.
 */
@DatabaseTable(tableName = GoogleRoute.TABLE_NAME)
public class GoogleRoute extends SModel {
	
	public static final String TABLE_NAME = "google_routes";
	
	/* Travel modes */
	public static final int TRAVEL_BIKE = 0;
	public static final int TRAVEL_WALKING = 1;
	public static final int TRAVEL_CAR_NORMAL = 2; 
	public static final int TRAVEL_CAR_AVOID_TOLLS = 3; 
	public static final int TRAVEL_CAR_AVOID_HIGHWAYS = 4;
	public static final int TRAVEL_PUBLIC_TRANSIT = 5;
	
	/* All SQL fields */
	@DatabaseField double mSrcLat;
	@DatabaseField double mSrcLong;
	@DatabaseField double mDestLat;
	@DatabaseField double mDestLong;
	@DatabaseField(dataType= DataType.LONG_STRING) String mPathSource;
	
	/* travelmode */
	@DatabaseField private int mTravelMode;
	
	/*
	 * Constructor for a route between two coordinates with a travel mode.
	 */
	public GoogleRoute(double _srcLat, double _srcLong, double _destLat, double _destLong, int _travelMode) {
		mSrcLat = _srcLat;
		mSrcLong = _srcLong;
		mDestLat = _destLat;
		mDestLong = _destLong;
		mTravelMode = _travelMode;
	}

	/**
	 * Empty constructor needed to fill data from the database
	 */
	public GoogleRoute() {
		// Needed for ORMLite
	}
	
	/**
	 * Parses the Directions XML response into a space separated path
	 * of lat,lng pairs.
	 */
	@Override
	protected void writeValuesFromGET(String _resultSource) throws ProcessingException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// External entities and DTDs are turned off before the builder is created. Settings made
		// after newDocumentBuilder would not apply to it.
		disableFeature(dbf, "http://xml.org/sax/features/external-general-entities");
		disableFeature(dbf, "http://xml.org/sax/features/external-parameter-entities");
		disableFeature(dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
		DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(_resultSource));
			Document doc = db.parse(is);
			// Reset first, because the loop only appends and a second parse would otherwise extend
			// the old path.
			mPathSource = "";
			NodeList steps = doc.getElementsByTagName("step");
			int stepCount = steps.getLength();
			// A response without steps, such as an error status, fails here.
			// generateMapRouteOverlays depends on at least one point.
			if (stepCount == 0)
				throw new ProcessingException(new Exception("No steps"));
			for (int i = 0; i < stepCount; i++) {
				Element step = (Element) steps.item(i);

				/*
				 * Retrieve from the first step the start point, after the first
				 * step only add end points. This gives a sequential overview of
				 * the route.
				 */
				if (i==0) {
					Element start = (Element) step.getElementsByTagName("start_location").item(0);
					Element startLat = (Element) start.getElementsByTagName("lat").item(0);
					Element startLng = (Element) start.getElementsByTagName("lng").item(0);
					// The path format is "lat,lng lat,lng ...": the first step's start, then every
					// step's end, so 3 steps give 4 points.
					mPathSource+=getCharacterDataFromElement(startLat)+","+getCharacterDataFromElement(startLng);
				}
				
				/*
				 * Retrieve all endpoints(lat,long) and create a string for
				 * later use.
				 */
				Element end = (Element) step.getElementsByTagName("end_location").item(0);
				Element endLat = (Element) end.getElementsByTagName("lat").item(0);
				Element endLng = (Element) end.getElementsByTagName("lng").item(0);
				// A step without end_location, lat or lng throws a NullPointerException, which the
				// last catch wraps.
				mPathSource+=" "+getCharacterDataFromElement(endLat)+","+getCharacterDataFromElement(endLng);
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new ProcessingException(e);
		} catch (SAXException e) {
			e.printStackTrace();
			throw new ProcessingException(e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ProcessingException(e);
		}
	}

	/**
	 * Turns off a parser feature, leaving the parser as it is when it
	 * does not know the feature.
	 */
	private static void disableFeature(DocumentBuilderFactory _dbf, String _feature) {
		try {
			_dbf.setFeature(_feature, false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
	}

	/**
	 * Returns the character data of the first child of an element,
	 * or "0" if that child holds no character data.
	 * 
	 * @param e element to read
	 * @return data in String
	 */
	public String getCharacterDataFromElement(Element e) {
		Node child = e.getFirstChild();
		// A missing or non-text child yields "0", so the path gets a zero coordinate instead of a
		// parse failure.
		String data = "0";
		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			data = cd.getData();
		}
		return data;
	}

	/**
	 * Function that returns for each consecutive point on the route a MapRouteOverlay which
	 * in turn is a convenience class that can draw itself on a mapview.
	 * 
	 * @param color for the MapRouteOverlay
	 * @return List of routes
	 */
	public List<MapRouteOverlay> generateMapRouteOverlays(int _color) {
		List<MapRouteOverlay> result = new ArrayList<MapRouteOverlay> ();
		
		// Needs a path from writeValuesFromGET; with a null path this throws.
		String[] pairs = mPathSource.split(" ");
		String[] latLng = pairs[0].split(",");
		GeoPoint startGP = new GeoPoint(
				(int)(Double.parseDouble(latLng[0])*1E6), 
				(int)(Double.parseDouble(latLng[1])*1E6));
		// gp2 starts at the first point, so the first overlay runs from that point to itself and
		// each later one joins two consecutive points.
		GeoPoint gp2 = startGP;
		for(int i=0;i<pairs.length;i++) {
			latLng = pairs[i].split(",");
			GeoPoint gp1 = gp2;
			// Degrees are scaled to microdegrees and truncated toward zero, for example 52.5
			// becomes 52500000.
			gp2 = new GeoPoint(
				(int)(Double.parseDouble(latLng[0])*1E6), 
				(int)(Double.parseDouble(latLng[1])*1E6));
			result.add(new MapRouteOverlay(gp1, gp2, 2, _color));
		}
		
		return result;
	}
	
	/**
	 * Function that gives the syncurl to get the needed information to fill a
	 * column in TABLE_NAME.
	 * 
	 * @returns URL
	 */
	@Override
	public String getSyncUrl(int _syncMethod) {
		StringBuilder urlString = new StringBuilder();
		urlString.append("http://maps.googleapis.com/maps/api/directions/xml?sensor=true");
		
		/* start point */
		urlString.append("&origin=");
		// Coordinates round-trip through GeoPoint and are truncated to six decimals, for example
		// 52.1234567 is sent as 52.123456.
		urlString.append(Double.toString(getSource().getLatitudeE6()/1E6));
		urlString.append(",");
		urlString.append(Double.toString(getSource().getLongitudeE6()/1E6));
		
		/* end point */
		urlString.append("&destination=");
		urlString.append(Double.toString(getDestination().getLatitudeE6()/1E6));
		urlString.append(",");
		urlString.append(Double.toString(getDestination().getLongitudeE6()/1E6));

		/* Setup the travel mode */
		if (mTravelMode != TRAVEL_CAR_NORMAL) {
			String parameter = "walking";
			switch (mTravelMode) {
			case TRAVEL_BIKE: parameter = "bicycling"; break;
			case TRAVEL_WALKING: parameter = "walking"; break;
			case TRAVEL_PUBLIC_TRANSIT: parameter = "transit"; break;
			case TRAVEL_CAR_AVOID_TOLLS: parameter = "driving&avoid=tolls"; break;
			case TRAVEL_CAR_AVOID_HIGHWAYS: parameter = "driving&avoid=highways"; break;
			}
			urlString.append("&mode=");
			urlString.append(parameter);
		}
		
		return urlString.toString();
	}

	@Override
	public int getSyncPort(int _syncMethod) {
		// Matches the plain http scheme of the sync URL.
		return HttpRequestWrapper.DEFAULT_PORT;
	}

	public GeoPoint getSource() {
		return new GeoPoint(
			(int) (mSrcLat*1E6),
			(int) (mSrcLong*1E6)
		);
	}
	
	public GeoPoint getDestination() {
		return new GeoPoint(
			(int) (mDestLat*1E6),
			(int) (mDestLong*1E6)
		);
	}
	
	@Override
	public int hashCode() {
		// Uses the same six fields as equals, so change both together. The path counts, so routes
		// differ until they hold the same parsed path.
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(mDestLat);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(mDestLong);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((mPathSource == null) ? 0 : mPathSource.hashCode());
		temp = Double.doubleToLongBits(mSrcLat);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(mSrcLong);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + mTravelMode;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GoogleRoute other = (GoogleRoute) obj;
		if (Double.doubleToLongBits(mDestLat) != Double
				.doubleToLongBits(other.mDestLat))
			return false;
		if (Double.doubleToLongBits(mDestLong) != Double
				.doubleToLongBits(other.mDestLong))
			return false;
		if (mPathSource == null) {
			if (other.mPathSource != null)
				return false;
		} else if (!mPathSource.equals(other.mPathSource))
			return false;
		if (Double.doubleToLongBits(mSrcLat) != Double
				.doubleToLongBits(other.mSrcLat))
			return false;
		if (Double.doubleToLongBits(mSrcLong) != Double
				.doubleToLongBits(other.mSrcLong))
			return false;
		if (mTravelMode != other.mTravelMode)
			return false;
		return true;
	}

}
