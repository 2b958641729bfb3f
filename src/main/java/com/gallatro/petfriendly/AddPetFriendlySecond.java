/*
 * Second step of adding a pet-friendly place: it takes the title, type and description passed in
 * the intent, lets the user tap a map to choose the spot, and posts everything to the server's
 * AddPetFriendly API. A Google API client supplies the phone's location. Once connected, it
 * centres the camera on the last known fix and then keeps a position marker current through
 * onLocationChanged. Map taps write the chosen coordinates into two fields that tryAddPetFriendly
 * later reads, and redraw the markers. The MapView's lifecycle is forwarded by hand from the
 * activity callbacks, and the location client is connected from onStart to onStop.
 */
package com.gallatro.petfriendly;

import android.app.ProgressDialog;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.microsoft.windowsazure.mobileservices.ApiOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.gallatro.database.PetFriendly;
import com.gallatro.location.LocationUtils;
import com.gallatro.server.ServerErrorCodes;
import com.gallatro.settings.Preferences;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.R;

public class AddPetFriendlySecond extends ActionBarActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private GoogleMap googleMap;
    /**
     * Static so that the static setUpMap and createLocationRequest can replace it;
     * startLocationUpdates hands whichever instance is current to the fused location provider.
     */
    private static LocationRequest mLocationRequest;
    private MapView mMapView;
    /**
     * Drawable resource ids for the two marker kinds, filled by loadMultimediaResources before any
     * marker is drawn.
     */
    private int markerPetImage;
    private int markerPetFriendlyImage;
    /**
     * Marker at the phone's current position; it is replaced on each location update and carried
     * over when a tap clears the map.
     */
    private Marker mPositionMarker;
    /**
     * Marker at the last tapped spot; googleMap.clear() in drawPetFriendly removes the previous
     * one before the next is added.
     */
    private Marker markerPetFriendly;
    /**
     * Holds only the step-one values (title, type, description); the location sent to the server
     * comes from latitudeSelected and longitudeSelected instead.
     */
    private PetFriendly petFriendly;
    private Preferences preferences;
    private ProgressDialog pd;
    private GoogleApiClient mGoogleApiClient;
    private ScrollView scrollView;
    /**
     * Set by map taps and reset to 0 in onCreate, so a value of 0 in either coordinate is read by
     * tryAddPetFriendly as "no spot chosen yet".
     */
    private double latitudeSelected;
    private double longitudeSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_pet_friendly_second_view);

        final Bundle extras = getIntent().getExtras();
        petFriendly = new PetFriendly();
        // Without extras the place gets empty texts and type 0 rather than null values.
        if (extras == null) {
            petFriendly.setTitle("");
            petFriendly.setType(0);
            petFriendly.setDescription("");
        }
        else {
            petFriendly.setTitle(extras.getString("title"));
            petFriendly.setType(extras.getInt("pfType"));
            petFriendly.setDescription(extras.getString("description"));
        }

        preferences = new Preferences(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_petfriendly_second);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setTitle(getString(R.string.title_activity_add_pet_friendly_second));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //Para poder bloquear el scroll vertical si el usuario desliza en el mapa
        scrollView = (ScrollView) findViewById(R.id.add_pet_friendly_second_view_scrollView);

        // The marker resource ids must be set before the map or a location update can draw a
        // marker.
        this.loadMultimediaResources();

        latitudeSelected = 0;
        longitudeSelected = 0;

        //Google Play Services Client para la ubicación del smartphone
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // The location request must exist before onStart connects the client, because onConnected
        // passes it to requestLocationUpdates.
        this.initializeSmartphoneLocation();
        // initializeMap assigns googleMap, so it has to run before the click listener is attached
        // on the next line.
        initializeMap(savedInstanceState);
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                // Tapping at, for example, (40.41, -3.70) stores both values and moves the
                // pet-friendly marker there; a later tap simply overwrites them.
                latitudeSelected = point.latitude;
                longitudeSelected = point.longitude;
                drawPetFriendly(point);
            }
        });
        if (googleMap != null) {
            // changeMapToNormal overrides the satellite type that initializeMap set, so the screen
            // opens in normal mode.
            setUpMap();
            changeMapToNormal();
        }

        Button buttonSave = (Button) findViewById(R.id.add_pet_friendly_second_view_button_save);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryAddPetFriendly();
            }


        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.friends_pet_map_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the two map-type items to mark the event as handled; other items go to
        // the superclass.
        boolean out = true;
        switch (item.getItemId()) {
            case R.id.action_show_map_normal:
                changeMapToNormal();
                break;
            case R.id.action_show_map_satellite:
                changeMapToSatellite();
                break;
            default:
                out = super.onOptionsItemSelected(item);
        }
        return out;
    }

    /**
     * Checks that a spot was tapped; if not, only a toast is shown and nothing is sent.
     */
    private void tryAddPetFriendly() {
        String name = petFriendly.getTitle();
        int type = petFriendly.getType();
        String description = petFriendly.getDescription();

        boolean cancel = false;

        //Comprobamos que se ha seleccionado una ubicación en el mapa
        if (latitudeSelected == 0 || longitudeSelected == 0) {
            mostrarMensaje(getString(R.string.error),
                    getString(R.string.error_add_petfriendly_location));
            cancel = true;
        }

        if (!cancel) {
            // The owner id comes from the stored preferences.
            String userId = preferences.getUserId();
            storePetFriendlyInServer(name, type, description, userId, latitudeSelected, longitudeSelected);
        }
    }

    private void storePetFriendlyInServer(String name, int type, String description, String userId,
                                          double latitude,
                                          double longitude) {
        // A fresh object carrying all six values is what gets sent, not the petFriendly field.
        PetFriendly pet = new PetFriendly(name, type, description, userId, latitude, longitude);
        String title = getString(R.string.add_petfriendly_dialog_title);
        String message = getString(R.string.add_petfriendly_dialog_description);
        // The dialog is indeterminate and cannot be cancelled, so the user cannot press save again
        // while the request is pending; the callback dismisses it on either outcome.
        pd = ProgressDialog.show(this, title, message, true, false, null);

        Home.mClient.invokeApi("AddPetFriendly", pet, PetFriendly.class,
                new ApiOperationCallback<PetFriendly>() {
                    @Override
                    public void onCompleted(PetFriendly pet, Exception e, ServiceFilterResponse serviceFilterResponse) {
                        pd.dismiss();
                        if (e != null) {
                            // The exception message is turned into a localized text by
                            // ServerErrorCodes.
                            String error = ServerErrorCodes.getError(e.getMessage(), getApplicationContext());
                            mostrarMensaje(getString(R.string.app_name), error);
                        } else {
                            mostrarMensaje(getString(R.string.ok),
                                    getString(R.string.petfriendly_added));
                            // On success the first step's activity is closed as well, so the user
                            // leaves both screens at once.
                            AddPetFriendlyFirst.activity.finish();
                            AddPetFriendlySecond.this.finish();
                        }
                    }
                }
        );

    }

    /**
     * clear() removes every marker, including the position marker, so the position marker's place,
     * title and icon are copied first and added back afterwards. The new pet-friendly marker is
     * flat, meaning it lies on the map surface and turns with it.
     */
    private void drawPetFriendly(LatLng point) {
        MarkerOptions markerOptionsPos = null;
        if (mPositionMarker != null) {
            markerOptionsPos = new MarkerOptions().position(mPositionMarker.getPosition())
                    .title(mPositionMarker.getTitle());
            markerOptionsPos.icon(BitmapDescriptorFactory.fromResource(markerPetImage));
            mPositionMarker.remove();
            mPositionMarker = null;
        }
        if (googleMap != null) {
            googleMap.clear();
        }
        // After the block above mPositionMarker is null, so this re-adds a position marker only
        // when one existed before the clear.
        if (markerOptionsPos != null && mPositionMarker == null) {
            try {
                mPositionMarker = googleMap.addMarker(markerOptionsPos);
            } catch (NullPointerException e) {

            }
        }

        markerPetFriendly = googleMap.addMarker(new MarkerOptions()
                .flat(true)
                .icon(BitmapDescriptorFactory
                        .fromResource(markerPetFriendlyImage))
                .position(point));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The connection is asynchronous; onConnected or onConnectionFailed is called later.
        mGoogleApiClient.connect(); //Conecta al Google Services Client
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MapView does not follow the activity lifecycle by itself, so each callback is forwarded
        // to it.
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    public void changeMapToNormal() {
        googleMap.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL);
    }

    public void changeMapToSatellite() {
        googleMap.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_SATELLITE);

    }

    /**
     * The camera is centred on the last fix first; the updates registered afterwards then keep the
     * position marker moving.
     */
    @Override
    public void onConnected(Bundle bundle) {
        this.setCameraLastPositionSmartphone();
        this.startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Rebuilds the shared static request with the same interval, fastest interval and priority.
     */
    private static void setUpMap() {
        createLocationRequest();
    }

    private void loadMultimediaResources() {
        markerPetImage = R.drawable.ic_dot_blue_48dp;
        markerPetFriendlyImage = R.drawable.petfriendly;
    }

    /**
     * The MapView is created and resumed here straight away so that getMap can return a map during
     * onCreate. The transparent image lies over the map. While a finger is down or moving, it
     * stops the ScrollView from intercepting, so a drag pans the map instead of the page.
     * Returning false passes the event on to the map underneath.
     */
    private void initializeMap(Bundle savedInstanceState) {
        mMapView = (MapView) findViewById(R.id.add_pet_friendly_second_view_map);
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();
        try {
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        googleMap = mMapView.getMap();
        googleMap.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_SATELLITE);

        //Detectar cuando se toca el mapa para bloquear el scroll
        ImageView transparentImageView = (ImageView) findViewById(R.id.transparent_image_second);

        transparentImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        // Disable touch on transparent view
                        return false;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        // On release the ScrollView may intercept again and the event is consumed
                        // here.
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        return false;

                    default:
                        return true;
                }
            }
        });
    }

    /**
     * High accuracy with the update and fastest intervals from LocationUtils; onConnected hands
     * this request to the provider.
     */
    private void initializeSmartphoneLocation() {
        mLocationRequest = LocationRequest.create();
        mLocationRequest
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(LocationUtils.UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(LocationUtils.FASTEST_INTERVAL);
    }

    /**
     * getLastLocation can return null when there is no fix; calling getLatitude on it then throws
     * into the catch.
     */
    private void setCameraLastPositionSmartphone() {

        try {
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            //Centrar mapa en la localizacion actual forzando zoom de 19
            setCameraToPosition(location.getLatitude(), location.getLongitude());
        } catch (Exception e) {
            // Sin ubicación conocida: se deja la cámara como está
        }


    }

    private void setCameraToPosition(double latitude, double longitude) {
        LatLng coordinate = new LatLng(latitude, longitude);
        try {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinate, 19));
        } catch (Exception e) {
            // Mapa no disponible: se ignora
        }

    }

    /**
     * Builds the request with the constructor rather than LocationRequest.create(), using the same
     * three settings as initializeSmartphoneLocation.
     */
    protected static void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(LocationUtils.UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(LocationUtils.FASTEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Requires a connected client, which is why it is only called from onConnected; updates arrive
     * in onLocationChanged on this activity.
     */
    protected void startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);
    }

    /**
     * The title is used only as the log tag; the toast shows just the message.
     */
    private void mostrarMensaje(String titulo, String mensaje) {
        Toast.makeText(this, mensaje, Toast.LENGTH_SHORT).show();
        Log.d(titulo, mensaje);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * The old marker is removed before the new one is added, so at most one position marker is
     * tracked.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            if (mPositionMarker != null)
                mPositionMarker.remove();
            if (googleMap != null)
                mPositionMarker = googleMap.addMarker(new MarkerOptions()
                        .flat(true)
                        .icon(BitmapDescriptorFactory
                                .fromResource(markerPetImage))
                        .position(
                                new LatLng(location.getLatitude(), location
                                        .getLongitude())));
        }
    }

    @Override
    public void onStop() {
        // Matches the connect in onStart, so the client is connected only while the activity is
        // visible.
        mGoogleApiClient.disconnect();
        super.onStop();
    }


}
