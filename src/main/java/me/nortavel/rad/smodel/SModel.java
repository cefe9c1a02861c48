package me.nortavel.rad.smodel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import me.nortavel.rad.smodel.database.DatabaseHelper;
import me.nortavel.rad.smodel.sync.HttpRequestWrapper;
import me.nortavel.rad.smodel.sync.SyncTask;
import me.nortavel.rad.smodel.sync.annotations.ListingImageDisplay;
import me.nortavel.rad.smodel.sync.annotations.ListingTextDisplay;
import me.nortavel.rad.smodel.sync.annotations.RESTEntity;
import me.nortavel.rad.smodel.sync.annotations.RESTField;
import me.nortavel.rad.smodel.util.JSONInitializer;
import me.nortavel.rad.smodel.util.ProcessingException;
import me.nortavel.rad.smodel.util.RADAConfig;
import me.nortavel.rad.smodel.util.Util;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class allows interaction with the local model in a protected way.
 */
public abstract class SModel extends Observable
{
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_LOCAL_ID = "local_id";
	public static final int STORAGE_SINGLETON = 1;
	public static final int STORAGE_SQLITE = 2;
	
	// the relevant id for the rest connection, otherwise the local id
	@DatabaseField(columnName = COLUMN_ID, id = true)
	@RESTField(name = "id")
	protected long mId = 0;
	
	// Last successful server synchronization
	@DatabaseField
	private long mLastSuccessfulSync = 0;
	
	// Last synchronization attempt
	@DatabaseField
	private long mLastSync = 0;
	
	// The message provided by a failed sync
	@DatabaseField
	private String mSyncErrorMessage;
	
	// Used to mark this object as deleted
	@DatabaseField
	protected boolean mDeleted = false;
	
	// When the object last changed client side
	@DatabaseField
	private long mLastChangedAtClient = 0;
	
	// Set to true once mId was set by the REST service
	@DatabaseField
	private boolean mSynchronizedId;
	
	// Local id e.g. for database tables
	@DatabaseField(columnName=COLUMN_LOCAL_ID)
	protected long mLocalId;
	
	/**
	 * Each object needs a default constructor.
	 */
	public SModel()
	{
		// 0 has a special meaning and marks the ID to be set
		mId = 0;
		// Zero timestamps mean the object was never synced or attempted.
		mLastSuccessfulSync = 0;
		mLastSync = 0;
		mDeleted = false;
		mLastChangedAtClient = 0;
	}
	
	/**
	 * Return this models current id. 0 means that the model does not have an 
	 * id yet!
	 * @return the current id
	 */
	public long getId()
	{
		// 0 means no id has been assigned yet.
		return mId;
	}
	
	/**
	 * Sets the id for this model
	 * @param _id
	 */
	public void setId(long _id)
	{
		mId = _id;
	}
	
	/**
	 * Called if the GET finished successfully.
	 * @param _resultSource json object as string
	 * @param _databaseHelper
	 * @throws ProcessingException
	 */
	public void processGET(String _resultSource, DatabaseHelper _databaseHelper) throws ProcessingException
	{
		Dao _dao = null;
		try
		{
			// Reload from the database before applying the JSON, so fields missing from the
			// response keep their stored values rather than the ones in memory.
			_dao = _databaseHelper.getSModelDao(this.getClass());
			// reload this one from the database
			_dao.refresh(this);
			
			// Copy all relevant values
			writeValuesFromGET(_resultSource);
			
			// Both timestamps get the same moment on success; setError only moves mLastSync.
			setLastSuccessfulSync(RADAConfig.Time());
			setLastSync(RADAConfig.Time());
			setSynchronizedId(true);
			
			// createOrUpdate inserts the row if it is not stored yet and updates it otherwise.
			_dao.createOrUpdate(this);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			// Every failure reaches the caller as a ProcessingException.
			throw new ProcessingException(e);
		} 
		catch (NumberFormatException e)
		{
			e.printStackTrace();
			throw new ProcessingException(e);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new ProcessingException(e);
		} catch (SecurityException e) {
			e.printStackTrace();
			throw new ProcessingException(e);
		}
	}
	
