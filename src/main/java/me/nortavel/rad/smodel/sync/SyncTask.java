package me.nortavel.rad.smodel.sync;

import android.content.Context;
import android.os.Bundle;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.List;

import junit.framework.Assert;

import me.nortavel.rad.smodel.QModel;
import me.nortavel.rad.smodel.SModel;
import me.nortavel.rad.smodel.database.DatabaseHelper;
import me.nortavel.rad.smodel.syncservice.SyncService;
import me.nortavel.rad.smodel.util.ProcessingException;
import me.nortavel.rad.smodel.util.RADAConfig;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;

@DatabaseTable(tableName = SyncTask.TABLE_NAME)
public class SyncTask {

	/** Column name SyncTask's PRIMARY KEY. */
	public final static String COLUMN_ID = "id";

	private final static int MAXIMUM_FAILED_REQUESTS = 3;
	private final static int MAXIMUM_FAILED_SESSIONS = 3;
	private final static long ERRORONEUOUS_SYNC_TASK_DELAY = 3 * 60 * 1000;
	private final static long ERRORONEUOUS_SYNC_TASK_LONG_DELAY = 10 * 60 * 1000;
	
	
	/** Action type GET. */
	public static final int ACTION_GET = 1;

	/** Action type POST. */
	public static final int ACTION_POST = 2;
	
	/** Action type PUT. */
	public static final int ACTION_PUT = 3;
	
	/** Action type DELETE. */
	public static final int ACTION_DELETE = 4;
	
	
	/** Priority OUTDATED */
	public static final int PRIORITY_OUTDATED = 0;
	/** Priority LOW */
	public static final int PRIORITY_LOW = 1;
	/** Priority MEDIUM */
	public static final int PRIORITY_MEDIUM = 2;
	/** Priority HIGH */
	public static final int PRIORITY_HIGH = 3;
	
	
	/** SyncTask result not started. */
	public static final int SYNC_NOT_STARTED = 0;
	
	/** SyncTask result is busy. */
	public static final int SYNC_BUSY = 1;
	
	/** SyncTask result success on GET and POST. */
	public static final int SYNC_SUCCESS = 2;
	
	/** SyncTask result failed. */
	public static final int SYNC_FAILED = 4;

	/** The table field name of the SModel class name. */
	public static final String COLUMN_NAME_SMODEL_CLASS_NAME = "mSModelClassName";

	/** The table field name of the SModels Id. */
	public static final String COLUMN_NAME_SMODEL_ID = "mSModelId";

	/**
	 * The table field name of the action to be executed: get, post, put or delete.
	 */
	public static final String COLUMN_NAME_SYNC_METHOD = "mSyncMethod";


	/** The table field name of the flag telling if the task is being executed. */
	public static final String COLUMN_NAME_IS_EXECUTING = "mIsExecuting";

	
	/** The table field name of the timestamp for the next execution. */
	public static final String COLUMN_NAME_EXECUTE_AFTER = "mExcuteAfter";
	
	
	/**
	 * The table field name of the interval of executing the SyncTask (if more
	 * than one needed).
	 */
	public static final String COLUMN_NAME_INTERVAL = "mInterval";
	

	/** The table field name of priority. */
	public static final String COLUMN_PRIORITY = "mPriority";
	
	
	/** The tables name. This is a unique identifier in the database. */
	public static final String TABLE_NAME = "sync_tasks";



	@DatabaseField
	String mCollapseKey;
	
	@DatabaseField
	private String mExceptionSource;
	
	@DatabaseField(columnName = COLUMN_NAME_EXECUTE_AFTER)
	long mExecuteAfter = 0;
	
	/**
	 * Not a column, so the count restarts at 0 whenever the task is reloaded from the database.
	 */
	private int mFailedRequests;
	
	@DatabaseField
	boolean mIsExecuting;
	
	@DatabaseField(columnName = COLUMN_NAME_INTERVAL)
	private int mInterval = 0;

	private Exception mExecutionException;
	/**
	 * Not a column, so a reloaded task starts as SYNC_NOT_STARTED.
	 */
	int mSyncState = SYNC_NOT_STARTED;
	int mHttpResultCode = 0;

