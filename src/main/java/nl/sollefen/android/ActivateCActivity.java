/*
 * Final activation screen: it shows the demo pages and, when Next is tapped, registers for push
 * messages and waits up to 5 seconds for the registration broadcast. With an id, it seeds tips
 * into an empty database and creates an AppUser through a SyncController. The AppUser is built
 * from static fields filled by ActivateAActivity and ActivateBActivity. On success it closes those
 * screens and opens HelpappActivity. mProgressDialog, mReceivedCallback and the receiver field are
 * shared by the timeout task, the receiver and the retry dialog, so that only one outcome acts for
 * each attempt.
 */
package nl.sollefen.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;

import greendroid.widget.PagedView;

import java.sql.SQLException;

import me.nortavel.rad.smodel.sync.SyncTask;
import me.nortavel.rad.smodel.syncservice.SyncResult;
import me.nortavel.rad.smodel.viewmodel.SyncController;

import nl.sollefen.android.helpers.DemoPagedAdapter;
import nl.sollefen.android.model.AppUser;
import nl.sollefen.android.model.DemoItem;
import nl.sollefen.android.model.TipCategory;
import nl.sollefen.android.push.C2DMBaseReceiver;
import nl.sollefen.android.push.NotificationSettingsManager;
import nl.sollefen.android.util.TipsFactory;

import roboguice.inject.InjectView;

public class ActivateCActivity extends HelpBaseActivity  implements View.OnClickListener {

	@InjectView(R.id.btnNext)
	Button mBtnNext;
	
	@InjectView(R.id.btnPrevious)
	Button mBtnPrevious;
	
	private PagedView mPvDemo;
	ProgressDialog mDialog;
	private String mRegistrationId;
	private ProgressDialog mProgressDialog;
	/**
	 * Non-null exactly while the receiver is registered; the start and stop helpers test it, so
	 * repeated calls never register or unregister twice.
	 */
	private PushRegistrationBroadcastReceiver mPushRegistrationBroadcastReceiver;
	/**
	 * Set to false when an attempt starts and to true when the callback arrives; the timeout reads
	 * it to decide whether to give up.
	 */
	private boolean mReceivedCallback = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupView();
		loadView();

