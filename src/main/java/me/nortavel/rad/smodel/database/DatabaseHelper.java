/*
 * Manages the SQLite schema and DAOs for entity classes registered through addEntityClass, plus
 * the SyncTask table, using OrmLite. Registration must happen before the database is first opened,
 * because onCreate and onUpgrade read the static class list at that moment. DAOs are fetched
 * lazily, cached per helper instance and dropped on close. The helper also hands out ids:
 * increasing time-based values for sync tasks, and MAX(id)+1 for entity tables.
 */
package me.nortavel.rad.smodel.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Config;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.nortavel.rad.smodel.SModel;
import me.nortavel.rad.smodel.sync.SyncTask;
import me.nortavel.rad.smodel.util.RADAConfig;

import nl.sollefen.android.model.AppUser;
import nl.sollefen.android.model.Tip;
import nl.sollefen.android.model.TipCategory;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    /*
     * Name of the database file and its version
     */
    public static final String DATABASE_NAME = "RAD_for_Android_db.sqlite";
    /**
     * Passed to the superclass on construction, where it is compared with the stored version to
     * decide whether onUpgrade runs.
     */
    public static int DATABASE_VERSION = 0;
    private static final String TAG = "DatabaseHelper";

    /*
     * Registered entity classes and cached DAOs
     */
    private static ArrayList<Class<?>> mEntityClasses = new ArrayList<Class<?>>();
    /**
     * One DAO per entity class, kept until close clears the map.
     */
    private HashMap<Class<?>, Dao<? extends SModel, Long>> mDaos = new HashMap<Class<?>, Dao<? extends SModel, Long>>();
    private Dao<SyncTask, Long> mSyncTaskDao;
    /**
     * Static so ids keep increasing across helper instances; it is read and written only under the
     * class lock.
     */
    private static long mLastSyncTaskId;

    /**
     * Duplicates are ignored. The list is static and shared by every helper, and registration
     * order is the order in which tables are created.
     */
    public static void addEntityClass(Class<?> _class) {
        if (!mEntityClasses.contains(_class)) {
            mEntityClasses.add(_class);
        }
    }

    /**
     * Constructor
     *
     * @param context
     */
    public DatabaseHelper(Context context) {
        /*
         * null = Use default CursorFactory
         */
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public Dao<SyncTask, Long> getSyncTaskDao() throws SQLException {
        if (mSyncTaskDao == null) {
            mSyncTaskDao = getDao(SyncTask.class);
        }
        return mSyncTaskDao;
    }

    @SuppressWarnings("unchecked")
    public <D extends Dao, T extends SModel> D getSModelDao(Class<T> _class) throws SQLException {
        if (!mDaos.containsKey(_class)) {
            Dao<T, Long> dao = getDao(_class);
            mDaos.put(_class, dao);
        }
        return (D) mDaos.get(_class);
    }

    /**
     * Creates the tables of all registered entity classes and the sync task table
     *
     * @param db
     * @param connectionSource
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            Log.i(DatabaseHelper.class.getName(), "onCreate");
            for (Class<?> i_class : mEntityClasses) {
                TableUtils.createTable(connectionSource, i_class);
            }
            // The sync task table is created after all entity tables.
            TableUtils.createTable(connectionSource, SyncTask.class);
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            // Wrapped because this override cannot declare SQLException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Upgrades existing tables
     *
     * @param db
     * @param connectionSource
     * @param oldVersion
     * @param newVersion
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Only the 1-to-2 step keeps data. Every other version pair drops every table and
            // recreates it empty.
            if (oldVersion == 1 && newVersion == 2) {
                onUpgradeFrom1to2(db, connectionSource);
            } else {
                Log.i(DatabaseHelper.class.getName(), "onUpgrade");
                for (Class<?> i_class : mEntityClasses) {
                    // The true flag ignores errors, so tables that do not exist yet don't abort
                    // the loop.
                    TableUtils.dropTable(connectionSource, i_class, true);
                }
                TableUtils.dropTable(connectionSource, SyncTask.class, true);
                onCreate(db, connectionSource);
            }
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    private void onUpgradeFrom1to2(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
        //New column in AppUser
        getDao(AppUser.class).executeRaw("ALTER TABLE app_users ADD COLUMN full_update INTEGER(1) DEFAULT 0;");

        Log.i(DatabaseHelper.class.getName(), "onUpgrade");
        for (Class<?> i_class : mEntityClasses) {
            // Tip, TipCategory and AppUser keep their rows. Every other registered table and the
            // sync task table are rebuilt empty.
            if (!i_class.equals(Tip.class) && !i_class.equals(TipCategory.class) && !i_class.equals(AppUser.class)) {
                TableUtils.dropTable(connectionSource, i_class, true);
                TableUtils.createTable(connectionSource, i_class);
            }
        }
        TableUtils.dropTable(connectionSource, SyncTask.class, true);
        TableUtils.createTable(connectionSource, SyncTask.class);
    }

    /**
     * The current time in ms, or one above the last id given when tasks are queued within one ms.
     */
    public long getSyncTaskNextFreeId() {
        synchronized (DatabaseHelper.class) {
            // If RADAConfig.Time() returns 1000 and the last id was 1000, this yields 1001, and a
            // second call within the same tick yields 1002. Once the clock reads 1005, the result
            // is 1005 again.
            mLastSyncTaskId = Math.max(RADAConfig.Time(), mLastSyncTaskId + 1);
            return mLastSyncTaskId;
        }
    }

    public long getNextFreeId(Class<? extends SModel> _class) {
        try {
            // The class must carry @DatabaseTable with a tableName, because that name is put
            // straight into the query.
            DatabaseTable databaseTable = _class.getAnnotation(DatabaseTable.class);
            String tableName = databaseTable.tableName();
            Dao<? extends SModel,Long> dao = getSModelDao(_class);
            GenericRawResults<String[]> result = dao.queryRaw("SELECT MAX(id) FROM " + tableName);
            String stringResult = result.getResults().get(0)[0];
            // On an empty table MAX gives one row holding NULL, so the first id is 1. If the
            // maximum is 41, the result is 42.
            long id = stringResult != null ? Long.parseLong(stringResult) + 1 : 1;
            if (Config.DEBUG) Log.i(TAG, "Selected unoccupied id " + id + " from table " + tableName);
            return id;
        } catch (SQLException e) {
            e.printStackTrace();
            // A failed query falls back to id 1.
            return 1;
        }
    }

    /**
     * Closes the helper and drops the cached DAOs
     */
    @Override
    public void close() {
        super.close();
        // Cleared so that later calls fetch DAOs again rather than reuse ones obtained before
        // close.
        mSyncTaskDao = null;
        mDaos.clear();
    }

    /**
     * Deletes rows but keeps the tables, skipping classes listed in _exclude, which must not be
     * null. The first SQLException stops the loop, so the tables after it keep their rows.
     */
    public void resetDb(List<Class<?>> _exclude) {
        try {
            for (Class<?> c : mEntityClasses) {
                if (!_exclude.contains(c)) {
                    TableUtils.clearTable(getConnectionSource(), c);
                }
            }
            if (!_exclude.contains(SyncTask.class)) {
                TableUtils.clearTable(getConnectionSource(), SyncTask.class);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
