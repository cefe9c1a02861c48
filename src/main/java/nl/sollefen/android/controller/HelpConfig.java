/*
 * Supplies the settings that RADAConfig asks for: the model classes to keep in the local database,
 * a server address and port for each of the production, development and test environments, the
 * debug flag, the schema version and the active environment. Each answer is a constant, except the
 * debug flag, which follows the build.
 */
package nl.sollefen.android.controller;

import java.util.Arrays;
import java.util.List;

import me.nortavel.rad.smodel.GoogleReverseGeocoding;
import me.nortavel.rad.smodel.GoogleRoute;
import me.nortavel.rad.smodel.SModel;
import me.nortavel.rad.smodel.util.RADAConfig;

import nl.sollefen.android.BuildConfig;
import nl.sollefen.android.model.AppUser;
import nl.sollefen.android.model.ERequest;
import nl.sollefen.android.model.PushNotification;
import nl.sollefen.android.model.Supplier;
import nl.sollefen.android.model.Tip;
import nl.sollefen.android.model.TipCategory;

/**
 * The app's sync settings: its entities, the database version and the server of each environment.
 */
public class HelpConfig extends RADAConfig
{
	@Override
	protected List<Class<? extends SModel>> getEntityClasses()
	{
		return Arrays.<Class<? extends SModel>> asList(AppUser.class, ERequest.class, Supplier.class,
				PushNotification.class, Tip.class, TipCategory.class, GoogleRoute.class, GoogleReverseGeocoding.class);
	}

	@Override
	public String getBaseSyncUrlProduction()
	{
		return "http://push.rescue-service.example/";
	}

	@Override
	public String getBaseSyncUrlDevelopment()
	{
		// On a device, localhost is the device itself, so these addresses reach only a server
		// running on that same device or emulator.
		return "http://localhost/";
	}

	@Override
	public String getBaseSyncUrlTest()
	{
		return "http://localhost/";
	}

	@Override
	public int getBaseSyncPortProduction()
	{
		return 80;
	}

	@Override
	public int getBaseSyncPortDevelopment()
	{
		return 80;
	}

	@Override
	public int getBaseSyncPortTest()
	{
		return 80;
	}

	@Override
	public boolean isDebugmodus()
	{
		// BuildConfig.DEBUG is true in debug builds and false in release builds.
		return BuildConfig.DEBUG;
	}

	@Override
	public int getDatabaseVersion()
	{
		// DatabaseHelper upgrades version 1 to 2
		return 2;
	}

	@Override
	public int getEnvironment()
	{
		// With production returned here, only the production URL and port match the active
		// environment.
		return ENV_PRODUCTION;
	}
}