	boolean mInitialized = true;
	
	@DatabaseField(columnName = COLUMN_ID, id = true)
	protected long mId = 0;

	Dao<SModel, Long> mSModelDao;

	SModel mSModel;

	Class<? extends SModel> mSModelClass;
	@DatabaseField(columnName = COLUMN_NAME_SMODEL_CLASS_NAME)
	String mModelClassName;
	@DatabaseField(columnName = COLUMN_NAME_SMODEL_ID)
	long mSModelId;
	
	private long mSModelLocalId;
	@DatabaseField(columnName = COLUMN_NAME_SYNC_METHOD)
	int mSyncMethod;
	@DatabaseField(columnName = COLUMN_PRIORITY)
	private int mPriority = 0;
	private long mStartedAd;
	@DatabaseField
	private int mTotalFailedSessions;

	/**
	 * Constructs a new SyncTask Object. This is needed for ORMLite in order to
	 * be able to load values from the database.
	 */
	protected SyncTask() {
		// Tasks loaded by ORMLite only have their columns set. mSModelClass, mSModelDao and
		// mSModel are not persisted, so they must be resolved later by initializeSyncTaskIfNeeded.
		mInitialized = false;
	}

	/**
	 * Creates a SyncTask to either {@code ACTION_GET} or {@code ACTION_POST}
	 * the corresponding SModel given in the {@code _modelClass}.
	 * 
	 * @param _sModelId
	 * 			The id of the corresponding SModel.
	 * @param _sModelLocalId
	 * 			The local id of the corresponding SModel.
	 * @param _modelClass
	 *            The class of the corresponding SModel.
	 * @param _syncMethod
	 *            {@code ACTION_GET}, {@code ACTION_POST}, {@code
	 *            ACTION_DELETE} or {@code ACTION_PUT}.
	 * @param _priority
	 * "The priority of this sync task. PRIORITY_OUTDATED, PRIORITY_LOW, PRIORITY_MEDIUM or PRIORITY_HIGH"
	 * @param _interval
	 *            If set, interval for mExecuteAfter in the database will be automatically
	 *            set by the SyncExecutor.
	 */
	public SyncTask(long _sModelId, long _sModelLocalId, Class<? extends SModel> _modelClass,
			 int _syncMethod, int _priority, int _interval) {
		mSModelClass = _modelClass;
		mModelClassName = mSModelClass.getName();
		mSModelId = _sModelId;
		mSModelLocalId = _sModelLocalId;
		mSyncMethod = _syncMethod;
		mPriority = _priority;
		// A new task is due immediately.
		mExecuteAfter = RADAConfig.Time();
		
		// HIGH priority tasks may not repeat on an interval.
		if(mPriority == PRIORITY_HIGH && _interval != 0){
			throw new RuntimeException("not allowed to set interval when priority is HIGH");
		} 
		mInterval = _interval;
	}

