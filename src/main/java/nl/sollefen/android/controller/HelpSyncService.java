package nl.sollefen.android.controller;

import me.nortavel.rad.smodel.syncservice.SyncService;
import me.nortavel.rad.smodel.util.RADAConfig;

/**
 * The app's sync service; HelpSyncServiceWrapper starts it.
 */
public class HelpSyncService extends SyncService
{
	@Override
	public RADAConfig getConfig()
	{
		return new HelpConfig();
	}
}
