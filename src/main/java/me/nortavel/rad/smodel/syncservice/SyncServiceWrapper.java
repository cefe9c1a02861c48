/*
 * Records sync work for SModel rows and hands it to a background service, then routes that
 * service's broadcasts back to the waiting results. create, update, delete and fillWithGet first
 * change the local row through the DAO; get skips that step. Each of them then builds a SyncTask,
 * which processSyncTask stores, pairs with a SyncResult kept in mSyncResults, and sends by id to
 * the service class the subclass names. One receiver is registered with the first result, and
 * processSyncResultBundle hands every broadcast bundle to every listed result. close() unregisters
 * the receiver, detaches observers and marks repeating tasks as outdated.
 */
package me.nortavel.rad.smodel.syncservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;

import me.nortavel.rad.smodel.SModel;
import me.nortavel.rad.smodel.database.DatabaseHelper;
import me.nortavel.rad.smodel.sync.SyncTask;
import me.nortavel.rad.smodel.util.RADAConfig;

public abstract class SyncServiceWrapper implements Observer
{
	private Class<?> mSyncServiceClass;

	private SyncBroadcastReceiver mSyncReceiver;

	DatabaseHelper mDatabaseHelper;
	Dao<SyncTask, Long> mSyncTasksDao;

	Context mContext;

	HashMap<Long, Handler> mHandlers;

	/**
	 * Results still waiting for broadcasts; entries are only added together with
	 * startBroadCastReceiverIfNeeded(), so a non-empty list implies a registered receiver.
	 */
	private List<SyncResult> mSyncResults;

