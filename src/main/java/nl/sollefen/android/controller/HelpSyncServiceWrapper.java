package nl.sollefen.android.controller;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Observable;

import me.nortavel.rad.smodel.syncservice.SyncServiceWrapper;
import me.nortavel.rad.smodel.util.RADAConfig;

import nl.sollefen.android.model.AppUser;
import nl.sollefen.android.model.ERequest;
import nl.sollefen.android.model.PushNotification;
import nl.sollefen.android.model.Supplier;
import nl.sollefen.android.model.Tip;
import nl.sollefen.android.model.TipCategory;

/**
 * The app's access to its stored models and the sync service.
 */
public class HelpSyncServiceWrapper extends SyncServiceWrapper
{
	public HelpSyncServiceWrapper(Context _context)
	{
		super(_context);
	}

	@Override
	public RADAConfig getConfig()
	{
		return new HelpConfig();
	}

	@Override
	protected Class<?> getSyncServiceClass()
	{
		return HelpSyncService.class;
	}

	/**
	 * Results of listen() need no handling here; the screens observe their own SyncResults.
	 */
	public void update(Observable _observable, Object _data)
	{
	}

	public boolean oneAppUserExists()
	{
		return queryAppUser() != null;
	}

	public AppUser queryAppUser()
	{
		return queryFirst(AppUser.class, null, null);
	}

	public boolean oneActiveERequestExists()
	{
		return queryERequest() != null;
	}

	/**
	 * The stored request that is not closed.
	 */
	public ERequest queryERequest()
	{
		return queryFirst(ERequest.class, ERequest.COLUMN_CLOSED, false);
	}

	public boolean oneActiveSupplierExists()
	{
		return querySupplier() != null;
	}

	/**
	 * The stored supplier that is not closed yet.
	 */
	public Supplier querySupplier()
	{
		return queryFirst(Supplier.class, Supplier.COLUMN_REASON_CLOSED, Supplier.NOT_CLOSED);
	}

	public boolean oneUnconsumedPushNotificationExists()
	{
		return queryUnconsumedPushNotification() != null;
	}

	public PushNotification queryUnconsumedPushNotification()
	{
		return queryFirst(PushNotification.class, PushNotification.COLUMN_CONSUMED, false);
	}

	/**
	 * False for a repeat: a stored push with the same push type and request id.
	 */
	public boolean validPushReceived(PushNotification _pushNotification)
	{
		try
		{
			Dao<PushNotification, Long> dao = getDao(PushNotification.class);
			return dao.queryBuilder().where().eq(PushNotification.COLUMN_PUSH_TYPE, _pushNotification.getPushType())
					.and().eq(PushNotification.COLUMN_EREQUEST_ID, _pushNotification.getERequestId()).queryForFirst() == null;
		} catch (SQLException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	public void createPushNotification(PushNotification _pushNotification)
	{
		try
		{
			_pushNotification.setId(getDatabaseHelper().getNextFreeId(PushNotification.class));
			getDao(PushNotification.class).create(_pushNotification);
		} catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Stores the request of a new-request push under its server id and marks the push consumed.
	 */
	public void createERequestFromPushNotification(PushNotification _pushNotification)
	{
		try
		{
			new ERequest(_pushNotification, getDatabaseHelper());
			_pushNotification.setConsumed(true);
			getDao(PushNotification.class).update(_pushNotification);
		} catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	public void cleanUpByERequest(ERequest _eRequest)
	{
		cleanUp(_eRequest.getId());
	}

	public void cleanUpBySupplier(Supplier _supplier)
	{
		cleanUp(_supplier.getERequestId());
	}

	/**
	 * Removes the request and its suppliers, and marks its pushes consumed so that the home screen
	 * does not route back to it.
	 */
	private void cleanUp(long _eRequestId)
	{
		try
		{
			Dao<Supplier, Long> supplierDao = getDao(Supplier.class);
			supplierDao.delete(supplierDao.queryBuilder().where().eq("mERequestId", _eRequestId).query());
			getDao(ERequest.class).deleteById(_eRequestId);

			Dao<PushNotification, Long> pushDao = getDao(PushNotification.class);
			UpdateBuilder<PushNotification, Long> consume = pushDao.updateBuilder();
			consume.updateColumnValue(PushNotification.COLUMN_CONSUMED, true);
			consume.where().eq(PushNotification.COLUMN_EREQUEST_ID, _eRequestId);
			consume.update();
		} catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Empties the database but for the AppUser and the tips, which only the activation loads.
	 */
	public void deleteAllExceptAppUser()
	{
		getDatabaseHelper().resetDb(Arrays.<Class<?>> asList(AppUser.class, Tip.class, TipCategory.class));
	}

	private <T> T queryFirst(Class<T> _class, String _column, Object _value)
	{
		try
		{
			Dao<T, Long> dao = getDatabaseHelper().getDao(_class);
			if (_column == null)
				return dao.queryBuilder().queryForFirst();
			return dao.queryBuilder().where().eq(_column, _value).queryForFirst();
		} catch (SQLException e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
