/*
 * Home screen with one button per emergency type, plus tips and demo buttons. Each time it resumes
 * it routes the user: with no app user it opens an activation screen and closes itself. Otherwise
 * it starts the tracker service and then opens the screen for a pending push notification, or else
 * for the active request, choosing supplier or requester by role. Pressing an emergency button
 * removes any active request, then either dials 112 or starts the requester screen with the chosen
 * type. The static instance field ensures that only the newest home screen stays open.
 */
package nl.sollefen.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

import me.nortavel.rad.smodel.util.RADAConfig;

import nl.sollefen.android.model.ERequest;
import nl.sollefen.android.model.PushNotification;

import roboguice.inject.InjectView;

public class HomeActivity extends HelpBaseActivity implements View.OnClickListener
{
	/**
	 * Most recently created home screen; onCreate finishes any older instance so at most one stays
	 * open, and onDestroy clears this only if it still points to the destroyed one.
	 */
	private static HomeActivity sInstance;
	
	private Button					mBtnCall112;
	private Button					mBtnDrowning;
	private Button					mBtnFire;
	private Button					mBtnInjury;
	private Button					mBtnHeart;
	private Button					mBtnPoison;
	private Button					mBtnSuffocate;
	private Button					mBtnViolence;
	@InjectView(R.id.btnDemo)		Button mBtnDemo;
	@InjectView(R.id.btnTips)		Button mBtnTips;
	private HashMap<Button, Integer> mEmergencyButtons;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (sInstance != null && sInstance != this)
			sInstance.finish();
		// Set after the old instance is finished, so the check above compares against the previous
		// home screen and not this one.
		sInstance = this;
		