	public SyncServiceWrapper(Context _context)
	{
		// set() fills the static config and adds the entity classes to DatabaseHelper, so it must
		// run before the helper is opened below.
		getConfig().set();

		mSyncServiceClass = getSyncServiceClass();
		mSyncResults = new ArrayList<SyncResult>();

		mContext = _context;
		try
		{
			// getDatabaseHelper() assigns mDatabaseHelper before asking for the DAO, so later
			// methods that use the field directly rely on this call; on SQLException only
			// mSyncTasksDao stays null.
			mSyncTasksDao = getDatabaseHelper().getSyncTaskDao();
		} catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	public Context getContext()
	{
		return mContext;
	}

	public <D extends Dao<T, Long>, T extends SModel> D getDao(Class<T> _class)
			throws SQLException
	{

		return getDatabaseHelper().getSModelDao(_class);

	}

	/**
	 * Fetches by server id alone: the task gets localId 0 and no local row is touched, and this is
	 * the only entry point that passes a caller-chosen repeat interval.
	 */
	public synchronized <T extends SModel> SyncResult get(long _id,
			Class<T> _modelClass, int _priority, int _interval)
			throws SQLException
	{
		SyncTask syncTask = new SyncTask(_id, 0L, _modelClass,
				SyncTask.ACTION_GET, _priority, _interval);

		return processSyncTask(syncTask);
	}

	public synchronized <T extends SModel> SyncResult fillWithGet(T _sModel,
			int _priority) throws SQLException
	{
		Class<? extends SModel> modelClass = _sModel.getClass();

		// An id of 0 marks a model never stored: it takes the next free id, and the current time
		// in milliseconds becomes its local id.
		if (_sModel.getId() == 0)
		{
			long id = mDatabaseHelper.getNextFreeId(_sModel.getClass());
			_sModel.setId(id);
			_sModel.setLocalId(RADAConfig.Time());
		}

		// Unlike create(), this uses create rather than createOrUpdate, so the row is inserted,
		// not merged.
		mDatabaseHelper.getSModelDao(modelClass).create(_sModel);

		SyncTask syncTask = new SyncTask(_sModel.getId(),
				_sModel.getLocalId(), modelClass, SyncTask.ACTION_GET,
				_priority, 0);

		return processSyncTask(syncTask);
	}

	public synchronized <T extends SModel> void deleteLocalOnly(T _sModel)
			throws SQLException
	{
		Class<? extends SModel> modelClass = _sModel.getClass();

		mDatabaseHelper.getSModelDao(modelClass).delete(_sModel);
	}

	public synchronized <T extends SModel> SyncResult delete(T _sModel,
			int _syncPriority) throws SQLException
	{
		Class<? extends SModel> modelClass = _sModel.getClass();
		// The row is soft-deleted here: it is flagged and updated, not removed, and the DELETE
		// task carries only the server id.
		_sModel.setDeleted(true);
		mDatabaseHelper.getSModelDao(modelClass).update(_sModel);

		SyncTask syncTask = new SyncTask(_sModel.getId(), 0L, modelClass,
				SyncTask.ACTION_DELETE, _syncPriority, 0);

		return processSyncTask(syncTask);
	}

	public synchronized <T extends SModel> SyncResult update(T _sModel,
			int _syncPriority) throws SQLException
	{
		Class<? extends SModel> modelClass = _sModel.getClass();

		mDatabaseHelper.getSModelDao(modelClass).update(_sModel);

		SyncTask syncTask = new SyncTask(_sModel.getId(), 0L, modelClass,
				SyncTask.ACTION_PUT, _syncPriority, 0);

		return processSyncTask(syncTask);
	}

	public synchronized <T extends SModel> SyncResult create(T _sModel,
			int _priority) throws SQLException
	{
		Class<? extends SModel> modelClass = _sModel.getClass();

		if (_sModel.getId() == 0)
		{
			long id = mDatabaseHelper.getNextFreeId(_sModel.getClass());
			_sModel.setId(id);
			_sModel.setLocalId(RADAConfig.Time());
		}

		// Gets ids as in fillWithGet; createOrUpdate overwrites a row that already has this id
		// instead of inserting a second one.
		mDatabaseHelper.getSModelDao(modelClass).createOrUpdate(_sModel);

		SyncTask syncTask = new SyncTask(_sModel.getId(),
				_sModel.getLocalId(), modelClass, SyncTask.ACTION_POST,
				_priority, 0);

		return processSyncTask(syncTask);
	}

	public <T extends SModel> T getByLocalId(Class<T> _class,
			long _localId) throws SQLException
	{
		List<T> list = mDatabaseHelper.getDao(_class).queryBuilder()
				.where().eq(SModel.COLUMN_LOCAL_ID, _localId).query();

		// Returns the first match, or null when no row has this local id.
		return (list.size() > 0) ? list.get(0) : null;
	}

	public void refresh(SModel _sModel) throws SQLException
	{
		// The unchecked cast lets the runtime class fit getDao's type bounds; refresh reloads the
		// model's fields from its stored row.
		Dao<SModel, Long> dao = getDao((Class<SModel>) _sModel.getClass());
		dao.refresh(_sModel);
	}

	public synchronized <T extends SModel> SyncResult listen(SModel _sModel)
			throws SQLException
	{
		// No task is stored and no service is started; NO_SYNCTASK_JUST_LISTEN marks the result,
		// so close() and processSyncResultBundle skip the task lookup for it.
		SyncResult syncResult = new SyncResult(SyncResult.NO_SYNCTASK_JUST_LISTEN, _sModel.getId(),
				_sModel.getLocalId(), SyncTask.ACTION_GET, 0L, 0);
		syncResult.addObserver(this);

		mSyncResults.add(syncResult);
		startBroadCastReceiverIfNeeded();

		return syncResult;
	}

	/**
	 * Order matters. The row gets its id and is stored before the service is started, because the
	 * service receives only the id. The result is listed and the receiver registered before
	 * startService(), so the first broadcast finds it. A failing database step is thrown on.
	 */
	private synchronized SyncResult processSyncTask(SyncTask _syncTask) throws SQLException
	{
		SyncResult syncResult = null;
		try
		{
			long id = mDatabaseHelper.getSyncTaskNextFreeId();
			_syncTask.setId(id);

			mSyncTasksDao.create(_syncTask);

			syncResult = new SyncResult(_syncTask.getId(),
					_syncTask.getSModelId(), _syncTask.getSModelLocalId(),
					_syncTask.getSyncMethod(), _syncTask.getInterval(),
					_syncTask.getPriority());
			mSyncResults.add(syncResult);
			startBroadCastReceiverIfNeeded();

			callSyncService(_syncTask.getId());
		} catch (SQLException e)
		{
			e.printStackTrace();
			// The exception is rethrown after logging, so a caller never receives a result for a
			// task that was not stored or sent.
			throw e;
		}

		if (RADAConfig.DEBUG)
			Log.i("SyncServiceWrapper", "created " + _syncTask.toString());

		return syncResult;
	}

	private void startBroadCastReceiverIfNeeded()
	{
		// At most one receiver is registered; repeated calls do nothing until close() sets the
		// field back to null.
		if (mSyncReceiver == null)
		{
			mSyncReceiver = new SyncBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter(
					SyncService.ACTION_SYNC);
			mContext.registerReceiver(mSyncReceiver, intentFilter);
		}
	}

	private void callSyncService(long _syncTaskId)
	{
		Intent intent = new Intent(Intent.ACTION_SYNC,
				null, mContext, mSyncServiceClass);
		// Only the task id is sent; the service gets everything else from the stored row.
		intent.putExtra(SyncService.SYNCTASK_ID, _syncTaskId);
		mContext.startService(intent);
	}

	public DatabaseHelper getDatabaseHelper()
	{
		if (mDatabaseHelper == null)
			mDatabaseHelper = OpenHelperManager.getHelper(mContext,
					DatabaseHelper.class);
		return mDatabaseHelper;
	}

	public void showToast()
	{
		Toast.makeText(mContext, "received intent", Toast.LENGTH_LONG)
				.show();
	}

	public void close()
	{
		// A null receiver means no result was ever listed or close() already ran, so the cleanup
		// is skipped.
		if (mSyncReceiver != null)
		{
			for (SyncResult sR : mSyncResults)
			{
				sR.deleteObservers();
				if (sR.getSyncTaskId() != SyncResult.NO_SYNCTASK_JUST_LISTEN)
				{
					try
					{
						SyncTask syncTask = mSyncTasksDao.queryForId(sR
								.getSyncTaskId());
						// Only repeating tasks (interval > 0) that are not already outdated are
						// rewritten to interval 0 and PRIORITY_OUTDATED; one-shot tasks stay as
						// stored, and a lookup failure is logged and the loop goes on.
						if (syncTask != null && syncTask.getInterval() > 0
								&& syncTask.getPriority() != SyncTask.PRIORITY_OUTDATED)
						{
							syncTask.setInterval(0);
							syncTask.setPriority(SyncTask.PRIORITY_OUTDATED);
							mSyncTasksDao.update(syncTask);
						}
					} catch (SQLException e)
					{
						e.printStackTrace();
					}
				}
			}

			mSyncResults.clear();

			mContext.unregisterReceiver(mSyncReceiver);

			// Cleared so that the next listed result registers a new receiver.
			mSyncReceiver = null;

		}

	}

	public void cancelSyncResultAndTask(SyncResult _syncResult)
	{
		try
		{
			SyncTask syncTask = mSyncTasksDao.queryForId(_syncResult
					.getSyncTaskId());
			// Marks the task outdated whatever its interval. If the lookup or update throws, the
			// result is neither detached nor removed.
			if (syncTask != null && syncTask.getPriority() != SyncTask.PRIORITY_OUTDATED)
			{
				syncTask.setPriority(SyncTask.PRIORITY_OUTDATED);
				syncTask.setInterval(0);
				mSyncTasksDao.update(syncTask);
			}

			_syncResult.deleteObservers();
			mSyncResults.remove(_syncResult);
		} catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Every broadcast goes to every result. A result that has had a bundle of its own and whose task
	 * row no longer exists is treated as finished and dropped; one whose task finished while an
	 * earlier broadcast was handled still waits for its bundle.
	 */
	protected synchronized void processSyncResultBundle(Bundle _bundle) {

		// An index loop with i-- after each removal: for [A, B, C], removing A at i=0 sets i to
		// -1, and the increment brings it back to 0, where B now sits, so B is not skipped.
		for (int i = 0; i < mSyncResults.size(); i++)
		{
			SyncResult sR = mSyncResults.get(i);
			sR.processResultBundle(_bundle);
			try
			{
				if (sR.getSyncTaskId() != SyncResult.NO_SYNCTASK_JUST_LISTEN
						&& sR.getSyncTaskResult() != SyncTask.SYNC_NOT_STARTED
						&& mSyncTasksDao.queryForId(sR.getSyncTaskId()) == null)
				{
					sR.deleteObservers();
					mSyncResults.remove(sR);
					i--;
				}
			} catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
	}

	public class SyncBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context _context, Intent _intent)
		{


			// getBundleExtra returns null when the extra is absent, and that null is passed on
			// unchanged.
			Bundle bundle = _intent.getBundleExtra(SyncService.BUNDLE_SYNCRESULT);
			processSyncResultBundle(bundle);

		}
	}

	public void resetDB() {
		ArrayList<Class<?>> exclude = new ArrayList<Class<?>>();

		mDatabaseHelper.resetDb(exclude);
	}

	/**
	 * Supplies the configuration applied in the constructor, before the database helper is opened.
	 */
	public abstract RADAConfig getConfig() ;

	/**
	 * The service component that each task id is sent to.
	 */
	protected abstract Class<?> getSyncServiceClass() ;

}
