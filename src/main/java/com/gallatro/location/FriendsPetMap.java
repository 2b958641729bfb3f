/*
 * Shows the device's own position, friends, other visible users and pet-friendly places on a
 * Google Map, fetching them from a mobile-services backend around the camera target. onCreateView
 * registers broadcast receivers, reads display flags from Preferences and builds the map, menus
 * and buttons; onStart connects the GoogleApiClient, and onConnected places the camera, starts
 * location updates, fetches map data and sets two repeating alarms whose broadcasts refetch data
 * and upload the device position. Camera moves trigger more fetches when the movement is slow
 * enough, and each reply replaces the static result arrays and redraws every marker through a
 * ClusterManager. Tapping a marker opens one of three bottom menus, which share static views, the
 * last selected marker and the last device coordinates.
 */
package com.gallatro.location;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;
import com.microsoft.windowsazure.mobileservices.ApiOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.gallatro.database.DeviceLocation;
import com.gallatro.database.Friend;
import com.gallatro.database.MapInfoRequest;
import com.gallatro.database.MapInfoResult;
import com.gallatro.database.Pet;
import com.gallatro.database.PetFriendly;
import com.gallatro.database.ShadowZone;
import com.gallatro.database.WipetAlarm;
import com.gallatro.database.WipetUser;
import com.gallatro.friends.FriendInfo;
import com.gallatro.petfriendly.PetFriendlyInfo;
import com.gallatro.petfriendly.PetFriendlyInfoScrolling;
import com.gallatro.register.User;
import com.gallatro.settings.Codes;
import com.gallatro.settings.Params;
import com.gallatro.settings.Preferences;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.DialogUtilities;
import com.gallatro.utilities.ImageUtilities;
import com.gallatro.utilities.MapUtilities;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.R;
import com.gallatro.wipet.Utilities;
import com.quinny898.library.persistentsearch.SearchBox;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Receives GoogleApiClient connection callbacks and fused-location updates itself, so the same
 * instance is passed to the client builder and to requestLocationUpdates.
 */