	/**
	 * Initializes the SyncTask with a DatabaseHelper.
	 * 
	 * @param _databaseHelper
	 *            DatabaseHelper from which a Dao can be obtained in order to
	 *            access the database.
	 */
	public void initializeSyncTaskIfNeeded(DatabaseHelper _databaseHelper) {
		if(!mInitialized){
			try {
				mSModelClass = (Class<? extends SModel>) Class.forName(mModelClassName);
				mSModelDao = _databaseHelper.getSModelDao(mSModelClass);
				mSModel = mSModelDao.queryForId(mSModelId);
				
				// A GET for a model with no local row gets a blank instance, so processGET has an
				// object to fill. setAccessible allows non-public no-arg constructors.
				if (mSModel == null
						&& mSyncMethod == ACTION_GET) {
					Constructor<? extends SModel> cc = mSModelClass
							.getDeclaredConstructor();
					cc.setAccessible(true);
					mSModel = cc.newInstance();
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}

			// Set even when an exception was caught, so initialization is not retried. mSModel may
			// then stay null, which executeSync reports as a failure.
			mInitialized = true;
		}
	}
	
	
	
	/**
	 * Executes a SyncTask.
	 * 
	 * @param _databaseHelper
	 *            DatabaseHelper to get a Dao object from in order to perform
	 *            database operations.
	 * @param _context
	 *            
	 * @return One of the three following states of the SyncTask:
	 *         {@code SYNC_SUCCESS}, {@code SYNC_BUSY}, {@code SYNC_FAILED}.
	 */
	public int executeSync(DatabaseHelper _databaseHelper, Context _context) {

		Assert.assertNotNull(_databaseHelper);
		mStartedAd = RADAConfig.Time();
		
		// Starts as success. Only the error paths and the outdated branch change it to
		// SYNC_FAILED.
		mSyncState = SYNC_SUCCESS;
		
		if (!mInitialized)
			initializeSyncTaskIfNeeded(_databaseHelper);

		try {
			if(mSModel == null){
				throw new ProcessingException(new NullPointerException("mSModel is null"));
			}
			// QModel subclasses run their own work, and no HTTP request is built for them.
			if (QModel.class.isAssignableFrom(mSModelClass)) {
				QModel syncTaskModel = (QModel) mSModel;
				syncTaskModel.executeAndWrite(_databaseHelper, _context);
			} else {
				HttpRequestWrapper requestWrapper = buildHttpRequestWrapper();
				
				// Reloads the persisted columns first, so a priority set to PRIORITY_OUTDATED
				// elsewhere is seen by the check below. Fields without @DatabaseField, such as
				// mFailedRequests and mSyncState, keep their in-memory values.
				_databaseHelper.getSyncTaskDao().refresh(this);

				if (getPriority() != PRIORITY_OUTDATED) {
					
					// Send Request
					requestWrapper.doRequest();
					mHttpResultCode = requestWrapper.getResultCode();
					
					// Only a positive result code counts as a received response. Zero or negative
					// is treated as a failed request.
					if (mHttpResultCode > 0)
						processResult(requestWrapper.getResultSource(),
								requestWrapper.getResultCode(),
								_databaseHelper);
					else {
						HttpException httpException = new HttpException(
								"Http code: "
										+ requestWrapper.getResultCode()
										+ " - Source result: "
										+ requestWrapper.getResultSource());
				
						processExecutionError(httpException, _databaseHelper, null);
					}
				} else {
					// This branch only sets the in-memory state and writes nothing to the
					// database.
					mExecutionException = new Exception("Priority of task was set to outdated.");
					mSyncState = SyncTask.SYNC_FAILED;
					
				}

			}
		} catch (SocketTimeoutException e) {
			processExecutionError(e, _databaseHelper, null);
		} catch (ClientProtocolException e) {
			processExecutionError(e, _databaseHelper, null);
		} catch (IOException e) {
			processExecutionError(e, _databaseHelper, null);
		} catch (SecurityException e) {
			processExecutionError(e, _databaseHelper, null);
		} catch (IllegalArgumentException e) {
			processExecutionError(e, _databaseHelper, null);
		} catch (SQLException e) {
			processExecutionError(e, _databaseHelper, null);
		} catch (ProcessingException e) {
			processExecutionError(e, _databaseHelper, null);
		}

		return mSyncState;
	}

	private HttpRequestWrapper buildHttpRequestWrapper() {
		List<NameValuePair> _parameters = null;
		String _protocol = HttpRequestWrapper.DEFAULT_SCHEME;

		// Only POST and PUT send parameters. GET and DELETE pass null.
		if (mSyncMethod == ACTION_POST || mSyncMethod == ACTION_PUT) {
			_parameters = mSModel
					.getHttpListNameValuePairs(mSyncMethod);
			
		}

		String _url = mSModel.getSyncUrl(mSyncMethod);
		int _port = mSModel.getSyncPort(mSyncMethod);
		HttpRequestWrapper requestWrapper = new HttpRequestWrapper(mSyncMethod, _url, _parameters, HttpRequestWrapper.TIMEOUT_SHORT, _port, _protocol);
		return requestWrapper;
	}
	

	
	/**
	 * This method is used to process all Exceptions thrown while executing a sync task. 
	 * It will store the exception and details inside the mSyncTask in the Database and marks it as failed. 
	 *
	 * @param _e The exception that occurred while try to execute the sync task.
	 * @param _databaseHelper DatabaseHelpter to refreh the status of the sync task on the database
	 * @param _exceptionSource The source that was fetched when this exception occurred (-not important if a "GET" or a "DELETE" sync task-)
	 */
	private void processExecutionError(Exception _e,
			DatabaseHelper _databaseHelper, String _exceptionSource) {
		_e.printStackTrace();

		try {
			// Refreshes before counting so the outdated check below uses the stored priority.
			// mFailedRequests is not a column, so the refresh leaves the count intact.
			_databaseHelper.getSyncTaskDao().refresh(this);
			++mFailedRequests;
			// Every failure from the third one on adds a session, until postponeAndReset clears
			// mFailedRequests. Once the count reaches MAXIMUM_FAILED_REQUESTS, needsExecute stops
			// retrying, so normally one session is added per round.
			if(mFailedRequests >= MAXIMUM_FAILED_REQUESTS){
				++mTotalFailedSessions;
			}
			mExecutionException = _e;
			mExceptionSource = _exceptionSource;
			if (getPriority() != PRIORITY_OUTDATED) {
				// The model is only marked with the error for PUT and DELETE, and for GET only
				// when its row is stored. A GET placeholder built during initialization has no
				// row, nor has a GET whose Dao could not be obtained. POST models are never marked.
				if(mSyncMethod != ACTION_POST && (mSyncMethod != ACTION_GET || (mSModelDao != null && mSModelDao.queryForId(mSModelId) != null))){
					if(mSModel != null){
						mSModel.setError(mExecutionException);
					}
				}
				
			} else {
				// For an outdated task, a POST model or a GET model with no stored row is removed
				// from the local table. Without a Dao (the model class or its Dao could not be
				// resolved) there is no table to remove it from.
				if(mSModelDao != null && (mSyncMethod == ACTION_POST || (mSyncMethod == ACTION_GET && mSModelDao.queryForId(mSModelId) == null))){
					mSModelDao.deleteById(mSModelId);
				}
				mExecutionException = new Exception("Priority of task was set to outdated.");
			}
			mSyncState = SyncTask.SYNC_FAILED;
			// mSyncState and mFailedRequests are not columns. This update stores
			// mTotalFailedSessions, mExceptionSource and the refreshed columns.
			_databaseHelper.getSyncTaskDao().update(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * This method processes a response of a HTTTP request. Parses the response 
	 * and stores it on a local database.
	 *
	 * @param _resultSource The body of the HTTP response.
	 * @param _resultCode The HTTP response result code.
	 * @param _databaseHelper DatabaseHelper to use to operate on the local database.
	 */
	private void processResult(String _resultSource, int _resultCode,
			DatabaseHelper _databaseHelper) {
		try {
			// A 404 for any method, or a 200 for DELETE, removes the local model row. An error code
			// for PUT or DELETE, which read nothing from the body, fails the task. Every other
			// positive code goes to the method handler.
			if (_resultCode == 404 || (mSyncMethod == ACTION_DELETE && _resultCode == 200)) {
				_databaseHelper.getSModelDao(mSModelClass).deleteById(getSModelId());
			} else if (_resultCode >= 400 && (mSyncMethod == ACTION_PUT || mSyncMethod == ACTION_DELETE)) {
				throw new ProcessingException(new HttpException("Http code: " + _resultCode + " - Source result: " + _resultSource));
			} else {
				switch (mSyncMethod) {
				case ACTION_GET:
					mSModel.processGET(_resultSource, _databaseHelper);
					break;
				case ACTION_POST:
					mSModel.processPOST(_resultSource, _databaseHelper);
					// Reloads before writing, so only the server-assigned id replaces mSModelId.
					// Other stored columns are not overwritten with stale in-memory values.
					_databaseHelper.getSyncTaskDao().refresh(this);
					mSModelId = mSModel.getId();
					_databaseHelper.getSyncTaskDao().update(this);
					break;
				case ACTION_PUT:
					mSModel.processPUT(_resultSource, _databaseHelper);
					break;
				}
			}
		} catch (SQLException e) {
			// Parsing errors keep the response body as the exception source.
			processExecutionError(e, _databaseHelper, _resultSource);
		} catch (ProcessingException e) {
			processExecutionError(e, _databaseHelper, _resultSource);
		}

	}

	/**
	 * This method will return if a SyncTask is ready to be executed by the Executor.
	 *
	 * @return A boolean value. TRUE: when this SyncTask can be executed by the executor 
	 * FALSE: otherwise
	 * 
	 */
	public boolean needsExecute() {
		boolean execute = false;
		if(mPriority != PRIORITY_OUTDATED){
			// SYNC_BUSY and SYNC_SUCCESS tasks are never executed again.
			if (mSyncState == SYNC_NOT_STARTED) {
				execute = true;
			} else if(mSyncState == SyncTask.SYNC_FAILED){
	
				//We don't want to retry immediately again
				switch(mPriority){
				case PRIORITY_LOW:
				case PRIORITY_MEDIUM:
				case PRIORITY_HIGH:
					// A failed task is retried in the same session until MAXIMUM_FAILED_REQUESTS
					// failures. An unknown priority value is always retried.
					if (mFailedRequests < MAXIMUM_FAILED_REQUESTS) {
						execute = true;
					}
					break;
				default:
					execute = true;
					break;
				}
				
			} else if (mSyncState == SyncTask.SYNC_SUCCESS){
				//if execution was successful we don't want to execute again.
			} 
		}
		return execute;
	}
	
	/**
	 * This method returns if the SModel of a failed POST task should be deleted.
	 * 
	 * @return mSyncMethod is ACTION_POST && mSyncState is SYNC_FAILED && deleteOrPostPone() is 0
	 */
	public boolean sModelNeedsDelete(){
		// True for a failed POST that deleteOrPostPone will not postpone, so its unsent model can
		// be dropped.
		return mSyncMethod == ACTION_POST && mSyncState == SyncTask.SYNC_FAILED && deleteOrPostPone() == 0;
	}
	
	/**
	 * Returns a value of milliseconds to postpone the execution of a {@link SyncTask}. If this value is 0, this sync task 
	 * should be removed from the Queue of sync tasks.
	 *
	 * @return The amount of milliseconds to postpone the next execution of the {@link SyncTask}. if 0 then Synctasks should be removed.
	 */
	public long deleteOrPostPone(){
		long milliseconds = 0;
		
		if(mPriority != PRIORITY_OUTDATED){
			// A non-zero interval always wins, whether the last run succeeded or failed.
			if(mInterval != 0){
				milliseconds = mInterval;
			} else {
				switch(getSyncstate()){
				case SyncTask.SYNC_SUCCESS:
					break;
				// Only MEDIUM tasks are postponed after a failure. A failed LOW, HIGH or OUTDATED
				// task without an interval returns 0 and is removed.
				default:
					switch(mPriority){
					case PRIORITY_MEDIUM:
						// A MEDIUM task gives up (returns 0) only after MAXIMUM_FAILED_SESSIONS
						// sessions and a response code between 1 and 500 other than 408. With no
						// response (code 0) or a code above 500, it keeps being postponed.
						if (!(mTotalFailedSessions >=  MAXIMUM_FAILED_SESSIONS
								&& 
								(mHttpResultCode <= 500 && mHttpResultCode >= 1 && mHttpResultCode != 408))){
							// The first failed session waits 3 * 60 * 1000 = 180000 ms. Every
							// other count, including 0, waits 10 * 60 * 1000 = 600000 ms. In DEBUG
							// both waits are 1000 ms.
							if(mTotalFailedSessions == 1){
								
								milliseconds = RADAConfig.DEBUG? 1000 : ERRORONEUOUS_SYNC_TASK_DELAY;
							} else {
								milliseconds = RADAConfig.DEBUG? 1000 : ERRORONEUOUS_SYNC_TASK_LONG_DELAY;
							}
						}
						break;
					}
				}	
			}
		}
		
		
		return milliseconds;
	}
	
	/**
	 * Will reset the Sync task and set the mExecuteAfter to the current time + _postpone.
	 *
	 * @param _postpone The amount of milliseconds to delay the task for.
	 */
	public void postponeAndReset(long _postpone){
		// mTotalFailedSessions is not reset, so failed sessions accumulate across postponements.
		mFailedRequests = 0;
		mIsExecuting = false;
		mExceptionSource = null;
		// Makes needsExecute return true again once the task is due.
		mSyncState = SYNC_NOT_STARTED;
		mExecuteAfter = RADAConfig.Time() + _postpone;
	}

	/**
	 * Get the state of the {@link SyncTask}. {@code SYNC_NOT_STARTED},
	 * {@code SYNC_BUSY}, {@code SYNC_SUCCESS} or {@code SYNC_FAILED}.
	 * 
	 * @return The specific sync state.
	 */
	public int getSyncstate() {
		return mSyncState;
	}

	/**
	 * Get the method of the synchronization between the local Sqlite Database
	 * and the server.
	 * 
	 * @return The sync method:
	 *         <li>{@link #ACTION_DELETE}</li>
	 *         <li>{@link #ACTION_GET}</li>
	 *         <li>{@link #ACTION_POST}</li>
	 *         <li>{@link #ACTION_PUT}</li>
	 */
	public int getSyncMethod() {
		return mSyncMethod;
	}

	/**
	 * Fetches the thrown {@link Exception} of the {@link SyncTask}.
	 * @return The thrown Exception.
	 * 
	 */
	public Exception getException() {
		return mExecutionException;
	}

	/**
	 * Returns the {@link SModel}-Class that's
	 * used for this {@link SyncTask}.
	 * 
	 * @return The used SModel Class.
	 */
	public Class<? extends SModel> getSModelClass() {
		return mSModelClass;
	}

	/**
	 * Returns the specific {@link SModel}-Id in our local SqliteDatabase.
	 * 
	 * @return The ID of the current SModel.
	 */
	public Long getSModelId() {
		return mSModelId;
	}
	
	/**
	 * Returns the SModel that is used in this SyncTask
	 * @return The SModel that is used for this SyncTask
	 */
	public SModel getSModel(){
		return mSModel;
	}

	public String getSModelClassName() {
		return mModelClassName;
	}

	/**
	 * Get the source data of the HTTP response.
	 * 
	 * @return The String value of the response.
	 */
	public String getExceptionSource() {
		return mExceptionSource;
	}

	/**
	 * Tells if the {@link SyncTask} execution threw a {@link ClientProtocolException}
	 * , {@link IOException} , {@link SocketTimeoutException}.
	 * 
	 * @return True if one of the connection exceptions is thrown and false
	 *         otherwise.
	 */
	public boolean isConnectionError() {
		boolean isConError = false;
		if (mExecutionException != null) {
			Class<? extends Exception> eClass = mExecutionException.getClass();
			// The classes are compared exactly, so subclasses are not connection errors. For
			// example, an IOException subclass other than SocketTimeoutException returns false.
			if (eClass.equals(ClientProtocolException.class)
					|| eClass.equals(IOException.class)
					|| eClass.equals(SocketTimeoutException.class)) {
				isConError = true;
			}
		}
		return isConError;
	}

	@Override
	public String toString() {
		String syncMethod;

		switch (mSyncMethod) {
		case ACTION_GET:
			syncMethod = "GET";
			break;
		case ACTION_POST:
			syncMethod = "POST";
			break;
		case ACTION_PUT:
			syncMethod = "PUT";
			break;
		case ACTION_DELETE:
			syncMethod = "DELETE";
			break;
		// Unknown methods print as GET and unknown states as success.
		default:
			syncMethod = "GET";
		}

		
		
		String syncState;
		switch (mSyncState) {
		case SYNC_SUCCESS:
			syncState = "success";
			break;
		case SYNC_BUSY:
			syncState = "busy";
			break;
		case SYNC_NOT_STARTED:
			syncState = "not started";
			break;
		case SYNC_FAILED:
			syncState = "failed";
			break;
		default:
			syncState = "success";
		}
		
		return this.getClass().getSimpleName() + "(id: " + getId() + ", priority: " + mPriority + ", " + syncMethod + "|" + syncState + ", executeAfter: " + mExecuteAfter + ", startedAt: " + mStartedAd + ")" + 
				" on " + mModelClassName.substring(mModelClassName.lastIndexOf(".")+1) + "(id: " + mSModelId + ")";
	}

	
	/**
	 * The mExecuteAfter value for the Synctask.
	 * @return Timestamp after which this Synctask should be executed.
	 */
	public long getExecuteAfter() {
		return mExecuteAfter;
	}

	
	/**
	 * Set the timestamp after which the Synctask should be executed.
	 * @param _executeAfter The new value for the mExecuteAfter field of the Synctask.
	 */
	public void setExecuteAfter(long _executeAfter) {
		mExecuteAfter = _executeAfter;
	}

	/**
	 * Returns the value if the current Synctask is currently being executed.
	 * @return mIsExecuting flag returning if this Synctask is currently being executed.
	 */
	public boolean isIsExecuting() {
		return mIsExecuting;
	}

	

	/**
	 * Set the flag if the current Synctask is currently being executed.
	 * @param isExecuting TRUE:If the Synctask is currently being executed. FALSE: Otherwise.
	 */
	public void setIsExecuting(boolean isExecuting) {
		this.mIsExecuting = isExecuting;
	}

	/**
	 * Returns the priority of this task.
	 * "The priority of this sync task. PRIORITY_OUTDATED, PRIORITY_LOW, PRIORITY_MEDIUM or PRIORITY_HIGH"
	 * @return Returns the priority of this task.
	 */
	public int getPriority() {
		return mPriority;
	}

	/**
	 * Sets the priority of this task.
	 * "The priority of this sync task. PRIORITY_OUTDATED, PRIORITY_LOW, PRIORITY_MEDIUM or PRIORITY_HIGH"
	 * @param _priority of the task.
	 */
	public void setPriority(int _priority) {
		mPriority = _priority;
		
	}

	
	/**
	 * Returns the interval in miliseconds of this task. If 0 than there is no interval for this task.
	 * @return The interval set for this task.
	 */
	public int getInterval() {
		return mInterval;
	}

	
	/**
	 * Sets the interval of this task. If 0 than there is no interval set for this task. Throws if PRIORITY_HIGH is set.
	 * @param _interval to set for this task.
	 */
	public void setInterval(int _interval) {
		if(mPriority == PRIORITY_HIGH){
			throw new RuntimeException("not allowed to set interval when priority is HIGH");
		} 
		this.mInterval = _interval;
	}

	
	/**
	 * Will set the primary key for this task
	 *
	 * @param _id the id to name this task i.e. the primary key
	 */
	public void setId(long _id) {
		mId = _id;
	}
	
	/**
	 * Returns the primary key of this task.
	 * @return The primary key of this task.
	 */
	public long getId() {
		return mId;
	}


	/**
	 * Returns the timestamp when this task was started. 
	 * @return The time in milliseconds when the task was started. 0 if this task has not started.
	 */
	public long getStartedAd() {
		return mStartedAd;
	}

	/**
	 * Sets the timestamp when this task was started
	 * @param _startedAd the timestamp of starting this task. 
	 */
	public void setStartedAd(long _startedAd) {
		this.mStartedAd = _startedAd;
	}
	
	
	/**Returns the model local id of the inner model that is associated with this sync task
	 * @return The local id of the model that is associated with this sync task
	 */
	public long getSModelLocalId(){
		return mSModelLocalId;
	}
	
	
	/**
	 * Returns a bundle of information from the sync task. This is mostly used in the broadcastReceiver to return a result for a sync task
	 * @return bundle containing information from this sync task
	 */
	public Bundle toBundle(){
		Bundle b = new Bundle();
		b.putLong(SyncService.SMODEL_ID, getSModelId());
		b.putInt(SyncService.SYNCMETHOD, getSyncMethod());
		b.putString(SyncService.SYNCTASK_MODEL_CLASS_NAME, mModelClassName);
		b.putLong(SyncService.SYNCTASK_ID, getId());
		b.putInt(SyncService.SYNCTASK_RESULT, getSyncstate());
		b.putInt(SyncService.SYNCTASK_PRIORITY, getPriority());
		b.putLong(SyncService.SYNCTASK_INTERVAL, getInterval());
		b.putLong(SyncService.SMODEL_LOCALID, getSModelLocalId());
		// Every path that sets SYNC_FAILED also sets mExecutionException, so getException() is
		// non-null here.
		if(getSyncstate() == SyncTask.SYNC_FAILED){
			b.putString(SyncService.ERROR_MESSAGE, getException().getMessage());
			b.putString(SyncService.ERROR_CLASS_NAME, getException().getClass().getName());
			b.putString(SyncService.ERROR_SOURCE, getExceptionSource());
		}
		return b;
	} 
	
	public boolean isStubborn(){
		return mSyncMethod == ACTION_DELETE && mPriority == PRIORITY_MEDIUM;
	}

	/**
	 * Includes mutable and non-persisted fields. The hash changes as the task runs, so a task
	 * should not be mutated while it is a key in a hashed collection.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mCollapseKey == null) ? 0 : mCollapseKey.hashCode());
		result = prime
				* result
				+ ((mExceptionSource == null) ? 0 : mExceptionSource.hashCode());
		result = prime * result + (int) (mExecuteAfter ^ (mExecuteAfter >>> 32));
		result = prime
				* result
				+ ((mExecutionException == null) ? 0 : mExecutionException
						.hashCode());
		result = prime * result + mFailedRequests;
		result = prime * result + (int) (mId ^ (mId >>> 32));
		result = prime * result + (mInitialized ? 1231 : 1237);
		result = prime * result + mInterval;
		result = prime * result + (mIsExecuting ? 1231 : 1237);
		result = prime * result
				+ ((mModelClassName == null) ? 0 : mModelClassName.hashCode());
		result = prime * result + mPriority;
		result = prime * result
				+ ((mSModel == null) ? 0 : mSModel.hashCode());
		result = prime * result
				+ ((mSModelClass == null) ? 0 : mSModelClass.hashCode());
		result = prime * result
				+ ((mSModelDao == null) ? 0 : mSModelDao.hashCode());
		result = prime * result + (int) (mSModelId ^ (mSModelId >>> 32));
		result = prime * result + (int) (mSModelLocalId ^ (mSModelLocalId >>> 32));
		result = prime * result + (int) (mStartedAd ^ (mStartedAd >>> 32));
		result = prime * result + mSyncMethod;
		result = prime * result + mSyncState;
		result = prime * result + mTotalFailedSessions;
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
		SyncTask other = (SyncTask) obj;
		if (mCollapseKey == null) {
			if (other.mCollapseKey != null)
				return false;
		} else if (!mCollapseKey.equals(other.mCollapseKey))
			return false;
		if (mExceptionSource == null) {
			if (other.mExceptionSource != null)
				return false;
		} else if (!mExceptionSource.equals(other.mExceptionSource))
			return false;
		if (mExecuteAfter != other.mExecuteAfter)
			return false;
		if (mExecutionException == null) {
			if (other.mExecutionException != null)
				return false;
		} else if (!mExecutionException.equals(other.mExecutionException))
			return false;
		if (mFailedRequests != other.mFailedRequests)
			return false;
		if (mId != other.mId)
			return false;
		if (mInitialized != other.mInitialized)
			return false;
		if (mInterval != other.mInterval)
			return false;
		if (mIsExecuting != other.mIsExecuting)
			return false;
		if (mModelClassName == null) {
			if (other.mModelClassName != null)
				return false;
		} else if (!mModelClassName.equals(other.mModelClassName))
			return false;
		if (mPriority != other.mPriority)
			return false;
		if (mSModel == null) {
			if (other.mSModel != null)
				return false;
		} else if (!mSModel.equals(other.mSModel))
			return false;
		if (mSModelClass == null) {
			if (other.mSModelClass != null)
				return false;
		} else if (!mSModelClass.equals(other.mSModelClass))
			return false;
		if (mSModelDao == null) {
			if (other.mSModelDao != null)
				return false;
		} else if (!mSModelDao.equals(other.mSModelDao))
			return false;
		if (mSModelId != other.mSModelId)
			return false;
		if (mSModelLocalId != other.mSModelLocalId)
			return false;
		if (mStartedAd != other.mStartedAd)
			return false;
		if (mSyncMethod != other.mSyncMethod)
			return false;
		if (mSyncState != other.mSyncState)
			return false;
		if (mTotalFailedSessions != other.mTotalFailedSessions)
			return false;
		return true;
	}

}
