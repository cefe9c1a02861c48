package nl.sollefen.android.push;

import android.content.Context;

import java.sql.SQLException;

import me.nortavel.rad.smodel.sync.SyncTask;
import me.nortavel.rad.smodel.syncservice.SyncResult;
import me.nortavel.rad.smodel.viewmodel.SyncController;

import nl.sollefen.android.controller.HelpSyncServiceWrapper;
import nl.sollefen.android.model.AppUser;

public class NotificationSettingsManager {
	
	/**
	 * SENDER_ID is the account used for C2DM registration
	 */
	public static final String SENDER_ID = "sender@push.example";

	/**
	 * Every new instance sends a C2DM registration request for SENDER_ID.
	 */
	public NotificationSettingsManager(Context _context) {
		// register with google api
		C2DMessaging.register(_context, SENDER_ID);
	}

	/**
	 * Stores a new push id on the AppUser and sends it to the server as a full update. During the
	 * first activation there is no AppUser yet: its POST carries the id.
	 */
	public static void updateServerRegistration(Context _context, final String _registrationId) {
		final HelpSyncServiceWrapper helpSsw = new HelpSyncServiceWrapper(_context.getApplicationContext());
		if (!helpSsw.oneAppUserExists()) {
			helpSsw.close();
			return;
		}

		new SyncController<AppUser>() {

			@Override
			protected SyncResult createSyncResult() {
				AppUser appUser = helpSsw.queryAppUser();
				appUser.setAndroidPushId(_registrationId);
				appUser.setFullUpdate(true);	// lock by setting FullUpdate
				try {
					return helpSsw.update(appUser, SyncTask.PRIORITY_HIGH);
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			protected void onSucces(AppUser _appUser) {
				unlock();
			}

			@Override
			protected void onFailure() {
				unlock();
			}

			private void unlock() {
				try {
					AppUser appUser = helpSsw.queryAppUser();
					appUser.setFullUpdate(false);	// unlock by rescinding FullUpdate
					helpSsw.getDao(AppUser.class).update(appUser);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				helpSsw.close();
			}
		}.start(_context, helpSsw, SyncController.NO_MESSAGE, SyncController.NO_MESSAGE, false);
	}
	
}