	/**
	 * Writes the values of the given JSON object into the fields of this object.
	 * @param _resultSource json object as string
	 * @throws ProcessingException 
	 */
	protected void writeValuesFromGET(String _resultSource) throws ProcessingException
	{
		try
		{
			// The response must be a single JSON object; arrays or invalid text end in a
			// ProcessingException.
			JSONObject _jSON = new JSONObject(_resultSource);
			
			// Read off the fields from the JSON Object
			JSONInitializer jsonIntializer = new JSONInitializer(this);
			
			jsonIntializer.updateFieldsWithJSON(_jSON, this.getClass());
			
		}
		catch (JSONException e)
		{
			throw new ProcessingException(e);
		}
		catch (NumberFormatException e)
		{
			throw new ProcessingException(e);
		}
		catch (IllegalArgumentException e)
		{
			throw new ProcessingException(e);
		}
		catch (SecurityException e) 
		{
			throw new ProcessingException(e);
		}
		catch (IllegalAccessException e)
		{
			throw new ProcessingException(e);
		} catch (NoSuchMethodException e) {
			throw new ProcessingException(e);
		} catch (InvocationTargetException e) {
			throw new ProcessingException(e);
		} catch (InstantiationException e) {
			throw new ProcessingException(e);
		} catch (ClassNotFoundException e) {
			throw new ProcessingException(e);
		}
	}
	
	/**
	 * This method is always called when POST finished and updating the id successfully.
	 * If the id returned by the server differs from the current one, the id is changed.
	 */
	public void processPOST(String _resultSource, DatabaseHelper _databaseHelper) throws ProcessingException
	{
		try
		{
			// Get the new id from the result
			long _newId = readIdFromPost(_resultSource);
			// Only rename when the server id differs; when the ids match, the row keeps its key
			// and only the sync metadata changes.
			long _oldId = getId();
			
			// Check if the key changed and if the new one was already taken by an automatically generated object
			if (_newId != _oldId)
				changeId(_databaseHelper, _newId);
			
			Dao _dao = _databaseHelper.getSModelDao(this.getClass());
			
			// Init or update meta data
			setLastSuccessfulSync(RADAConfig.Time());
			setLastSync(RADAConfig.Time());
			setSynchronizedId(true);
			// update, not createOrUpdate: the row must already exist under the current (possibly
			// renamed) id.
			_dao.update(this);
		}
		catch (JSONException e)
		{
			throw new ProcessingException(e);
		}
		catch (SQLException e)
		{
			throw new ProcessingException(e);
		}
	}

	/**
	 * Reads the new ID from the result. This is only called for a POST request (create). 
	 * The new model must be contained in the JSON object.
	 * @param _resultSource
	 * @return the id found in the result
	 * @throws JSONException if the result has no numeric id
	 */
	protected long readIdFromPost(String _resultSource) throws JSONException
	{
		long _newId = 0;
		// Check the JSON
		JSONObject _jSON = new JSONObject(_resultSource);
		
		RESTEntity _restEntity = getClass().getAnnotation(RESTEntity.class);
		
		// Use the entity's id field name if one is configured
		if (_restEntity != null && _restEntity.idFieldName().length() > 0)
		{
			// getLong throws when the key is missing or not numeric, so processPOST fails rather
			// than moving this row to the unassigned id 0.
			_newId = _jSON.getLong(_restEntity.idFieldName()); 
		}
		else
		{
			_newId = _jSON.getLong("id"); 
		}
		
		return _newId;
	}

	/**
	 * Changes the mId. This should only be called, when a POST creates an instance in
	 * the remote REST directory. See processPOST method.
	 * @param _databaseHelper
	 * @param _newId
	 * @throws SQLException
	 */
	protected void changeId(DatabaseHelper _databaseHelper, long _newId) throws SQLException
	{
		Dao _dao = _databaseHelper.getSModelDao(this.getClass());
		
		// Query for a model with this new id
		SModel _autoModel = (SModel) _dao.queryForId(_newId);
		
		// Rename so that there will be no conflict during renaming this table row
		if (_autoModel != null)
		{
			long _nextFreeId = _databaseHelper.getNextFreeId(this.getClass());
			
			_dao.updateId(_autoModel, _nextFreeId);
		}
		
		// Renames this row's primary key to the server id; the refresh then reloads the fields
		// from the renamed row.
		_dao.updateId(this, _newId);
		
		// Refresh local model
		_dao.refresh(this);
		
	}

	public void processPUT(String _resultSource, DatabaseHelper _databaseHelper) throws SQLException
	{
		Dao _dao = _databaseHelper.getSModelDao(this.getClass());
		
		// Reload this one
		_dao.refresh(this);
		
		// Set success
		setLastSuccessfulSync(RADAConfig.Time());
		setLastSync(RADAConfig.Time());
		
		_dao.update(this);
	}