		setView();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// remember to put more important cases before less important cases
		if (getSyncServiceWrapper().oneAppUserExists() == false)
			closeIfNotRegistered();
		else
		{
			// Reached only when an app user exists, and runs on every resume before any routing.
			startHelpTrackerService();
			
			// A pending push notification wins over an active request, and at most one screen is
			// started per resume; with neither, the home screen simply stays visible.
			if (getSyncServiceWrapper().oneUnconsumedPushNotificationExists())
				processPushNotification(getSyncServiceWrapper().queryUnconsumedPushNotification());
			else if (getSyncServiceWrapper().oneActiveERequestExists())
				if (getSyncServiceWrapper().queryERequest().getRole() == ERequest.ROLE_SUPPLIER)
				{
					Intent intent = new Intent(this, SupplierActivity.class);
					startActivity(intent);
				}
				else
				{
					Intent intent = new Intent(this, RequesterActivity.class);
					startActivity(intent);
				}
		}
	}

	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// A newer instance may already have replaced the reference, so it is cleared only when it
		// still points here, keeping the newer screen registered.
		if (sInstance == this)
			sInstance = null;
	}
	
	/**
	 * Finishing here keeps back navigation from returning to the home screen before activation.
	 * The development environment selects the other activation screen.
	 */
	private void closeIfNotRegistered()
	{
		Intent intent = new Intent(this, ActivateAActivity.class);
		if (RADAConfig.ENV == RADAConfig.ENV_DEVELOPMENT)
			intent = new Intent(this, ActivateCActivity.class);
		startActivity(intent);
		finish();
	}

	private void setView()
	{
		setContentView(R.layout.home, getString(R.string.help));
		
		mBtnCall112 = (Button) findViewById(R.id.btnCall112);
		mBtnDrowning = (Button) findViewById(R.id.btnDrowning);
		mBtnFire = (Button) findViewById(R.id.btnFire);
		mBtnInjury = (Button) findViewById(R.id.btnInjury);
		mBtnHeart = (Button)findViewById(R.id.btnHeart);
		mBtnPoison = (Button)findViewById(R.id.btnPoison);
		mBtnSuffocate = (Button)findViewById(R.id.btnSuffocate);
		mBtnViolence = (Button)findViewById(R.id.btnViolence);
		
		// emergency type per button
		mEmergencyButtons = new HashMap<Button, Integer>();
		// Keys are the Button objects themselves, so onClick finds the type by looking up the
		// clicked view; TYPE_ONLY_112 marks the button that dials instead of raising an alarm.
		mEmergencyButtons.put(mBtnCall112, ERequest.TYPE_ONLY_112);
		mEmergencyButtons.put(mBtnDrowning, ERequest.TYPE_DROWNING);
		mEmergencyButtons.put(mBtnFire, ERequest.TYPE_FIRE);
		mEmergencyButtons.put(mBtnHeart, ERequest.TYPE_HEART);
		mEmergencyButtons.put(mBtnInjury, ERequest.TYPE_INJURY);
		mEmergencyButtons.put(mBtnPoison, ERequest.TYPE_POISON);
		mEmergencyButtons.put(mBtnSuffocate, ERequest.TYPE_SUFFOCATE);
		mEmergencyButtons.put(mBtnViolence, ERequest.TYPE_VIOLENCE);
		
		// provide listener
		for (Map.Entry<Button, Integer> iEntry : mEmergencyButtons.entrySet())
			iEntry.getKey().setOnClickListener(this);
		// Tips and demo are kept out of the map because onClick tells them apart by reference
		// comparison instead of by type lookup.
		mBtnTips.setOnClickListener(this);
		mBtnDemo.setOnClickListener(this);
	}

	public void onClick(View _view)
	{
		// Succeeds because Android passes the same Button object that was registered as a map key.
		if (mEmergencyButtons.containsKey(_view))
		{
			cancelSystemBarPushNotifications();
		
			int eType = mEmergencyButtons.get(_view);
			
			// Runs for every emergency button, including 112, so at most one request exists once a
			// new alarm starts.
			if (getSyncServiceWrapper().oneActiveERequestExists())
				// remove current ERequest
				getSyncServiceWrapper().cleanUpByERequest(getSyncServiceWrapper().queryERequest());
			
			if (eType != ERequest.TYPE_ONLY_112)
			{
				if (RADAConfig.ENV == RADAConfig.ENV_DEVELOPMENT)	// no confirmation dialog in this environment
					startAlarm(eType);
				else
					askAlarm(eType);
			}
			else // 112
			{
				// ACTION_DIAL only fills in the number in the dialer; the user still places the
				// call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:112"));
				startActivity(intent);
			}
		}
		else if (_view == mBtnTips)
		{
			Intent tipsIntent = new Intent(this, TipCategoriesActivity.class);
			startActivity(tipsIntent);			
		}
		else if (_view == mBtnDemo)
		{
			Intent demoIntent = new Intent(this, DemoActivity.class);
			startActivity(demoIntent);			
		}
	}
	
	private void askAlarm(final int _eType)
	{
		// The dialog cannot be dismissed with back, so the user must choose; only the positive
		// button starts the alarm.
		final AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
		builder.setMessage(R.string.start_alarm_warning)
				.setCancelable(false)
				.setPositiveButton(R.string.start_alarm_confirm, new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog, final int id)
					{
						startAlarm(_eType);
					}
				})
				.setNegativeButton(R.string.start_alarm_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog, final int id)
					{
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void startAlarm(int _eType)
	{
		Intent intent = new Intent(this, RequesterActivity.class);
		// The requester screen reads the emergency type from this extra; it is absent when the
		// screen is reopened from onResume or from a push notification.
		intent.putExtra(RequesterActivity.REQUESTED_E_TYPE, _eType);
		startActivity(intent);
	}
	
	@Override
	protected void onNewIntent(Intent _intent)
	{
		// indexOf == 0 is a prefix test, so any action beginning with ACTION_NOTIFICATION
		// qualifies; the notification itself is read from the sync service, not from the intent.
		if (_intent.getAction() != null &&
				_intent.getAction().indexOf(C2DMReceiver.ACTION_NOTIFICATION) == 0 &&
				getSyncServiceWrapper().oneUnconsumedPushNotificationExists())
			processPushNotification(getSyncServiceWrapper().queryUnconsumedPushNotification());
	}
	
	/**
	 * Only a new request for helpers creates a request locally. Types not listed open no screen,
	 * but system bar notifications are still cleared.
	 */
	private void processPushNotification(PushNotification _pushNotification)
	{
		// Cleared before the type check, so unhandled types still remove the system bar
		// notifications.
		cancelSystemBarPushNotifications();
		
		if (_pushNotification.getPushType() == PushNotification.PUSH_TYPE_SUP_ALERT_NEW)
		{
			// The request is stored locally before the supplier screen starts, so that screen
			// finds an active request.
			getSyncServiceWrapper().createERequestFromPushNotification(_pushNotification);
			Intent intent = new Intent(this, SupplierActivity.class);
			startActivity(intent);
		}
		else
			switch (_pushNotification.getPushType())
			{
				// push types handled on the supplier side
				case PushNotification.PUSH_TYPE_SUP_CLOSED:
				case PushNotification.PUSH_TYPE_SUP_OVERTIME:
				case PushNotification.PUSH_TYPE_SUP_FALSE_ONCE:
				case PushNotification.PUSH_TYPE_SUP_FALSE_TWICE:
					// These types only reopen the supplier screen; no request is created here.
					Intent supplierIntent = new Intent(this, SupplierActivity.class);
					startActivity(supplierIntent);
					break;
				// push types handled on the requester side
				case PushNotification.PUSH_TYPE_SELF_OVERTIME:
				case PushNotification.PUSH_TYPE_SELF_FALSE_ONCE:
				case PushNotification.PUSH_TYPE_SELF_FALSE_TWICE:
				case PushNotification.PUSH_TYPE_SELF_BANNED:
					// Like the supplier cases, this only reopens the requester screen.
					Intent requesterIntent = new Intent(this, RequesterActivity.class);
					startActivity(requesterIntent);
					break;
			}
	}
	
}
