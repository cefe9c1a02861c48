/*
 * Drives one sync at a time for a screen. start stores the context, service wrapper, message
 * resources and retry flag, then execute asks the subclass for a SyncResult, observes it and
 * optionally shows a progress dialog. When the observed result reports success or failure, the
 * dialog closes and the outcome goes to onSucces, to a failure notice, to a retry prompt or
 * straight to onFailure. mBusy is raised in execute and lowered on success or when the user
 * dismisses a failure dialog.
 */
package me.nortavel.rad.smodel.viewmodel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Observable;
import java.util.Observer;

import me.nortavel.rad.smodel.SModel;
import me.nortavel.rad.smodel.sync.SyncTask;
import me.nortavel.rad.smodel.syncservice.SyncResult;
import me.nortavel.rad.smodel.syncservice.SyncServiceWrapper;

import nl.sollefen.android.R;

public abstract class SyncController<T extends SModel> implements Observer {

	/**
	 * Resource id 0 means no dialog. As the executing message it skips the progress dialog, and as
	 * the failure message it skips the failure dialog so onFailure is called directly.
	 */
	public static final int NO_MESSAGE = 0;
	
	private Context mContext;
	private SyncServiceWrapper mSyncServiceWrapper;
	private int mFailureMessage = NO_MESSAGE;
	private int mExecutingMessage = NO_MESSAGE;
	
	private boolean mBusy;
	private boolean mAskRetry;
	private SyncResult mSyncResult;
	private ProgressDialog mProgressDialog;
	private AlertDialog mAlertDialog;

	/**
	 * With _askRetry the dialog offers a retry, otherwise it
	 * is a plain notice. Returns this for chaining.
	 */
	public SyncController<T> start(Context _context, SyncServiceWrapper _syncServiceWrapper, int _executingMessage, int _failureMessage, boolean _askRetry) {
		mContext = _context;

		mSyncServiceWrapper = _syncServiceWrapper;
		mExecutingMessage = _executingMessage;
		
		mFailureMessage = _failureMessage;
		mAskRetry = _askRetry;
		
		execute();
		
		return this;
	}
	
	protected void execute() {
		
		// Set busy
		mBusy = true;
		
		// Create a SyncResult
		mSyncResult = createSyncResult();
		
		// We're an observer of mSyncResult
		mSyncResult.addObserver(this);
		
		// The progress dialog exists only when an executing message was given, which is why update
		// tests the same condition before dismissing it.
		if (mExecutingMessage != NO_MESSAGE) {
			// Show executing
			mProgressDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(mExecutingMessage), true);
		}
	}
	
	protected abstract SyncResult createSyncResult();
	protected abstract void onSucces(T _sModel);
	protected abstract void onFailure();
	
	/**
	 * Only notifications from the current result in a final state pass. Because processSyncResult
	 * nulls mSyncResult, later notifications from that same result are ignored.
	 */
	@Override
	public void update(Observable _observable, Object _data) {

		// Only handle notifications from mSyncResult that are finished
		if (_observable == mSyncResult
		&& (mSyncResult.getSyncTaskResult() == SyncTask.SYNC_FAILED
		|| mSyncResult.getSyncTaskResult() == SyncTask.SYNC_SUCCESS)) {

			if (mExecutingMessage != NO_MESSAGE) {
				// Close executing dialog
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			
			// Process result
			processSyncResult(mSyncResult);
		}
	}
	
	/**
	 * Unlike softStop, this also cancels a sync still in progress through the wrapper. mSyncResult
	 * is null once a result has finished, so finished syncs are not cancelled.
	 */
	public void makeSureIsClosed() {
		
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		
		if (mSyncResult != null) {
			mSyncServiceWrapper.cancelSyncResultAndTask(mSyncResult);
		}
	}
	
	private void processSyncResult(SyncResult _syncResult) {
		
		switch (mSyncResult.getSyncTaskResult()) {
		case SyncTask.SYNC_SUCCESS:
			
			// The model is fetched before mSyncResult is cleared. Clearing it stops further
			// updates from this result and lets makeSureIsClosed skip cancelling.
			T sModel = mSyncResult.getSModel(mSyncServiceWrapper);
			mSyncResult = null;			
			mBusy = false;
			onSucces(sModel);
			break;					
		case SyncTask.SYNC_FAILED:
			mSyncResult = null;

			if (mFailureMessage != NO_MESSAGE) {
				if (mAskRetry) {
					askRetry();
				} else {
					notifyOfFailure();
				}
			} else {							
				onFailure();
			}
				break;
			default:
				break;
		}
	}

	private void notifyOfFailure() {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(mFailureMessage)
		       .setCancelable(false)
		       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   mBusy = false;
		        	   onFailure();
		           }
		       });
		mAlertDialog = builder.create();
		mAlertDialog.show();
	}

	protected void askRetry() {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(mFailureMessage)
		       .setCancelable(false)
		       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
			        	// Retry restarts the whole cycle with a fresh SyncResult and progress
			        	// dialog, and mBusy stays true throughout.
			        	execute();
		           }
		       })
		       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
			        	mBusy = false;
		        	   	onFailure();
		           }
		       });
		mAlertDialog = builder.create();
		mAlertDialog.show();
	}
	
	/**
	 * Only hides dialogs: the sync keeps running, mBusy is unchanged and the dialog references are
	 * kept, so a later update can still dismiss the progress dialog.
	 */
	public void softStop() {
		
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
	}

	public boolean isBusy() {
		return mBusy;
	}
	
	protected void setBusy(boolean _busy) {
		mBusy = _busy;
	}
}