	/**
	 * Called if a generic execution (PUT, DELETE, POST, GET) throws an exception or
	 * a generic error.
	 * @param _executionException
	 */
	public void setError(Exception _executionException)
	{
		// Only the in-memory fields change; the caller has to store the object.
		// mLastSuccessfulSync stays as it was, so the two timestamps show how long syncing has
		// failed.
		setLastSync(RADAConfig.Time());
		// Stored as "<exception class name>, Message: <message>"; the message part may read
		// "null".
		setSyncErrorMessage(_executionException.getClass().getName() + ", Message: " + _executionException.getMessage());
	}
	
	/**
	 * Freezes the current state of this object (its properties) to a list of name value pairs. 
	 * This is done by iterating over all the fields and getting their values.
	 * Be aware that this function can only generate values for fields annotated with RESTField
	 * where writeToREST is set to true. Names can be chosen using e.g.
	 * @RESTField(writeToREST=true, name = "customizedNameAttribute")
	 */
	public List<NameValuePair> getHttpListNameValuePairs(int _httpMethod)
	{
		List<NameValuePair> fieldNameValuePairs = new ArrayList<NameValuePair>();
		// Without a RESTEntity annotation the list stays empty; nothing is sent.
		final RESTEntity rAnno = getClass().getAnnotation(RESTEntity.class);
		
		try 
		{
			// Only allowed if the RAnnotation is set
			if (rAnno != null)
			{
				// Retrieve all fields up until the SModel class hierarchy
				for (final Field _field : Util.getAllDeclaredFieldsByScope(getClass(), SModel.class))
				{
					// Extract the RAnnotation from this field
					final RESTField fAnno = _field.getAnnotation(RESTField.class);
					// Only take fields that are enabled for writing
					if (fAnno != null && fAnno.writeToREST())
					{
						// A null result means the field was skipped (mId rules) or could not be
						// read.
						BasicNameValuePair _newValuePair = getFieldNameValuePair(rAnno, fAnno, _field, _httpMethod);
						// Only add it if this is a valid one and autogenerated id objects are not
						// sent via http POST
						if (_newValuePair != null)
							fieldNameValuePairs.add(_newValuePair);
					}
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		
		return fieldNameValuePairs;
	}

	/**
	 * Extracts the valuePair out of the Field
	 * @param _restEntity
	 * @param _restField
	 * @param _field
	 * @param _httpMethod
	 */
	private BasicNameValuePair getFieldNameValuePair(RESTEntity _restEntity, RESTField _restField, Field _field, int _httpMethod)
	{
		BasicNameValuePair _returnValue = null;
		
		// If there is no ClientGenerated id. If Client Generate Id is enabled we still don't send the generated
		// id when this is a POST
		if (!(_field.getName().equals("mId") && (!_restEntity.clientGeneratedId() || _httpMethod == SyncTask.ACTION_POST)))
		{
			try
			{
				//Create a new BasicNameValuePair
				_field.setAccessible(true);
				
				// PATH: MyEntity87687234[order_id]=4
				BasicNameValuePair _newValuePair = 
						new BasicNameValuePair(_restEntity.entityName() + "[" + getFieldStringName(_restEntity, _restField, _field) + "]", getFieldStringValue(_field));
	
				// Debugging output
				if (RADAConfig.DEBUG)
				{
					Log.i(getClass().getSimpleName(), "Valuepair: " + _newValuePair.getName() + "=" + _newValuePair.getValue());
				}
				
				_returnValue = _newValuePair;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		
		return _returnValue;
	}
	/**
	 * Converts the name of a field to its desired name/path
	 * @param _rAnno
	 * @param _fAnno
	 * @param _field
	 * @return
	 */
	private String getFieldStringName(final RESTEntity _rAnno, final RESTField _fAnno, final Field _field)
	{
		String _fieldStringName = null;
		
		// Name priority: the entity's idFieldName for mId, then the field annotation's name, then
		// the field name converted by Util.parseRailsFieldName.
		if (_field.getName().equals("mId") && _rAnno.idFieldName().length() > 0)
			_fieldStringName = _rAnno.idFieldName();
		// Read the fields name or the annotations
		else if (_fAnno.name().length() > 0)
			_fieldStringName = _fAnno.name();
		// Parse the name according to Rails needs
		else
		{
			_fieldStringName = Util.parseRailsFieldName(_field.getName());
		}
		return _fieldStringName;
	}

	/**
	 * Converts the value of the current's object field to a string
	 * @param _field
	 * @return
	 * @throws IllegalAccessException
	 */
	private String getFieldStringValue(Field _field) throws IllegalAccessException
	{
		String _stringValue = null;
		final Object _value = _field.get(this);
		
		// A null value is sent as an empty string, so the pair is still included.
		if (_value == null)
		{
			_stringValue = "";
		}
		// Format Date as ISO 8601
		else if (Date.class.isAssignableFrom(_field.getType()))
		{
			// The zone offset is written without a colon (e.g. +0100) and uses the device's
			// default time zone.
			SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			_stringValue = _dateFormat.format(_value);
		}
		// Just use toString otherwise
		else
		{
			_stringValue = _value.toString();
		}
		
		return _stringValue;
	}

	public String getSyncUrl(int _syncMethod)
	{
		String _syncUrl = null;
		StringBuilder _urlBuilder = new StringBuilder();
		
		// Get the full URL
		final RESTEntity rAnno = this.getClass().getAnnotation(RESTEntity.class);

		
		// An unknown ENV adds no base URL, and the result is only the relative path.
		switch (RADAConfig.ENV)
		{
		case RADAConfig.ENV_PRODUCTION:
			_urlBuilder.append(RADAConfig.BASE_SYNC_URL_PRODUCTION);
			break;
			
		case RADAConfig.ENV_DEVELOPMENT:
			_urlBuilder.append(RADAConfig.BASE_SYNC_URL_DEVELOPMENT);
			break;
			
		case RADAConfig.ENV_TEST:
			_urlBuilder.append(RADAConfig.BASE_SYNC_URL_TEST);
			break;
		}
		// URL line
		_urlBuilder.append(rAnno.syncRelativeUrl());
		// Add additions according to the syncMethod
		switch(_syncMethod)
		{
			case SyncTask.ACTION_GET:
				_urlBuilder.append("/");
				// With relative URL "/orders" and id 700: GET gives "/orders/700.json", PUT and
				// DELETE give "/orders/700", and POST gives "/orders", since the server assigns
				// the id.
				_urlBuilder.append(getId()); // e.g. /700.json
				_urlBuilder.append(".json");
				break;
			case SyncTask.ACTION_POST:
				break;
			case SyncTask.ACTION_PUT:
				_urlBuilder.append("/");
				_urlBuilder.append(getId());
				break;
			case SyncTask.ACTION_DELETE:
				_urlBuilder.append("/");
				_urlBuilder.append(getId());
				break;
			// Unknown methods get no suffix; the URL is just base plus relative path.
			default: // http method not found!
		}
		
		_syncUrl = _urlBuilder.toString();
		return _syncUrl;
	}
	
	/**
	 * Returns the port of the sync url for the current environment.
	 * @return Port to be used
	 */
	public int getSyncPort(int _syncMethod)
	{
		// Stays the default port for an unknown ENV; _syncMethod does not affect the port.
		int _port = HttpRequestWrapper.DEFAULT_PORT;
		
		switch (RADAConfig.ENV)
		{
		case RADAConfig.ENV_PRODUCTION:
			_port = RADAConfig.BASE_SYNC_PORT_PRODUCTION;
			break;
			
		case RADAConfig.ENV_DEVELOPMENT:
			_port = RADAConfig.BASE_SYNC_PORT_DEVELOPMENT;
			break;
			
		case RADAConfig.ENV_TEST:
			_port = RADAConfig.BASE_SYNC_PORT_TEST;
			break;
		
		}
		
		return _port;
	}
	
	public long getLastSuccessfulSync()
	{
		return mLastSuccessfulSync;
	}

	protected void setLastSuccessfulSync(long _lastSync)
	{
		this.mLastSuccessfulSync = _lastSync;
	}

	public long getLastSync()
	{
		return mLastSync;
	}

	protected void setLastSync(long _lastSync)
	{
		this.mLastSync = _lastSync;
	}

	/**
	 * Returns the last error message of a sync.
	 * @return
	 */
	public String getSyncErrorMessage()
	{
		return mSyncErrorMessage;
	}

	/**
	 * Sets the error message
	 * @param _lastErrorMessage
	 */
	protected void setSyncErrorMessage(String _lastErrorMessage)
	{
		this.mSyncErrorMessage = _lastErrorMessage;
	}
	
	/**
	 * If set to true the object will be treated as if it was deleted.
	 * @param _deleted
	 */
	public void setDeleted(boolean _deleted)
	{
		mDeleted = _deleted;
	}
	
	/**
	 * Returns the value of the deleted flag. If this is true
	 * the object is considered as deleted.
	 */
	public boolean isDeleted()
	{
		return mDeleted;
	}

	/**
	 * The time when the object was last changed on the client side
	 * @return
	 */
	public long getLastChangedAtClient() 
	{
		return mLastChangedAtClient;
	}
	
	/**
	 * Allows one to get the current value of the mSynchronizedId flag.
	 * If set to true the Id is synchronized with the server id.
	 * @return
	 */
	public boolean isSynchronizedId()
	{
		return mSynchronizedId;
	}

	/**
	 * Sets a flag that marks synchronized Models.
	 * @param serverId
	 */
	protected void setSynchronizedId(boolean serverId)
	{
		this.mSynchronizedId = serverId;
	}
	
	/**
	 * Sets the local id of this entity.
	 * @param _localId
	 */
	public void setLocalId(long _localId)
	{
		this.mLocalId = _localId;
	}
	
	/**
	 * Return the local id if set, if not returns 0
	 * @return
	 */
	public long getLocalId()
	{
		return this.mLocalId;
	}
	
	/**
	 * Returns the current values of all ListingImageDisplay annotated fields or functions.
	 * It assumes them to return Drawable and takes the Drawable image
	 * @param _context
	 * @return
	 */
	public HashMap<Integer, Drawable> getListingImageData(Context _context)
	{
		HashMap<Integer, Drawable> _hashMap = new HashMap<Integer, Drawable>();
		Drawable _graphic;
		try
		{
			// Retrieve all methods up until the SModel class hierarchy
			for (final Map.Entry<Method, ListingImageDisplay> set : Util.getAllDeclaredMethodsAndAnnotationsByScope(getClass(), SModel.class, ListingImageDisplay.class).entrySet())
			{
				// Annotated methods are called with the Context as their only argument and must
				// return a Drawable, or the cast fails.
				set.getKey().setAccessible(true);
				// Get the image
				_graphic = (Drawable) set.getKey().invoke(this, _context);
				// Get the R ID
				Integer _rId = set.getValue().resId();
				// Store at HashMap 
				_hashMap.put(_rId, _graphic);
			}
			
			// Retrieve all fields up until the SModel class hierarchy
			for (final Map.Entry<Field, ListingImageDisplay> set : Util.getAllDeclaredFieldsAndAnnotationsByScope(getClass(), SModel.class, ListingImageDisplay.class).entrySet())
			{
				set.getKey().setAccessible(true);
				// Get the image
				_graphic = (Drawable) set.getKey().get(this);
				// Get the R ID
				Integer _rId = set.getValue().resId();
				// Store at HashMap 
				_hashMap.put(_rId, _graphic);
			}
		}
		catch (IllegalArgumentException e)
		{
			// A reflection failure stops the loop; the entries collected up to that point are
			// still returned.
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return _hashMap;
	}

	/**
	 * Returns the current values of all ListingTextDisplay annotated fields or functions.
	 * @return
	 */
	public HashMap<Integer, String> getListingTextData()
	{
		HashMap<Integer, String> _hashMap = new HashMap<Integer, String>();
		String _text;
		try
		{
			// Retrieve all methods up until the SModel class hierarchy
			for (final Map.Entry<Method, ListingTextDisplay> set : Util.getAllDeclaredMethodsAndAnnotationsByScope(getClass(), SModel.class, ListingTextDisplay.class).entrySet())
			{
				// Annotated methods are invoked with no arguments; a null return, or a null field
				// value below, gives an empty text.
				set.getKey().setAccessible(true);
				// Get the text
				Object _value = set.getKey().invoke(this, null);
				_text = _value != null ? _value.toString() : "";
				// Get the R ID
				Integer _rId = set.getValue().resId();
				// Store at HashMap 
				_hashMap.put(_rId, _text);
			}
			
			// Retrieve all fields up until the SModel class hierarchy
			for (final Map.Entry<Field, ListingTextDisplay> set : Util.getAllDeclaredFieldsAndAnnotationsByScope(getClass(), SModel.class, ListingTextDisplay.class).entrySet())
			{
				set.getKey().setAccessible(true);
				// Get the text
				Object _value = set.getKey().get(this);
				_text = _value != null ? _value.toString() : "";
				// Get the R ID
				Integer _rId = set.getValue().resId();
				// Store at HashMap 
				_hashMap.put(_rId, _text);
			}
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return _hashMap;
	}
}
