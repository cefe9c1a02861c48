/*
 * Handles incoming push messages. A message missing required fields, or one the database wrapper
 * does not report as new, is dropped. Any other message is stored and shown as a status-bar
 * notification that opens HelpappActivity. It also plays the notification sound, vibrates, and
 * rebroadcasts its extras under NEW_PUSH for running screens. Registration and unregistration
 * forward an id to NotificationSettingsManager.updateServerRegistration, and errors show a toast.
 */
package nl.sollefen.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

import me.nortavel.rad.smodel.util.RADAConfig;

import nl.sollefen.android.controller.HelpSyncServiceWrapper;
import nl.sollefen.android.model.PushNotification;
import nl.sollefen.android.push.C2DMBaseReceiver;
import nl.sollefen.android.push.C2DMessaging;
import nl.sollefen.android.push.NotificationSettingsManager;

public class C2DMReceiver extends C2DMBaseReceiver {

	public static final String ACTION_NOTIFICATION = "Notification";
	public static final String NEW_PUSH = "nl.sollefen.nl.android.C2DMReceiver.NEW_PUSH";
	/**
	 * Fixed id: each new push replaces the previous notification, and the base activities cancel
	 * by this id.
	 */
	public static final int NEW_PUSH_ID = 12;


	public C2DMReceiver() {
		// Passes the sender account string to the base receiver.
		super("push-sender@mail.example");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {

		if(RADAConfig.DEBUG) {
			Log.i("C2DMReceiver", "Received push ");
			// Debug only: logs every extra, read as a string.
			for (String key : intent.getExtras().keySet()) {
				Log.i("C2DMReceiver", "key: " + key + " - value: " + intent.getStringExtra(key));
			}
		}

		// Checks the fields before any database work, so an invalid message never opens the
		// wrapper.
		if (! PushNotification.validPush(intent.getExtras())) {
			Log.w("C2D", "Missing parameter push_type from message...");
			return;
		}

		PushNotification pushNotification = new PushNotification(intent.getExtras());

		HelpSyncServiceWrapper helpSsw = new HelpSyncServiceWrapper(context);
		// Only a push the wrapper reports as new is stored and shown; any other is dropped after
		// the wrapper is closed.
		boolean newPushNotification = helpSsw.validPushReceived(pushNotification);
		
		if(newPushNotification) {
			// note that we have received the push notification
			helpSsw.createPushNotification(pushNotification);
		}
		else {
			helpSsw.close();
			return;
		}

		
		// Closed before the notification is built, because no database access follows.
		helpSsw.close();

		String title = pushNotification.getTitle();
		String message = pushNotification.getMessage();	
		
		Notification notification = new Notification(
				R.drawable.icon,
				title,
				System.currentTimeMillis());

		// The PendingIntent is a description of an Intent and target action to perform with it. Instances of this class are created with getActivity(Context, int, Intent, int)...
		Intent notificationIntent = new Intent();
		notificationIntent.setClass(getApplicationContext(), HelpappActivity.class);

		// unique action so each notification gets its own PendingIntent
        notificationIntent.setAction(ACTION_NOTIFICATION + System.currentTimeMillis());          

		// Request code and flags are both 0; the per-push action set above is what keeps each
		// PendingIntent separate.
		PendingIntent activity = PendingIntent.getActivity(
				getApplicationContext(), 
				0, 
				notificationIntent, 
				0);

		notification.setLatestEventInfo(context, title, message, activity);

		// remove the notification once it is clicked
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);    
		nm.notify(NEW_PUSH_ID, notification);

		playNotificationSoundAndVibrate(context);

		// Let running activities know that a new push has arrived
		Intent newPushIntent = new Intent(NEW_PUSH);
		Bundle bundle = new Bundle();
		// Copies all of the original extras, so listeners of NEW_PUSH see the same fields as the
		// push itself.
		bundle.putAll(intent.getExtras());
		newPushIntent.putExtras(bundle);
		sendBroadcast(newPushIntent);
	}

	@Override
	public void onError(Context context, String errorId) {
		Toast.makeText(context, R.string.base_notifications_error, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onUnregistered(Context context) {
		// tell HELP-server
		NotificationSettingsManager.updateServerRegistration(context, C2DMessaging.getRegistrationId(context));
	}

	@Override
	public void onRegistered(Context context, String registrationId) throws IOException {
		// tell HELP-server
		NotificationSettingsManager.updateServerRegistration(context, registrationId);
	}

	/**
	 * Skips the sound when there is no default notification ringtone or it cannot be loaded;
	 * always vibrates for 1000 ms.
	 */
	public static void playNotificationSoundAndVibrate(Context context) {
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		if(notification != null) {
			Ringtone r = RingtoneManager.getRingtone(context, notification);

			if(r != null) {
				r.setStreamType(AudioManager.STREAM_NOTIFICATION);
				r.play();
			}
		}
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(1000);
	}
}