public class FriendsPetMap extends Fragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Friends' locations from the last successful map reply, or null when neither the all-users
     * nor the friends flag was on when that reply arrived; redrawMapData and the search box read
     * it.
     */
    public static DeviceLocation[] friendsInMap;
    /**
     * Locations of other users from the last map reply, null while user display is off; the same
     * nickname may also appear among friends, and redrawMapData decides which list draws it.
     */
    public static DeviceLocation[] visibleUsersInMap;
    /**
     * Static so that the static menu methods can query friends and pets; created afresh by
     * setUpData on each onCreateView.
     */
    private static DBSqlite db;
    private static Preferences preferences;
    /**
     * Assigned in initializeMap and set to null in onDestroyView; clearMap and
     * drawPetFriendliesInMap tolerate null, most other users assume it is set.
     */
    private static GoogleMap googleMap;
    /**
     * Places from the last reply that asked for them; a refresh without pet friendlies keeps the
     * old array. A pet-friendly marker's snippet is parsed as an index into this array, so the
     * array and the drawn markers must come from the same reply.
     */
    private static PetFriendly[] petFriendlyArray;
    /**
     * Copied from Home.context in onCreateView; static methods use it for drawables and colours
     * because they cannot call getActivity().
     */
    private static Context context;
    public static ImageButton alertIcon;
    /**
     * The non-friend user whose menu was opened last, set before the user-info request and filled
     * with pets and picture when the reply still matches its nickname; the user menu's click
     * handler reads it.
     */
    public static Friend lastUserSelected;
    private static ImageButton goToPositionButton;
    private static LocationRequest mLocationRequest;
    /**
     * Latitude and longitude 0 together mean no known position: onConnected, the position button
     * and setUpSearchBox test for that pair before using them.
     */
    public static double lastLatitudeSmartphone = 0;
    public static double lastLongitudeSmartphone = 0;
    /**
     * Set on every marker tap before any menu opens; the menu click handlers and
     * refreshUnknownUserdMenu read its title or snippet later.
     */
    public static Marker lastmarkerSelected;
    /**
     * Set in setFriendsAndUsersAlarm and again in setSendPositionAlarm; both cancel methods call
     * cancel on it.
     */
    private AlarmManager alarmManagerFriends;
    private AlarmManager alarmManagerBackgroundTime;
    private PendingIntent pendingIntentFriends;
    private PendingIntent pendingIntentSendPosition;
    private PendingIntent pendingIntentBackgroundTime;
    /**
     * Holds every drawn marker; clearMap empties it and the draw methods add items and recluster.
     */
    private ClusterManager<WipetMarkerItem> mClusterManager;
    /**
     * Drawable ids chosen in setUpMultimediaResources; friends are drawn with
     * markerPetFriendsImage and other users with markerPetUserImage.
     */
    private int markerPetImage;
    private int markerPetFriendsImage;
    private int markerPetUserImage;
    /**
     * Copied from Preferences in setUpData and again by the refreshPetFriendly receiver; friends
     * are requested and drawn when the all-users or friends flag is on, other users when the
     * all-users or users flag is on.
     */
    private boolean isShowAllUsersEnabled;
    private boolean isShowFriendsEnabled;
    private boolean isShowUsersEnabled;
    /**
     * Read once per onCreateView, so a changed shadow-zone preference shows after the view is
     * rebuilt.
     */
    private boolean isShadowZoneOn;
    /**
     * True until the first camera change with zoom above 2, which fixes the starting firstZoom and
     * timestamp for the camera listener.
     */
    private boolean isFirstPosition = true;
    /**
     * Zoom the camera listener compares against to tell a zoom from a pan; updated after each
     * accepted zoom.
     */
    private double firstZoom;
    /**
     * Reset in onCreateView so the first location fix after the view is created recentres the
     * camera at zoom 15.
     */
    private boolean firstPosition;
    /**
     * Set when the background-time alarm fires, cleared by checkGPS after showing the GPS dialog
     * and by cancelBackgroundTimeAlarm.
     */
    private boolean inBackgroundTime = false;
    /**
     * Makes onConnected place the camera only on its first run; onDestroy sets it back to true.
     */
    private boolean firstTimeConnectedToGoogle = true;
    /**
     * True until the first camera change ends, so the initial camera placement does not switch
     * location updates off.
     */
    private boolean firstCameraMovement = true;
    // Visual Controls
    private static RelativeLayout appUserBottomMenu;
    private static ImageView appUserImageView;
    private static TextView appUserMenuTitle;
    private static TextView appUserMenuDescription;
    private static RelativeLayout userBottomMenu;
    private static ImageView userImageView;
    private static TextView userMenuTitle;
    private static TextView userMenuDescription;
    private static TextView userDistanceText;
    private static RelativeLayout petFriendlyBottomMenu;
    private static ImageView petFriendlyImageView;
    private static TextView petFriendlyMenuTitle;
    private static TextView petFriendlyMenuSubtitle;
    private static TextView petFriendlyDistanceText;
    // Map Controls
    private SearchBox searchBox;
    private MapSearch mapSearch;
    private MapView mMapView;
    private View rootView;
    // Google Api
    private GoogleApiClient mGoogleApiClient;
    // Map
    private CameraPosition actualCameraPosition;
    /**
     * Camera position from the latest change; onSaveInstanceState writes its zoom and target, and
     * is still null before the first change.
     */
    private CameraPosition lastCameraPosition;
    /**
     * Location of the last map-data request, set even when the request is skipped; the pan branch
     * compares the camera with it to decide whether to refetch.
     */
    private LatLng lastRefreshDataCameraPosition;
    /**
     * Set by the position button so the next camera change, caused by the button's own camera
     * move, does not stop location updates; every camera change resets it to false.
     */
    private boolean locationButtonEnabled;
    /**
     * Time of the previous camera change in milliseconds; the listener uses the gap to the current
     * change as the speed input of the MapUtilities checks.
     */
    private long millisLastCameraChange;

    /**
     * Fired by the repeating friends alarm; it refetches people around the current camera with
     * getPetFriendlies false, so petFriendlyArray and the place markers from the last full fetch
     * are kept.
     */
    BroadcastReceiver broadcastReceiverFriends = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // Null until the map reports its first camera change, in which case this firing does
            // nothing.
            if (actualCameraPosition != null) {
                getMapInfoByLocation(actualCameraPosition.target, MapUtilities.calculateDistanceToMapRegion(actualCameraPosition.target, googleMap), false);
            }
        }
    };

    BroadcastReceiver broadcastReceiverActionBarNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // REORDER_TO_FRONT brings a running Home activity to the front instead of stacking a
            // new one over this fragment's host.
            Intent i = new Intent(getActivity(), Home.class);
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
        }
    };

    /**
     * Preferences changed. The flags are re-read first because getMapInfoByLocation and its
     * callback read them. Registered in setUpReceivers and unregistered in onDestroyView.
     */
    BroadcastReceiver broadcastReceiverUpdatePetFriendly = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            isShowAllUsersEnabled = preferences.isShowAllUsersEnabled();
            isShowFriendsEnabled = preferences.isShowFriendsEnabled();
            isShowUsersEnabled = preferences.isShowUsersEnabled();

            getMapInfoByLocation(actualCameraPosition.target, MapUtilities.calculateDistanceToMapRegion(actualCameraPosition.target, googleMap), true);

            // Applied on every preference broadcast, so switching satellite off also takes the map
            // back to the normal type.
            if (preferences.showMapSatellite()) {
                MapUtilities.changeMapToSatellite(googleMap);
            } else {
                MapUtilities.changeMapToNormal(googleMap);
            }
        }
    };

    /**
     * Lets a change in the friend list re-evaluate an open user menu, which switches between the
     * friend and unknown-user versions.
     */
    BroadcastReceiver broadcastReceiverRefreshFriends = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            refreshUnknownUserdMenu();
        }
    };

    /**
     * Registered on the application context on logout, so onDestroy unregisters it from that same
     * context; stopping updates first keeps removeLocationUpdates from running against a
     * disconnected client.
     */
    BroadcastReceiver broadcastReceiverFinish = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopLocationUpdates();
            mGoogleApiClient.disconnect();
        }
    };

    /**
     * Position alarm: the device's position goes to the server once it has moved past the
     * threshold from the last one sent; Preferences keeps it only when it was sent.
     */
    BroadcastReceiver broadcastReceiverSendPosition = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                // The && chain sends nothing without a location or when MapUtilities judges the
                // move too small, and stores the position only after sendSmartphonePosition
                // returned true; any exception is dropped and the next alarm firing tries again.
                if (location != null && MapUtilities.isValidToSendPosition(location.getLatitude(), location.getLongitude(), preferences)
                        && MapUtilities.sendSmartphonePosition(context, location.getLatitude(), location.getLongitude())) {
                    // Stored as strings; moveCameraToLastKnowPosition reads them back through
                    // getLastLatitude and getLastLongitude as the fallback camera position.
                    preferences.setLastLatitude(String.valueOf(location.getLatitude()));
                    preferences.setLastLongitude(String.valueOf(location.getLongitude()));
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Fired by the one-shot alarm set in onPause when the app has been in the background long
     * enough.
     */
    BroadcastReceiver broadcastReceiverBackgroundTime = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setBackgroundTimeCompleted();
        }
    };

    /**
     * The order of calls matters: setUpData must run before initializeMap because drawShadedArea
     * reads the shadow-zone flag and the database, the three menu setups and setUpButtons must run
     * before closeAllMenus because closing touches their views and the position button, and
     * initializeMap must run before setUpSearchBox because MapSearch receives googleMap.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = Home.context;
        firstPosition = true;

        setUpReceivers();
        setUpData();

        rootView = inflater.inflate(R.layout.activity_friends_pet_map, container, false);

        setUpGoogleApi();
        setUpMultimediaResources();
        initializeMap(savedInstanceState);
        setUpAppUserMenu();
        setUpUserMenu();
        setUpPetFriendlyMenu();
        setUpButtons();
        closeAllMenus();

        if (preferences.showMapSatellite()) {
            MapUtilities.changeMapToSatellite(googleMap);
        }

        setUpSearchBox();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // initializeMap has already assigned googleMap, so this normally enables the my-location
        // layer, marker clicks and the location request here.
        if (googleMap != null) {
            setUpMap();
        }

        // Check if we were successful in obtaining the map.
        if (googleMap == null && googleMap != null) {
            setUpMap();
        }
    }

    /**
     * Stores every fix in the static coordinates that the menus use for distances; the camera
     * follows only the first fix after view creation.
     */
    @Override
    public void onLocationChanged(Location location) {

        lastLatitudeSmartphone = location.getLatitude();
        lastLongitudeSmartphone = location.getLongitude();

        if (location != null && googleMap != null) {

            if (firstPosition) {
                LatLng lastPosition = new LatLng(lastLatitudeSmartphone, lastLongitudeSmartphone);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastPosition, 15));
                firstPosition = false;
            }

            // Passes each fix on to the search helper so it has the current device coordinates.
            if (mapSearch != null) {
                mapSearch.refreshUserLocation(lastLatitudeSmartphone, lastLongitudeSmartphone);
            }
        }
    }

    @Override
    public void onConnected(Bundle dataBundle) {

        // onStart connects and onStop disconnects, so this runs on every return to the foreground.
        // Camera placement happens only on the first connection; location updates, which the
        // disconnect dropped, the data refresh and the alarms start every time.
        if (firstTimeConnectedToGoogle) {
            // Move Camera to last smartphone position
            setCameraLastPositionSmartphone();

            // Covers the case where reading the last location threw inside
            // setCameraLastPositionSmartphone and the coordinates were left at 0, 0; the camera
            // then goes to the stored or fixed position.
            if(lastLatitudeSmartphone == 0 && lastLongitudeSmartphone == 0) {
                moveCameraToLastKnowPosition();
            }
        }

        // Active or Deactivate Location button
        setLocationButton(true);

        // These coordinates may be the stored or fixed fallback; getMapInfoByLocation sends no
        // request when either one is exactly 0.
        LatLng lastPositionSmartphone = new LatLng(lastLatitudeSmartphone, lastLongitudeSmartphone);
        getMapInfoByLocation(lastPositionSmartphone, MapUtilities.calculateDistanceToMapRegion(lastPositionSmartphone, googleMap), true);
        setFriendsAndUsersAlarm();
        setSendPositionAlarm();

        firstTimeConnectedToGoogle = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connecting is asynchronous; onConnected runs later and starts updates, fetching and
        // alarms.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Nothing is done on failure, so the map stays usable without location updates, fetches or
        // alarms.
        if (connectionResult.hasResolution()) {
        }
    }

    @Override
    public void onConnectionSuspended(int arg0) {
    }

    /**
     * MapView needs lifecycle calls forwarded from its fragment; the background-time alarm starts
     * here and is cancelled again in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
        try {
            setBackgroudTimeAlarm();
            Utilities.hideSoftKeyboard(getActivity());
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        // Must come before cancelBackgroundTimeAlarm, which clears inBackgroundTime; in the other
        // order the flag set by the alarm would never reach checkGPS.
        checkGPS();

        try {
            // On the first resume no alarm has been set, so alarmManagerBackgroundTime is null and
            // the exception is swallowed here.
            cancelBackgroundTimeAlarm();
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disconnecting also drops any active location updates.
        mGoogleApiClient.disconnect();

        // onConnected sets both alarms again on the next start.
        try {
            cancelFriendsAndUsersAlarm();
        } catch (Exception e) {
        }

        try {
            cancelSendPositionAlarm();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroyView() {

        try {
            // If onStop already cancelled, unregisterReceiver throws and the catch absorbs it;
            // redrawMapData inside the cancel still runs first.
            cancelFriendsAndUsersAlarm();
        } catch (Exception e) {
        }

        try {
            getActivity().unregisterReceiver(broadcastReceiverUpdatePetFriendly);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mMapView.onDestroy();

        // Cleared while the static reference would otherwise keep a map whose MapView has just
        // been destroyed.
        if (googleMap != null) {
            try {
                googleMap = null;
            } catch (Exception e) {
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        try {
            cancelFriendsAndUsersAlarm();
        } catch (Exception e) {
        }

        // Each receiver from setUpReceivers is unregistered from the context that registered it;
        // the refreshPetFriendly one was already removed in onDestroyView.
        try {
            getActivity().unregisterReceiver(broadcastReceiverActionBarNotification);
            getActivity().getApplicationContext().unregisterReceiver(broadcastReceiverFinish);
        } catch (Exception e) {
        }

        try {
            getActivity().unregisterReceiver(broadcastReceiverRefreshFriends);
        } catch (Exception e) {
        }

        try {
            cancelBackgroundTimeAlarm();
        } catch (Exception e) {
        }

        try {
            cancelSendPositionAlarm();
        } catch (Exception e) {
        }

        // Lets the next onConnected of this instance repeat camera placement.
        firstTimeConnectedToGoogle = true;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // lastCameraPosition is null until the first camera change, so an early save throws,
            // is logged and the bundle goes out without these keys.
            outState.putFloat("Zoom", lastCameraPosition.zoom);
            outState.putDouble("Latitude", lastCameraPosition.target.latitude);
            outState.putDouble("Longitude", lastCameraPosition.target.longitude);
        } catch (Exception e) {
            Log.e(getString(R.string.error), e.getMessage());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Static because mLocationRequest is static; setUpMap calls it, and startLocationUpdates needs
     * it set before the first onConnected.
     */
    protected static void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(LocationUtils.UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(LocationUtils.FASTEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    protected void startLocationUpdates() {
        // This fragment is the listener, so each fix arrives in onLocationChanged.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    protected void stopLocationUpdates() {
        try {
            // Errors are swallowed, for example when no updates were registered or the client is
            // not connected.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        } catch (Exception e) {
        }
    }

    /**
     * Creates the MapView, initialises Maps, takes the GoogleMap and installs camera and click
     * listeners plus the cluster renderer; drawing starts straight away because onResume is
     * forwarded here as well as from the fragment's onResume.
     */
    private void initializeMap(Bundle savedInstanceState) {

        mMapView = (MapView) rootView.findViewById(R.id.map);

        try {
            mMapView.onCreate(savedInstanceState);// needed to display map
        } catch (Exception e) {
            Log.e(getString(R.string.error), e.getMessage());
        }

        // MapView also needs onResume() to start drawing the map.
        mMapView.onResume();

        // Set Google Play Service Map
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set Map Reference
        googleMap = mMapView.getMap();

        // Set Map
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Circles added now are lost on the next clearMap, which draws them again.
        drawShadedArea();

        mClusterManager = new ClusterManager<WipetMarkerItem>(getActivity(), googleMap);
        googleMap.setOnCameraChangeListener(mClusterManager);
        // This listener replaces the cluster manager set on the previous line, so it forwards
        // every change to mClusterManager.onCameraChange itself to keep clustering working.
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

                FriendsPetMap.this.lastCameraPosition = cameraPosition;
                closeAllMenus();
                mClusterManager.onCameraChange(cameraPosition);

                actualCameraPosition = cameraPosition;
                double zoom = cameraPosition.zoom;

                // Camera changes at zoom 2 or less do not set the baseline; the first change above
                // that records firstZoom and the time.
                if (isFirstPosition && zoom > 2) {
                    firstZoom = zoom;
                    isFirstPosition = false;
                    millisLastCameraChange = System.currentTimeMillis();
                }

                LatLng cameraPositionPoint = cameraPosition.target;

                // Milliseconds since the previous change, which MapUtilities uses with the
                // firstZoom baseline to judge whether the user zoomed or panned slowly.
                double timeDiference = System.currentTimeMillis() - millisLastCameraChange;

                // A slow zoom always refetches, pet friendlies included, because the visible
                // radius changed; firstZoom moves to the new zoom so the next comparison starts
                // from it.
                if (MapUtilities.isSlowZoomMovement(cameraPosition, timeDiference, firstZoom)) {
                    firstZoom = zoom;

                    // The first camera change is the app's own placement, so it must not stop
                    // location updates; later user moves do, unless the position button just set
                    // locationButtonEnabled.
                    if (!firstCameraMovement) {
                        setLocationButton(false);
                    }
                    getMapInfoByLocation(cameraPositionPoint, MapUtilities.calculateDistanceToMapRegion(cameraPositionPoint, googleMap), true);
                } else if (MapUtilities.isSlowDisplacement(cameraPosition, timeDiference, firstZoom)) {

                    if (!firstCameraMovement) {
                        setLocationButton(false);
                    }

                    // A slow pan refetches only when MapUtilities finds the camera far enough from
                    // lastRefreshDataCameraPosition, which avoids a request for every small drag.
                    if (MapUtilities.haveToRefreshDueToDisplacement(cameraPosition, googleMap, lastRefreshDataCameraPosition)) {
                        getMapInfoByLocation(cameraPositionPoint, MapUtilities.calculateDistanceToMapRegion(cameraPositionPoint, googleMap), true);
                    }
                }

                // Reset after every change, so a press of the position button protects only the
                // next camera change from stopping updates.
                locationButtonEnabled = false;
                millisLastCameraChange = System.currentTimeMillis();
                firstCameraMovement = false;
            }
        });

        mClusterManager.setRenderer(new WipetMarkerRender(getActivity(), googleMap, mClusterManager));
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                closeAllMenus();
            }
        });
    }

    /**
     * The refresh, notification and pet-friendly receivers are tied to the activity, while the
     * logout receiver uses the application context; onDestroyView and onDestroy unregister them in
     * matching contexts.
     */
    private void setUpReceivers() {
        getActivity().registerReceiver(broadcastReceiverRefreshFriends, new IntentFilter("refreshFriends"));
        getActivity().getApplicationContext().registerReceiver(broadcastReceiverFinish, new IntentFilter("wipetlogout"));
        getActivity().registerReceiver(broadcastReceiverActionBarNotification, new IntentFilter("notificacionPulsada"));
        getActivity().registerReceiver(broadcastReceiverUpdatePetFriendly, new IntentFilter("refreshPetFriendly"));
    }

    /**
     * Must run before the map is built and before any fetch, since the flags here decide what
     * getMapInfoByLocation requests and redrawMapData draws.
     */
    private void setUpData() {
        db = new DBSqlite(getActivity());
        preferences = new Preferences(getActivity());
        // Reload preferences
        isShadowZoneOn = preferences.shadowZoneOn();
        isShowAllUsersEnabled = preferences.isShowAllUsersEnabled();
        isShowFriendsEnabled = preferences.isShowFriendsEnabled();
        isShowUsersEnabled = preferences.isShowUsersEnabled();
    }

    /**
     * Location API only; connection is left to onStart.
     */
    private void setUpGoogleApi() {
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * Each close method also shows the position button again, so after this it is visible.
     */
    private static void closeAllMenus() {
        closePetMenu();
        closeFriendMenu();
        closePetFriendlyMenu();
    }

    private void setUpAppUserMenu() {
        appUserBottomMenu = (RelativeLayout) rootView.findViewById(R.id.friends_pet_map_view_botton_menu_app_user);
        appUserImageView = (ImageView) rootView.findViewById(R.id.friends_pet_map_view_ImageView_app_user);
        appUserMenuTitle = (TextView) rootView.findViewById(R.id.friends_pet_map_textView_app_user_title);
        appUserMenuDescription = (TextView) rootView.findViewById(R.id.friends_pet_map_textView_app_user_description);
    }

    /**
     * Binds the user menu views; a tap opens FriendInfo for a known friend from the local
     * database, or else for lastUserSelected, but only when that user's nickname equals the tapped
     * marker's title, so stale server data for another marker is not shown.
     */
    private void setUpUserMenu() {
        userBottomMenu = (RelativeLayout) rootView.findViewById(R.id.friends_pet_map_view_botton_menu_user);
        userImageView = (ImageView) rootView.findViewById(R.id.friends_pet_map_view_ImageView_user_profile);

        userBottomMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                Friend friendClicked = db.getFriendByNickname(lastmarkerSelected.getTitle());

                if (friendClicked != null) {
                    ArrayList<Pet> petsList = db.getPetsFromFriend(friendClicked);
                    FriendInfo.newInstance(getActivity(), friendClicked.getNickname(), Home.USER_NICKNAME, petsList, null);
                } else {
                    Friend unknownUser = new Friend();

                    if (lastUserSelected != null) {
                        unknownUser = lastUserSelected;
                    }

                    if (unknownUser.getNickname().equals(lastmarkerSelected.getTitle())) {
                        FriendInfo.newInstance(getActivity(), unknownUser.getNickname(), Home.USER_NICKNAME, unknownUser.getPetsList(), lastUserSelected.getProfilePicture());
                    }
                }
            }
        });

        userMenuTitle = (TextView) rootView.findViewById(R.id.friends_pet_map_textView_user_title);
        userMenuDescription = (TextView) rootView.findViewById(R.id.friends_pet_map_textView_user_description);
        userDistanceText = (TextView) rootView.findViewById(R.id.friends_pet_map_textView_user_distance);
    }

    /**
     * Binds the pet-friendly menu views; a tap opens the detail screen for the place behind
     * lastmarkerSelected.
     */
    private void setUpPetFriendlyMenu() {
        petFriendlyBottomMenu = (RelativeLayout) rootView.findViewById(R.id.friends_pet_map_view_botton_menu_petfriendly);
        petFriendlyImageView = (ImageView) rootView.findViewById(R.id.friends_pet_map_view_ImageView_petFriendly_profile);

        petFriendlyBottomMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                openPetFriendlyInfo();
            }
        });

        petFriendlyMenuTitle = (TextView) rootView.findViewById(R.id.friends_pet_map_textView_petfriendly_title);
        petFriendlyMenuSubtitle = (TextView) rootView.findViewById(R.id.friends_pet_map_textView_petfriendly_description);
        petFriendlyDistanceText = (TextView) rootView.findViewById(R.id.friends_pet_map_textView_petfriendly_distance);
    }

    /**
     * Binds the position, alert and map-options buttons; the alert icon's drawable mirrors
     * preferences.isSearchStarted so it shows the clear icon while a pet search runs.
     */
    private void setUpButtons() {

        goToPositionButton = (ImageButton) rootView.findViewById(R.id.friends_pet_map_imageButton_position);
        goToPositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Set before the camera moves, so the camera change caused by this press does not
                // stop updates again.
                locationButtonEnabled = true;

                if (isGPSEnabled()) {
                    // Restarts the location updates a pan stopped.
                    setLocationButton(true);
                    // With no known fix (0, 0) the updates restart but the camera stays until
                    // onLocationChanged moves it.
                    if (lastLatitudeSmartphone != 0 && lastLongitudeSmartphone != 0) {
                        MapUtilities.setCameraToPosition(lastLatitudeSmartphone, lastLongitudeSmartphone, true, false, googleMap, goToPositionButton, true);
                    }
                } else {
                    DialogUtilities.buildAlertMessageNoGps(getActivity());
                }
            }
        });

        alertIcon = (ImageButton) rootView.findViewById(R.id.friends_pet_map_imageButton_alert);
        if (preferences.isSearchStarted()) {
            alertIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_clear_white_48dp));
        } else {
            alertIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_error_outline_white_48dp));
        }

        alertIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Starting or stopping a pet search needs at least one pet; without one the
                // add-pet dialog is shown instead.
                if (Utilities.hasPet(getActivity())) {
                    if (!preferences.isSearchStarted()) {
                        StartPetSearch.newInstance(getActivity());
                    } else {
                        stopSearchAlert();
                    }
                } else {
                    DialogUtilities.showAddPetDialog(getActivity());
                }
            }
        });

        ImageButton mapOptions = (ImageButton) rootView.findViewById(R.id.friends_pet_map_imageButton_select);
        mapOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (Utilities.hasPet(getActivity())) {
                    MapOptionsSelector.newInstance(getActivity());
                } else {
                    DialogUtilities.showAddPetDialog(getActivity());
                }
            }
        });
    }

    /**
     * MapSearch gets the map and, when a position is already known, the device coordinates.
     */
    private void setUpSearchBox() {
        searchBox = (SearchBox) rootView.findViewById(R.id.searchbox);
        mapSearch = new MapSearch(searchBox, getActivity(), googleMap);

        if (lastLatitudeSmartphone != 0 && lastLongitudeSmartphone != 0) {
            mapSearch.refreshUserLocation(lastLatitudeSmartphone, lastLongitudeSmartphone);
        }

        // On Lollipop and later the top padding becomes the status bar height, so the box sits
        // below the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Align topMargin with statusBarHeight.
            searchBox.setPadding(searchBox.getPaddingLeft(), getStatusBarHeight(), searchBox.getPaddingRight(), 0);
        }
    }

    /**
     * getIdentifier returns 0 when the platform has no status_bar_height dimension, and the height
     * then stays 0.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Clears the search flag and icon locally, then sends an alarm-off message for every local
     * pet; the database text uses the millisecond pattern and the user-facing message the shorter
     * day-first pattern, both from the same instant.
     */
    private void stopSearchAlert() {
        preferences.setSearchStarted(false);
        alertIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_error_outline_white_48dp));

        Calendar cal = Calendar.getInstance();
        Date date = cal.getTime();
        SimpleDateFormat dateFormatDB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        SimpleDateFormat dateFormatServer = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        String dateTxtDB = dateFormatDB.format(date);
        String dateTxtServer = dateFormatServer.format(date);

        String message = getString(R.string.pet_search_finish) + " " + dateTxtServer;

        DBSqlite bd = new DBSqlite(getActivity());
        ArrayList<Pet> petList = bd.getPets();

        WipetAlarm workerAlarm = new WipetAlarm(Home.DEVICE_ID, Home.USER_NICKNAME);
        workerAlarm.setIdAppUser(Home.USER_ID);
        workerAlarm.setPets(petList);
        workerAlarm.setMessage(message);
        workerAlarm.setDateTxt(dateTxtDB);
        workerAlarm.setAlarmModeServer(Home.context, Codes.ALARM_OFF);
    }

    private void setUpMultimediaResources() {
        markerPetImage = R.drawable.ic_dot_blue_48dp;
        markerPetFriendsImage = R.drawable.ic_dot_green_36dp;
        markerPetUserImage = R.drawable.ic_dot_orange;
    }

    /**
     * The platform's own my-location button is hidden because goToPositionButton takes its place;
     * the marker listener routes taps to a menu.
     */
    private void setUpMap() {
        googleMap.setMyLocationEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        createLocationRequest();

        // event to know the user that clicked
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            // Marker details menu
            public boolean onMarkerClick(Marker marker) {
                lastmarkerSelected = marker;
                String title = marker.getTitle();
                String description = marker.getSnippet();

                if (Utilities.hasPet(context)) {
                    // Routing by marker data: a snippet marks a pet-friendly place, the user's own
                    // nickname opens the own menu, and any other title opens the friend menu when
                    // the local database knows the nickname, otherwise the unknown-user menu.
                    // Markers without a title do nothing.
                    if (title != null) {
                        if (description != null) {
                            closeFriendMenu();
                            closePetMenu();
                            openPetFriendlyMenu(marker);
                        } else if (title.equals(Home.USER_NICKNAME)) {
                            closeFriendMenu();
                            closePetFriendlyMenu();
                            openPetMenu();
                        } else {
                            closeAllMenus();
                            Friend friend = db.getFriendByNickname(marker.getTitle());
                            if (friend != null) {
                                openFriendMenu(friend, marker);
                            } else {
                                openUnknownUserMenu(marker);
                            }
                        }
                    }
                } else {
                    // Without a pet only the user's own marker responds.
                    if (title != null) {
                        if (title.equals(Home.USER_NICKNAME)) {
                            closeFriendMenu();
                            openPetMenu();
                        }
                    }
                }
                // Returning true consumes the tap, so the map does not centre on the marker or
                // open its default info window.
                return true;
            }
        });
    }

    /**
     * Fills the own-user menu from Preferences, the local pets and the stored profile image, with
     * a grey placeholder when none is stored, then hides the position button.
     */
    private void openPetMenu() {

        // User Info
        appUserBottomMenu.setBackground(context.getResources().getDrawable(R.drawable.bg_menu_map));
        appUserBottomMenu.setClickable(true);
        String userNickname = preferences.getUserNickname();
        appUserMenuTitle.setText(userNickname);

        ArrayList<Pet> userPetList = db.getPets();
        if (userPetList != null && userPetList.size() > 0) {
            String petNames = Utilities.getPetsNames(userPetList);
            if (petNames != null) {
                appUserMenuDescription.setText(petNames);
            }
        }

        Bitmap profileImage = ImageUtilities.cropBitmap(ImageUtilities.loadProfileImageFromStorage(getActivity()), 0);
        if (profileImage != null) {
            appUserImageView.setImageBitmap(profileImage);
        } else {
            appUserImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.no_image_profile_grey));
        }
        appUserImageView.setVisibility(ImageButton.VISIBLE);
        appUserImageView.setClickable(true);

        setPositionButtonMenuOpenApperance();
    }

    /**
     * Fills the user menu from the local database for a known friend, computes the distance from
     * the last device fix to the marker and logs an analytics event.
     */
    private void openFriendMenu(Friend friend, Marker marker) {

        // User Info
        userBottomMenu.setBackground(context.getResources().getDrawable(R.drawable.bg_menu_map));
        userBottomMenu.setClickable(true);

        Bitmap profileImage = ImageUtilities.cropBitmap(ImageUtilities.loadProfileImageFriendFromStorage(friend.getNickname(), getActivity()), 0);

        if (friend != null) {
            userMenuTitle.setText(friend.getNickname());

            ArrayList<Pet> pets = db.getPetsFromFriend(friend);
            if (pets != null) {
                String petNames = Utilities.getPetsNames(pets);
                userMenuDescription.setText(petNames);
            }
        }

        if (profileImage != null) {
            userImageView.setImageBitmap(profileImage);
        } else {
            userImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.no_image_profile_grey));
        }

        userImageView.setVisibility(ImageButton.VISIBLE);
        userImageView.setClickable(true);

        MapUtilities.calculateDistanceToMarker(userDistanceText, marker, lastLatitudeSmartphone, lastLongitudeSmartphone, getActivity());
        setPositionButtonMenuOpenApperance();

        Home.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Friends")
                .setAction("ClickFriends")
                .setLabel("openFriendMenu")
                .build());
    }

    /**
     * Shows the title and a placeholder at once, then asks the backend's GetUserInfoV3 for picture
     * and pets. lastUserSelected is set before the call so the reply can check it still belongs to
     * the selected marker: after a tap on A and then on B, A's late reply finds nickname B and
     * leaves the menu alone.
     */
    private static void openUnknownUserMenu(Marker marker) {

        // User Info
        userBottomMenu.setBackground(context.getResources().getDrawable(R.drawable.bg_menu_map));
        userBottomMenu.setClickable(true);
        userMenuTitle.setText(marker.getTitle());
        userImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.no_image_profile_grey));
        userImageView.setVisibility(ImageButton.VISIBLE);

        // User Info Request
        Preferences pr = new Preferences(context);
        final String userId = pr.getUserId();
        final String from = marker.getTitle();

        Friend unknownUser = new Friend();
        unknownUser.setIdAppUser(userId);
        unknownUser.setNickname(from);
        lastUserSelected = unknownUser;

        Home.mClient.invokeApi("GetUserInfoV3", unknownUser, WipetUser.class, new ApiOperationCallback<WipetUser>() {
            @Override
            public void onCompleted(WipetUser item, Exception error, ServiceFilterResponse response) {
                DBSqlite bd = new DBSqlite(context);

                if (error == null) {
                    String profilePicture = item.getPicture();

                    if ((profilePicture != null) && (lastUserSelected.getNickname().equals(from))) {
                        // The picture arrives as Base64 text; if it does not decode to a bitmap
                        // the placeholder stays.
                        InputStream stream = new ByteArrayInputStream(Base64.decode(profilePicture.getBytes(), Base64.DEFAULT));
                        Bitmap profilePictureData = BitmapFactory.decodeStream(stream);
                        if (profilePictureData != null) {
                            userImageView.setImageBitmap(ImageUtilities.cropBitmap(profilePictureData, 0));
                        }
                    }

                    if (!item.getPets().isEmpty() && lastUserSelected.getNickname().equals(from)) {
                        userMenuDescription.setText(item.getPetsNames());
                    }

                    if (lastUserSelected.getNickname().equals(from)) {
                        lastUserSelected.setPetsList(item.getPets());
                        lastUserSelected.setProfilePicture(item.getPicture());
                    }

                    // Passes the fetched user on to other screens through a refreshFriendData
                    // broadcast; FLAG_UPDATE_CURRENT replaces the extra in an existing
                    // PendingIntent with the same request code, so the latest user is sent.
                    Intent intent = new Intent("refreshFriendData");
                    intent.putExtra("com.gallatro.extra.wipet_user", item);

                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 787674283, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    try {
                        pendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Runs before the reply arrives, so distance and analytics do not wait for the network.
        MapUtilities.calculateDistanceToMarker(userDistanceText, marker, lastLatitudeSmartphone, lastLongitudeSmartphone, context);
        setPositionButtonMenuOpenApperance();

        Home.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Users")
                .setAction("ClickUsers")
                .setLabel("openUnknownUserMenu")
                .build());
    }

    /**
     * The snippet must hold an integer index into the current petFriendlyArray; a non-numeric
     * snippet or an index past the array's end throws.
     */
    private static void openPetFriendlyMenu(Marker marker) {

        int arrayPosition = Integer.parseInt(marker.getSnippet());
        PetFriendly petFriendly = petFriendlyArray[arrayPosition];

        // Pet friendly info
        petFriendlyBottomMenu.setBackground(context.getResources().getDrawable(R.drawable.bg_menu_map));
        petFriendlyBottomMenu.setClickable(true);
        petFriendlyMenuTitle.setText(petFriendly.getTitle());
        petFriendlyImageView.setImageDrawable(context.getResources().getDrawable(petFriendly.getIcon()));
        petFriendlyMenuSubtitle.setText(petFriendly.getDescription());

        petFriendlyImageView.setVisibility(ImageButton.VISIBLE);
        petFriendlyImageView.setClickable(true);

        MapUtilities.calculateDistanceToMarker(petFriendlyDistanceText, marker, lastLatitudeSmartphone, lastLongitudeSmartphone, context);
        setPositionButtonMenuOpenApperance();

        Home.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("PetFriendly")
                .setAction("ClickPetFriendly")
                .setLabel("openPetFriendlyMenu")
                .build());
    }

    /**
     * Opens the scrolling screen for type 8 and the plain screen for other types, with the
     * computed distance set on the place; any exception, such as no selected marker or a bad
     * snippet, leaves the tap without effect.
     */
    private void openPetFriendlyInfo() {

        try {
            int arrayPosition = Integer.parseInt(lastmarkerSelected.getSnippet());
            PetFriendly petFriendly = petFriendlyArray[arrayPosition];

            Intent petFriendlyInfoIntent;
            if (petFriendly.getType() == 8) {
                petFriendlyInfoIntent = new Intent(getActivity(), PetFriendlyInfoScrolling.class);
            } else {
                petFriendlyInfoIntent = new Intent(getActivity(), PetFriendlyInfo.class);
            }

            petFriendlyInfoIntent.putExtra("PetFriendly", petFriendly);

            String distance = MapUtilities.calculateDistanceToPoint(petFriendly.getLatitude(), petFriendly.getLongitude(), lastLatitudeSmartphone, lastLongitudeSmartphone, getActivity());
            petFriendly.setDistanceToText(distance);

            startActivity(petFriendlyInfoIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Makes the own-user menu transparent and non-clickable and clears its texts, so an empty menu
     * never takes taps.
     */
    private static void closePetMenu() {
        appUserBottomMenu.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

        appUserBottomMenu.setClickable(false);
        appUserImageView.setVisibility(ImageButton.INVISIBLE);
        appUserImageView.setClickable(false);
        appUserMenuDescription.setText("");
        appUserMenuTitle.setText("");

        setPositionButtonMenuCloseApperance();
    }

    /**
     * Clears the user menu and its distance; refreshUnknownUserdMenu treats the invisible image as
     * the menu being closed.
     */
    private static void closeFriendMenu() {
        userBottomMenu.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

        userBottomMenu.setClickable(false);
        userImageView.setVisibility(ImageButton.INVISIBLE);
        userImageView.setClickable(false);
        userMenuDescription.setText("");
        userMenuTitle.setText("");
        userDistanceText.setText("");

        setPositionButtonMenuCloseApperance();
    }

    private static void closePetFriendlyMenu() {
        petFriendlyBottomMenu.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

        petFriendlyBottomMenu.setClickable(false);
        petFriendlyImageView.setVisibility(ImageButton.INVISIBLE);
        petFriendlyImageView.setClickable(false);
        petFriendlyMenuTitle.setText("");
        petFriendlyMenuSubtitle.setText("");
        petFriendlyDistanceText.setText("");

        setPositionButtonMenuCloseApperance();
    }

    /**
     * Runs on the refreshFriends broadcast: when the user menu is open for someone else's marker,
     * it reopens it as a friend or unknown-user menu depending on the current local friend list.
     */
    private void refreshUnknownUserdMenu() {
        if (userImageView.getVisibility() == ImageButton.VISIBLE && lastmarkerSelected != null) {

            String title = lastmarkerSelected.getTitle();
            if (title != null) {
                if (!title.equals(Home.USER_NICKNAME)) {
                    Friend friend = db.getFriendByNickname(lastmarkerSelected.getTitle());
                    if (friend != null) {
                        openFriendMenu(friend, lastmarkerSelected);
                    } else {
                        openUnknownUserMenu(lastmarkerSelected);
                    }
                }
            }
        }
    }

    /**
     * The position button is hidden while a menu is open and shown again by every close method.
     */
    private static void setPositionButtonMenuOpenApperance() {
        goToPositionButton.setVisibility(ImageButton.INVISIBLE);
        goToPositionButton.setClickable(false);
    }

    private static void setPositionButtonMenuCloseApperance() {
        goToPositionButton.setVisibility(ImageButton.VISIBLE);
        goToPositionButton.setClickable(true);
    }

    // ----------------- Data Request / Updates ---------------------

    private void getMapInfoByLocation(LatLng location, double zoomKilometers, final boolean getPetFriendlies) {

        // Recorded before the coordinate check, so even a skipped request becomes the reference
        // point for later pan refreshes.
        this.lastRefreshDataCameraPosition = location;
        MapInfoRequest request = new MapInfoRequest();
        User user = new User();
        user.setUserId(preferences.getUserId());
        user.setNickname(Home.USER_NICKNAME);
        request.setUser(user);

        if (isShowAllUsersEnabled || isShowFriendsEnabled) {
            request.setGetFriends(true);
        } else {
            request.setGetFriends(false);
        }

        if (isShowAllUsersEnabled || isShowUsersEnabled) {
            request.setGetUsers(true);
        } else {
            request.setGetUsers(false);
        }

        // When all places are selected only that flag is sent; otherwise the selected type list is
        // sent, and an empty list means no places are requested.
        if (getPetFriendlies) {
            boolean isAllPetFriendliesSelected = preferences.showAllPetFriendly();
            request.setGetAllPetFriendlies(isAllPetFriendliesSelected);
            if (isAllPetFriendliesSelected) {
                request.setGetPetFriendlies(true);
            } else {
                List<Integer> petFriendlyTypes = preferences.getPetFriendlyTypesSelected();
                if (petFriendlyTypes.size() > 0) {
                    request.setPetFriendlyTypes(petFriendlyTypes);
                    request.setGetPetFriendlies(true);
                } else {
                    request.setGetPetFriendlies(false);
                }
            }
        } else {
            request.setGetPetFriendlies(false);
        }

        if (location != null && location.latitude != 0 && location.longitude != 0) {
            request.setLatitude(location.latitude);
            request.setLongitude(location.longitude);
            request.setZoom(zoomKilometers);

            Home.mClient.invokeApi("GetMapInfoByLocationV2", request, MapInfoResult.class, new ApiOperationCallback<MapInfoResult>() {
                @Override
                public void onCompleted(MapInfoResult result, Exception error, ServiceFilterResponse response) {
                    if (error == null) {
                        if (getPetFriendlies) {
                            // Replaced only when this request asked for places, so friend-only
                            // refreshes keep the previous array and its snippet indices stay
                            // valid.
                            petFriendlyArray = result.getPetFriendlies();
                        }

                        if (isShowAllUsersEnabled || isShowFriendsEnabled) {
                            friendsInMap = result.getFriendsLocations();
                        } else {
                            friendsInMap = null;
                        }

                        if (isShowAllUsersEnabled || isShowUsersEnabled) {
                            visibleUsersInMap = result.getUnknownUsersLocations();
                        } else {
                            visibleUsersInMap = null;
                        }

                        // While the user is searching, new data does not overwrite the search
                        // results; otherwise they are rebuilt with an empty query.
                        if (!mapSearch.isSearchStarted()) {
                            mapSearch.setSearchBoxResults(friendsInMap, petFriendlyArray, visibleUsersInMap, "");
                        }

                        redrawMapData();
                    }
                }
            });
        }
    }

    /**
     * Adds one person marker and reclusters at once, so each friend drawn costs a reclustering.
     */
    private void drawFriendInMap(String nickname, double latitudeFriend, double longitudeFriend, Date date) {

        LatLng friendLocation = new LatLng(latitudeFriend, longitudeFriend);
        WipetMarkerItem offsetItem = new WipetMarkerItem(friendLocation, nickname, markerPetFriendsImage, WipetMarkerItem.KIND_PERSON);
        mClusterManager.addItem(offsetItem);
        mClusterManager.cluster();
    }

    private void drawUserInMap(String nickname, double latitudeFriend, double longitudeFriend, Date date) {

        LatLng friendLocation = new LatLng(latitudeFriend, longitudeFriend);
        WipetMarkerItem offsetItem = new WipetMarkerItem(friendLocation, nickname, markerPetUserImage, WipetMarkerItem.KIND_PERSON);
        mClusterManager.addItem(offsetItem);
        mClusterManager.cluster();
    }

    /**
     * petFriendlyCount counts every array element, even when the map is null, so each item's
     * stored position equals its array index.
     */
    private void drawPetFriendliesInMap() {

        if (petFriendlyArray != null) {
            int petFriendlyCount = 0;
            for (PetFriendly petFriendly : petFriendlyArray) {

                String title = petFriendly.getTitle();
                double latitude = petFriendly.getLatitude();
                double longitude = petFriendly.getLongitude();

                if (googleMap != null) {

                    LatLng placeLocation = new LatLng(latitude, longitude);
                    WipetMarkerItem offsetItem = new WipetMarkerItem(placeLocation, title, petFriendly.getDotIcon(), WipetMarkerItem.KIND_PET_FRIENDLY);
                    offsetItem.setPetFriendlyPosition(petFriendlyCount);
                    mClusterManager.addItem(offsetItem);
                }
                petFriendlyCount++;
            }

            mClusterManager.cluster();
        }
    }

    /**
     * Clears everything and draws again from the stored arrays. A nickname in the local friend
     * list is drawn only from friendsInMap and never from visibleUsersInMap, so a friend found in
     * both arrays appears once; the user's own nickname is skipped in both.
     */
    private void redrawMapData() {

        // Draw pet friendlies
        clearMap();
        drawPetFriendliesInMap();

        // Draw Friends
        if (isShowAllUsersEnabled || isShowFriendsEnabled) {
            if (friendsInMap != null) {
                ArrayList<String> friendsList = getFriends();
                for (DeviceLocation friend : friendsInMap) {

                    String nickname = friend.getNickname();

                    if (friendsList.contains(nickname) && !nickname.equals(Home.USER_NICKNAME)) {
                        drawFriendInMap(friend.getNickname(), friend.getLatitude(), friend.getLongitude(), friend.getGPSDate());
                    }
                }
            }
        }

        // Draw Users
        if (isShowAllUsersEnabled || isShowUsersEnabled) {
            if (visibleUsersInMap != null) {
                ArrayList<String> friendsList = getFriends();
                for (DeviceLocation user : visibleUsersInMap) {

                    String nickname = user.getNickname();

                    if (!friendsList.contains(nickname) && !nickname.equals(Home.USER_NICKNAME)) {
                        drawUserInMap(user.getNickname(), user.getLatitude(), user.getLongitude(), user.getGPSDate());
                    }
                }
            }
        }
    }

    // ----------------- Alarms / Services ---------------------

    private void setFriendsAndUsersAlarm() {
        // Registered on every onConnected and unregistered by cancelFriendsAndUsersAlarm in
        // onStop, so receiver registration follows the connection cycle.
        getActivity().registerReceiver(broadcastReceiverFriends, new IntentFilter("actualizarAmigos"));
        Intent intentFriendsAlarm = new Intent("actualizarAmigos");
        // Request codes differ between this and the send-position and background PendingIntents,
        // which keeps the three from replacing one another.
        pendingIntentFriends = PendingIntent.getBroadcast(getActivity().getApplicationContext(), 234324243, intentFriendsAlarm, 0);

        alarmManagerFriends = (AlarmManager) getActivity().getSystemService(getActivity().ALARM_SERVICE);
        // Fires immediately, then every minute. Each firing reaches broadcastReceiverFriends.
        alarmManagerFriends.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                Params.UPDATE_FRIENDS_TIME, pendingIntentFriends);
    }

    /**
     * Redraws from the stored arrays before cancelling the alarm and removing its receiver.
     */
    private void cancelFriendsAndUsersAlarm() {
        redrawMapData();
        alarmManagerFriends.cancel(pendingIntentFriends);
        getActivity().unregisterReceiver(broadcastReceiverFriends);
    }

    /**
     * Fires at once and then every Params.SEND_POSITION_TIME; each firing reaches
     * broadcastReceiverSendPosition.
     */
    private void setSendPositionAlarm() {
        getActivity().registerReceiver(broadcastReceiverSendPosition, new IntentFilter(Codes.SEND_SMARTPHONE_LOCATION));
        Intent intentSendPosition = new Intent(Codes.SEND_SMARTPHONE_LOCATION);
        pendingIntentSendPosition = PendingIntent.getBroadcast(getActivity().getApplicationContext(), 234324244, intentSendPosition, 0);

        alarmManagerFriends = (AlarmManager) getActivity().getSystemService(getActivity().ALARM_SERVICE);
        alarmManagerFriends.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                Params.SEND_POSITION_TIME, pendingIntentSendPosition);
    }

    private void cancelSendPositionAlarm() {
        alarmManagerFriends.cancel(pendingIntentSendPosition);
        getActivity().unregisterReceiver(broadcastReceiverSendPosition);
    }

    // ----------------- Aux Methods ---------------------

    private void setCameraLastPositionSmartphone() {

        try {
            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (lastLocation != null) {
                lastLatitudeSmartphone = lastLocation.getLatitude();
                lastLongitudeSmartphone = lastLocation.getLongitude();

                MapUtilities.setCameraToPosition(lastLatitudeSmartphone, lastLongitudeSmartphone, false, false, googleMap, goToPositionButton, false);
            }else  {
                moveCameraToLastKnowPosition();
            }
        } catch (Exception e) {
        }
    }

    /**
     * googleMap.clear also removes the shadow-zone circles, so they are drawn again; a null map or
     * cluster manager makes this a no-op.
     */
    private void clearMap() {
        try {
            mClusterManager.clearItems();
            googleMap.clear();
            drawShadedArea();
        } catch (NullPointerException e) {
        }
    }

    /**
     * Starting or stopping updates needs a connected client; stopping is skipped while
     * locationButtonEnabled is true, and the button icon shows which state is active.
     */
    private void setLocationButton(boolean active) {

        if (active) {
            if (mGoogleApiClient.isConnected()) {
                startLocationUpdates();
                goToPositionButton.setImageResource(R.drawable.ic_my_location_blue_24dp);
            }
        } else {
            if (mGoogleApiClient.isConnected() && !locationButtonEnabled) {
                stopLocationUpdates();
                goToPositionButton.setImageResource(R.drawable.ic_my_location_black_24dp);
            }
        }
    }

    /**
     * Draws each stored shadow zone as a filled circle with radius in metres; zones with a zero
     * latitude, longitude or radius are skipped. The colours are ARGB, giving a translucent stroke
     * and a translucent black fill.
     */
    private void drawShadedArea() {

        if (isShadowZoneOn) {

            List<ShadowZone> shadowZonesDB = db.getShadowZones();

            for (ShadowZone shadowZone : shadowZonesDB) {
                if (shadowZone.getLatitude() != 0 && shadowZone.getLongitude() != 0 && shadowZone.getRadius() != 0) {
                    LatLng center = new LatLng(shadowZone.getLatitude(), shadowZone.getLongitude());
                    int strokeColor = Color.parseColor("#4D1E88E5");
                    int shadeColor = 0x44000000;
                    CircleOptions circleOptions = new CircleOptions()
                            .center(center)
                            .radius(shadowZone.getRadius())
                            .fillColor(shadeColor)
                            .strokeColor(strokeColor)
                            .strokeWidth(8);
                    googleMap.addCircle(circleOptions);
                }
            }
        }
    }

    /**
     * The returned strings are compared against marker nicknames in redrawMapData.
     */
    private static ArrayList<String> getFriends() {
        return db.getFriends();
    }

    // ----------------- Background Methods ---------------------

    private void setBackgroundTimeCompleted() {
        inBackgroundTime = true;
    }

    /**
     * Registers its receiver each time the fragment pauses; cancelBackgroundTimeAlarm on resume
     * unregisters it and cancels the timer.
     */
    private void setBackgroudTimeAlarm() {
        getActivity().registerReceiver(broadcastReceiverBackgroundTime, new IntentFilter("appInBackgroundTimeCompleted"));
        Intent intentBackgroundAlarm = new Intent("appInBackgroundTimeCompleted");
        pendingIntentBackgroundTime = PendingIntent.getBroadcast(getActivity().getApplicationContext(), 144364943, intentBackgroundAlarm, 0);

        alarmManagerBackgroundTime = (AlarmManager) getActivity().getSystemService(getActivity().ALARM_SERVICE);
        // One-shot timer five minutes from now. If it fires before onResume, the next checkGPS
        // shows the GPS dialog again.
        alarmManagerBackgroundTime.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + Params.BACKGROUND_TIME, pendingIntentBackgroundTime);
    }

    /**
     * Clears the flag as well, so a long background stay counts once.
     */
    private void cancelBackgroundTimeAlarm() {
        inBackgroundTime = false;
        alarmManagerBackgroundTime.cancel(pendingIntentBackgroundTime);
        getActivity().unregisterReceiver(broadcastReceiverBackgroundTime);
    }

    // ----------------- Last Position Marker Methods ---------------------

    private void moveCameraToLastKnowPosition() {
        lastLatitudeSmartphone = preferences.getLastLatitude();
        lastLongitudeSmartphone = preferences.getLastLongitude();
        float zoom = 15f;

        if(lastLatitudeSmartphone == 0 && lastLongitudeSmartphone == 0) {
            lastLatitudeSmartphone = 41.648823;
            lastLongitudeSmartphone = -0.889085;
        }

        LatLng lastPosition = new LatLng(lastLatitudeSmartphone, lastLongitudeSmartphone);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastPosition, zoom));
    }

    // ----------------- Check Methods ---------------------

    private void checkGPS() {
        // The dialog appears only on the app's first check or after at least five minutes in the
        // background. The GPSDisabled event goes with the dialog, GPSEnabled only while GPS is on.
        if (!isGPSEnabled() && (Home.firstTimeShowGPSAlert || inBackgroundTime)) {
            // Both flags are cleared so the dialog shows once per first check or per long
            // background stay.
            DialogUtilities.buildAlertMessageNoGps(getActivity());
            Home.firstTimeShowGPSAlert = false;
            inBackgroundTime = false;

            Home.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("GPS")
                    .setAction("GPSDisabled")
                    .setLabel("checkGPS")
                    .build());
        } else if (isGPSEnabled()) {
            Home.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("GPS")
                    .setAction("GPSEnabled")
                    .setLabel("checkGPS")
                    .build());
        }
    }

    /**
     * Only the GPS provider counts; network location being on does not make this true.
     */
    private boolean isGPSEnabled() {
        LocationManager service = (LocationManager) getActivity().getSystemService(getActivity().LOCATION_SERVICE);
        boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return enabled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Takes the first voice match, which is the recogniser's most confident one, and puts it
        // into the search box.
        if (requestCode == SearchBox.VOICE_RECOGNITION_CODE && resultCode == Activity.RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            searchBox.populateEditText(matches.get(0));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