		// Calls resetDB each time the screen is created, before any tips are seeded or a user is
		// created.
		getSyncServiceWrapper().resetDB();
		
	}
	
	private void setupView() {
		setContentView(R.layout.activate_c, getString(R.string.demo));

		mBtnNext.setOnClickListener(this);
		mBtnPrevious.setOnClickListener(this);

		mPvDemo = (PagedView) findViewById(R.id.pvDemo);
		
		DemoPagedAdapter demoPagedAdapter = new DemoPagedAdapter(this, DemoItem.getAllDemoItems());
		mPvDemo.setAdapter(demoPagedAdapter);		
		
	}

	private void loadView() {
		
	}

	@Override
	public void onClick(View v) {
		// Compares by identity against the two injected buttons; clicks from any other view are
		// ignored.
		if(v == mBtnNext) {
			
			startPushRegistration();
			
		} else if(v == mBtnPrevious) {
			finish();
		}
	}
	
	private void startPushRegistration() {
		
		mProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.activate_register_busy), true);
		// Captures this attempt's dialog. Example: a retry at second 3 makes a new dialog, so when
		// the first timer fires at second 5 it sees a different mProgressDialog and does nothing.
		final ProgressDialog attemptDialog = mProgressDialog;
		mReceivedCallback = false;
		
		// The receiver is in place before the NotificationSettingsManager below is created; that
		// object is not kept, so only its constructor's effect matters.
		startPushRegistrationBroadCastReceiverIfNeeded();
		new NotificationSettingsManager(this);
		
		// Give up waiting for the registration callback after a timeout
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				
				// Sleeps on the AsyncTask worker thread, so the UI thread stays free;
				// onPostExecute then runs back on the UI thread.
				SystemClock.sleep(5000); // 5 sec
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				
				// only for this attempt: a later attempt has its own dialog and timeout
				if(mProgressDialog == attemptDialog && mReceivedCallback == false) {
					mProgressDialog.dismiss();
					// Unregistering here means a callback arriving after the retry prompt no
					// longer reaches onPushRegistrationCallback.
					stopPushRegistrationBroadCastReceiverIfNeeded();
					
					askRetry();
				}
			}
			
		}.execute();
	}
	
	/**
	 * Inner (non-static) class, so it can call this activity's methods directly.
	 */
	public class PushRegistrationBroadcastReceiver extends BroadcastReceiver 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	        if(intent.getAction().equals(C2DMBaseReceiver.PUSH_REGISTRATION_CALLBACK_ACTION)) {
	        	// Works as a one-shot receiver: it unregisters before handling, so a second
	        	// broadcast is not processed.
	        	stopPushRegistrationBroadCastReceiverIfNeeded();
	            onPushRegistrationCallback(intent.getStringExtra(C2DMBaseReceiver.PUSH_REGISTRATION_CALLBACK_ID));
	        }
	        
	    }
	}
	
	private void startPushRegistrationBroadCastReceiverIfNeeded() {
		if(mPushRegistrationBroadcastReceiver == null) {
			mPushRegistrationBroadcastReceiver = new PushRegistrationBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(C2DMBaseReceiver.PUSH_REGISTRATION_CALLBACK_ACTION);
			registerReceiver(mPushRegistrationBroadcastReceiver, intentFilter);
		}
	}
	
	private void stopPushRegistrationBroadCastReceiverIfNeeded() {
		if(mPushRegistrationBroadcastReceiver != null) {
			unregisterReceiver(mPushRegistrationBroadcastReceiver);
			mPushRegistrationBroadcastReceiver = null;
		}
	}
	
	/**
	 * Setting mReceivedCallback and nulling mProgressDialog together make the pending timeout fail
	 * both of its checks. A null id leads to the retry prompt instead of registration.
	 */
	private void onPushRegistrationCallback(String registrationId) {
		mReceivedCallback = true;
		mProgressDialog.dismiss();
		mProgressDialog = null;
		
		if(registrationId != null){
			mRegistrationId = registrationId;
			loadTipsInDbIfNeeded();
			doRegister();
		} else {
			askRetry();
		}
	} 
	
	/**
	 * The prompt cannot be cancelled. Yes restarts the whole flow with a new dialog and timer; No
	 * only closes it, leaving the demo pages where Next starts again.
	 */
	private void askRetry() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActivateCActivity.this);
		builder.setMessage(R.string.activate_register_retry)
			.setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                   // user wants to retry
		                	startPushRegistration();
		           }
		       }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void loadTipsInDbIfNeeded() {

		try {
			// Loads every TipCategory row just to count them; only a count of zero triggers
			// seeding. An SQLException is printed, and registration still goes on.
			int tipsCount = getSyncServiceWrapper().getDao(TipCategory.class).queryForAll().size();
			
			if(tipsCount == 0) {
				TipsFactory tipsFactory = new TipsFactory();
				tipsFactory.storeTipsInDb(this, getSyncServiceWrapper().getDatabaseHelper());
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}


	private void doRegister() {

		new SyncController<AppUser>() {

			@Override
	    	protected SyncResult createSyncResult() {
				// Every field except the registration id comes from static fields of the earlier
				// activation screens, so those must have run earlier in this process.
				AppUser appUser = new AppUser(
						mRegistrationId,
		    			ActivateBActivity.sHeart,
		    			ActivateBActivity.sInjury,
		    			ActivateBActivity.sPoison,
		    			ActivateBActivity.sSuffocation,
		    			ActivateBActivity.sDrowning,
		    			ActivateBActivity.sFire,
		    			ActivateBActivity.sViolence,
		    			ActivateBActivity.sBig,
		    			ActivateAActivity.sNumber, 
		    			ActivateBActivity.sPostalcode,
		    			ActivateBActivity.sLastName, 
		    			ActivateCActivity.this
		    			);
				try {
					
					return ActivateCActivity.this.getSyncServiceWrapper().create(appUser, SyncTask.PRIORITY_HIGH);
				} catch (SQLException e) {
					e.printStackTrace();
					// Wraps the checked exception because createSyncResult cannot declare
					// SQLException.
					throw new RuntimeException(e);
				}
			}

			@Override
			protected void onFailure() {
			}

			@Override
			protected void onSucces(AppUser model) {

				// Closes the earlier activation screens if their static instances are still set,
				// so Back cannot return to them.
				if(ActivateAActivity.sInstance != null) {
					ActivateAActivity.sInstance.finish();
				}

				if(ActivateBActivity.sInstance != null) {
					ActivateBActivity.sInstance.finish();
				}
				
				// Replaces the Next listener with a no-op, so taps during the transition cannot
				// start another registration.
				mBtnNext.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// do nothing
					}
				});

				// On a separate thread it finishes this screen, waits 1000 ms, then starts
				// HelpappActivity through the overridden startActivity.
				new Thread() {
					@Override
					public void run() {
						ActivateCActivity.this.finish();
						
						SystemClock.sleep(1000);
						
						Intent intent = new Intent(ActivateCActivity.this, HelpappActivity.class);
						ActivateCActivity.this.startActivity(intent);
					}
				}.start();

			}

		}.start(this, getSyncServiceWrapper(), R.string.activate_register_busy, R.string.activate_register_retry, true);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
