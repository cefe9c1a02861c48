/*
 * Shows one active ERequest to the current user and carries it from offer to close. onCreate loads
 * the request, the AppUser and, if the request was already accepted, the Supplier record from the
 * sync service wrapper. The request is either offered through Accept and Ignore or, once a
 * Supplier exists, followed with a Stop toolbar. SyncController calls fetch a walking route and an
 * address, create the Supplier on accept and update it on stop, and each success feeds updateView
 * and drawMap. While the request is accepted, SyncResult observers refetch the request and route,
 * and a broadcast receiver handles location updates and closing pushes.
 */
package nl.sollefen.android;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.sql.SQLException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import me.nortavel.rad.smodel.GoogleReverseGeocoding;
import me.nortavel.rad.smodel.GoogleRoute;
import me.nortavel.rad.smodel.sync.SyncTask;
import me.nortavel.rad.smodel.syncservice.SyncResult;
import me.nortavel.rad.smodel.viewmodel.SyncController;

import nl.sollefen.android.controller.HelpTrackerService;
import nl.sollefen.android.helpers.MapOverlay;
import nl.sollefen.android.helpers.MapRouteOverlay;
import nl.sollefen.android.model.AppUser;
import nl.sollefen.android.model.ERequest;
import nl.sollefen.android.model.PushNotification;
import nl.sollefen.android.model.Supplier;
import nl.sollefen.android.model.TipCategory;

import roboguice.inject.InjectView;

public class SupplierActivity extends HelpBaseMapActivity implements Observer, View.OnClickListener
{
    /**
     * Update time for the request listener, passed as 30 × 1000 = 30000 milliseconds in
     * startListeningOnCurrentERequest.
     */
    private static final int UPDATE_TIME_SECONDS = 30;

    /**
     * Holds the most recently created instance. onCreate finishes any other instance it finds, so
     * only the newest stays open, and onDestroy clears the field only while it still points at
     * itself.
     */
    private static SupplierActivity sInstance;

    Context _context;

    private AppUser mAppUser;
    private ERequest mERequest;
    private Supplier mSupplier;
    /**
     * Address of the request location. It stays null until doLocationRequest succeeds, and until
     * then updateView leaves the location text as it is.
     */
    private GoogleReverseGeocoding mGoogleReverseGeocoding;
    GoogleRoute mGoogleRoute;
    /**
     * Route whose overlays are currently on the map. drawMap compares mGoogleRoute against it so
     * that route overlays are rebuilt only when the route changes.
     */
    GoogleRoute mPreviousDrawnGoogleRoute;

    SupplierBroadcastReceiver mSupplierBroadcastReceiver;

    @InjectView(R.id.relloWhatToDo)
    RelativeLayout mRelloWhatToDo;
    @InjectView(R.id.txtvWhatToDo)
    TextView mTxtvWhatToDo;

    @InjectView(R.id.txtvDistanceContent)
    TextView mTxtvDistanceContent;
    @InjectView(R.id.txtvTypeContent)
    TextView mTxtvTypeContent;
    @InjectView(R.id.txtvLocationContent)
    TextView mTxtvLocationContent;
    @InjectView(R.id.mvSituation)
    MapView mMvSituation;
    List<Overlay> mapViewOverlays;
    Overlay overlayitem;
    MapRouteOverlay mapoverlay;

    @InjectView(R.id.relloChoice)
    RelativeLayout mRelloChoice;
    @InjectView(R.id.btnAccept)
    Button mBtnAccept;
    @InjectView(R.id.btnIgnore)
    Button mBtnIgnore;

    @InjectView(R.id.relloToolbar)
    RelativeLayout mRelloToolbar;
    @InjectView(R.id.btnStop)
    Button mBtnStop;

