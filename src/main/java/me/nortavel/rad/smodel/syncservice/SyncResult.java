package me.nortavel.rad.smodel.syncservice;

import android.os.Bundle;

import java.sql.SQLException;
import java.util.Observable;

import me.nortavel.rad.smodel.SModel;
import me.nortavel.rad.smodel.sync.SyncTask;

/**
 * 
 * <b>File:</b> me.nortavel.rad.smodel.syncservice.SyncResult<br>
 * <b>Description:</b> The class thats subscribing to SyncService
 * will receive this in Observer.update(Observable, Object)
 * You can pull the corresponding SModel from this object with
 * getSModel(SyncServiceWrapper).
 *
 */
public class SyncResult extends Observable{
	
	/* bundle vars */
	/**
	 * A SyncResult with this SyncTaskId is not bound to one SyncTask,
	 * it keeps receiving results for its SModel.
	 * <b>Be wise with this and don't use such infinite, or
	 * longrunning SyncResultObservers in general, they leak
	 * the context they are in!</b>
	 */
	public final static long NO_SYNCTASK_JUST_LISTEN = 0;
	/*
	 * bundle contents that identify the task, not the model!
	 */
	private long mSyncTaskId;
	/**
	 * Overwritten by every accepted bundle, while task id, method, interval and priority keep
	 * their constructor values.
	 */
	long mSModelId;
	long mSModelLocalId;
	int mSyncMethod;
	private long mSyncTaskInterval;
	private int mSyncTaskPriority;
	
	/*
	 * only in some bundles.
	 */
	private Class<? extends SModel> mSModelClass;
	private int mSyncTaskResult;
	String mErrorMessage = "";
	String mErrorClassName = "";
	String mErrorSource = "";

    SModel mSModel;
	
	/**
	 * @param _syncTaskId
	 * @param _id
	 * @param _localId
	 * @param _syncMethod
	 * @param _syncTaskInterval
	 * @param _syncTaskPriority
	 */
	public SyncResult(long _syncTaskId, long _id, long _localId, int _syncMethod, long _syncTaskInterval,
			int _syncTaskPriority){
		this.mSyncTaskId = _syncTaskId;
		this.mSModelId = _id;
		this.mSModelLocalId = _localId;
		this.mSyncMethod = _syncMethod;
		this.mSyncTaskInterval = _syncTaskInterval;
		this.mSyncTaskPriority = _syncTaskPriority;
	}
	
	/**
	 * Get the SModel, if you already retrieved a SyncServiceWrapper instance, use that one as param.
	 * @return SModel
	 */
	public <T extends SModel> T getSModel(SyncServiceWrapper _syncServiceWrapper){
		try {
			// mSModelClass is only set by processValuesFromBundle, so call this after an accepted
			// bundle; before that the class is null. On SQLException the previously loaded model,
			// or null, is returned.
			mSModel = _syncServiceWrapper.getDao(mSModelClass).queryForId(mSModelId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Unchecked cast: T must match the class named in the bundle, or the caller's assignment
		// throws ClassCastException.
		return (T) mSModel;
	}
	
	
	/**
	 * 
	 * @param _bundle
	 * @return true if the bundle belongs to this SyncResult
	 */
	public boolean processResultBundle(Bundle _bundle){
		
		// Bundle.getLong yields 0 for a missing key, so a bundle without a task id matches a
		// NO_SYNCTASK_JUST_LISTEN listener through the last clause, whatever its model.
		long _syncTaskId = _bundle.getLong(SyncService.SYNCTASK_ID);
		int _syncMethod = _bundle.getInt(SyncService.SYNCMETHOD);
		long _autmodelLocalId = _bundle.getLong(SyncService.SMODEL_LOCALID);
		
		/*
		 * a listener with SyncTaskId 0 also accepts results of sync method 2
		 * for its own local SModel id
		 */
		if(( mSyncTaskId == NO_SYNCTASK_JUST_LISTEN //
				&& _syncMethod == SyncTask.ACTION_POST //
				&& _autmodelLocalId == mSModelLocalId) //
				|| _syncTaskId == mSyncTaskId ) {
			
			/* go through the bundle */
			processValuesFromBundle(_bundle);			
			/* notify observers */
			setChanged();
			// Notify only after the fields are updated, so observers read this bundle's values;
			// without setChanged() Observable would not notify at all.
			notifyObservers(null);
			
			/* return successful processing */
			return true;
		} 
		
		/* return failed processing */
		return false;
	}
	
	/**
	 * get and stores all the values: autmodelId, classname etc from a bundle into
	 * the instance variables so they are easily reachable.
	 * @param _bundle
	 */
	
	private void processValuesFromBundle( Bundle _bundle ) {
		/* what class is the AutModel of? a string */
		mSModelId = _bundle.getLong( SyncService.SMODEL_ID );
		String modelClassName = _bundle.getString( SyncService.SYNCTASK_MODEL_CLASS_NAME );
		try {
			mSModelClass = (Class<? extends SModel>) Class.forName(modelClassName);
		} catch (ClassNotFoundException e1) {
			// The class from an earlier bundle is kept when this name cannot be resolved.
			e1.printStackTrace();
		}
		
		/* get the result of the sync-task */
		mSyncTaskResult = _bundle.getInt( SyncService.SYNCTASK_RESULT );
		
		/* get the error (if there is really an error) */
		
		/* clear from previous set */
		mErrorMessage = "";
		// Reset on every bundle so an earlier error does not stick to a later successful result.
		mErrorClassName = "";
		mErrorSource = "";
		
		if( _bundle.containsKey( SyncService.ERROR_MESSAGE )) {
			mErrorMessage = _bundle.getString( SyncService.ERROR_MESSAGE );
			// getString returns null for absent keys, so these two can be null even when a message
			// is present.
			mErrorClassName = _bundle.getString( SyncService.ERROR_CLASS_NAME );
			mErrorSource = _bundle.getString( SyncService.ERROR_SOURCE );
		}
				
	}
	
	public int getSyncMethod() {
		return mSyncMethod;
	}
	
	public String getErrorMessage(){
		return mErrorMessage;
	}
	
	public String getErrorClassName(){
		return mErrorClassName;
	}
	
	public String getErrorSource(){
		return mErrorSource;
	}
	
	public int getSyncTaskResult(){
		return mSyncTaskResult;
	}
	
	public long getSyncTaskPriority(){
		return mSyncTaskPriority;
	}
	
	public long getInterval(){
		return mSyncTaskInterval;
	}

    public long getSyncTaskId(){
        return mSyncTaskId;
    }
	
	public String toString(){
		return "syctask id: " + getSyncTaskId() + " - internval: " + getInterval() + " - syncmethod: " + getSyncMethod();
	}
	
}
