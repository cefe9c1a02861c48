/*
 * Application configuration copied into static fields. A subclass implements the abstract getters,
 * and set() reads each one once, writing the values into the public statics here and into
 * DatabaseHelper, along with the entity class list. Code that reads these statics sees Java
 * defaults (null, 0, false) until set() has run.
 */
package me.nortavel.rad.smodel.util;

import java.util.List;

import me.nortavel.rad.smodel.SModel;
import me.nortavel.rad.smodel.database.DatabaseHelper;

public abstract class RADAConfig
{
	public static final int ENV_PRODUCTION = 1;
	public static final int ENV_DEVELOPMENT = 2;
	public static final int ENV_TEST = 3;

	public static String BASE_SYNC_URL_PRODUCTION, BASE_SYNC_URL_DEVELOPMENT,
			BASE_SYNC_URL_TEST;

	public static int BASE_SYNC_PORT_PRODUCTION, BASE_SYNC_PORT_DEVELOPMENT,
			BASE_SYNC_PORT_TEST;

	public static boolean DEBUG;

	/**
	 * Holds getEnvironment()'s value as returned; nothing here checks it against the ENV_
	 * constants.
	 */
	public static int ENV;

	protected abstract List<Class<? extends SModel>> getEntityClasses() ;

	public abstract String getBaseSyncUrlProduction() ;

	public abstract String getBaseSyncUrlDevelopment() ;

	public abstract String getBaseSyncUrlTest() ;

	public abstract int getBaseSyncPortProduction() ;

	public abstract int getBaseSyncPortDevelopment() ;

	public abstract int getBaseSyncPortTest() ;

	public abstract boolean isDebugmodus() ;

	public abstract int getDatabaseVersion() ;

	public abstract int getEnvironment() ;

	/**
	 * Wall-clock milliseconds, used as the local id of newly stored models.
	 */
	public static long Time()
	{
		return System.currentTimeMillis();
	}

	public void set()
	{
		// The database version is set together with the other values, so it must be in place
		// before a DatabaseHelper is opened.
		DatabaseHelper.DATABASE_VERSION = getDatabaseVersion();

		BASE_SYNC_URL_PRODUCTION = getBaseSyncUrlProduction();
		BASE_SYNC_URL_DEVELOPMENT = getBaseSyncUrlDevelopment();
		BASE_SYNC_URL_TEST = getBaseSyncUrlTest();

		BASE_SYNC_PORT_PRODUCTION = getBaseSyncPortProduction();
		BASE_SYNC_PORT_DEVELOPMENT = getBaseSyncPortDevelopment();
		BASE_SYNC_PORT_TEST = getBaseSyncPortTest();

		DEBUG = isDebugmodus();
		ENV = getEnvironment();

		// Each call of set() passes every entity class to addEntityClass again.
		for (Class<?> c : getEntityClasses())
		{
			DatabaseHelper.addEntityClass(c);
		}

	}

}