    /**
     * Non-null while an accept call is running. doAcceptRequest starts nothing new until this is
     * reset to null on success or failure, so repeated taps cannot create several Supplier
     * records.
     */
    private SyncController<Supplier> mScAcceptRequest;
    /**
     * The same guard, applied to the stop call in doStopRequest.
     */
    private SyncController<Supplier> mScStopRequest;
    /**
     * Result of the recurring request fetch. update() tells it apart from the route result by
     * object identity.
     */
    private SyncResult mSRListenForERequest;
    private SyncResult mSRListenForGoogleRoute;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // With neither an active request nor an unconsumed push there is nothing to show, so the
        // activity is finished.
        if (!getSyncServiceWrapper().oneActiveERequestExists() && !getSyncServiceWrapper().oneUnconsumedPushNotificationExists())
        {
            this.finish();
        }

        // A second instance replaces the first instead of stacking on top of it.
        if ((sInstance != null) && (sInstance != this))
        {
            sInstance.finish();
        }
        sInstance = this;

        // setView must run before any updateView, because the injected views are only available
        // after setContentView.
        setView();

        if (getSyncServiceWrapper().oneActiveERequestExists())
        {
            mERequest = getSyncServiceWrapper().queryERequest();
            mAppUser = getSyncServiceWrapper().queryAppUser();

            startBroadCastReceiverIfNeeded();
            // An existing Supplier means the request was accepted earlier, so listening resumes
            // directly. Otherwise only the first route is fetched and the accept choice is
            // offered.
            if (getSyncServiceWrapper().oneActiveSupplierExists())
            {
                mSupplier = getSyncServiceWrapper().querySupplier();
                startListeningOnCurrentERequest();
            }
            else
            {
                doFirstRouteRequest();
            }
            updateView();
        }

