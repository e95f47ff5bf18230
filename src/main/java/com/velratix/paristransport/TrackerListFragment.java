/*
 * Shows a list of the transport points nearest to the device's location, filtered by four layer
 * flags, with a compass needle and distance on each row and in a detail dialog. Loader 1 builds
 * the point list through TransportationPointLoader. Loaders 2 and 3 fetch vehicle stock for types
 * 0 and 1, which DataImporter.updateVehicleStock merges into that list in whichever callback
 * finishes second. Location fixes restart loader 1, or defer the restart through mAutoReloadLater
 * while reloading is disabled during a database rebuild. Filtered accelerometer and magnetometer
 * readings give an azimuth that is pushed to the adapter, to the visible rows and to the open
 * dialog.
 */
package com.velratix.paristransport;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velratix.paristransport.transportationpoint.TransportationPoint;
import com.velratix.paristransport.transportationpoint.VehicleStock;
import com.evbetix.app.paristransport.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Serves as loader callbacks for the point list (loader id 1), as sensor listener and as location
 * listener; onResume registers the sensor and location roles and onPause removes them.
 */
public class TrackerListFragment extends Fragment 
        implements LoaderManager.LoaderCallbacks<List<TransportationPoint>>,
        SensorEventListener, LocationListener{

    /**
     * Upper bound on points kept after the distance sort; it is also passed to importData as a
     * count.
     */
    private static final int DATA_N_CLOSEST_COUNT = 30;    
    /**
     * Delay in milliseconds before checking for a disabled GPS: 20000 ms is 20 s after the
     * activity is created with no fix.
     */
    private static final int GPS_DISABLED_NOTICE_TIMEOUT = 20000;
    /**
     * Preference file and keys for the four filter flags, read in onCreate and written in onStop.
     */
    private static final String PREFS_NAME = "MainPrefs";
    private static final String PREFS_SHOW_BIKES_NAME = "listShowBikes";
    private static final String PREFS_SHOW_CARS_NAME = "listShowCars";
    private static final String PREFS_SHOW_METRO_NAME = "listShowMetro";
    private static final String PREFS_SHOW_BUS_NAME = "listShowBus";

    /**
     * Field defaults match the getBoolean defaults in onCreate, so first run shows every layer
     * except bus.
     */
    private boolean mShowMetro = true;
    private boolean mShowBus = false;
    private boolean mShowVelib = true;
    private boolean mShowAutolib = true;
    /**
     * True once loader 1 has delivered a list. It is cleared when a filter toggles, and it gates
     * both the stock merge and makeListVisible.
     */
    private boolean mDataIsLoaded;
    private boolean mLocationIsFound;
    private Location mCurrentLoc;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;
    private TextView mTvwStatus;
    private ListView mListView;
    private ProgressBar mProgressBar;
    /**
     * Passed to the point loader, which returns an empty list when this is false; it becomes true
     * with the first accepted fix or a restored location.
     */
    private boolean mSortEnabled;
    /**
     * True while location fixes may restart loader 1 directly; false while the point loader is
     * feeding the database.
     */
    private boolean mEnableAutoReload = false;    
    /**
     * Set when a fix arrived while reloading was disabled, so enableReloadOnLocationUpdate(true)
     * runs that reload later.
     */
    private boolean mAutoReloadLater = false;
    /**
     * Lets the point loader rebuild the database. beginLoading sets it true and every accepted fix
     * sets it false, so reloads triggered by location never rebuild.
     */
    private boolean mAllowRebuild = false;    
    private LocationManager mLocationManager;    
    private TransportationPointArrayAdapter mAdapter;    
    private DataImporter mDataImporter;    
    private List<TransportationPoint> mStationList;
    /**
     * Point, needle and distance views of the open compass dialog; non-null only between
     * showOrientationDetails and its dismissal.
     */
    private TransportationPoint mDialogShownPoint;
    private ImageView mDialogNeedle;
    private TextView mDialogDistance;
    private ProgressDialog mProgressDialog;    
    /**
     * Latest vehicle stock per type, null until the matching loader finishes, then merged into
     * mStationList.
     */
    private SparseArray<VehicleStock> mBikeAvailabilities;
    private SparseArray<VehicleStock> mCarAvailabilities;
    private boolean mBikesDataIsLoading;
    private boolean mCarsDataIsLoading;
    private boolean mBikesDataIsLoaded;
    private boolean mCarsDataIsLoaded;
    
    private Display mDisplay;
    
    // Distance comparator for sorting the station list.  
    private static Comparator<TransportationPoint> distanceComparator = 
            new Comparator<TransportationPoint>() {

        @Override
        public int compare(TransportationPoint lhs, TransportationPoint rhs){
            return lhs.getDist() - rhs.getDist();
        }
        
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);

        // Load preferences
        final SharedPreferences sprefs = 
                getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mShowMetro = sprefs.getBoolean(PREFS_SHOW_METRO_NAME, true);
        mShowBus = sprefs.getBoolean(PREFS_SHOW_BUS_NAME, false);
        mShowVelib = sprefs.getBoolean(PREFS_SHOW_BIKES_NAME, true);
        mShowAutolib = sprefs.getBoolean(PREFS_SHOW_CARS_NAME, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tracker_list, container, false);
        mListView = (ListView) v.findViewById(android.R.id.list);
        mTvwStatus = (TextView) v.findViewById(R.id.status_text);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progress);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mDataImporter = new DataImporter();
        // Check restored instance state and apply if found.
        if (savedInstanceState != null) {
            mShowMetro = savedInstanceState.getBoolean("showMetro");
            mShowBus = savedInstanceState.getBoolean("showBus");
            mShowVelib = savedInstanceState.getBoolean("showVelib");
            mShowAutolib = savedInstanceState.getBoolean("showAutolib");
            mLocationIsFound = savedInstanceState.getBoolean("locationFound");
            mCurrentLoc = savedInstanceState.getParcelable("currentLocation");
        }
        
        // The adapter starts on an empty list; onLoadFinished replaces both the adapter data and
        // mStationList.
        mStationList = new ArrayList<TransportationPoint>();
        mAdapter = new TransportationPointArrayAdapter(getActivity(), 
                0, mStationList);
        
        // If no location fix yet, don't show the distance or sort the list.
        if(!mLocationIsFound) {
            mAdapter.setShowDistance(false);
            
            // Show waiting status.
        	mTvwStatus.setText("Attente de localisation");
        	// make progress bar visible and list invisible
            mProgressBar.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            
            // set sort to false
            mSortEnabled = false;
            
            // If no fix arrives within the timeout, the runnable checks the GPS provider. It is
            // removed when a fix arrives, when the loading dialog opens or when the view is
            // destroyed.
            mTvwStatus.postDelayed(mLocationNotFoundRunnable, GPS_DISABLED_NOTICE_TIMEOUT);
        }
        else {
            // A location restored from saved state counts as a fix, so the first load is sorted
            // and rows show distances from it right away.
            mTvwStatus.setVisibility(View.GONE);
        	mAdapter.setReferencePoint(mCurrentLoc);
            mAdapter.setShowDistance(true);
            mSortEnabled = true;
            mTvwStatus.removeCallbacks(mLocationNotFoundRunnable);
        }
        
        // Bind adapter to list.
        mListView.setAdapter(mAdapter);
        // Tapping a row opens the compass dialog for the point at that position.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showOrientationDetails(mAdapter.getItem(position));
            }
        });
        
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        mDisplay = wm.getDefaultDisplay();
        
        // Provide sensors.
        initSensors();
        
        // Ask data manager to load data. Fragment will get result calling
        // onLoadFinished when ready.
        beginLoading();
    }
    
    
    /**
     * Acts only when the GPS provider is disabled; if GPS is on but no fix has come yet, nothing
     * is shown.
     */
    private Runnable mLocationNotFoundRunnable = new Runnable(){
        @Override
        public void run() {
            if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                showGPSDisabledAlertToUser();
            }
        }};
    
    /**
     * The dialog cannot be dismissed by back or an outside tap; the positive button opens the
     * system location settings and the negative one just closes it.
     */
    private void showGPSDisabledAlertToUser() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(
                "Le GPS "+
                "est d\u00e9sactiv\u00e9. Voulez-vous l'activer pour obtenir une meilleure position?")
                    .setCancelable(false)
                    .setPositiveButton("Oui",
                            new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent callGPSSettingIntent = new Intent(
                                    		android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(callGPSSettingIntent);
                                }
                            }
                    );
                alertDialogBuilder.setNegativeButton("Non",
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                            }
                        }
                );
                AlertDialog alert = alertDialogBuilder.create();
                alert.show();
        }
    
    /**
     * Low-pass-filtered gravity and magnetic vectors, starting at zero and converging over
     * successive events; onSensorChanged updates them inside a synchronized block.
     */
    private float[] mGravity = new float[3];
    private float[] mGeomagnetic = new float[3];
    private final float rad2deg = 180 / (float) Math.PI;
    
    /**
     * Stores the point and dialog views in fields so onSensorChanged keeps the needle and distance
     * current; the dismiss listener clears them so updates stop.
     */
    private void showOrientationDetails(TransportationPoint point) {
        final Dialog d = new Dialog(
                getActivity(), android.R.style.Theme_DeviceDefault_Dialog_NoActionBar );
        // ColorDrawable(0) is fully transparent ARGB, so only the dialog layout itself is visible.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        
        d.setContentView(R.layout.orientation_dialog);
        mDialogShownPoint = point;
        mDialogNeedle = (ImageView) d.findViewById(R.id.compass_needle);
        mDialogDistance = (TextView) d.findViewById(android.R.id.text2);
        View container = d.findViewById(R.id.compass_container);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                d.dismiss();
            }
        });
        
        d.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDialogShownPoint = null;
                mDialogNeedle = null;
                mDialogDistance = null;                
            }});
            
        // Applies the current orientation before showing, so the dialog does not open blank until
        // the next sensor event.
        mAdapter.applyOrientation(point, mDialogNeedle, mDialogDistance);
        
        d.show();
    }
    
    
    @Override
    public void onPause() {
        super.onPause();
        // Stops sensor and location callbacks while paused; onResume registers them again.
        mSensorManager.unregisterListener(this);
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);
        // The network provider is requested only if the device lists it. Both providers use a
        // 10000 ms minimum interval and a 1 m minimum distance, and GPS is requested in every
        // case.
        if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 1, this);
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 1, this);
        // Redraws rows so distances and needles reflect state that may have changed while paused.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the pending GPS check so it cannot run after the views are gone.
        mTvwStatus.removeCallbacks(mLocationNotFoundRunnable);
    }

    @Override
    public void onStop() {
        // Persists the filter flags; commit writes synchronously before onStop returns.
        super.onStop();
                
        // Save filter prefs.
        final SharedPreferences sprefs = 
                getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sprefs.edit();
        editor.putBoolean(PREFS_SHOW_METRO_NAME, mShowMetro);
        editor.putBoolean(PREFS_SHOW_BUS_NAME, mShowBus);
        editor.putBoolean(PREFS_SHOW_BIKES_NAME, mShowVelib);
        editor.putBoolean(PREFS_SHOW_CARS_NAME, mShowAutolib);
        editor.commit();
    }

    /**
     * Saves the filters and the last fix; onActivityCreated reads these keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);    
        outState.putBoolean("showMetro", mShowMetro);
        outState.putBoolean("showBus", mShowBus);
        outState.putBoolean("showVelib", mShowVelib);
        outState.putBoolean("showAutolib", mShowAutolib);
        outState.putBoolean("locationFound", mLocationIsFound);
        outState.putParcelable("currentLocation", mCurrentLoc);
    }
    
    private void initSensors() {
        // Init sensor listening.
        mSensorManager = (SensorManager) getActivity()
                .getSystemService(Context.SENSOR_SERVICE);            
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mLocationManager = (LocationManager) getActivity()
                .getSystemService(Context.LOCATION_SERVICE);
    }        
    
    /**
     * Callbacks for loader 2 (bike stock, type 0). If the point list is not loaded yet, the stock
     * is only stored, and onLoadFinished of loader 1 merges it later, so either order ends with
     * the stock applied.
     */
    private LoaderCallbacks<SparseArray<VehicleStock>> mBikeLoaderCallbacks =
            new LoaderCallbacks<SparseArray<VehicleStock>>() {

        @Override
        public Loader<SparseArray<VehicleStock>> onCreateLoader(int id, Bundle args) {
            mBikesDataIsLoading = true;
            mAdapter.setBikesLoading(mBikesDataIsLoading);
            // Connectivity is sampled once when the loader is created and passed to it.
            return new VehicleStockLoader(getActivity(), 
                    0, isOnline());
        }

        @Override
        public void onLoadFinished(Loader<SparseArray<VehicleStock>> loader,
                SparseArray<VehicleStock> data) {
            mBikeAvailabilities = data;
            mBikesDataIsLoaded = true;
            mBikesDataIsLoading = false;
            mAdapter.setBikesLoading(mBikesDataIsLoading);
            // updateVehicleStock is applied to mStationList, and setData hands the list back so
            // the adapter redraws with the new counts.
            if (mDataIsLoaded) {
                DataImporter.updateVehicleStock(0, 
                        mStationList, data);
                mAdapter.setData(mStationList);
            }
        }

        @Override
        public void onLoaderReset(Loader<SparseArray<VehicleStock>> loader) { }
        
    };
    
    /**
     * Callbacks for loader 3 (car stock, type 1); they follow the same merge rules as the bike
     * callbacks.
     */
    private LoaderCallbacks<SparseArray<VehicleStock>> mCarLoaderCallbacks =
            new LoaderCallbacks<SparseArray<VehicleStock>>() {

        @Override
        public Loader<SparseArray<VehicleStock>> onCreateLoader(int id, Bundle args) {
            mCarsDataIsLoading = true;
            mAdapter.setCarsLoading(mCarsDataIsLoading);
            return new VehicleStockLoader(getActivity(), 
                    1, isOnline());
        }

        @Override
        public void onLoadFinished(Loader<SparseArray<VehicleStock>> loader,
                SparseArray<VehicleStock> data) {
            mCarAvailabilities = data;
            mCarsDataIsLoaded = true;
            mCarsDataIsLoading = false;
            mAdapter.setCarsLoading(mCarsDataIsLoading);
            if (mDataIsLoaded) {
                DataImporter.updateVehicleStock(1, 
                        mStationList, data);
                mAdapter.setData(mStationList);
            }
        }

        @Override
        public void onLoaderReset(Loader<SparseArray<VehicleStock>> loader) { }
        
    };
    
    /**
     * mAllowRebuild is set before initLoader(1) because onCreateLoader copies it into the point
     * loader, so the first load may rebuild the database.
     */
    private void beginLoading() {
        // Init loaders, but set mAllowRebuild.
        LoaderManager loaderManager = getLoaderManager();
        mAllowRebuild = true;
        // initLoader reuses an existing loader with the same id, for example after the screen is
        // recreated, instead of creating a new one.
        loaderManager.initLoader(1, null, this);
        loaderManager.initLoader(2, null, mBikeLoaderCallbacks);
        loaderManager.initLoader(3, null, mCarLoaderCallbacks);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tracker_list, menu);
        
        // Synchronize menu state with the filter flags.
        menu.findItem(R.id.action_filter_metro).setChecked(mShowMetro);
        menu.findItem(R.id.action_filter_bus).setChecked(mShowBus);
        menu.findItem(R.id.action_filter_velib).setChecked(mShowVelib);
        menu.findItem(R.id.action_filter_autolib).setChecked(mShowAutolib);
    }

    /**
     * Copies the current flags and location into a new loader; later changes take effect only
     * through restartLoader. With no fix, lat and lon are 0, but sorting is then off and the
     * loader returns an empty list.
     */
    @Override
    public Loader<List<TransportationPoint>> onCreateLoader(int id, Bundle args) {
        return new TransportationPointLoader(getActivity(), 
                this,
                mSortEnabled,
                mCurrentLoc != null ? mCurrentLoc.getLatitude() : 0,
                mCurrentLoc != null ? mCurrentLoc.getLongitude() : 0,
                mShowMetro, mShowBus, mShowVelib, mShowAutolib,
                mAllowRebuild);
    }

    @Override
    public void onLoadFinished(Loader<List<TransportationPoint>> loader,
            List<TransportationPoint> data) {
        mAdapter.setData(data);
        mStationList = data;
        mDataIsLoaded = true;
        // Later fixes reload the list, also on a screen recreated after this load.
        enableReloadOnLocationUpdate(true);
        // Merges stock that finished before the list did; the stock callbacks handle the opposite
        // order.
        if (mBikesDataIsLoaded)
            DataImporter.updateVehicleStock(0, 
                    mStationList, mBikeAvailabilities);
        if (mCarsDataIsLoaded)
            DataImporter.updateVehicleStock(1, 
                    mStationList, mCarAvailabilities);
           // The list appears here only when a fix exists; otherwise onLocationChanged calls
           // makeListVisible on the first fix.
           if (mCurrentLoc != null )
                makeListVisible();
    }

    @Override
    public void onLoaderReset(Loader<List<TransportationPoint>> loader) { }
    
    /**
     * Called both on load and on first fix; it does nothing until data is loaded, so the list
     * shows only when both have happened.
     */
    private void makeListVisible() {
        if (mDataIsLoaded) {
            mProgressBar.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);                
        }
    }

    /**
     * Each filter item toggles its layer and then copies the resulting flag to its checkmark, so a
     * refused toggle leaves the item checked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumeEvent = true;
        switch (item.getItemId()) {
        case R.id.action_transit_map:
            showTransitMap();
            break;
        case R.id.action_filter_metro:
            toggleDataLayer(1);
            item.setChecked(mShowMetro);
            break;
        case R.id.action_filter_bus:
            toggleDataLayer(2);
            item.setChecked(mShowBus);
            break;
        case R.id.action_filter_velib:
            toggleDataLayer(3);
            item.setChecked(mShowVelib);
            break;
        case R.id.action_filter_autolib:
            toggleDataLayer(4);
            item.setChecked(mShowAutolib);
            break;
        case R.id.action_settings:
            showAbout();
            break;
        default:
            consumeEvent = super.onOptionsItemSelected(item);
            break;
        }
        return consumeEvent;
    }
    
    private void showTransitMap() {
        Intent intent = new Intent(getActivity(), TransitMapActivity.class);
        startActivity(intent);
    }

    private void showAbout() {
        new AlertDialog.Builder(getActivity())
                .setTitle("A propos")
                .setMessage("Paris Transport\n" +
                		"Version: 1.3.1\n\n" +
                        "(\u30c4)")
                .setCancelable(true)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }})
                .create()
                .show();
    }
    
    // Layers: 1 = metro, 2 = bus, 3 = velib, 4 = autolib.
    private void toggleDataLayer(int type) {
        // True when the layer is currently shown; for example type 2 with mShowBus false falls
        // through to the last test, which is false for type 2.
        boolean enabled = 
                (type == 1 && mShowMetro) ? 
                        true : ((type == 2 && mShowBus) ? 
                                true : ((type == 3 && mShowVelib) ?
                                        true : (type == 4 && mShowAutolib)));    
            
        // Hiding the last shown layer is refused; showing a layer is always allowed.
        if (enabled && !canHideMoreLayers()) {
            return;
        }
        if (type == 1)
            mShowMetro = !mShowMetro;
        else if (type == 2)
            mShowBus = !mShowBus;
        else if (type == 3)
            mShowVelib = !mShowVelib;
        else if (type == 4)
            mShowAutolib = !mShowAutolib;

        // Hides the list until the new result arrives; restartLoader discards the old loader and
        // onCreateLoader builds one with the updated flags.
        mDataIsLoaded = false;
        mProgressBar.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        
        getLoaderManager().restartLoader(1, null, this);
    }

    /** Check whether we can hide one more layer (don't allow to hide all layers). */
    private boolean canHideMoreLayers() {
        // Counts shown layers; with only metro shown the count is 1, so nothing more may be
        // hidden.
        int layers = 0;
        if (mShowAutolib) ++layers;
        if (mShowMetro) ++layers;
        if (mShowBus) ++layers;
        if (mShowVelib) ++layers;
        
        return layers > 1;
    }
    
    /**
     * Removes the pending GPS check so its alert does not open over this non-cancelable progress
     * dialog.
     */
    public void showLoadingDialog() {
        mTvwStatus.removeCallbacks(mLocationNotFoundRunnable);
        mProgressDialog  = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Initialisation des donn\u00e9es de transports en cours. " +
                "Veuillez patienter...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }
    
    /**
     * Cancels the dialog created by showLoadingDialog, which must have run first so
     * mProgressDialog is set.
     */
    public void hideLoadingDialog() {
        mProgressDialog.cancel();
    }
    
    /**
     * False when there is no active network, true when it is connected or connecting.
     */
    public boolean isOnline() {
        ConnectivityManager cm = 
                (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }
    
    /**
     * Loads, filters and sorts points on a worker thread. The fragment is reached only through a
     * weak reference, so each use checks for null.
     */
    static class TransportationPointLoader extends AsyncTaskLoader<List<TransportationPoint>> {
        
        /**
         * Static, so it is shared by every loader instance and each constructor replaces it with
         * its own fragment.
         */
        static WeakReference<TrackerListFragment> mFragmentRef;
        
        private Context mContext;
        private List<TransportationPoint> mList;
        private boolean mSort;
        private double mLat;
        private double mLon;
        private boolean mWithMetro;
        private boolean mWithBus;
        private boolean mWithVelib;
        private boolean mWithAutolib;        
        private boolean mAllowRebuild;

        public TransportationPointLoader(
                Context context, 
                TrackerListFragment fragment,
                boolean sort,
                double lat,
                double lon,
                boolean withMetro,
                boolean withBus,
                boolean withVelib,
                boolean withAutolib,
                boolean allowRebuild) {
            super(context);
            this.mContext = context;
            this.mSort = sort;
            this.mLat = lat;
            this.mLon = lon;
            this.mWithMetro = withMetro;
            this.mWithBus = withBus;
            this.mWithVelib = withVelib;
            this.mWithAutolib = withAutolib;
            this.mAllowRebuild = allowRebuild;
            mFragmentRef = new WeakReference<TrackerListFragment>(fragment);
        }

        /**
         * Every start runs a fresh load; no cached result is delivered on its own.
         */
        @Override
        protected void onStartLoading() {
            forceLoad();
        }

        @Override
        public List<TransportationPoint> loadInBackground() {
            List<TransportationPoint> list = new ArrayList<>();
            final DataImporter importer = new DataImporter();
            List<TransportationPoint> localList = null;
            boolean needToImport = importer.needToImport(mContext);
            // Feed db if needed and allowed.
            if (needToImport && mAllowRebuild) {
                // Avoid reloading location while recreating data.
                if (mFragmentRef.get() != null && mFragmentRef.get().getActivity() != null) {
                    mFragmentRef.get().enableReloadOnLocationUpdate(false);
                    mFragmentRef.get().getActivity().runOnUiThread(
                            new ShowLoadingDialogRunnable(this));
                }
                
                // Blocks this worker thread until the database is fed.
                importer.feedDatabase(mContext);
                
                // Re-enable auto reload on location change.
                if (mFragmentRef.get() != null && mFragmentRef.get().getActivity() != null) {
                    mFragmentRef.get().enableReloadOnLocationUpdate(true);
                    mFragmentRef.get().getActivity().runOnUiThread(
                            new HideLoadingDialogRunnable(this));
                }
            }
            
            // Re-enable auto reload on location change.
            if (mFragmentRef.get() != null) {
                mFragmentRef.get().enableReloadOnLocationUpdate(true);
            }
            
            // If not asked for sort, just return current list.
            if (!mSort)
                return list;
            
            
            importer.importData(
                    mContext, 
                    list, 
                    mWithMetro, 
                    mWithBus,
                    mWithVelib, 
                    mWithAutolib,
                    DATA_N_CLOSEST_COUNT, 
                    mLat, 
                    mLon);
            
            // Sort by distance and take closest stations. 
            if (mSort) {
                // distanceBetween writes the distance in metres to result[0], which is truncated
                // to int for the comparator.
                float[] result = new float[1];
                // Compute distance to each TransportationPoint.
                for (TransportationPoint point : list) {
                    Location.distanceBetween(
                            point.getLat(), point.getLon(), mLat, mLon, result);
                    point.setDist((int)result[0]);
                }
                // After the ascending sort only the first DATA_N_CLOSEST_COUNT are kept: of 75
                // points the nearest 30 remain, and of 12 points all 12 do.
                Collections.sort(list, distanceComparator);
                // Take out the smallest ones.
                localList = list;
                list = new ArrayList<TransportationPoint>();
                for (int i=0; i<DATA_N_CLOSEST_COUNT; ++i) {
                    if (i < localList.size()) {
                        list.add(localList.get(i));
                    }
                }
            }

            return list;
        }
    }
    
    /**
     * Loads vehicle stock for one type off the main thread; the type and online flag are fixed at
     * construction.
     */
    private static class VehicleStockLoader 
            extends AsyncTaskLoader<SparseArray<VehicleStock>> {
        
        private Context mContext;
        private int mVehicleType;
        private boolean mIsOnline;
        
        @Override
        protected void onStartLoading() {
            forceLoad();
        }

        public VehicleStockLoader(Context context, int type, boolean isOnline) {
            super(context);
            mContext = context;
            mVehicleType = type;
            mIsOnline = isOnline;
        }

        // Type 0 loads bike counts, any other type loads car counts.
        @Override
        public SparseArray<VehicleStock> loadInBackground() {
            final DataImporter importer = new DataImporter();
            return (mVehicleType == 0) ?
                    importer.retrieveOrGetCachedBikeCounts(mIsOnline) :
                        importer.retrieveOrGetCachedCarCounts(mIsOnline);
        }        
    }
    
    /**
     * Enabling also starts any reload a fix deferred while disabled; disabling only clears the
     * flag, so later fixes are deferred.
     */
    private void enableReloadOnLocationUpdate(final boolean enable) {
        // The loader calls this from its thread: flags and loaders change on the main thread.
        mTvwStatus.post(new Runnable() {
            @Override
            public void run() {
                if (enable) {
                    mEnableAutoReload = true;
                    if (mAutoReloadLater == true) {
                        mAutoReloadLater = false;
                        // The new loader reads the current location and flags, so it uses the
                        // latest fix.
                        getLoaderManager().restartLoader(1, null, TrackerListFragment.this);
                    }
                }
                else {
                    mEnableAutoReload = false;
                }
            }
        });
    }
    
    /**
     * Called on each accepted fix. It turns on sorting and distances, shows a notice when accuracy
     * is 200 m or worse (a 350 m fix shows it), and forbids rebuilds before reloading now or
     * later.
     */
    private void refreshLocationDisplay() {
        mSortEnabled = true;
        mAdapter.setShowDistance(true);
        mAdapter.setReferencePoint(mCurrentLoc);
        if (mCurrentLoc.getAccuracy() < 200) {
            mTvwStatus.setVisibility(View.GONE);
        }
        else {
            mTvwStatus.setText("Position approximative");
            mTvwStatus.setVisibility(View.VISIBLE);
        }
        mAllowRebuild = false;
        if (mEnableAutoReload)
            getLoaderManager().restartLoader(1, null, this);
        else
            mAutoReloadLater = true;
    }
    
    @Override
    public void onLocationChanged(Location location) {
        // Only fixes that Utils.isBetterLocation accepts against the current one change anything.
        if (Utils.isBetterLocation(location, mCurrentLoc)) {
            mTvwStatus.removeCallbacks(mLocationNotFoundRunnable);
            mLocationIsFound = true;
            // Runs before mCurrentLoc is set, so it fires only on the first fix, and shows the
            // list only if data has already loaded.
            if (mCurrentLoc == null)
            	makeListVisible();
            mCurrentLoc = location;
            refreshLocationDisplay();
        }
    } 

    @Override
    public void onProviderDisabled(String provider) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    /**
     * Each reading weighs 3% against 97% history: from 0, an accelerometer reading of 9.81 gives
     * 0.2943. The azimuth in radians becomes degrees in -180..180 and is shifted into 0..360, so
     * -90 becomes 270.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Low-pass filter coefficient for sensor values.
        final float coeffLowPass = 0.97f;
        float azimuth = 0.0f;
        // Locks on the fragment so the shared filter arrays are read and written in one block.
        synchronized (this) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                mGravity[0] = coeffLowPass * mGravity[0] + (1-coeffLowPass) * event.values[0];
                mGravity[1] = coeffLowPass * mGravity[1] + (1-coeffLowPass) * event.values[1];
                mGravity[2] = coeffLowPass * mGravity[2] + (1-coeffLowPass) * event.values[2];
            }

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                mGeomagnetic[0] = coeffLowPass * mGeomagnetic[0] + (1-coeffLowPass) * event.values[0];
                mGeomagnetic[1] = coeffLowPass * mGeomagnetic[1] + (1-coeffLowPass) * event.values[1];
                mGeomagnetic[2] = coeffLowPass * mGeomagnetic[2] + (1-coeffLowPass) * event.values[2];
            } 
            final float R[] = new float[9];
            final float I[] = new float[9]; 
            // When getRotationMatrix returns false, the azimuth stays 0 and is still pushed to the
            // adapter.
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
                final float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
                azimuth = (float) Math.toDegrees(orientation[0]);
                azimuth = (azimuth + 360) % 360;
            } 
        }
        
        mAdapter.setAzimuth(azimuth);
        
        // Update constantly orientation display of list view.
        if (mDialogShownPoint != null) {
            mAdapter.applyOrientation(mDialogShownPoint, mDialogNeedle, mDialogDistance);
        }
        // Only visible rows exist as children: child i shows adapter position first visible + i,
        // and rows lacking either view are skipped.
        for (int i=0; i<mListView.getChildCount(); i++) {
            View child = mListView.getChildAt(i);
            int pos = mListView.getFirstVisiblePosition()+i;
            TransportationPoint point = mAdapter.getItem(pos);
            if (point != null) {
                TextView tvDistance = (TextView)child.findViewById(android.R.id.text2);
                ImageView compassNeedle = (ImageView)child.findViewById(R.id.compass_needle);
                if (tvDistance != null && compassNeedle != null) {
                    mAdapter.applyOrientation(point, compassNeedle, tvDistance);
                }
            }
        }        
    }    
}
