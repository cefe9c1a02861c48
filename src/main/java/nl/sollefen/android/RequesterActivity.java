/*
 * Screen shown to someone asking for help. On creation it either resumes the stored active request
 * or posts a new one once the user's location is known, then polls that request and shows how many
 * helpers are available, with tips for the emergency type. The fields mAppUser, mERequest and
 * mEType are read by updateView and changed from three places: the broadcast receiver (location
 * updates and new pushes), the observer callback on the polling result, and the SyncController
 * callbacks. A closing push, the stop button or the back key ends the request and usually leads to
 * a thank-you screen. A static reference lets each new instance finish the previous one.
 */
package nl.sollefen.android;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import me.nortavel.rad.smodel.SModel;
import me.nortavel.rad.smodel.sync.SyncTask;
import me.nortavel.rad.smodel.syncservice.SyncResult;
import me.nortavel.rad.smodel.viewmodel.SClickListener;
import me.nortavel.rad.smodel.viewmodel.SListAdapter;
import me.nortavel.rad.smodel.viewmodel.SyncController;

import nl.sollefen.android.controller.HelpTrackerService;
import nl.sollefen.android.model.AppUser;
import nl.sollefen.android.model.ERequest;
import nl.sollefen.android.model.PushNotification;
import nl.sollefen.android.model.Tip;
import nl.sollefen.android.model.TipCategory;

import roboguice.inject.InjectView;

/**
 * Observes the polling result, listens for the stop button and receives tip row taps as an
 * SClickListener.
 */