        if (getSyncServiceWrapper().oneUnconsumedPushNotificationExists())
        {
            // A pending push is handled after the view is set, so a closing push shows its dialog
            // over the loaded screen.
            processPushNotification(getSyncServiceWrapper().queryUnconsumedPushNotification());
        }
    }

    private void setView()
    {
        setContentView(R.layout.supplier, getString(R.string.supplier_title));

        mBtnStop.setOnClickListener(this);
        mRelloWhatToDo.setOnClickListener(this);
        mBtnAccept.setOnClickListener(this);
        mBtnIgnore.setOnClickListener(this);
    }

    /**
     * Registers one receiver for location updates and new pushes. The null check keeps it from
     * being registered twice, and onDestroy unregisters it.
     */
    private void startBroadCastReceiverIfNeeded()
    {
        if (mSupplierBroadcastReceiver == null)
        {
            mSupplierBroadcastReceiver = new SupplierBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(HelpTrackerService.LOCATION_UPDATE);
            intentFilter.addAction(C2DMReceiver.NEW_PUSH);
            registerReceiver(mSupplierBroadcastReceiver, intentFilter);
        }
    }

    protected void processPushNotification(PushNotification _pushNotification)
    {
        // Strips the OPEN_FOR_MORE marker from the message text before it can appear in the close
        // dialog.
        _pushNotification.setMessage(_pushNotification.getMessage().replace(PushNotification.OPEN_FOR_MORE, ""));

        // Only the four closing push types act here; every other type is ignored.
        switch (_pushNotification.getPushType())
        {
            // push types telling that the request has been closed
            case PushNotification.PUSH_TYPE_SUP_CLOSED:
            case PushNotification.PUSH_TYPE_SUP_OVERTIME:
            case PushNotification.PUSH_TYPE_SUP_FALSE_ONCE:
            case PushNotification.PUSH_TYPE_SUP_FALSE_TWICE:
                eRequestIsClosed(_pushNotification.getMessage());
                break;

            default:
                break;
        }
    }

    /**
     * The dialog cannot be cancelled, so the only way out is OK, which always runs the cleanup,
     * cancels the notification and opens the thank-you screen.
     */
    private void eRequestIsClosed(final String _closeMessage)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(_closeMessage)
               .setCancelable(false)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                       // An accepted request is cleaned up through its Supplier and an unaccepted
                       // one through the ERequest itself. If both are null, nothing is cleaned.
                       if(mSupplier != null)
                       {
                           getSyncServiceWrapper().cleanUpBySupplier(mSupplier);
                       }
                       else if(mERequest != null)
                       {
                           getSyncServiceWrapper().cleanUpByERequest(mERequest);
                       }
                       // Also removes the push notification posted under NEW_PUSH_ID.
                       NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                       notificationManager.cancel(C2DMReceiver.NEW_PUSH_ID);

                       finish();
                       startThankYou();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void startThankYou()
    {
        Intent thankYou = new Intent(SupplierActivity.this, ThankYouSupplierActivity.class);
        startActivity(thankYou);
    }

    /**
     * Refills every field from mERequest, mAppUser and the lookups. It is called after each async
     * result and location update, and does nothing before a request is loaded.
     */
    private void updateView()
    {
        if (mERequest != null)
        {
            try
            {
                // Uses the first TipCategory row whose etype column matches the request's etype. A
                // query error is only logged and leaves the previous text in place.
                TipCategory tipCategory = getSyncServiceWrapper().getDao(TipCategory.class).queryBuilder().where()
                        .eq(TipCategory.COLUMN_ETYPE, mERequest.getEType()).query().get(0);
                mTxtvWhatToDo.setText(getResources().getString(R.string.supplier_whattodo) + tipCategory.getName());
            }
            catch (SQLException _e)
            {
                _e.printStackTrace();
            }

            // Distance is measured from the user's stored location, which the receiver refreshes
            // on each location update.
            mTxtvDistanceContent.setText(mERequest.getDistanceDescription(mAppUser.getLocationLat(), mAppUser.getLocationLong()));

            mTxtvTypeContent.setText(mERequest.getTypeDescription(this));

            if (mGoogleReverseGeocoding != null)
            {
                mTxtvLocationContent.setText(mGoogleReverseGeocoding.getAddress());
            }

            drawMap();
            // A non-null Supplier marks the request as accepted: zoom controls turn on, the
            // Accept/Ignore bar hides and the Stop toolbar shows. Before acceptance the map has no
            // zoom controls and the choice bar is shown.
            if (mSupplier != null)
            {
                mMvSituation.setBuiltInZoomControls(true);
                mRelloChoice.setVisibility(View.GONE);
                mRelloToolbar.setVisibility(View.VISIBLE);
            }
            else
            {
                mMvSituation.setBuiltInZoomControls(false);
                mRelloChoice.setVisibility(View.VISIBLE);
                mRelloToolbar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches a walking route from the user to the request location for a request that has not
     * been accepted yet.
     */
    private void doFirstRouteRequest()
    {
        new SyncController<GoogleRoute>()
        {
            @Override
            protected SyncResult createSyncResult()
            {
                GoogleRoute googleRoute = new GoogleRoute(mAppUser.getLocationLat(), mAppUser.getLocationLong(),
                        mERequest.getLocationLat(), mERequest.getLocationLong(), GoogleRoute.TRAVEL_WALKING);
                try
                {
                    return getSyncServiceWrapper().fillWithGet(googleRoute, SyncTask.PRIORITY_HIGH);
                }
                catch (SQLException _e)
                {
                    _e.printStackTrace();
                    // Wrapping the error in a RuntimeException lets a database error leave
                    // createSyncResult, which declares no checked exception.
                    throw new RuntimeException(_e);
                }
            }

            @Override
            protected void onFailure()
            {
                // If the route cannot be fetched, the request is cleaned up and the screen closes.
                getSyncServiceWrapper().cleanUpByERequest(mERequest);
                finish();
            }

            @Override
            protected void onSucces(GoogleRoute _sModel)
            {
                mGoogleRoute = _sModel;

                // The address lookup starts only after the route arrives. The view is then redrawn
                // and zoomed to fit both points.
                doLocationRequest();
                updateView();
                animateMapView();
            }
        }.start(this, getSyncServiceWrapper(), R.string.supplier_request_route_busy,
                R.string.supplier_request_route_retry, true);
    }

    /**
     * Looks up an address for the request location without showing busy or retry messages.
     */
    private void doLocationRequest()
    {
        new SyncController<GoogleReverseGeocoding>()
        {
            @Override
            protected SyncResult createSyncResult()
            {
                GoogleReverseGeocoding googleReverseGeocoding = new GoogleReverseGeocoding(mERequest.getLocationLat(),
                        mERequest.getLocationLong());
                try
                {
                    return getSyncServiceWrapper().fillWithGet(googleReverseGeocoding, SyncTask.PRIORITY_HIGH);
                }
                catch (SQLException _e)
                {
                    _e.printStackTrace();
                    throw new RuntimeException(_e);
                }
            }

            @Override
            protected void onFailure()
            {
                // On failure the address stays empty, and the rest of the view is still redrawn.
                mGoogleReverseGeocoding = null;
                updateView();
            }

            @Override
            protected void onSucces(GoogleReverseGeocoding _sModel)
            {
                mGoogleReverseGeocoding = _sModel;
                updateView();
            }
        }.start(this, getSyncServiceWrapper(), SyncController.NO_MESSAGE, SyncController.NO_MESSAGE, false);
    }

    private void doAcceptRequest()
    {
        if (mScAcceptRequest == null)
        {
            mScAcceptRequest = new SyncController<Supplier>()
            {
                @Override
                protected SyncResult createSyncResult()
                {
                    // Pairs the current user id with the request id. The server's copy comes back
                    // in onSucces.
                    final Supplier supplier = new Supplier(mAppUser.getId(), mERequest.getId());
                    try
                    {
                        return getSyncServiceWrapper().create(supplier, SyncTask.PRIORITY_HIGH);
                    }
                    catch (SQLException _e)
                    {
                        _e.printStackTrace();
                        throw new RuntimeException(_e);
                    }
                }

                @Override
                protected void onFailure()
                {
                    mScAcceptRequest = null;
                }

                @Override
                protected void onSucces(Supplier _sModel)
                {
                    mScAcceptRequest = null;

                    mSupplier = _sModel;
                    // Marks the local ERequest as accepted and saves it; a save error is only
                    // logged.
                    mERequest.setAccepted(true);
                    try
                    {
                        getSyncServiceWrapper().getDao(ERequest.class).update(mERequest);
                    }
                    catch (SQLException _e)
                    {
                        _e.printStackTrace();
                    }

                    startHelpTrackerService();

                    // The returned Supplier can already carry a close reason. In that case the
                    // local data is cleaned up and the closed dialog is shown instead of starting
                    // to listen.
                    if (mSupplier.getReasonClosed() != Supplier.NOT_CLOSED)
                    {
                        getSyncServiceWrapper().cleanUpBySupplier(mSupplier);
                        eRequestIsClosed(getString(R.string.supplier_stopped_already));
                    }
                    else
                    {
                        startListeningOnCurrentERequest();
                        updateView();
                        animateMapView();
                    }
                }
            };
            mScAcceptRequest.start(this, getSyncServiceWrapper(), R.string.supplier_request_accepting_busy,
                    R.string.supplier_request_accepting_retry, true);
        }
    }

    /**
     * Subscribes to repeated fetches of the current request, asks to turn on GPS if it is off, and
     * starts the tracker service.
     */
    private void startListeningOnCurrentERequest()
    {
        try
        {
            Log.d("Supplier", "Requesting ERequest...");
            // Uses low priority and 30 × 1000 = 30000 as the update time. Each result reaches
            // update() through the observer added next.
            mSRListenForERequest = getSyncServiceWrapper().get(mERequest.getId(), ERequest.class,
                    SyncTask.PRIORITY_LOW, UPDATE_TIME_SECONDS * 1000);

            mSRListenForERequest.addObserver(this);

            checkForGps();

            startHelpTrackerService();
        }
        catch (SQLException _e)
        {
            _e.printStackTrace();
        }
    }

    private void checkForGps()
    {
        final LocationManager manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // When the GPS provider is off, asks whether to open the location settings; choosing No
        // only closes the dialog.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(SupplierActivity.this);
            builder.setMessage(R.string.gps_askturnon).setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(final DialogInterface dialog, final int id)
                        {
                            launchGPSOptions();
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                    {
                        public void onClick(final DialogInterface dialog, final int id)
                        {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void launchGPSOptions()
    {
        final Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(gpsOptionsIntent, 0);
    }

    /**
     * Observer callback shared by both SyncResults. Results other than SYNC_SUCCESS are ignored.
     */
    @Override
    public void update(Observable _observable, Object _data)
    {
        if (_observable == mSRListenForERequest)
        {
            if (mSRListenForERequest.getSyncTaskResult() == SyncTask.SYNC_SUCCESS)
            {
                ERequest previousERequest = mERequest;
                mERequest = mSRListenForERequest.getSModel(getSyncServiceWrapper());

                // A new route is requested when none exists or when either end differs from the
                // current user or request location. Its result comes back through the second
                // branch of this method.
                if ((mGoogleRoute == null) || !mGoogleRoute.getSource().equals(mAppUser.getLocation())
                        || !mGoogleRoute.getDestination().equals(mERequest.getLocation()))
                {
                    GoogleRoute googleRoute = new GoogleRoute(mAppUser.getLocationLat(), mAppUser.getLocationLong(),
                            mERequest.getLocationLat(), mERequest.getLocationLong(), GoogleRoute.TRAVEL_WALKING);

                    try
                    {
                        mSRListenForGoogleRoute = getSyncServiceWrapper().fillWithGet(googleRoute, SyncTask.PRIORITY_HIGH);
                        mSRListenForGoogleRoute.addObserver(this);
                    }
                    catch (SQLException _e)
                    {
                        _e.printStackTrace();
                    }
                }

                // The address is refetched only if there is none yet or the request location
                // changed since the previous result. An unchanged location reuses the stored
                // address.
                if ((mGoogleReverseGeocoding == null)
                        || ((previousERequest != null) && !previousERequest.getLocation().equals(mERequest.getLocation())))
                {
                    doLocationRequest();
                }
            }
        }

        else if (_observable == mSRListenForGoogleRoute)
        {
            if (mSRListenForGoogleRoute.getSyncTaskResult() == SyncTask.SYNC_SUCCESS)
            {
                // The map zooms to fit only when the first route arrives, so later route changes
                // keep the current zoom.
                boolean routeWasMissing = (mGoogleRoute == null);
                mGoogleRoute = mSRListenForGoogleRoute.getSModel(getSyncServiceWrapper());
                updateView();
                if (routeWasMissing)
                {
                    animateMapView();
                }
            }
        }
    }

    /**
     * Offers three close reasons with the first one preselected. Picking any item closes the
     * dialog and sends the stop straight away.
     */
    private void askStopReason()
    {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        final String[] items = { getString(R.string.supplier_closed_false_alarm),
                getString(R.string.supplier_closed_second_thoughts), getString(R.string.supplier_closed_solved) };

        ab.setTitle(R.string.supplier_stop_confirm);
        ab.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface _dialog, int _whichButton)
            {
                _dialog.dismiss();
                // Chooses the reason by comparing the picked label with each string resource, so
                // the three labels must stay distinct.
                if (items[_whichButton].equals(getString(R.string.supplier_closed_false_alarm)))
                {
                    mSupplier.setReasonClosed(Supplier.REASON_CLOSED_FALSE);
                }
                else if (items[_whichButton].equals(getString(R.string.supplier_closed_second_thoughts)))
                {
                    mSupplier.setReasonClosed(Supplier.REASON_CLOSED_SECOND_THOUGHTS);
                }
                else if (items[_whichButton].equals(getString(R.string.supplier_closed_solved)))
                {
                    mSupplier.setReasonClosed(Supplier.REASON_CLOSED_SOLVED);
                }
                doStopRequest();
            }
        });
        ab.show();
    }

    /**
     * Sends mSupplier with its new close reason. On success it cleans up local data, closes the
     * screen and shows the thank-you screen; on failure the guard is reset so the user can stop
     * again.
     */
    private void doStopRequest()
    {
        if (mScStopRequest == null)
        {
            mScStopRequest = new SyncController<Supplier>()
            {
                @Override
                protected SyncResult createSyncResult()
                {
                    try
                    {
                        return getSyncServiceWrapper().update(mSupplier, SyncTask.PRIORITY_HIGH);
                    }
                    catch (SQLException _e)
                    {
                        throw new RuntimeException(_e);
                    }
                }

                @Override
                protected void onFailure()
                {
                    mScStopRequest = null;
                }

                @Override
                protected void onSucces(Supplier _sModel)
                {
                    mScStopRequest = null;

                    mSupplier = _sModel;

                    getSyncServiceWrapper().cleanUpBySupplier(mSupplier);

                    finish();
                    startThankYou();
                }
            };
            mScStopRequest.start(this, getSyncServiceWrapper(), R.string.supplier_request_stop_busy,
                    R.string.supplier_request_stop_retry, true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is consumed. Before acceptance it ignores the request; after acceptance it asks for
        // a stop reason, just like the Stop button.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (mSupplier == null)
            {
                ignoreERequest();
            }
            else
            {
                askStopReason();
            }
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View _v)
    {
        // Views are told apart by identity, using the same fields that setView registered.
        if (_v == mBtnIgnore)
        {
            ignoreERequest();
        }
        else if (_v == mBtnAccept)
        {
            doAcceptRequest();
        }
        else if (_v == mBtnStop)
        {
            askStopReason();
        }
        else if (_v == mRelloWhatToDo)
        {
            Intent tipsIntent = new Intent(this, TipsActivity.class);
            // Passes the request's etype under TIP_CATEGORY_ID, the same value updateView uses to
            // look up the tip category.
            tipsIntent.putExtra("TIP_CATEGORY_ID", mERequest.getEType());
            startActivity(tipsIntent);
        }
    }

    private void ignoreERequest()
    {
        getSyncServiceWrapper().cleanUpByERequest(mERequest);
        finish();
    }

    @Override
    public void onDestroy()
    {
        // Unregisters only if registered, since the receiver is registered only when an active
        // request was loaded in onCreate.
        if (mSupplierBroadcastReceiver != null)
        {
            unregisterReceiver(mSupplierBroadcastReceiver);
        }
        super.onDestroy();
        startHelpTrackerService();

        // Clears the static reference only if no newer instance has replaced it.
        if (sInstance == this)
        {
            sInstance = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu _menu)
    {
        // The item ids 3, 1337 and 1338 must match the cases in onOptionsItemSelected.
        _menu.add(0, 3, 0, R.string.preferences)
                .setIcon(android.R.drawable.ic_menu_preferences);
        _menu.add(0, 1337, 0, "hard db reset")
                .setIcon(android.R.drawable.ic_menu_revert);
        _menu.add(0, 1338, 0, "soft db reset")
                .setIcon(android.R.drawable.ic_menu_sort_by_size);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem _item)
    {
        switch (_item.getItemId())
        {

            case 3:
                Intent intent = new Intent(this, PreferencesActivity.class);
                startActivity(intent);
                break;
            case 1337:
                getSyncServiceWrapper().resetDB();
                Toast.makeText(this, "db reset succesful", Toast.LENGTH_SHORT).show();
                break;
            case 1338:
                // Unlike resetDB above, this call leaves the AppUser data in place.
                getSyncServiceWrapper().deleteAllExceptAppUser();
                Toast.makeText(this, "db reset except AppUser succesful", Toast.LENGTH_SHORT)
                        .show();
                break;
            default:
                break;
        }
        // Returns false for every item, including the handled ones.
        return false;
    }

    /**
     * Rebuilds both markers on every call and adds route overlays only when the route has changed
     * since the last draw.
     */
    private void drawMap()
    {
        boolean redrawRoute = false;
        // A changed route clears all overlays so that old route segments do not remain.
        if (mGoogleRoute != null && !mGoogleRoute.equals(mPreviousDrawnGoogleRoute))
        {
            redrawRoute = true;
            mMvSituation.getOverlays().clear();
        }

        mapViewOverlays = mMvSituation.getOverlays();

        Drawable drwSource = this.getResources().getDrawable(R.drawable.dav_blue_dot);
        MapOverlay moBlueDot = new MapOverlay(drwSource);
        OverlayItem blueDotItem = new OverlayItem(mAppUser.getLocation(), "", "");
        moBlueDot.addOverlay(blueDotItem);
        Drawable drwDestination = this.getResources().getDrawable(R.drawable.da_marker_destination);
        MapOverlay moDestination = new MapOverlay(drwDestination);
        OverlayItem destinationItem = new OverlayItem(mERequest.getLocation(), "", "");
        moDestination.addOverlay(destinationItem);

        // When the route is unchanged and markers exist, the first two overlays are taken as the
        // old markers and replaced at the front, with route overlays staying after them. The two
        // inserts leave the destination at index 0 and the blue dot at index 1.
        if (!redrawRoute && mapViewOverlays.size() > 1)
        {
            mapViewOverlays.remove(0);
            mapViewOverlays.remove(0);
            mapViewOverlays.add(0, moBlueDot);
            mapViewOverlays.add(0, moDestination);
        }
        else
        {
            // After a clear, or when the list is empty, the markers are appended and any route
            // overlays follow them.
            mapViewOverlays.add(moBlueDot);
            mapViewOverlays.add(moDestination);
        }

        if (redrawRoute)
        {
            List<MapRouteOverlay> routeOverlays = mGoogleRoute.generateMapRouteOverlays(Color.BLUE);
            for (MapRouteOverlay mRO : routeOverlays)
            {
                mapViewOverlays.add(mRO);
            }
            mPreviousDrawnGoogleRoute = mGoogleRoute;
        }
        mMvSituation.invalidate();
    }

    /**
     * Zooms to a span of 1.2 times the distance between user and request on each axis, then
     * centres on their midpoint. For example, latitudes 52000000 and 52010000 (E6) give a span of
     * 12000 and a centre of 52005000.
     */
    private void animateMapView()
    {
        mMvSituation.getController().zoomToSpan(
                Math.abs((int) Math.round((mAppUser.getLocation().getLatitudeE6() - mERequest.getLocation().getLatitudeE6()) * 1.2)),
                Math.abs((int) Math.round((mAppUser.getLocation().getLongitudeE6() - mERequest.getLocation().getLongitudeE6()) * 1.2)));

        mMvSituation.getController().animateTo(
                new GeoPoint((mAppUser.getLocation().getLatitudeE6() + mERequest.getLocation().getLatitudeE6()) / 2,
                        (mAppUser.getLocation().getLongitudeE6() + mERequest.getLocation().getLongitudeE6()) / 2));
    }

    /**
     * Inner receiver, so it runs against this activity's fields and views.
     */
    public class SupplierBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context _context, Intent _intent)
        {
            if (_intent.getAction().equals(HelpTrackerService.LOCATION_UPDATE))
            {
                try
                {
                    // Reloads mAppUser from the database so the distance and the blue dot use the
                    // latest stored location.
                    getSyncServiceWrapper().getDao(AppUser.class).refresh(mAppUser);
                    updateView();
                }
                catch (SQLException _e)
                {
                    _e.printStackTrace();
                }
            }
            else if (_intent.getAction().equals(C2DMReceiver.NEW_PUSH))
            {
                // Builds the push from the intent extras and handles it the same way as a pending
                // push in onCreate.
                PushNotification pushNotification = new PushNotification(_intent.getExtras());
                processPushNotification(pushNotification);
            }
        }
    }
}
