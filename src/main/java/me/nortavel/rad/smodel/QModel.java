package me.nortavel.rad.smodel;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import me.nortavel.rad.smodel.database.DatabaseHelper;
import me.nortavel.rad.smodel.util.ProcessingException;
import me.nortavel.rad.smodel.util.RADAConfig;

/**
 * QModel is a QueryModel that does a calculation instead of retrieving an HTTP response
 * and parsing
 */
public abstract class QModel extends SModel {

	/**
	 * Refreshes this model, does the heavy work and writes the result
	 * together with its sync data.
	 * 
	 * @param _databaseHelper
	 * @param _context
	 * @throws ProcessingException 
	 */
	public void executeAndWrite(DatabaseHelper _databaseHelper, Context _context) throws ProcessingException {
		try {
			Dao<QModel, Long> dao = _databaseHelper.getSModelDao(getClass());
			// Loads any stored state by id before the work overwrites fields.
			dao.refresh(this);
			// If the work throws, no timestamps are set and nothing is written.
			doHeavyWork(_context);
			// Both timestamps come from separate calls to RADAConfig.Time().
			setLastSuccessfulSync(RADAConfig.Time());
			setLastSync(RADAConfig.Time());
			setSynchronizedId(true);
			// Inserts the row when absent, otherwise updates it.
			dao.createOrUpdate(this);
		} catch (SQLException e) {
			throw new ProcessingException(e);
		}
	}

	/**
	 * Calculation is done by the subclass here
	 * 
	 * @param _context 
	 * @throws ProcessingException 
	 */
	protected abstract void doHeavyWork(Context _context) throws ProcessingException;
}
