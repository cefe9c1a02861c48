package me.nortavel.rad.smodel.syncservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import me.nortavel.rad.smodel.database.DatabaseHelper;
import me.nortavel.rad.smodel.sync.SyncTask;
import me.nortavel.rad.smodel.util.RADAConfig;

/**
 * 
 * <b>File:</b> me.nortavel.rad.smodel.syncservice.SyncService<br>
 * <b>Description:</b> The background service that executes SyncTasks 
 * to synchronise SModels with the REST-server.<br>
 * 
 * <b>To communicate with this service, use SyncServiceWrapper</b>
 *
 */
public abstract class SyncService 
	extends Service implements Runnable {
	
	/**
	 * Applies the configuration returned by {@link #getConfig()}.
	 */
	public SyncService(){
		// Runs inside the constructor, before subclass fields are initialised, so getConfig() must
		// not depend on them.
		getConfig().set();
	}
	
	public abstract RADAConfig getConfig();
	
    /**
     * The action of the broadcasts carrying sync results.
     * Activities with SyncServiceListeners need it in their IntentFilters:
     * {@code <action android:name="me.nortavel.rad.smodel.SyncService.ACTION_SYNC" />}
     */
	public static final String ACTION_SYNC = "me.nortavel.rad.smodel.SyncService.ACTION_SYNC";

	/** 
	 * BUNDLE EXTRAS OF EVERY BUNDLE <b>RECEIVED</b>
	 */

	public static final String SYNCTASK_ID = "SyncTaskId";
	public static final String SYNCMETHOD = "SyncMethod";
	public static final String SMODEL_LOCALID = "AutModelLocalId";
	public static final String SMODEL_ID = "SModelId";
	public static final String SYNCTASK_MODEL_CLASS_NAME = "SyncTaskModelClassName";
	/**
	 * Key under which broadcastSyncResult wraps the task bundle inside the intent.
	 */
	public static final String BUNDLE_SYNCRESULT = "SyncResultBundle";
    public static final String SYNCTASK_INTERVAL = "SynctaskInterval";
	public static final String SYNCTASK_PRIORITY = "SyncPriority";

	/**
	 * Use {@link SyncResult#getSyncTaskResult()} instead.
	 */
	public static final String SYNCTASK_RESULT = "SynctaskResult";

	/**
	 * The class name of the error, only present when the bundle carries an error.
	 */
	public static final String ERROR_CLASS_NAME = "ErrorClassName";
	/**
	 * If not success, this is the message of the error.
	 */
	public static final String ERROR_MESSAGE = "ErrorMessage";
	/**
	 * If not success, this is the source of the error.
	 */
	public static final String ERROR_SOURCE = "ErrorSource";
	/**
	 * the unique identifier of the synctask that triggered the sending of this bundle,
	 * for the app to know on listener level what just happend.
	 */
	public static final String SOURCE_SYNCTASK_ID = "SourceSyncTaskId";


	/**
	 * The connections to the database requested by this and related services/workers
	 */
	DatabaseHelper mDatabaseHelper;

	// flag for status info on running thread or not
	private boolean mRunning;
	// the thread that runs all the tasks
	private Thread mTasksThread;
	// set once onDestroy ran, so a waking delay thread starts no task thread on this instance
	private volatile boolean mDestroyed;


	@Override
	public IBinder onBind(Intent _intent) {
		// This service is local only
		return null;
	}

	public void onCreate() {
		super.onCreate();
	}

	public int onStartCommand(Intent _intent, int _flags, int _startId) {
		super.onStartCommand(_intent, _flags, _startId);

		/*
		* run the thread that executes tasks
		* run it only once
		*/
		startThread();


		// START_STICKY asks the system to recreate the service after it is killed.
		return Service.START_STICKY;

	}

    /**
     * Called from onStartCommand and from the delay thread; the flag keeps it to one task thread
     * while running, and none starts once the service is destroyed.
     */
    private synchronized void startThread(){
        if(!mRunning && !mDestroyed) {
            mRunning=true;
            mTasksThread = new Thread(this);

            mTasksThread.start();
        }
    }

	public void onDestroy() {
		super.onDestroy();
		// The loop exits once its current task is done; nulling the helper keeps releaseHelper()
		// to one call.
		mRunning = false;
		mDestroyed = true;
		if(mDatabaseHelper != null){			
			OpenHelperManager.releaseHelper();
			mDatabaseHelper = null;
		}
	}

	@Override
	public void run() {
        SyncTask syncTask;
        if(RADAConfig.DEBUG){
            l("started sync-thread");
        }
		// as long as this thread should running, it WILL be running.
		// onDestroy() will normally set the flag to false
		while( mRunning ) { 

			syncTask = getNextSyncTask();
			if( syncTask != null && syncTask.getExecuteAfter() <= RADAConfig.Time()){

                if(RADAConfig.DEBUG){
                    l("begin executing: "+syncTask.toString());
                }
                // Persist the executing flag before doing the work.
                syncTask.setIsExecuting(true);
                try {
                    getSyncTaskDao().update(syncTask);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                int burstCounter = 0;
                while(syncTask.needsExecute()){
                    /*
                     * if a syncTask is longrunning, pause every now and then,
                     * e.g. for uploading large files that need multiple requests.
                     */
                    if(burstCounter%2 == 0 && burstCounter>0){
                        SystemClock.sleep(4000);
                    }

                    syncTask.executeSync(getDatabaseHelper(), SyncService.this);

                    burstCounter++;
                }

                /*
				 * delete the SModel object locally when the SyncTask asks for it
				 */
                    if(syncTask.sModelNeedsDelete()){
                        try {
                            getDatabaseHelper().getSModelDao(syncTask.getSModel().getClass()).deleteById( syncTask.getSModelId() );
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }

                /*
				 * broadcast results to subscribers/listeners/views, wrapped in bundle.
				 */
                if( syncTask.getPriority() != SyncTask.PRIORITY_OUTDATED && syncTask.getSyncstate() != SyncTask.SYNC_NOT_STARTED
                        && syncTask.getSyncstate() != SyncTask.SYNC_BUSY) {
                    broadcastSyncResult(syncTask);
                }

                try {
                    // Reloads the columns first, so a task outdated while it ran (its listener
                    // closed) is not postponed again with its old priority and interval.
                    getSyncTaskDao().refresh(syncTask);
                    // 0 means the task is finished and deleted; any other value postpones it and
                    // every other task of the same SModel.
                    long postponeMs = syncTask.deleteOrPostPone();
                    if(postponeMs == 0){
                        getSyncTaskDao().delete(syncTask);
                        if(syncTask.isStubborn()) {
                            // Reported only after the row is already deleted.
                            reportStubbornSyncTask(syncTask);
                        }
                    } else {
                        postPoneSyncTaskAndRelated(syncTask, postponeMs);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }


                if( syncTask.getPriority() != SyncTask.PRIORITY_OUTDATED && syncTask.getSyncstate() != SyncTask.SYNC_NOT_STARTED
                        && syncTask.getSyncstate() != SyncTask.SYNC_BUSY) {
                    // Runs after the delete or postpone, and the queries exclude this task by id.
                    cleanUpSyncTasks(syncTask);
                }

                if(RADAConfig.DEBUG){
                    l("done executing: "+syncTask.toString());
                }

                continue;
			
			} else if (syncTask != null){
                // pause the thread until the next task is due; as below, the queue is read again
                // under startThread's lock, so a task queued meanwhile is run now and not after
                // the pause.
                long pausedMs;
                synchronized (this) {
                    syncTask = getNextSyncTask();
                    pausedMs = syncTask == null ? 0L : delayThreadUntillSyncTask(syncTask);
                }
                if(RADAConfig.DEBUG){
                    l("Soft-paused SyncService for "+pausedMs+" ms.");
                }
                // The delay cleared mRunning, so this thread ends here without stopSelf(); it goes
                // round again at once only if the task has become due meanwhile.
                continue;
            }

            // Reached when getNextSyncTask() returns null, also after a query error. Checked again
            // under startThread's lock: a task queued meanwhile found mRunning set and is run here.
            synchronized (this) {
                if (getNextSyncTask() != null)
                    continue;
                mRunning = false;
            }
			if(RADAConfig.DEBUG){
				l("no sync tasks anymore available to execute: stopped the sync-thread");
			}
			stopSelf();
			break;
		}
	}

    private long delayThreadUntillSyncTask(SyncTask _syncTask){
        // e.g. executeAfter 10000 and now 7500 give 2500 ms, after which a helper thread calls
        // startThread() again.
        long msDifference = _syncTask.getExecuteAfter()-RADAConfig.Time();
        if(msDifference > 0) {
            mRunning=false;
            mTasksThread=null;
            final long delayMs = msDifference;

            Thread t = new Thread(){
                @Override
                public void run() {
                    SystemClock.sleep(delayMs);
                    SyncService.this.startThread();
                }
            };

            t.start();
        } else {
            msDifference = 0L;
        }
        return msDifference;
    }

    private void cleanUpSyncTasks(SyncTask _syncTask){
        if(_syncTask.getSyncstate() == SyncTask.SYNC_SUCCESS)
            switch (_syncTask.getSyncMethod()){
                case SyncTask.ACTION_GET:
                case SyncTask.ACTION_POST:
                case SyncTask.ACTION_PUT:
                    try {
                        // One-shot tasks (interval 0) of the same SModel, due before this task
                        // started, are deleted, except DELETE tasks and this task itself.
                        List<SyncTask> relatedTasks = getSyncTaskDao().queryBuilder().where()
                                .eq(SyncTask.COLUMN_NAME_SMODEL_ID, _syncTask.getSModelId()).and()
                                .eq(SyncTask.COLUMN_NAME_SMODEL_CLASS_NAME, _syncTask.getSModelClassName()).and()
                                .lt(SyncTask.COLUMN_NAME_EXECUTE_AFTER, _syncTask.getStartedAd()).and()
                                .ne(SyncTask.COLUMN_NAME_SYNC_METHOD, SyncTask.ACTION_DELETE).and()
                                .eq(SyncTask.COLUMN_NAME_INTERVAL, 0).and()
                                .ne(SyncTask.COLUMN_ID, _syncTask.getId()).query();

                        getSyncTaskDao().delete( relatedTasks );
                        if(RADAConfig.DEBUG){
                            for(SyncTask sT : relatedTasks){
                                l("deleted "+sT.toString());
                            }
                        }


                        // Interval tasks of the same SModel due before the start, other than GET
                        // tasks, are pushed back by their own interval.
                        List<SyncTask> relatedIntervalTasks = getSyncTaskDao().queryBuilder().where()
                                .eq(SyncTask.COLUMN_NAME_SMODEL_ID, _syncTask.getSModelId()).and()
                                .eq(SyncTask.COLUMN_NAME_SMODEL_CLASS_NAME, _syncTask.getSModelClassName()).and()
                                .lt(SyncTask.COLUMN_NAME_EXECUTE_AFTER, _syncTask.getStartedAd()).and()
                                .ne(SyncTask.COLUMN_NAME_SYNC_METHOD, SyncTask.ACTION_GET).and()
                                .gt(SyncTask.COLUMN_NAME_INTERVAL, 0).and()
                                .ne(SyncTask.COLUMN_ID, _syncTask.getId()).query();

                        for(SyncTask sT : relatedIntervalTasks){
                            sT.postponeAndReset(sT.getInterval());
                            getSyncTaskDao().update(sT);
                            if(RADAConfig.DEBUG) l("postponed with "+sT.getInterval()+" ms: "+sT.toString());
                        }
                    }catch(SQLException e){e.printStackTrace();}
                    break;
                case SyncTask.ACTION_DELETE:
                    try {
                        // A deleted SModel needs none of its other tasks.
                        List<SyncTask> relatedTasks = getSyncTaskDao().queryBuilder().where()
                                .eq(SyncTask.COLUMN_NAME_SMODEL_ID, _syncTask.getSModelId()).and()
                                .eq(SyncTask.COLUMN_NAME_SMODEL_CLASS_NAME, _syncTask.getSModelClassName()).query();

                        getSyncTaskDao().delete( relatedTasks );
                    }catch(SQLException e){
                        e.printStackTrace();
                    }
                    break;
        }
    }

	private void broadcastSyncResult(SyncTask _syncTask) {
		Intent intent = new Intent(ACTION_SYNC);
		// Limits delivery to receivers in this app's package.
		intent.setPackage(getPackageName());
		Bundle bundle = _syncTask.toBundle();
		// Added after toBundle() so listeners know which task caused this broadcast.
		bundle.putLong(SOURCE_SYNCTASK_ID, _syncTask.getId());
		intent.putExtra(BUNDLE_SYNCRESULT, bundle);
		sendBroadcast( intent );
	}

	public void l(String _message){
		Log.i("SyncService", _message);
	}


	/**
	 * get the first next syncTask to execute, <br>
	 * - oldest tasks first, <br>
	 * - for the same SModel, DELETE wins, and PUT replaces GET<br>
	 * @return SyncTask or null if none found
	 */
	private SyncTask getNextSyncTask() {
		SyncTask result = null;
		try {
            // prefer the oldest tasks first
			List<SyncTask> syncTasks = getSyncTaskDao().queryBuilder().orderBy( SyncTask.COLUMN_NAME_EXECUTE_AFTER , true).query();
			for( SyncTask st : syncTasks ){
				// Only tasks of the earliest task's SModel compete. DELETE wins at once; PUT
				// replaces only a GET result, so for GET, PUT, PUT the first PUT is chosen.
				if(result == null){
					result = st;
					continue;
				}
				if( result.getSModelId() == st.getSModelId()){
					if( st.getSyncMethod() == SyncTask.ACTION_DELETE ){
						result = st;
						break;
					}else if( result.getSyncMethod() == SyncTask.ACTION_GET
							&& st.getSyncMethod() == SyncTask.ACTION_PUT){
						result = st;
					}
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}

	public Dao<SyncTask, Long> getSyncTaskDao() {
		Dao<SyncTask, Long> synctaskDao = null;
		try {
			synctaskDao  = getDatabaseHelper().getSyncTaskDao();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		// Null when the helper throws SQLException.
		return synctaskDao;
	}

	public DatabaseHelper getDatabaseHelper(){

		// make sure we keep the database subscription
		if(mDatabaseHelper == null || !mDatabaseHelper.isOpen()){
			mDatabaseHelper = OpenHelperManager.getHelper( this, DatabaseHelper.class );
		}
		return mDatabaseHelper;
	}

	/**
	 * Do whatever you want with these stubborn SyncTasks.
	 * @param _syncTask
	 */
	private void reportStubbornSyncTask(SyncTask _syncTask) {
	}


	/**
	 * A failed SyncTask triggers postponing of other related SyncTasks, to prevent the
	 * order of tasks from being messed up.
	 * @param _syncTask
	 * @param _postponeMs the delay; related tasks become due with the postponed task
	 */
	private void postPoneSyncTaskAndRelated( SyncTask _syncTask, long _postponeMs ){

		try {

			// Only the postponed task is reset; related tasks of the same SModel just get the same
			// executeAfter and lose their executing flag.
			_syncTask.postponeAndReset( _postponeMs );
			getSyncTaskDao().update(_syncTask);
			List<SyncTask> relatedTasks = getSyncTaskDao().queryBuilder().where().eq(SyncTask.COLUMN_NAME_SMODEL_ID, _syncTask.getSModelId()).and()
					.eq(SyncTask.COLUMN_NAME_SMODEL_CLASS_NAME, _syncTask.getSModelClassName()).query();
			for( SyncTask st : relatedTasks){
				// don't postpone yourself
				if(st.getId() != _syncTask.getId()){
					st.setExecuteAfter( _syncTask.getExecuteAfter() );
					st.setIsExecuting( false );
					getSyncTaskDao().update( st );
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}


}