public class RequesterActivity extends HelpBaseActivity implements Observer, View.OnClickListener,
        SClickListener {

    /**
     * Intent extra key for the emergency type to request; when an active request already exists,
     * the type is taken from that request instead.
     */
    public static final String REQUESTED_E_TYPE = "requested EType";

    /**
     * Registered by startBroadCastReceiverIfNeeded and unregistered in onDestroy; as an inner
     * class it works directly on the activity's fields.
     */
    public class RequesterBroadcastReceiver extends BroadcastReceiver {

        public RequesterBroadcastReceiver() {}

        @Override
        public void onReceive(Context _context, Intent _intent) {
            if (_intent.getAction().equals(HelpTrackerService.LOCATION_UPDATE)) {
                // The flag is read before the refresh below, because afterwards hasLocationSet
                // already reflects the new location; comparing before and after detects the first
                // fix.
                boolean receivedLocationForFirstTime = false;

                try {
                    if (!RequesterActivity.this.mAppUser.hasLocationSet()) {
                        receivedLocationForFirstTime = true;
                    }
                    // Reloads the user row from the database into the existing mAppUser object, so
                    // later hasLocationSet calls see the stored location.
                    RequesterActivity.this.getSyncServiceWrapper().getDao(AppUser.class)
                            .refresh(RequesterActivity.this.mAppUser);
                    // as in onCreate: no post while a request exists or a closing push is pending
                    if (receivedLocationForFirstTime && RequesterActivity.this.mERequest == null
                            && !RequesterActivity.this.getSyncServiceWrapper().oneUnconsumedPushNotificationExists()) {
                        // Performs the post that onCreate skipped because there was no location
                        // yet.
                        RequesterActivity.this.doPostAlarm();
                    }
                    updateView();

                } catch (SQLException e) {

                    e.printStackTrace();
                }

            } else if (_intent.getAction().equals(C2DMReceiver.NEW_PUSH)) {

                // Rebuilds the push from the broadcast's extras and handles it as onCreate does
                // for a stored unconsumed push.
                PushNotification pushNotification = new PushNotification(_intent
                        .getExtras());
                processPushNotification(pushNotification);
            }
        }
    }

    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this instance, so an
     * older instance being destroyed cannot clear a newer one; the delayed relaunch thread also
     * checks it.
     */
    private static RequesterActivity sInstance = null;

    @InjectView(R.id.lvTips)
    ListView lvTips;

    @InjectView(R.id.btnStop)
    Button mBtnStop;
    @InjectView(R.id.imgvHelpers)
    ImageView mImgvHelpers;
    @InjectView(R.id.txtvCounter)
    TextView mTxtvCounter;
    @InjectView(R.id.txtvStatus)
    TextView mTxtvStatus;
    @InjectView(R.id.pbLoading)
    ProgressBar mPbLoading;

    /**
     * Loaded in onCreate and refreshed on location broadcasts; updateView and onClick dereference
     * it, so it must be non-null once onCreate has run.
     */
    private AppUser mAppUser;
    /**
     * Stays 0 when the intent has no extra and no active request exists; used both to create a
     * request and to find the tip category.
     */
    private int mEType;
    /**
     * Null until an active request is found or a post succeeds; replaced with the fetched model on
     * each successful poll.
     */
    private ERequest mERequest;
    /**
     * Result of the repeating fetch started by startListening; update ignores any other
     * observable.
     */
    private SyncResult mSRListenForUpdates;
    /**
     * Set only when a new request is needed, and consumed once in onResume so the dialer opens at
     * most once per instance.
     */
    private boolean mustCall112 = false;
    private RequesterBroadcastReceiver mRequesterBroadcastReceiver;

    /**
     * Kept so onDestroy can stop a post that is still running.
     */
    private SyncController<ERequest> mSCPostAlarm;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // only one instance of this activity at a time
        if (RequesterActivity.sInstance != null && RequesterActivity.sInstance != this) {
            RequesterActivity.sInstance.finish();
        }
        RequesterActivity.sInstance = this;

        Bundle extrasBundle = getIntent().getExtras();
        if (extrasBundle != null && extrasBundle.containsKey(REQUESTED_E_TYPE)) {
            this.mEType = extrasBundle.getInt(REQUESTED_E_TYPE);
        }
        // The user must be loaded before updateView runs, since updateView dereferences it.
        this.mAppUser = getSyncServiceWrapper().queryAppUser();
        startHelpTrackerService();
        setView();

        // An existing request takes precedence over the intent extra, including its emergency
        // type.
        if (getSyncServiceWrapper().oneActiveERequestExists()) {
            this.mERequest = getSyncServiceWrapper().queryERequest();
            this.mEType = this.mERequest.getEType();

            // Only a request with a synchronized id can be fetched by id; otherwise, after 5
            // seconds, the activity relaunches itself with the same intent, and the new instance's
            // onCreate finishes this one and checks again.
            if (this.mERequest.isSynchronizedId()) {
                startListening();

            } else {
                new Thread() {
                    @Override
                    public void run() {
                        // Sleeps on a background thread, so the UI thread is not blocked.
                        SystemClock.sleep(5000);
                        // guard for already being finished
                        if (RequesterActivity.sInstance == RequesterActivity.this) {
                            RequesterActivity.this.startActivity(RequesterActivity.this
                                    .getIntent());
                        }

                    }
                }.start();
            }
        } else if (!getSyncServiceWrapper().oneUnconsumedPushNotificationExists()) {
            // only then we can have need to set a help request
            this.mustCall112 = true;
            // Without a location, the post waits for the first LOCATION_UPDATE broadcast in the
            // receiver.
            if (this.mAppUser.hasLocationSet()) {
                // no help has been requested, and we have a location, so do what
                // we are here for
                doPostAlarm();
            }
        }

        updateView();

        // A push that arrived while no screen was listening is handled now, possibly showing the
        // closing dialog at once.
        if (getSyncServiceWrapper().oneUnconsumedPushNotificationExists()) {
            this.processPushNotification(getSyncServiceWrapper()
                    .queryUnconsumedPushNotification());
        }

        // Registered last, after the initial state is settled, and at most once per instance.
        startBroadCastReceiverIfNeeded();
    }

    @Override
    public void onDestroy() {
        // A post still in progress is stopped so it does not keep working for a screen that is
        // going away.
        if (mSCPostAlarm != null && mSCPostAlarm.isBusy()) {
            mSCPostAlarm.softStop();
        }

        super.onDestroy();

        // The null check and reset make a second call harmless.
        if (this.mRequesterBroadcastReceiver != null) {
            unregisterReceiver(this.mRequesterBroadcastReceiver);
            this.mRequesterBroadcastReceiver = null;
        }

        startHelpTrackerService();

        if (RequesterActivity.sInstance == this) {
            RequesterActivity.sInstance = null;
        }
    }

    private void setView() {
        // Uses the base activity's two-argument setContentView, which also receives the help title
        // string.
        setContentView(R.layout.requester, getString(R.string.help));
        this.mBtnStop.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Done in onResume rather than onCreate so the dialer opens over a visible screen;
        // clearing the flag keeps the dialer from reopening when the user returns from it.
        if (this.mustCall112) {
            schedule112Call();
            mustCall112 = false;
        }
    }

    /**
     * The null check keeps the receiver from being registered twice.
     */
    private void startBroadCastReceiverIfNeeded() {
        if (this.mRequesterBroadcastReceiver == null) {
            this.mRequesterBroadcastReceiver = new RequesterBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(HelpTrackerService.LOCATION_UPDATE);
            intentFilter.addAction(C2DMReceiver.NEW_PUSH);
            registerReceiver(this.mRequesterBroadcastReceiver, intentFilter);
        }
    }

    /**
     * Removes the OPEN_FOR_MORE suffix from the message, then closes the request for the four
     * listed push types; every other type is ignored here.
     */
    private void processPushNotification(PushNotification _pushNotification) {
        // the message the user gets in the notification ends with this... not needed here
        _pushNotification.setMessage(_pushNotification.getMessage().replace(
                PushNotification.OPEN_FOR_MORE, ""));

        switch (_pushNotification.getPushType()) {
        // push types that close the request
        case PushNotification.PUSH_TYPE_SELF_OVERTIME:
        case PushNotification.PUSH_TYPE_SELF_FALSE_ONCE:
        case PushNotification.PUSH_TYPE_SELF_FALSE_TWICE:
        case PushNotification.PUSH_TYPE_SELF_BANNED:
            eRequestIsClosed(_pushNotification.getMessage());
            break;
        default:
            break;
        }
    }

    /**
     * Shows a dialog that cannot be dismissed without pressing OK; OK cleans up the request's
     * local data if one is held, cancels the status-bar notification with NEW_PUSH_ID, finishes
     * and opens the thank-you screen. mERequest can be null when the push is handled before any
     * request is stored.
     */
    private void eRequestIsClosed(String _closeMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(_closeMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        if (RequesterActivity.this.mERequest != null) {
                            RequesterActivity.this.getSyncServiceWrapper()
                                    .cleanUpByERequest(RequesterActivity.this.mERequest);
                        }
                        NotificationManager notificationManager = (NotificationManager) RequesterActivity.this
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(C2DMReceiver.NEW_PUSH_ID);

                        RequesterActivity.this.finish();
                        startThankYou();
                    }
                }).create().show();
    }

    /**
     * Wrapper function for 'onKeyDown' (<code>KeyEvent.KEYCODE_BACK</code>), to override the
     * back button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to the stop button logic and reported as handled, so it never closes the
        // screen directly.
        boolean result = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK: {
            onClick(this.mBtnStop);
            result = true;
            break;
        }
        default: {
            result = super.onKeyDown(keyCode, event);
            break;
        }
        }
        return result;
    }

    /**
     * Opens the dialer with 112 after a short delay.
     */
    private void schedule112Call() {
        // Waits 500 ms off the UI thread; ACTION_DIAL only opens the dialer with the number filled
        // in and does not place the call.
        new Thread() {
            @Override
            public void run() {
                SystemClock.sleep(500);

                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:112"));
                RequesterActivity.this.startActivity(intent);
            }

        }.start();
    }

    /**
     * Reacts only to SYNC_SUCCESS of the polling result by taking the fetched request and
     * redrawing; other results leave the state as it was.
     */
    public void update(Observable _observable, Object _data) {
        if (_observable == this.mSRListenForUpdates) {
            switch (this.mSRListenForUpdates.getSyncTaskResult()) {

            case SyncTask.SYNC_SUCCESS:
                this.mERequest = this.mSRListenForUpdates
                        .getSModel(getSyncServiceWrapper());
                updateView();
                break;
            default:
                break;
            }
        }
    }

    private void startListening() {
        try {
            // Fetches the request by its id at low priority; the returned result notifies this
            // activity through update.
            this.mSRListenForUpdates = getSyncServiceWrapper().get(this.mERequest.getId(),
                    this.mERequest.getClass(), SyncTask.PRIORITY_LOW, 20000);
            this.mSRListenForUpdates.addObserver(this);
            // Runs only after polling has been set up, so the GPS prompt appears once a request
            // exists.
            checkForGps();
        } catch (SQLException e) {
            // this would be very strange
            e.printStackTrace();
        }
    }

    private void checkForGps() {
        // check location settings
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Asks only when the GPS provider is off; Yes opens location settings, No just closes the
        // dialog.
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(R.string.gps_askturnon).setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            launchGPSOptions();
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void launchGPSOptions() {
        Intent gpsOptionsIntent = new Intent(
                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Opens the system location source settings screen.
        startActivityForResult(gpsOptionsIntent, 0);
    }

    /**
     * Picks one of three states. Without a location it shows a spinner and waiting text. With a
     * location but no request, or an unsynchronized one, it shows a spinner and busy text. With a
     * synchronized request it shows the helpers image and count. The tip list is rebuilt on every
     * call.
     */
    private void updateView() {
        if (!this.mAppUser.hasLocationSet()) {

            this.mPbLoading.setVisibility(View.VISIBLE);
            this.mImgvHelpers.setVisibility(View.INVISIBLE);

            this.mTxtvStatus.setVisibility(View.VISIBLE);
            this.mTxtvCounter.setVisibility(View.INVISIBLE);
            this.mTxtvStatus.setText(R.string.erequest_waitingforlocation);

        } else if (this.mERequest == null || !this.mERequest.isSynchronizedId()) {

            this.mPbLoading.setVisibility(View.VISIBLE);
            this.mImgvHelpers.setVisibility(View.INVISIBLE);

            this.mTxtvStatus.setVisibility(View.VISIBLE);
            this.mTxtvCounter.setVisibility(View.INVISIBLE);
            this.mTxtvStatus.setText(R.string.requester_request_new_busy);

        } else if (this.mERequest != null && this.mERequest.isSynchronizedId()) {
            this.mPbLoading.setVisibility(View.INVISIBLE);
            this.mImgvHelpers.setVisibility(View.VISIBLE);

            this.mTxtvStatus.setVisibility(View.VISIBLE);
            this.mTxtvCounter.setVisibility(View.VISIBLE);
            this.mTxtvStatus.setText(R.string.erequest_availablehelpers);
            // For example, a request with supplier count 3 shows "3" in the counter.
            this.mTxtvCounter.setText(Integer.toString(this.mERequest.getSupplierCount()));

        }

        try {

            // Expects at least one category for mEType; get(0) on an empty result throws, and only
            // the first match is used.
            TipCategory tipCategory = getSyncServiceWrapper().getDao(TipCategory.class)
                    .queryBuilder().where().eq(TipCategory.COLUMN_ETYPE, this.mEType).query().get(0);
            setTextViewTitle(tipCategory.getName());

            // The category's tips are copied into an array and then into a list, the form the
            // adapter takes.
            Tip aTips[] = tipCategory.getTips().toArray(new Tip[0]);

            // create an template adapter (not needed a controller here)
            // to populate
            // all rows
            ArrayList<Tip> aLTips = new ArrayList<Tip>();
            for (Tip t : aTips) {
                aLTips.add(t);
            }
            // Passing this as the click listener makes row taps arrive in onClick(SModel).
            SListAdapter sListAdapter = new SListAdapter(this, this, aLTips,
                    R.layout.list_item);
            lvTips.setAdapter(sListAdapter);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new request from a freshly queried user and the current mEType at high priority.
     * If posting fails for good, the activity finishes. On success, polling starts unless the
     * request came back banned.
     */
    private void doPostAlarm() {
        this.mSCPostAlarm = new SyncController<ERequest>() {
            // Counter per controller; each doPostAlarm call builds a new controller, so each post
            // starts again at 0.
            int mTries = 0;

            @Override
            protected SyncResult createSyncResult() {
                ERequest eRequest = new ERequest(RequesterActivity.this.getSyncServiceWrapper().queryAppUser(),
                        RequesterActivity.this.mEType);
                try {
                    // SQLException is rethrown unchecked because createSyncResult declares no
                    // checked exception.
                    return RequesterActivity.this.getSyncServiceWrapper().create(eRequest, SyncTask.PRIORITY_HIGH);
                } catch (SQLException e) {
                    // would rather handle this as a recovarable exception here
                    // this would be very strange
                    throw new RuntimeException(e);
                }
            }

            @Override
            protected void onFailure() {
                RequesterActivity.this.finish();
            }

            @Override
            protected void askRetry() {
                // retry once silently before asking the user
                this.mTries++;
                // Trace: first askRetry sets mTries to 1 and reruns silently; the second sets it
                // to 2 and falls through to the base behaviour.
                if (this.mTries > 1) {
                    super.askRetry();
                } else {
                    this.execute();
                }
            }

            @Override
            protected void onSucces(ERequest _sModel) {
                RequesterActivity.this.mERequest = _sModel;

                // A banned request is neither polled nor tracked; processBanned informs the user
                // instead.
                if (!RequesterActivity.this.mERequest.isBanned()) {
                    RequesterActivity.this.startListening();
                    RequesterActivity.this.updateView();

                    RequesterActivity.this.startHelpTrackerService();
                } else {
                    RequesterActivity.this.processBanned();
                }

            }

        };

        // Passes NO_MESSAGE where doStopAlarm passes a busy string, plus the retry string used by
        // the base retry handling.
        this.mSCPostAlarm.start(this, getSyncServiceWrapper(), SyncController.NO_MESSAGE,
                R.string.requester_request_new_retry, true);
    }

    private void processBanned() {
        // OK cleans up the banned request's local data and closes the screen without the thank-you
        // screen.
        new AlertDialog.Builder(this).setMessage(R.string.requester_bannednotsend)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        getSyncServiceWrapper().cleanUpByERequest(
                                RequesterActivity.this.mERequest);
                        RequesterActivity.this.finish();
                    }
                }).create().show();
    }

    /**
     * Confirmation before stopping; only the positive button proceeds to doStopAlarm.
     */
    private void askStopAlarm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.requester_stop_confirm)
                .setCancelable(false)
                .setPositiveButton(R.string.stop_alarm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        doStopAlarm();
                    }
                })
                .setNegativeButton(R.string.start_alarm_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        builder.create().show();
    }

    private void doStopAlarm() {
        // Marks the request closed by the user and sends the update at high priority. On success
        // it cleans up, finishes and thanks the user; onFailure is empty, so a failed stop leaves
        // the screen open.
        new SyncController<ERequest>() {

            @Override
            protected SyncResult createSyncResult() {
                // mERequest is non-null here because onClick calls askStopAlarm only when a
                // request is held.
                RequesterActivity.this.mERequest.setClosedByAppUser();
                try {
                    return RequesterActivity.this.getSyncServiceWrapper().update(
                            RequesterActivity.this.mERequest, SyncTask.PRIORITY_HIGH);
                } catch (SQLException e) {
                    // would rather handle this as a recovarable exception here
                    // this would be very strange
                    throw new RuntimeException(e);
                }
            }

            @Override
            protected void onFailure() {
            }

            @Override
            protected void onSucces(ERequest _sModel) {
                RequesterActivity.this.getSyncServiceWrapper().cleanUpByERequest(
                        RequesterActivity.this.mERequest);
                RequesterActivity.this.finish();
                RequesterActivity.this.startThankYou();
            }
        }.start(this, getSyncServiceWrapper(), R.string.requester_request_stop_busy,
                R.string.requester_request_stop_retry, true);
    }

    /**
     * function for onclick when this activity is a OnClickListener itself, note there's
     * also onClick(SModel)
     */
    public void onClick(View _v) {
        // Three cases: a held request asks for confirmation to stop; no request and no location
        // just finishes; no request with a location, meaning a post is in progress, does nothing.
        if (_v == this.mBtnStop) {
            // you can always stop the alarm even if it is not started yet.
            // note you would not want to start a new alarm with this button
            // when already started however.
            if (this.mERequest != null) {
                askStopAlarm();
            } else if (this.mERequest == null && !this.mAppUser.hasLocationSet()) {
                // still allowed...
                finish();
            }
            // else take no action
        }
    }

    public void onClick(SModel _sModel) {
        // Tip row tap; the tapped model's id is passed to TipActivity as the TIP_ID extra.
        Intent tipIntent = new Intent(this, TipActivity.class);
        tipIntent.putExtra("TIP_ID", _sModel.getId());
        startActivity(tipIntent);
    }

    private void startThankYou() {
        // Started right after finish on both closing paths, so the thank-you screen replaces this
        // one.
        Intent thankYou = new Intent(this, ThankYouRequesterActivity.class);
        startActivity(thankYou);
    }
}
